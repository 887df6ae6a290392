/*
 * Carries the summary fields of a circuit and turns them into display text: difficulty, subtitle
 * and button labels built from Settings strings and ownership checks, plus conversions of the
 * furet2 rating fields into an index, star value, label and colour. The no-argument constructor
 * and readObject both start from defaults(). The Circuit constructor copies the summary fields of
 * a full circuit into this lighter form. SendInvite formats an invitation with the title and
 * starts an activity with it.
 */
package com.oblavan.base.data;

import android.content.Context;
import android.content.Intent;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;

import common.utils.Misc;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/** shorter circuit with even less attributes, 
 * used for search and featured lists */
public class CircuitShort implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int											ID;
	public String										title;
	public String 										price;
	public String 										icon;
	public String 										description;
	public String 										genre;
	public int											difficulty;
	public String 										author;
	public String 										authorURL;
	public String 										sponsor;
	public String 										beneficiary;
	public String 										openingImage;
	public double 										latitude;
	public double 										longitude;
	public int 											version;
	public int											formatVersion;
	public int                                          firstPaidQuestionId;
	public int                                          openingDuration;
	public int 		                                    reset;
	public int 		                                    showUnlock;
	public int                                          needGPS;
	
	/** start and end date for free availability of circuit */
	public double										startTime; 
	public double										endTime;
	public String										extID;
	
	/** for debug/beta (hidden) circuits */
	public int											test;
	
	public int											specialHighlight;

	/** furet2 fields */
	public int											f2_id;
	public int											f2_user_id;
	public int											f2_genre;
	public int											f2_difficulty;
	public String										f2_user_name;
	public double										f2_date;
	public int											difficulty_rating; //0-100
	public int											difficulty_ratings_count;
	public int											rating; //0-100
	public int											ratings_count;
	
	
	/** furet3 fields */
	public int											gamePlayedSent;
	public int											gameCompletedSent;
	public int											f3SessionId;
	public int											f3ScenarioId;
	public int											f3ScenarioCircuitId;
	
	
    public CircuitShort() {
    	defaults();
    }
	
    /**
     * Copies each summary field from a full Circuit without running defaults(). Strings are shared
     * references, and the circuit's lists, maps and controller are left behind.
     */
    public CircuitShort(Circuit c) {
    	ID = c.ID; title = c.title; price = c.price; icon = c.icon;
    	description = c.description; genre = c.genre; difficulty = c.difficulty;
    	author = c.author; authorURL = c.authorURL; sponsor = c.sponsor;
    	beneficiary = c.beneficiary; openingImage = c.openingImage;
    	latitude = c.latitude; longitude = c.longitude; version = c.version;
    	formatVersion = c.formatVersion; firstPaidQuestionId = c.firstPaidQuestionId;
    	openingDuration = c.openingDuration; reset = c.reset;
    	showUnlock = c.showUnlock;  needGPS = c.needGPS; startTime = c.startTime;
    	endTime = c.endTime; extID = c.extID;
    	test = c.test; specialHighlight = c.specialHighlight;
    	f2_id = c.f2_id;
    	f2_user_id = c.f2_user_id;
    	f2_genre = c.f2_genre;
    	f2_difficulty = c.f2_difficulty;
    	f2_user_name = c.f2_user_name;
    	f2_date = c.f2_date;
    	difficulty_rating = c.difficulty_rating;
    	difficulty_ratings_count = c.difficulty_ratings_count;
    	rating = c.rating;
    	ratings_count = c.ratings_count;
		gamePlayedSent = c.gamePlayedSent;
		gameCompletedSent = c.gameCompletedSent;    	
		f3SessionId = c.f3SessionId;
		f3ScenarioId = c.f3ScenarioId;
		f3ScenarioCircuitId = c.f3ScenarioCircuitId;

    }    

	/**
	 * Overridden by Circuit. Because readObject calls it, deserializing a Circuit also runs
	 * Circuit's override here. -1 marks ids and furet2 values as unset, and difficulty starts at
	 * level 3.
	 */
	protected void defaults() {
		title = "";
		price = "";
		icon = "";
		description = "";
		genre = "";
		difficulty = 3;
		author = "";
		authorURL = "";
		sponsor = "";
		beneficiary = "";
		openingImage = "";
		longitude = 0;
		latitude = 0;
		version = 0;
		formatVersion = 0;
		firstPaidQuestionId = -1;
		openingDuration = 0;
		reset = 1;
		showUnlock = 1;
		needGPS = 1;
		endTime = 0;
		startTime = 0;
		extID = "";
		test = 0;
		specialHighlight = -1;
		
		f2_id = -1;
		f2_user_id = -1;
		f2_genre = -1;
		f2_difficulty = -1;
		f2_user_name = "";
		f2_date = 0.0;
		rating = 0;
		ratings_count = 0;
		difficulty_rating = 0;
		difficulty_ratings_count = 0;
		
		gameCompletedSent = 0;
		gamePlayedSent = 0;
		f3SessionId = -1;
		f3ScenarioId = -1;
		f3ScenarioCircuitId = -1;
	}

	private void readObject(ObjectInputStream ois)
            throws NotActiveException, IOException,
            ClassNotFoundException {
		// defaults() must run before defaultReadObject, or it would overwrite the restored values.
		defaults();
		
		ois.defaultReadObject();
	}

	/**
	 * Levels 1 to 5 map to their own strings; any other value, 0 included, gets the level 3
	 * string.
	 */
	public String difficultyText() {
		String diff;
		switch(difficulty) {
		case 1:
			diff = Settings.getString("jdp_Difficulty1");
			break;
		case 2:
			diff = Settings.getString("jdp_Difficulty2");
			break;
		case 3:
			diff = Settings.getString("jdp_Difficulty3");
			break;
		case 4:
			diff = Settings.getString("jdp_Difficulty4");
			break;
		case 5:
			diff = Settings.getString("jdp_Difficulty5");
			break;
			
		default:
			diff = Settings.getString("jdp_Difficulty3");
		}
		return diff;
	}
	
	/**
	 * There are three cases. Owned but not downloaded shows only the download string. Owned and
	 * downloaded shows genre and difficulty. Not owned puts the price first, or the free string
	 * when price is empty: price "", genre "History" and difficulty 2 give the free text + " -
	 * History - " + the level 2 text.
	 */
	public String subtitle() {
		String subTitle;
		if (Settings.getInstance().isCircuitOwned(ID)) {
			if (!Settings.getInstance().isCircuitOwnedAndDownloaded(ID)) {
				subTitle = Settings.getString("jdp_CompletedDownload");
			} else {
				subTitle = genre + " - " + difficultyText();
			}
		} else {
			String priceDisp = price;
			if (priceDisp.length() == 0) {
				priceDisp = Settings.getString("jdp_Free");
			}			
			subTitle = priceDisp + " - " + genre + " - " + difficultyText();
		}
		return subTitle;
	}

	
	/**
	 * Owned and downloaded gives the play label. Otherwise the install label is used, except that
	 * when isAppVerazane() is true and the price is non-empty the connection label is used.
	 */
	public String buttonText() {
		String buttonText;
		if (Settings.getInstance().isCircuitOwnedAndDownloaded(ID)) {
			buttonText = Settings.getString("jdp_Play");
		} else {
			if (!AppManager.getInstance().isAppVerazane())	{
				buttonText = Settings.getString("jdp_Install");
			} else {
				if (!price.equals("")) {
					buttonText = Settings.getString("jdp_ConnexionShort");
				} else {
					buttonText = Settings.getString("jdp_Install");
				}
			}
				
		}
		
		return buttonText;
	}
	
	public boolean isSpecialLinkCircuit() {
		// True for a non-empty authorURL that does not begin with "http"; the check is
		// case-sensitive, and a value starting with "https" also counts as a web address.
		return authorURL.length() > 0 && !authorURL.startsWith("http");
	}
	
	
	
	/** @return -1 if Difficulty never set by users */
	public int getF2DifficultyIdx() {
		// With at least one rating, the 0-100 average is scaled by 0.04, floored and capped at 3:
		// 60 gives 2 and 90 gives 3. With no ratings, f2_difficulty is returned unchanged.
		int idx = f2_difficulty;
		if (difficulty_ratings_count >= 1) {
			idx = (int)Math.floor(difficulty_rating*(double)0.04f);
			if (idx > 3) {
				idx = 3;
			}
		}
		return idx;
	}
	
	/** convert 20-100 furet2 rating (5 stars) into [1-5] */
	public float getQualityRating() {
		// Scales by 0.05: 100 gives 5.0, 20 gives 1.0, and an unrated 0 gives 0.
		return rating * 0.05f;
	}
	
	/** convert 20-100 furet2 rating into localised string */
	public String getf2DifficultyText() {
		String diff;
		int diffIdx = getF2DifficultyIdx();
		// Indexes 0 to 3 map to levels 1, 2, 4 and 5, skipping level 3; -1 or any other index
		// gives an empty string.
		switch (diffIdx) {
			case 0:
				diff = Settings.getString("jdp_Difficulty1");
				break;
			case 1:
				diff = Settings.getString("jdp_Difficulty2");
				break;
			case 2:
				diff = Settings.getString("jdp_Difficulty4");
				break;
			case 3:
				diff = Settings.getString("jdp_Difficulty5");
				break;
			default:
				diff = "";
		}		
		return diff;
	}
	
	public static int getf2DifficultyColor(int diffIdx) {
		int color;
		// Indexes 0 to 3 each give an opaque ARGB colour; any other index, such as -1, gives 0,
		// which has zero alpha.
		switch (diffIdx) {
		case 0: color = 0xff8dc63f; break;
		case 1: color = 0xffd3da1b; break;
		case 2: color = 0xfff7991d; break;
		case 3: color = 0xfff33908; break;
		default: color = 0;		
		}
		return color;
	}
	
	public int getf2DifficultyColor() {
		return getf2DifficultyColor(getF2DifficultyIdx());
	}
	
	
	/** convert furet2 genre into image resource name */
	public String getf2GenreImage() {
		String genre;
		// Only genres 0, 1, 1000 and 1001 have a resource name; the default -1 and any other value
		// give null, which callers must handle.
		switch (f2_genre) {
			case   0: genre = "jdp_f2_genre_0"; break;
			case   1: genre = "jdp_f2_genre_1"; break;
			case 1000: genre = "jdp_f2_genre_1000"; break;
			case 1001: genre = "jdp_f2_genre_1001"; break;
			default: genre = null;
		}		
		return genre;
	}		
	
	public String getf2CreatedBy() {
		// Only the first %@ placeholder is replaced; quoteReplacement keeps any $ or \ in the user
		// name literal instead of reading them as group references.
		return Settings.getString("jdp_GameBy").replaceFirst("%@", java.util.regex.Matcher.quoteReplacement(f2_user_name));
	}
	
	public void SendInvite(Context ctx) {
		// Both patterns receive the title as their only format argument.
		String subject = String.format(Settings.getString("jdp_InvitationTopic"), title);
		String body = String.format(Settings.getString("jdp_InvitationBody"), title);
		
		// The intent built by Misc.newSendIntent is started directly from ctx.
		Intent i = Misc.newSendIntent(ctx,subject,body);
		ctx.startActivity(i);
	}
	
	
	
	@Override
	public String toString() {
		return "{" + super.toString() + ", CircuitShort, ID=" + ID + ", title=" + title + "}";
	}

}

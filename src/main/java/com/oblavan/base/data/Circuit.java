/*
 * Holds a full circuit filled from XML through the XMLParsable methods: parseAttributes reads the
 * circuit element's attributes, startElement builds the nested BagObject, CircuitRiddle, F3Role
 * and F3Player children, and endElement stores element texts and, when the circuit element closes,
 * creates and initialises the CircuitController. Summary fields are inherited from CircuitShort,
 * and display settings such as images and colours live here. Game progress is kept apart from the
 * Java-serialized data. writeControllers and readControllers stream the controller state of the
 * circuit, its objects, riddles and answers in one fixed order. Either call needs a parsed or
 * deserialized circuit whose controller is already set.
 */
package com.oblavan.base.data;

import com.oblavan.base.gamelogic.CircuitController;

import common.utils.XMLParsable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;

public class Circuit extends CircuitShort implements XMLParsable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until a starting_objects element is parsed; each object element inside it is then
	 * appended in document order.
	 */
	public ArrayList<BagObject> 						startingObjects;
	/**
	 * Null until a questions element is parsed; toString relies on this to tell a full circuit
	 * from a search result, and the controller stream walks it in list order.
	 */
	public ArrayList<CircuitRiddle> 					riddles;
	public String 										backgroundImageScreen0;
	public String 										backgroundImageScreen1;
	public String 										backgroundImageRow;
	public int 											backgroundColor;
	public int 											topColor;
	public String 										coinImage;
	public String 										buttonNormalImage;
	public String 										buttonPressedImage;
	public String 										buttonDisabledImage;
	public String										compassBackgroundImage;
	public String										compassNeedleImage;
	public String										directionNeedleImage;
	/**
	 * Pieces of the custom_texts element split on '#'; an empty array until that element is seen.
	 */
	public String[]										customGoldTexts;
	/**
	 * Comes from the optional reward_popup attribute and is also carried in the controller stream,
	 * where a stream of version 1 or later overwrites the parsed value.
	 */
	public int											illustratedPopups;
	/**
	 * Null until a file_downloads element is parsed; each file_download element's text is then
	 * appended.
	 */
	public ArrayList<String>							fileDownloads;
	

	
	/** this is NOT saved from save/restore
	 *  reference to the controller held by this circuit
	 *  has to be assigned after Serializable deserialization 
	 *  controller has a reference here back */
    public CircuitController 							controller;

	
    /** here for easy access, HashMap */
    public HashMap<Integer, BagObject> 					allObjects;
    /**
     * Starts empty in defaults(); nothing in this class adds to it, and its entries are streamed
     * last, after every riddle has streamed its own answers.
     */
    public HashMap<Integer, RiddleAnswer> 				allAnswers;

    /**
     * Created empty by defaults() and replaced by a fresh list when an f3roles element opens, so
     * f3role items are collected even without that wrapper.
     */
    public ArrayList<F3Role>							f3Roles;
    public ArrayList<F3Player>							f3Players;
    
    
    

	/**
	 * Chains to CircuitShort.defaults() for the inherited fields, then resets this class's own. It
	 * also runs from readObject, so the maps and lists created here exist before stored values are
	 * read; startingObjects, riddles and fileDownloads are not touched and keep whatever they
	 * held.
	 */
	@Override
	protected void defaults() {
		super.defaults();
		illustratedPopups = 0;
		backgroundImageScreen0 = "";
		backgroundImageScreen1 = "";
		backgroundImageRow = "";
		coinImage = "";
		// topColor starts as opaque black, while backgroundColor starts at the all-zero ARGB
		// value.
		topColor = 0xff000000;
		backgroundColor = 0;
		buttonNormalImage = "";
		buttonPressedImage = "";
		buttonDisabledImage = "";
		compassBackgroundImage = "";
		compassNeedleImage = "";
		directionNeedleImage = "";
		customGoldTexts = new String[0];
		controller = null;
		allObjects = new HashMap<Integer, BagObject>(20);
		allAnswers = new HashMap<Integer, RiddleAnswer>(20);
		f3Roles = new ArrayList<F3Role>();
		f3Players = new ArrayList<F3Player>();
	}
	
	/* (non-Javadoc)
	 * @see common.utils.XMLParsable#parseAttributes(org.xml.sax.Attributes)
	 */
	@Override
	public void parseAttributes(Attributes attributes) {
		// The id, latitude, longitude, version, format_version, first_paid_question_id,
		// opening_duration, need_gps, start_time, end_time and difficulty attributes are parsed
		// with no fallback, so a missing or malformed value throws out of this method.
		String tmp = attributes.getValue("id");
		ID = Integer.parseInt(tmp);
		latitude = Double.parseDouble(attributes.getValue("latitude"));
		longitude = Double.parseDouble(attributes.getValue("longitude"));
		version = Integer.parseInt(attributes.getValue("version"));
		formatVersion = Integer.parseInt(attributes.getValue("format_version"));
		firstPaidQuestionId = Integer.parseInt(attributes.getValue("first_paid_question_id"));
		openingDuration = Integer.parseInt(attributes.getValue("opening_duration"));
		tmp = attributes.getValue("reset");
		// An empty reset attribute gives 1, the same value defaults() sets.
		if (tmp.length() > 0)
			reset = Integer.parseInt(tmp);
		else
			reset = 1;
		// show_unlock follows the same rule: empty text gives 1.
		tmp = attributes.getValue("show_unlock");
		if (tmp.length() > 0)
			showUnlock = Integer.parseInt(tmp);
		else
			showUnlock = 1;
		needGPS = Integer.parseInt(attributes.getValue("need_gps"));
		startTime = Double.parseDouble(attributes.getValue("start_time"));
		endTime = Double.parseDouble(attributes.getValue("end_time"));
		tmp = attributes.getValue("ext_id");
		// ext_id is stored as given, so an absent attribute leaves extID null instead of the empty
		// default.
		extID = tmp;
		difficulty = Integer.parseInt(attributes.getValue("difficulty"));

		// test and special_highlight are read only from format 5 onward; earlier formats keep the
		// defaults 0 and -1.
		if (formatVersion >= 5) {
			test = Integer.parseInt(attributes.getValue("test"));
			specialHighlight = Integer.parseInt(attributes.getValue("special_highlight"));
		}
		
		// The remaining attributes are optional: when absent, the field keeps its default, 0 for
		// illustratedPopups and -1 for the ids.
		tmp = attributes.getValue("reward_popup");
		if (tmp != null) {
			illustratedPopups = Integer.parseInt(tmp);
		}
		
		tmp = attributes.getValue("furet2_id");		// Furet2 id
		if (tmp != null) {
			f2_id = Integer.parseInt(tmp);
		}		
		
		tmp = attributes.getValue("session_id");		// Furet3 Session id
		if (tmp != null) {
			f3SessionId = Integer.parseInt(tmp);
		}	
		tmp = attributes.getValue("scenario_circuit_id");		// Furet3 Scenario circuit id
		if (tmp != null) {
			f3ScenarioCircuitId = Integer.parseInt(tmp);
		}			
		tmp = attributes.getValue("scenario_id");		// Furet3 Scenario id
		if (tmp != null) {
			f3ScenarioId = Integer.parseInt(tmp);
		}			
		
	}
	
	/**
	 * Handles an opening tag. Wrapper tags create the list their items go into and return null.
	 * Item tags build a child tied to this circuit, let it read its attributes, append it and
	 * return it as the receiver of the nested elements. Any other tag returns null.
	 */
	@Override
	public XMLParsable startElement(java.lang.String uri, java.lang.String localName,
            java.lang.String qName, Attributes attributes) {
		// A repeated wrapper element replaces its list, dropping the items collected before it.
		if (localName.equals("starting_objects")) {
			startingObjects = new ArrayList<BagObject>();
		} else if (localName.equals("questions")) {
			riddles = new ArrayList<CircuitRiddle>();
		} else if (localName.equals("f3roles")) {
			f3Roles = new ArrayList<F3Role>();
		} else if (localName.equals("f3players")) {
			f3Players = new ArrayList<F3Player>();
		} else if (localName.equals("file_downloads")) {
			fileDownloads = new ArrayList<String>();
		} else if (localName.equals("f3role")) {
			F3Role q
			    = new F3Role(this);
			q.parseAttributes(attributes);
			f3Roles.add(q);
			return q;
		} else if (localName.equals("f3player")) {
			F3Player q
			    = new F3Player(this);
			q.parseAttributes(attributes);
			f3Players.add(q);
			return q;
		} else if (localName.equals("object")) {
			BagObject q = new BagObject(this);
			q.parseAttributes(attributes);
			startingObjects.add(q);
			return q;
		} else if (localName.equals("question")) {
			CircuitRiddle q = new CircuitRiddle(this);
			q.parseAttributes(attributes);
			riddles.add(q);
			return q;
		} 

		return null;
	}

	/**
	 * Handles a closing tag together with its collected text. Text tags copy the value into a
	 * field; numeric tags parse it, and when parsing throws the field keeps its previous value.
	 * The return value 0 means parsing continues.
	 */
	@Override
	public int endElement(java.lang.String uri, java.lang.String localName,
            java.lang.String qName, String value) {
		if (localName.equalsIgnoreCase("title")) {
			title = value;
		} else if (localName.equalsIgnoreCase("file_download")) {
			// file_download must sit inside file_downloads, which creates the list.
			fileDownloads.add(value);
		} else if (localName.equalsIgnoreCase("list_background_image")) {
			backgroundImageRow = value;
		} else if (localName.equalsIgnoreCase("question_background_image")) {
			backgroundImageScreen0 = value;
		} else if (localName.equalsIgnoreCase("answer_background_image")) {
			backgroundImageScreen1 = value;
		} else if (localName.equalsIgnoreCase("price")) {
			price = value;
		} else if (localName.equalsIgnoreCase("icon")) {
			icon = value;
		} else if (localName.equalsIgnoreCase("description")) {
			description = value;
		} else if (localName.equalsIgnoreCase("genre")) {
			genre = value;
		} else if (localName.equalsIgnoreCase("author")) {
			author = value;
		} else if (localName.equalsIgnoreCase("author_url")) {
			authorURL = value;
		} else if (localName.equalsIgnoreCase("sponsor")) {
			sponsor = value;
		} else if (localName.equalsIgnoreCase("beneficiary")) {
			beneficiary = value;
		} else if (localName.equalsIgnoreCase("opening_image")) {
			openingImage = value;
		} else if (localName.equalsIgnoreCase("coin_image")) {
			coinImage = value;
		} else if (localName.equalsIgnoreCase("top_color")) {
			try {
				// The value is parsed as base 16 into an ARGB int. Six digits are opaque:
				// "336699" gives 0xff336699, and "80336699" keeps its alpha.
				topColor = (int) Long.parseLong(value, 16) | (value.length() <= 6 ? 0xff000000 : 0);
			} catch (Exception e) {
			}
		} else if (localName.equalsIgnoreCase("background_color")) {
			// Uses the same base-16 parse and alpha rule as top_color; an unparsable value leaves
			// backgroundColor unchanged.
			try {
				backgroundColor = (int) Long.parseLong(value, 16) | (value.length() <= 6 ? 0xff000000 : 0);
			} catch (Exception e) {
			}
		} else if (localName.equalsIgnoreCase("button_normal_image")) {
			buttonNormalImage = value;
		} else if (localName.equalsIgnoreCase("button_pressed_image")) {
			buttonPressedImage = value;
		} else if (localName.equalsIgnoreCase("button_disabled_image")) {
			buttonDisabledImage = value;
		} else if (localName.equalsIgnoreCase("custom_texts")) {
			// String.split drops trailing empty pieces: "a#b##" gives {"a", "b"}, while an empty
			// value gives one empty string.
			customGoldTexts = value.split("#");
		} else if (localName.equalsIgnoreCase("compass_background_image")) {
			compassBackgroundImage = value;
		} else if (localName.equalsIgnoreCase("needle_image")) {
			compassNeedleImage = value;
		} else if (localName.equalsIgnoreCase("needle2_image")) {
			directionNeedleImage = value;
		}  else if (localName.equalsIgnoreCase("rating")) {
			// This and the following counters are decimal; bad text leaves the previous value,
			// either 0 or the -1 set by defaults().
			try {
				rating = Integer.parseInt(value, 10);
			} catch (Exception e) {

			}
		} else if (localName.equalsIgnoreCase("ratings_count")) {
			try {
				ratings_count = Integer.parseInt(value, 10);
			} catch (Exception e) {

			}
		} else if (localName.equalsIgnoreCase("difficulty_rating")) {
			try {
				difficulty_rating = Integer.parseInt(value, 10);
			} catch (Exception e) {

			}
		} else if (localName.equalsIgnoreCase("difficulty_ratings_count")) {
			try {
				difficulty_ratings_count = Integer.parseInt(value, 10);
			} catch (Exception e) {

			}
		} else if (localName.equalsIgnoreCase("f2_user_name")) {
			f2_user_name = value;
		} else if (localName.equalsIgnoreCase("f2_genre")) {
			try {
				f2_genre = Integer.parseInt(value, 10);
			} catch (Exception e) {

			}
		} else if (localName.equalsIgnoreCase("f2_difficulty")) {
			try {
				f2_difficulty = Integer.parseInt(value, 10);
			} catch (Exception e) {

			}
		} else if (localName.equalsIgnoreCase("f2_date")) {
			try {
				f2_date = Double.parseDouble(value);
			} catch (Exception e) {

			}
		} else if (localName.equalsIgnoreCase("f2_user_id")) {
			try {
				f2_user_id = Integer.parseInt(value, 10);
			} catch (Exception e) {

			}
		}if (localName.equalsIgnoreCase("circuit")) {
			controller = new CircuitController(this);
			controller.init();
			return -1; // end document
		}

		return 0;
	}
	
	
	
	/**
	 * Restores state in the order writeControllers wrote it: version, circuit controller, each
	 * allObjects entry, each riddle, each allAnswers entry, then illustratedPopups. Reading
	 * depends on the maps and the riddles list holding the same entries and iterating them in the
	 * same order as when the stream was written.
	 */
	public void readControllers(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		
		controller.readExternal(in);
		
		Set<Integer> keys = allObjects.keySet();
		Iterator<Integer> it = keys.iterator();
		while (it.hasNext()) {
			Integer key = it.next();
			BagObject bagObject = allObjects.get(key);
			bagObject.readControllers(in);
		}

		int nb = riddles.size();
		for (int i = 0; i < nb; i++) {
			CircuitRiddle riddle = riddles.get(i);
			riddle.readControllers(in);
		}
		
		keys = allAnswers.keySet();
		it = keys.iterator();
		while (it.hasNext()) {
			Integer key = it.next();
			RiddleAnswer answer = allAnswers.get(key);
			answer.readControllers(in);
		}
		
		// Streams written at version 0 carry no illustratedPopups, so the value from XML stays.
		if (version >= 1) 
			illustratedPopups = in.readInt();
	}
	
	
	/**
	 * Writes format version 1. Any change to what is written, or in which order, needs a matching
	 * change in readControllers, guarded by the version number.
	 */
	public void writeControllers(ObjectOutput out) throws IOException {
		int version = 1;
		out.writeInt(version);

		controller.writeExternal(out);
		
		Set<Integer> keys = allObjects.keySet();
		Iterator<Integer> it = keys.iterator();
		while (it.hasNext()) {
			Integer key = it.next();
			BagObject bagObject = allObjects.get(key);
			bagObject.writeControllers(out);
		}		
	
		int nb = riddles.size();
		for (int i = 0; i < nb; i++) {
			CircuitRiddle riddle = riddles.get(i);
			riddle.writeControllers(out);

		}
		
		keys = allAnswers.keySet();
		it = keys.iterator();
		while (it.hasNext()) {
			Integer key = it.next();
			RiddleAnswer answer = allAnswers.get(key);
			answer.writeControllers(out);
		}
		
		out.writeInt(illustratedPopups);
	}
	
	/**
	 * Runs during Java deserialization. defaults() must come before defaultReadObject, or it would
	 * overwrite the restored fields. It also nulls controller and builds fresh maps and lists
	 * before the stream assigns its values.
	 */
	private void readObject(ObjectInputStream ois)
            throws NotActiveException, java.io.IOException,
            java.lang.ClassNotFoundException {
		defaults();
		
		ois.defaultReadObject();
	}	
	
	@Override
	public String toString() {
		// riddles is non-null only once a questions element was parsed or restored, which
		// separates a full circuit from a search result.
		if (riddles == null) {
			// small version
			return "{" + super.toString() + ", Search Result}";
		} else {
			return "{" + super.toString() + ", riddles count=" + riddles.size() + ", allObjects count=" + allObjects.size() + ", allAnswers count=" + allAnswers.size() + "}";
		}
	}	
}

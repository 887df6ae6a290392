/*
 * Tracks one riddle's play state and drives its lifecycle from first reading to the hand-off to
 * the next riddle. That state is the lock level, the solved code, accumulated points, the reading
 * start time and the riddles unlocked by the last completion. Answers report through answerOver,
 * which ends in win, fail or skip; these call conclude, which defers to delayedConclude on the
 * riddles activity's UI thread. delayedConclude grants the matching rewards through the circuit
 * controller, shows a reward popup or message, and then continues via contextOrNextRiddle. Tip
 * purchases share the popup fields with conclusion, so pendingTip and tipDialog make sure the
 * bought tip reaches its answer before play moves on. The progress fields are persisted by
 * writeExternal and read back by readExternal in the same fixed order.
 */
package com.oblavan.base.gamelogic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.townplayers.Furet3Manager;

import common.utils.Misc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The riddle's fixed data (answers, rewards, tips, circuit) is reached through the riddle field.
 * Circuit-wide actions such as bag changes, saving and riddle lookup go to
 * riddle.circuit.controller.
 */
public class CircuitRiddleController implements Externalizable {
	CircuitRiddle riddle;
	private static final long serialVersionUID = 1L;
	/**
	 * Filled lazily by getCounDownSpecialFailReward; while it stays null, every call scans the
	 * rewards again.
	 */
	private BagObject counDownSpecialFailReward						= null;
    /**
     * Rows of the reward popup; each builder in this class puts the Continue row last, and the
     * click handler relies on that position.
     */
    RewardItem[] currentlyShownRewardItems							= null;
    /**
     * 0 for rewards from conclusion or a tip purchase, 1 for remote objects; it picks the popup
     * title and decides whether Continue moves play forward.
     */
    int currentlyShownRewardType;
    /**
     * Keeps showCurrentlyActiveRewardItems from opening a second popup; it is cleared by any popup
     * click and by closePopups.
     */
    boolean rewardsShown											= false;
    /**
     * A bought tip whose confirmation popup is still open; it is handed to the answer only when
     * that popup is closed.
     */
    BagObject pendingTip											= null;
    AlertDialog tipDialog											= null;
   	AlertDialog illustratedDialog									= null;
   	private Timer delayTimer										= null;

	public CircuitRiddleController(CircuitRiddle riddle) {
		super();
		this.riddle = riddle;
		defaults();
	}
	
	/**
	 * lock 1 means never unlocked, 0 unlocked and 2 relocked; unlock grants starting rewards only
	 * from 1. readStartTime 0 marks the riddle as not yet read.
	 */
	private void defaults() {
		gold                        = 0;
		solved                      = 0;
		points                      = 0;
		lock						= 1;
		readStartTime				= 0; // time at which reading started, 0 if not read yet
		wasAlreadySolvedWhenStarted	= false;
		unlockedRiddles 			= new ArrayList<CircuitRiddle>();
	}
	
	public void init() {
	}
	
	/**
	 * From lock 1 the starting rewards are granted before unlocking. From lock 2 the riddle
	 * unlocks without them, and at 0 nothing happens, so starting rewards come once per riddle.
	 */
	public void unlock() {
		if(lock!=0) {
			if(lock==1) {
				giveStartingRewards();
			}  			
			lock = 0;
		}
	}
	
	public boolean isLocked() {
		return lock > 0;
	}
	
	/**
	 * Only the first call records the time; later calls keep the original start, so countdowns and
	 * reward durations are measured from the first read. Answers of type 15 are asked for their
	 * user parameter once, at that moment.
	 */
	public void readStarts() {
		if(readStartTime == 0) {
			readStartTime = (new Date()).getTime();
			for(int i=0; i<riddle.answers.size(); i++) {
				RiddleAnswer loopAnswer = riddle.answers.get(i);
				if(loopAnswer.type == 15) {
					loopAnswer.controller.getUserParameter();
				}
			}
		}
	}
	
	/**
	 * Picks, among type 9 rewards with both point bounds at 0 and an open duration range, the one
	 * with the smallest durationMin. That reward is the countdown deadline. Example: candidates
	 * with durationMin 60 and 30 give the 30-second one. Once found it stays cached.
	 */
	public BagObject getCounDownSpecialFailReward() {
		if(counDownSpecialFailReward == null) {
			int nb=riddle.rewards.size();
			for(int i=0; i<nb; i++) {
				BagObject reward=riddle.rewards.get(i);
				if(reward.type==9  && 
				   reward.pointsMax  == 0 &&
				   reward.pointsMin  == 0 &&
				   (reward.durationMax <= reward.durationMin)) { // if max<=min, it's a special reward
					if(counDownSpecialFailReward != null) {
						if(reward.durationMin < counDownSpecialFailReward.durationMin) {
							counDownSpecialFailReward = reward;
						}
					} else {
						counDownSpecialFailReward = reward;
					}
				}
			}
		} 
			
		return 	counDownSpecialFailReward;
	}
	
	public long getCountDownRemainingTime() {
		return getCountDownRemainingTime((new Date()).getTime());
	}
	
	/**
	 * Remaining milliseconds are durationMin*1000 minus the time since reading started. Example:
	 * durationMin 30, read 12 s ago, gives 18000; read 40 s ago gives -10000, which is clamped to
	 * -1. -2 means the riddle has no countdown.
	 */
	public long getCountDownRemainingTime(long currentTime) {
		BagObject cache=getCounDownSpecialFailReward();
		if(cache != null) {
			long duration=currentTime - readStartTime;
			long retMili = ((cache.durationMin*1000) - duration);
			if(retMili < -1) {
				retMili = -1;
			}
			return retMili;
		} else {
			return -2;
		}
	}
	
	// depending on the riddle, it can be useful to add "points"
	// points will then be checked against rewards after reading the riddle
	public void addPoints(int pts) {
		points += pts;
	}
	
	public boolean isRewardValid(BagObject reward, long completionStartTime) {
		return isRewardValid(reward, completionStartTime, points);
	}
	/**
	 * Points must fall in [pointsMin, pointsMax), and elapsed time in [durationMin s, durationMax
	 * s); a max <= min drops that upper bound. Example: pointsMin 5 and pointsMax 10 reject 10
	 * points, while pointsMax 0 accepts 12. A completion time before the read start passes the
	 * lower duration bound. The reward's own conditions must also hold.
	 */
	public boolean isRewardValid(BagObject reward, long completionStartTime, int evaluatedPoints) {
		long durationMilliseconds= completionStartTime - readStartTime;
		if( 
				    ((reward.pointsMax <= reward.pointsMin)   || (evaluatedPoints < reward.pointsMax))
				 && (evaluatedPoints >= reward.pointsMin) 
				 && ((reward.durationMax <= reward.durationMin) || (durationMilliseconds < reward.durationMax*1000)) 
 				 && (durationMilliseconds >= reward.durationMin*1000 || durationMilliseconds < 0)
			     && reward.controller.someRewardConditions()){
				 return true;
		}
		return false;
	}
	
	// return which rewards depending on points won
	// comparison are "included range" min included, max excluded
	public ArrayList<BagObject> rewardsForPoints(int evaluationPoints, long completionStartTime) {
		ArrayList<BagObject> ret=new ArrayList<BagObject>();
		int nb=riddle.rewards.size();
		for(int i=0; i<nb; i++) {
			BagObject reward=riddle.rewards.get(i);
			if(reward.type2 == 0) {
				if(isRewardValid(reward, completionStartTime, evaluationPoints)) {//assumes the reward must be within local points gap
					ret.add(reward);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Adds toAdd's counters into curReport and also keys gold by the sending player's id as a
	 * string. Ids <= 0 are grouped under "-1". Example: gold rewards of 5 and 3 from player 7 give
	 * "7" -> 8. The reward is listed in objectsList only when toAdd reports added objects.
	 */
	public static void addRewardReport(RewardReport curReport, RewardReport toAdd, BagObject addedReward) {
		if(toAdd.gold > 0) {
			curReport.gold += toAdd.gold;
			int fromID=addedReward.fromF3PlayerId;
			if(fromID <= 0) {
				fromID = -1;
			}
			String keyVal = String.valueOf(fromID);
			if(curReport.goldByPlayerId.get(keyVal) == null) {
				curReport.goldByPlayerId.put(keyVal, 0);
			}
			curReport.goldByPlayerId.put(keyVal, curReport.goldByPlayerId.get(keyVal) + toAdd.gold);
		}
		curReport.objects += toAdd.objects;
		if(toAdd.objects > 0) {
			curReport.objectsList.add(addedReward);
		}
		curReport.resetViews += toAdd.resetViews;
		curReport.annotations += toAdd.annotations;
		curReport.unlocks += toAdd.unlocks;
	}

	
	/**
	 * unlockedRiddles is cleared first so that it lists only riddles unlocked by this completion.
	 * Validity uses the controller's own points total. The circuit controller puts each reward in
	 * the bag, and a report with exactly one unlock carries the riddle it opened.
	 */
	public RewardReport giveRewards(long completionStartTime) {
		unlockedRiddles.clear();
		RewardReport curReport=new RewardReport();
		int nb=riddle.rewards.size();
		RewardReport loopReport;
		for(int i=0; i<nb; i++) {
			BagObject reward=riddle.rewards.get(i);
			if(reward.type2 == 0) {
				 if(isRewardValid(reward, completionStartTime)) {
					loopReport=riddle.circuit.controller.addObjectInBag(reward);
					addRewardReport(curReport, loopReport, reward);
					if(loopReport.unlocks == 1) {
						unlockedRiddles.add(loopReport.unlockedRiddle);
					}
				}
			}
		}
		// Events fire only after the loop, once per kind of change, rather than once per reward.
		if(curReport.gold != 0) {
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		}
		if(curReport.objects > 0 || curReport.resetViews > 0) {
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		}
		if(curReport.annotations > 0) {
			// The map activity may not exist yet; annotations are then only applied to the data.
			if(Settings.getInstance().mapActivity != null) {
				Settings.getInstance().mapActivity.setAnnotationsRegion();
			}
		}	
		return curReport;
	}
	
	/**
	 * Same points rule as isRewardValid but with no duration check, since starting rewards are
	 * granted at unlock time, before any reading.
	 */
	public boolean isStartingRewardValid(BagObject reward) {
		return
		(((reward.pointsMax <= reward.pointsMin) ||( points < reward.pointsMax))
			&& (points >= reward.pointsMin)
		    && reward.controller.someRewardConditions());
	}
	
	/**
	 * Unlike giveRewards, this appends to unlockedRiddles without clearing it and keeps no
	 * per-player gold breakdown.
	 */
	public void giveStartingRewards() {
		RewardReport curReport=new RewardReport();
		int nb=riddle.rewards.size();
		for(int i=0; i<nb; i++) {
			BagObject reward=riddle.rewards.get(i);
			if(reward.type2 == 1) { 
				if(isStartingRewardValid(reward)) {
					RewardReport loopReport=riddle.circuit.controller.addObjectInBag(reward);
					curReport.gold 			+= loopReport.gold;
					curReport.objects 		+= loopReport.objects;
					curReport.annotations 	+= loopReport.annotations;
					curReport.unlocks 		+= loopReport.unlocks;
					curReport.resetViews    += loopReport.resetViews;
					if(loopReport.unlocks == 1) {
						unlockedRiddles.add(loopReport.unlockedRiddle);
					}
				}
			}
		}
		if(curReport.gold != 0) {
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		}
		if(curReport.objects > 0 || curReport.resetViews > 0) {
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		}
		if(curReport.annotations > 0) {
			if(Settings.getInstance().mapActivity != null) {
				Settings.getInstance().mapActivity.setAnnotationsRegion();
			}
		}
	}
	
	/**
	 * solved is 0 while unplayed, 2 after win, -1 after fail and 1 after skip; any nonzero value
	 * counts as concluded.
	 */
	public boolean isConcluded() {
		return solved != 0;
	}

	/**
	 * Only unlocked riddles go to 2; a riddle still at 1 keeps it, so its starting rewards are
	 * still granted on its first unlock.
	 */
	public void relock() {
		if(lock <= 0) {
			lock = 2;
		}
	}
	
	/**
	 * Saves only when the last played riddle actually changes, so repeated calls on the same
	 * riddle do not schedule saves.
	 */
	public void played() {
		if(riddle.circuit.controller.lastPlayedRiddle != riddle) {
			riddle.circuit.controller.lastPlayedRiddle=riddle;
			riddle.circuit.controller.saveWithDelay();
		}
		if(riddle.circuit.controller.isFuret3()) {
    		Furet3Manager.getInstance().init();
    		riddle.circuit.controller.checkConfirmPlayer();	
		}
		// Captured before any reset, so it records whether this play is a replay.
		wasAlreadySolvedWhenStarted=isConcluded();
		if(wasAlreadySolvedWhenStarted) {
			resetForReplay();
		}
	}
	
	/**
	 * Applies only when possibleRetry is 1; solved and readStartTime are left as they are.
	 */
	public void resetForReplay() {
		if(riddle.possibleRetry==1) {
			points=0;
			for(RiddleAnswer answer : riddle.answers) {
				answer.controller.resetForReplay();
			}
		}
	}
	
    /**
     * Does nothing without rows or while a popup is already shown. On Continue, type 0 either
     * forwards the pending tip or moves to the riddle's context or next riddle; type 1 only
     * closes. Other rows with an objectID >= 0 open that object through Misc.pushObject.
     */
    public void showCurrentlyActiveRewardItems(final Context context) {
    	if(currentlyShownRewardItems==null || rewardsShown) {
    		return;
    	}
    	rewardsShown=true;
    	final AlertDialog.Builder builder=new AlertDialog.Builder(context);
    	final RewardItem[] items=currentlyShownRewardItems;
    	final ArrayAdapter<RewardItem> adapter=new ArrayAdapter<RewardItem>(context,
    			android.R.layout.select_dialog_item, android.R.id.text1, items) {
    		@Override
    		public View getView(int position, View itemView, ViewGroup parent) {
				// Each row's icon is scaled to 32 dp high with its aspect ratio kept. Example: a
				// 64x48 icon at density 2 becomes 64 px high and 85 px wide.
				View view          	= super.getView(position, itemView, parent);
				TextView textView  	= (TextView)view.findViewById(android.R.id.text1);
				Drawable icon      	= items[position].drawable;
				if(icon != null) {
					float origLWidth 	= icon.getIntrinsicWidth();
					float origLHeight	= icon.getIntrinsicHeight();
					float newHeight  	= 32 * context.getResources().getDisplayMetrics().density;
					float newWidth		= (origLWidth*newHeight)/origLHeight;
					icon.setBounds(0, 0, (int)newWidth, (int)newHeight);
					textView.setCompoundDrawables(icon, null, null, null);
					final float scale 	= context.getResources().getDisplayMetrics().density;
					// 5 dp rounded to the nearest pixel; at density 1.5 this is 8 px.
					int padPix 			= (int) (5 * scale + 0.5f);
					textView.setCompoundDrawablePadding(padPix);
				} else {
					// Rows are recycled, so an icon-less row must clear any icon left from an
					// earlier row.
					textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
				return view;
    		}
		};	
		String popupTitle;
		if(currentlyShownRewardType==0) {
			popupTitle=Settings.getString("jdp_NewInBag");
		} else {
			popupTitle=Settings.getString("jdp_ReceivedObjects");
		}
    	builder.setTitle(popupTitle).setAdapter(adapter,new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int item) {
	    		ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");	
	    		rewardsShown=false;
				// The last row is Continue in every builder of currentlyShownRewardItems.
				if(item==items.length-1) {
					tipDialog				=null;
					illustratedDialog		=null;
			    	currentlyShownRewardItems=null;
			    	if(currentlyShownRewardType==0) { // displaying new objects
						if(pendingTip!=null) { // wait until displaying of potential objects won with tip is over
							tipBought(pendingTip);
						} else {
							contextOrNextRiddle();
						}
					} // no else, displaying of objects after tip activation is over
					// Cleared in both branches, after tipBought has used it.
					pendingTip=null;
	    		} else {
	    			RewardItem tmpItem=items[item];
    				if(tmpItem.objectID>=0) {
    					Misc.pushObject(tmpItem.objectID,context);
    				}
	    		}
	    	}
	    });
		((Activity)context).runOnUiThread(new Runnable() {
		    public void run() {
				AlertDialog alert               = builder.show();
				illustratedDialog				= alert;
				if(pendingTip!=null) { // set up memo to avoid continuing before objects won with tip are displayed
					tipDialog=alert; 
				}	    			
		    }
	    });
    }
	
	/**
	 * The timer's first run, at zero delay, cancels the timer, so the 50 ms period never repeats.
	 * delayedConclude therefore runs once, on the riddles activity's UI thread, outside the
	 * caller's stack.
	 */
	private void conclude(final Context context, final long completionTimeStartTime) {
		if(riddle.circuit.illustratedPopups>0) {
			ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");	
		}
		delayTimer=new Timer();
		delayTimer.schedule(new TimerTask() { 
			@Override public void run() {
				delayTimer.cancel();
				delayTimer.purge();
				delayTimer=null;
				Settings.getInstance().riddlesActivity.runOnUiThread(new Runnable() {
					public void run() {
						delayedConclude(context,completionTimeStartTime);
					}});
			}
		}, 0, 50);
	}
	
	/**
	 * A tip popup that is still open is treated as confirmed: its tip is forwarded before the
	 * state is cleared. Each answer is then told to dismiss its own UI.
	 */
	public void closePopups() {
		ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");	
		if(tipDialog!=null) {
			tipDialog.dismiss();
			tipBought(pendingTip);
			tipDialog=null;
			currentlyShownRewardItems=null;
			pendingTip=null;
			illustratedDialog = null;
		}
		if(illustratedDialog!=null) {
			illustratedDialog.dismiss();
			illustratedDialog=null;
			currentlyShownRewardItems=null;
		}
		rewardsShown=false;
		for(RiddleAnswer answer : riddle.answers) {
			answer.controller.dismissUI();
		}
	}
	
	/**
	 * With withDelay, open popups are closed first and the method re-enters itself with false 50
	 * ms later on the UI thread. Without it, the method builds one gold row per sender, one row
	 * per object and a Continue row, all as type 1, so Continue does not advance play.
	 */
	public void rcvRemoteObjects(final RewardReport report, boolean withDelay) {
		if(!withDelay) {
			final ArrayList<RewardItem> tmpItems=new ArrayList<RewardItem>();
			if(report.gold>0 && riddle.circuit.controller.gold!=null) {
				String text;
				Iterator<Map.Entry<String, Integer>> entries = report.goldByPlayerId.entrySet().iterator();
				while (entries.hasNext()) {
				    Map.Entry<String,Integer> e = entries.next();
				    int fromID=Integer.parseInt(e.getKey());
				    int playerGold=e.getValue();
				    // [PO] becomes the circuit's gold wording, quoted so that $ or \ in it is not
				    // read as a group reference, and [N] becomes the amount.
				    text	   =Settings.getString("jdp_NewGold").replaceFirst("\\[PO]",java.util.regex.Matcher.quoteReplacement(riddle.circuit.controller.getGoldCustomText(playerGold))).replaceFirst("\\[N]",String.valueOf(playerGold));
					// Only a positive id names a sender; the "-1" group from addRewardReport stays
					// anonymous.
					if(fromID > 0) {
						text = text + " ("+String.format(Settings.getString("jdp_SentFrom"), riddle.circuit.controller.f3Player(fromID).getPickName())+")";
					}
					RewardItem goldItem=new RewardItem(text,riddle.circuit.controller.gold.controller.getIconDrawable(),riddle.circuit.controller.gold.ID);
					tmpItems.add(goldItem);
				}
			}
			for(BagObject object : report.objectsList) {
				Drawable d = object.controller.getIconDrawable();
				String text=object.shortTitle;
				if(object.fromF3PlayerId > 0) {
					text = text + " ("+String.format(Settings.getString("jdp_SentFrom"), riddle.circuit.controller.f3Player(object.fromF3PlayerId).getPickName())+")";
				}
				tmpItems.add(new RewardItem(text,d,object.ID));
			}
			tmpItems.add(new RewardItem(Settings.getString("jdp_Continue"),null,-1));
			currentlyShownRewardItems=new RewardItem[tmpItems.size()];
			int i=0;
			for(RewardItem item : tmpItems) {
				currentlyShownRewardItems[i]=item;
				i++;
			}
			currentlyShownRewardType=1;
			showCurrentlyActiveRewardItems(Settings.getInstance().riddlesActivity);
		} else {
			closePopups();
			currentlyShownRewardItems=null;
			pendingTip = null;
			final Timer tmpTimer= new Timer();
			tmpTimer.schedule(new TimerTask() {
					@Override public void run() {
					tmpTimer.cancel();
					tmpTimer.purge();
					Settings.getInstance().riddlesActivity.runOnUiThread(new Runnable() {
	    				public void run() {
	    					rcvRemoteObjects(report, false);
	    				}});
				}
			}, 50); /* wait until other popups are closed before displaying this*/
		}
	}
	
	// completionStartTime is used to check the time conditions of the rewards
	private void delayedConclude(Context context, long completionStartTime) {
		riddle.circuit.controller.relockAll();
		riddle.circuit.controller.lastConcludedRiddle=riddle;
		RewardReport report=giveRewards(completionStartTime);
		if(report.unlocks==0) {
			CircuitRiddle nextRiddle=riddle.circuit.controller.getNextLockedRiddle(riddle);
			if(nextRiddle!=null) {
				nextRiddle.controller.unlock();
				unlockedRiddles.add(nextRiddle);
			}
		}
		ActivityReceiver.fireEvent("com.oblavan.base.ANNOTATIONS_CHANGED");
		riddle.circuit.controller.saveWithDelay();
		Settings.getInstance().riddlesActivity.refresh();
		// Holds the win message; an empty result means nothing was won, and play then continues
		// without a popup.
		String inform="";
		if(report.gold>0) {
			if(inform.length()>0) { inform=inform+" "; }
			inform = inform + String.format(Settings.getString("jdp_WinGold"),report.gold,riddle.circuit.controller.getGoldCustomText(report.gold));
		}
		if(report.objects>0) {
			if(inform.length()>0) { inform=inform+" "; }
			if(report.objects==1) {
				inform = inform + Settings.getString("jdp_WinOneObject");
			} else {
				inform = inform + String.format(Settings.getString("jdp_WinManyObjects"),report.objects);
			}
			if(Settings.getInstance().bagActivity!=null) {
				Settings.getInstance().bagActivity.root(false);
			}
		}
		// Earlier popups are closed before the reward popup or message opens.
		if(inform.length()>0) {
			closePopups();
			if(riddle.circuit.illustratedPopups>0) {
				currentlyShownRewardItems=null;
				pendingTip = null;
				final ArrayList<RewardItem> tmpItems=new ArrayList<RewardItem>();
				int i=0;
				int nb=report.objectsList.size();
				if(report.gold>0 && riddle.circuit.controller.gold!=null) {
						// Here gold is shown as one total row, without the per-sender split used
						// for remote objects.
						RewardItem goldItem=new RewardItem(Settings.getString("jdp_NewGold").replaceFirst("\\[PO]",java.util.regex.Matcher.quoteReplacement(riddle.circuit.controller.getGoldCustomText(report.gold))).replaceFirst("\\[N]",String.valueOf(report.gold)),riddle.circuit.controller.gold.controller.getIconDrawable(),riddle.circuit.controller.gold.ID);
						tmpItems.add(goldItem);
				}
				for(i=0; i<nb; i++) {
					BagObject object=report.objectsList.get(i);
					final Drawable d = object.controller.getIconDrawable();
					String itemName=object.shortTitle;
					tmpItems.add(new RewardItem(itemName,d,object.ID));
				}
				tmpItems.add(new RewardItem(Settings.getString("jdp_Continue"),null,-1));
				currentlyShownRewardItems=new RewardItem[tmpItems.size()];
				i=0;
				for(RewardItem item : tmpItems) {
					currentlyShownRewardItems[i]=item;
					i++;
				}
				// Type 0 makes Continue lead on to the riddle's context or next riddle.
				currentlyShownRewardType=0;
				showCurrentlyActiveRewardItems(Settings.getInstance().riddlesActivity);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(inform)
			       .setCancelable(true)
			       .setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							contextOrNextRiddle();
			        		ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");	
			           }
			       });
				builder.create().show();
			}
		} else {
			contextOrNextRiddle();
    		ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");	
		}
	}
	
	// the list of answer zones depends on the index, so it is up to the specific answer to calculate its value (thereby this function).
	public ArrayList<RiddleAnswer> getZones(RiddleAnswer answer) {
		ArrayList<RiddleAnswer> ret=new ArrayList<RiddleAnswer>();
		Boolean add=false;
		RiddleAnswer loopAnswer;
		for(int i=0; i<riddle.answers.size(); i++) {
			loopAnswer=riddle.answers.get(i);
			if(add && loopAnswer.type == 10) {
				ret.add(loopAnswer);
			}
			if(answer==loopAnswer) {
				add = true;
			}
		}
		return ret;
	}
	
	/**
	 * Riddles from the last completion may have been solved or relocked since, so they are
	 * filtered again at read time.
	 */
	public ArrayList<CircuitRiddle> getUnlockedUnsolvedRiddles() {
		ArrayList<CircuitRiddle> unlockedUnsolvedRiddles = new ArrayList<CircuitRiddle>();
		CircuitRiddle unlockedRiddle;
		int nb = unlockedRiddles.size();
		for(int i=0; i<nb; i++) {
			unlockedRiddle = unlockedRiddles.get(i);
			if(!unlockedRiddle.controller.isLocked() && unlockedRiddle.controller.solved==0 ) {
				unlockedUnsolvedRiddles.add(unlockedRiddle);
			}
		}
		return unlockedUnsolvedRiddles;
	}
	
	/**
	 * A riddle with non-blank htmlAnswer first shows its context page; otherwise play goes
	 * straight to the next riddle.
	 */
	public void contextOrNextRiddle() {
		if(riddle.htmlAnswer.trim().length() > 0) {
			Settings.getInstance().riddlesActivity.pushRiddleContext(riddle);
		} else {
			nextRiddle();
		}
	}
	
	/**
	 * The choice is made by the last concluded riddle's controller, because its unlockedRiddles
	 * holds what that completion opened.
	 */
	public void nextRiddle() {
		if(riddle.circuit.controller.lastConcludedRiddle!=null) {
			riddle.circuit.controller.lastConcludedRiddle.controller. directNextRiddle();
		} else {
			directNextRiddle();
		}
	}
	
	/**
	 * If nothing opened by the last completion is still playable, the circuit's next unsolved
	 * unlocked riddle after this one is offered.
	 */
	public ArrayList<CircuitRiddle> getNextRiddles() {
		ArrayList<CircuitRiddle> toret = getUnlockedUnsolvedRiddles();
		if(toret.size()==0) {
			CircuitRiddle nextRiddle=riddle.circuit.controller.getNextUnsolvedUnlockedRiddle(riddle);
			if(nextRiddle != null) {
				toret.add(nextRiddle);
			}
		}
		return toret;
	}
	
	/**
	 * With one candidate it is shown directly, and with none the circuit handles the end. With
	 * several, a chooser lists them, preceded by a map entry when any of them is map-annotated and
	 * followed by Cancel.
	 */
	public void directNextRiddle() {
		final ArrayList<CircuitRiddle> unlockedUnsolvedRiddles = getNextRiddles();
		int nb = unlockedUnsolvedRiddles.size();
		if(nb > 1) {
			boolean mapButton     		 = false;
			CircuitRiddle nextRiddle;
			for(int i=0; i<nb; i++) {
				nextRiddle = unlockedUnsolvedRiddles.get(i);
	        	if(nextRiddle.controller.isMapAnnotated()) {
	        		mapButton=true;
	        		break;
	        	}
			}
			final boolean mapButtonFinal=mapButton;
			final CharSequence[] items;
			int itemIdx 		 = 0;
			if(mapButtonFinal) {
				items = new CharSequence[nb+2];
				items[itemIdx++] = Settings.getString("jdp_NextRiddleOnMap");
			} else {
				items = new CharSequence[nb+1];
			}
			for(int i=0; i<nb; i++) {
				nextRiddle = unlockedUnsolvedRiddles.get(i);
				items[itemIdx++]  = nextRiddle.title;
			}
			items[itemIdx++] = Settings.getString("jdp_Cancel");

			AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().riddlesActivity);
			alert.setTitle(Settings.getString("jdp_NextRiddle"));
			alert.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.cancel();
					// The map entry shifts the indexes by one. Example: with two riddles and the
					// map entry, rows are [map, R1, R2, Cancel]. Row 0 becomes -1 and opens the
					// map, row 3 becomes 2, which is not below the size, so Cancel only closes.
					if(mapButtonFinal) {
						item--;	
					}
					if(item<0) {
						Settings.getInstance().engineActivity.selectMap(true);
					} else {
						if(item < unlockedUnsolvedRiddles.size()) {
							CircuitRiddle selectedRiddle = unlockedUnsolvedRiddles.get(item);
							Settings.getInstance().riddlesActivity.showRiddleAnimated(selectedRiddle);
						}
					}
				}
			});
			alert.show();
		} else if(nb>0) {
			Settings.getInstance().riddlesActivity.showRiddleAnimated(unlockedUnsolvedRiddles.get(0));
		} else {
			NoMoreriddles();
		}
	}
	
	public void NoMoreriddles() {
		riddle.circuit.controller.NoMoreriddles();
	}
	
	/**
	 * History is added only on the first conclusion, so a replayed win is not logged again.
	 */
	public void win(Context context, long completionStartTime) {
		if(solved==0) {				
			riddle.circuit.controller.addQuestionToHistory(riddle);
		}
		solved=2;
		conclude(context,completionStartTime);
	}
	
	public void fail(Context context, long completionStartTime) {
		if(solved==0) {				
			riddle.circuit.controller.addQuestionToHistory(riddle);
		}
		solved=-1;
		conclude(context, completionStartTime);
	}
	
	/**
	 * When the riddle is skipped unplayed, the first type 16 answer with open goal locations has
	 * all type 8 rewards replaced by new type 8 ones. Each new reward takes the riddleId of one
	 * zone. These rewards are appended to the riddle's reward list, so conclusion unlocks those
	 * riddles. The completion time is now.
	 */
	private void skip(Context context) {
		if(solved==0) {
			riddle.circuit.controller.addQuestionToHistory(riddle);
			BagObject unlockRewardTrunk;
			for(RiddleAnswer answer : riddle.answers) {
				if(answer.type==16) {
					ArrayList<LocationUnlockZone> goals = answer.controller.getOpenedGoalLocations(); 
					int i=goals.size();
					if(i>0) {
						removeAllUnlockRewards();						
						while(i-->0) {
							LocationUnlockZone zone=goals.get(i);
						 	String textID     = "engine unlock id "+zone.riddleId;
							unlockRewardTrunk = new BagObject(riddle.circuit,8,0,textID,textID,"");
							unlockRewardTrunk.referenceID = zone.riddleId;
							riddle.rewards.add(unlockRewardTrunk);
						}
					}
					// Only the first type 16 answer is looked at.
					break;
				}
			}
		}
		solved=1;
		conclude(context,(new Date()).getTime());
	}
	
	/**
	 * Expiry counts as a fail only while the riddle is unconcluded.
	 */
	public void timerOver(Context context, long completionStartTime) {
		if(solved==0) {
			fail(context, completionStartTime);
		}
	}
	
	public void skipDialog() {
		skipDialog(Settings.getInstance().riddlesActivity);
	}
	
	public void skipDialog(final Activity activity) {
       if(solved==0) {
    	   AlertDialog.Builder alert = new AlertDialog.Builder(activity);
    	   alert.setTitle(Settings.getString("jdp_Warning"));
    	   alert.setMessage(Settings.getString("jdp_SkipConfirm"));
    	   alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
    	         public void onClick(DialogInterface dialog, int whichButton) {
    	        	 dialog.cancel();
    	         }
    	   });
    	   alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
    	         public void onClick(DialogInterface dialog, int whichButton) {
    	        	 	dialog.cancel();
    	     	 		skip(activity);
     	         }
    	   });
    	   alert.show();
       }
	}
	
	/**
	 * Tips still outside the bag, in list order; tipDialog always offers the first.
	 */
	public ArrayList<BagObject> getOpenedTips() {
		ArrayList<BagObject> openedTips=new ArrayList<BagObject>();
		BagObject tip;
		int nb=riddle.tips.size();
		for(int i=0; i<nb; i++) {
			tip=riddle.tips.get(i);
			if(tip.controller.added==0) {
				openedTips.add(tip);
			}
		}
		return openedTips;
	}
	
	 /**
	  * Only the first type 7 answer receives the tip.
	  */
	 private void tipBought(BagObject tip) {
		 RiddleAnswer answer;
		 int nb=riddle.answers.size();
		 for(int i=0; i<nb; i++) {
			 answer=riddle.answers.get(i);
			 if(answer.type==7) {
				 answer.controller.tipBought(tip);
				 break;
			 }
		 }
	 }
	
	/**
	 * Gold is deducted before the tip goes into the bag. If the tip added objects or map
	 * annotations, pendingTip keeps it until its popup closes, and then it is forwarded. Otherwise
	 * it is forwarded at once.
	 */
	public void tipBuy(final BagObject tip) {
			riddle.circuit.controller.addGold(-tip.value);
			RewardReport report = riddle.circuit.controller.addObjectInBag(tip);
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");	
			if(report.objects > 0 || report.resetViews > 0) {
				ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
			}
			String message = null;
			if(report.objects > 0) {
				message=Settings.getString("jdp_TipPurchased");
			} else if(report.annotations > 0) {
				message=Settings.getString("jdp_TipMapPurchased");
			}
			if(message != null) {
				pendingTip=tip; // memo to avoid continuing before objects won with tip are displayed
				if(riddle.circuit.illustratedPopups>0) {
					currentlyShownRewardItems=null;
					currentlyShownRewardItems=new RewardItem[2];
		        	final BagObject object;
					// A tip that annotated the map is shown with the circuit's map object instead
					// of the tip itself.
					if(report.annotations > 0) {
						object=riddle.circuit.controller.map;
					} else {
						object=tip;
					}
					final Drawable d;
					int i=0; 
					d = object.controller.getIconDrawable();
					currentlyShownRewardItems[i++]=new RewardItem(object.shortTitle,d,object.ID);
					currentlyShownRewardItems[i++]=new RewardItem(Settings.getString("jdp_Continue"),null,-1);
					currentlyShownRewardType=0;
					showCurrentlyActiveRewardItems(Settings.getInstance().riddlesActivity);
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().riddlesActivity);
			        alert.setTitle(Settings.getString("jdp_Success"));
			        alert.setMessage(message);
			        alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			    	    public void onClick(DialogInterface dialog,int whichButton) {
			    	       dialog.cancel();
			    	       tipBought(tip);
			    	    }
			    	});
			    	tipDialog=alert.show(); // memo to avoid continuing before objects won with tip are displayed
				}
			} else {
				tipBought(tip);
			}
	}
	
	/**
	 * Three outcomes: no tips left, not enough gold, or a confirmation that leads to tipBuy. All
	 * are skipped once the riddle is concluded.
	 */
	public void tipDialog() {
		if(solved==0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().riddlesActivity);
			ArrayList<BagObject> openedTips=getOpenedTips();
			if(openedTips.size()<=0) {
				alert.setTitle(Settings.getString("jdp_Oops"));
				alert.setMessage(Settings.getString("jdp_NoMoreTips"));
				alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
		  	         public void onClick(DialogInterface dialog, int whichButton) {
		  	        	 dialog.cancel();
		  	         }
		  	   });
			} else {
				final BagObject tip=openedTips.get(0);
				// The tip's price is compared with the value of the circuit's gold object.
				if(tip.value > riddle.circuit.controller.gold.value) {
					alert.setTitle(Settings.getString("jdp_Oops"));
					alert.setMessage(String.format(Settings.getString("jdp_TipNeedGold"),riddle.circuit.controller.getGoldCustomText(2)));
					alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
		  	         public void onClick(DialogInterface dialog, int whichButton) {
		  	        	 dialog.cancel();
		  	         }
					});
				} else {
					alert.setTitle(Settings.getString("jdp_Warning"));
					alert.setMessage(String.format(Settings.getString("jdp_TipBuyConfirm"),tip.shortTitle,tip.value,riddle.circuit.controller.getGoldCustomText(tip.value)));
					alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
		  	             public void onClick(DialogInterface dialog, int whichButton) {
		  	        	    dialog.cancel();
		  	             }
					});
					alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
		  	             public void onClick(DialogInterface dialog, int whichButton) {
		  	        	    	dialog.cancel();
		  	        	    	tipBuy(tip);
		  	             }
					});
				}
			}
			alert.show();
		}
	}
	
	protected boolean isMapAnnotated(){
		return riddle.circuit.controller.isMapAnnotated(riddle);
	}
	
	// some rewards are special, it's more comprehensive to have a specific checking function for them.
	protected int doesItWinWithSpecialObject(long completionStartTime) {
	    int nb = riddle.rewards.size();	
	    for (int i=0;i< nb;i++) {	
	        BagObject reward=riddle.rewards.get(i);
	        if(reward.type==1 && isRewardValid(reward, completionStartTime)) {
				return 1;
			} else if (reward.type==9  && isRewardValid(reward, completionStartTime)) {
				return -1;
			}
		}
		return 0;
	}

	protected ArrayList<RiddleAnswer> getOpenedAnswers() {
		ArrayList<RiddleAnswer> answers=new ArrayList<RiddleAnswer>();
		RiddleAnswer answer;
		int nb=riddle.answers.size();
		for(int i=0; i<nb; i++) {
			answer=riddle.answers.get(i);
			if(answer.controller.isOpened()) {
				answers.add(answer);
			}
		}
		return answers;	
	}

	/**
	 * Sums pointsReward over every answer, opened or not.
	 */
	private int getAnswersMaxPoints(){
		int toRet=0;
		RiddleAnswer answer;
		int nb=riddle.answers.size();
		for(int i=0; i<nb; i++) {
			answer=riddle.answers.get(i);
			toRet+=answer.pointsReward;
	   	}
	   	return toRet;
	}

	/**
	 * Special rewards decide first. Otherwise the outcome is settled only when no answer is still
	 * open, by comparing the total with the sum of all pointsReward. Example: rewards 3 and 2 with
	 * 5 points is a win, and 4 points is a fail. While still unsolved, the list is just refreshed.
	 */
	public void answerOver(Context context, int answerPoints, long completionStartTime) {
		if(solved==0) {
			addPoints(answerPoints);
			int objectWinReport=doesItWinWithSpecialObject(completionStartTime);
			if(objectWinReport==1) {
				win(context, completionStartTime);
			} else if (objectWinReport==-1) {
				fail(context, completionStartTime);
			} else {
				ArrayList<RiddleAnswer> openedAnswers=getOpenedAnswers();
				if(openedAnswers.size()<=0) {
					if(points >= getAnswersMaxPoints()) {
						win(context, completionStartTime);
					} else {
						fail(context, completionStartTime);
					}
				}
			}
			if(solved==0) {
				Settings.getInstance().riddlesActivity.refresh();
			}
		}
	}
	
	/**
	 * The reminder applies while the riddle is unsolved and either tips remain or the riddle is
	 * not compulsory.
	 */
	public boolean canDisplayHelpMenuReminder() {
		boolean activeReminder = false;
		if(solved==0) {
			ArrayList<BagObject> openedTips=getOpenedTips();
			if(openedTips.size()>0) {
				activeReminder=true;
			} else if(riddle.compulsory==0) {
				activeReminder=true;
			}
		}
		return activeReminder;
	}
	
	/**
	 * Linear search by ID; null when no answer matches.
	 */
	public RiddleAnswer getAnswerWithId(int answerID) {
		for(Object gameObject : riddle.answers) {
			RiddleAnswer answer=(RiddleAnswer)gameObject;
			if(answer.ID==answerID) {
				return answer;				
			}
		}
		return null;
	}
	
	/**
	 * Walking backwards keeps the indexes still to visit valid after each removal.
	 */
	public void removeAllUnlockRewards() {
		int i=riddle.rewards.size();
		BagObject o;
		while(i-->0) {
			o=riddle.rewards.get(i);
			if(o.type==8) {
				riddle.rewards.remove(i);
			}
		}
	}
	
	
	// **************** saves state ***************
	
	public 	int points, gold, lock;
	public 	int solved;
	public	long readStartTime;
	/**
	 * Set by played and not part of the written format.
	 */
	public	boolean wasAlreadySolvedWhenStarted; // true if the riddle was already solved when it was played again
	public 	ArrayList<CircuitRiddle> unlockedRiddles;

	private void readObject(ObjectInputStream ois) throws NotActiveException, IOException, ClassNotFoundException {
		defaults();
		ois.defaultReadObject();
	}
	
	/**
	 * Format: a leading version int 0, then points, gold, lock, solved, readStartTime, the count
	 * of unlocked riddles and their IDs. readExternal must read them in this order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);

		out.writeInt(points);
		out.writeInt(gold);
		out.writeInt(lock);
		out.writeInt(solved);
		out.writeLong(readStartTime);

		CircuitRiddle riddle;
		int nb=unlockedRiddles.size();
		out.writeInt(nb);
		for(int i=0; i<nb; i++) {
			riddle=unlockedRiddles.get(i);
			out.writeInt(riddle.ID);
		}
	}
	
	/**
	 * The riddle field must already be set, since stored IDs are turned back into riddles through
	 * riddle.circuit.controller.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt(); //version
		points     					= in.readInt();
		gold       					= in.readInt();
		lock						= in.readInt();
		solved	  					= in.readInt();
		readStartTime				= in.readLong();
		unlockedRiddles 			= new ArrayList<CircuitRiddle>();
		int riddleID;
		int nb = in.readInt();
		for(int i=0; i<nb; i++) {
			riddleID = in.readInt();
			unlockedRiddles.add(riddle.circuit.controller.getRiddleWithId(riddleID));
		}
	}
}

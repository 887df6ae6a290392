/*
 * Runs one riddle answer from input to outcome. answerButtonClicked picks an input path by
 * answer.type: a text or choice dialog, a specialised activity, or an immediate result. Every path
 * ends in rightAnswer, wrongAnswer or webResult, which count the attempt and show a popup. The
 * popup listener then calls the proceed methods, which report the result to the riddle controller
 * once and fire ANSWER_OVER_INTENT. Progress lives in over, attempts, points, answerTestTime and
 * state, which readExternal reads back in the order writeExternal writes them. pendingDialog
 * tracks the latest popup so dismissUI can close it.
 */
package com.oblavan.base.gamelogic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.Settings;
import com.oblavan.base.components.objects.OverlayCameraObjectActivity;
import com.oblavan.base.components.riddles.AnswerLocationActivity;
import com.oblavan.base.components.riddles.AnswerLocationCompassActivity;
import com.oblavan.base.components.riddles.AnswerLocationUnlockActivity;
import com.oblavan.base.components.riddles.ClickableImageAnswerActivity;
import com.oblavan.base.components.riddles.DynPuzzleAnswerActivity;
import com.oblavan.base.components.riddles.PuzzleAnswerActivity;
import com.oblavan.base.components.riddles.WebAnswerActivity;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.qualcomm.QCARSamples.VideoPlayback.VideoPlayback;

import common.utils.MeasureUtils;
import common.utils.Misc;
import common.utils.Point2D;
import common.utils.Strings;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RiddleAnswerController implements Externalizable{

	/**
	 * Completion flag: zero or below means the answer still accepts input, and the proceed methods
	 * set it to 1 when the answer concludes.
	 */
	public int over;

	/**
	 * Counts every right answer and every wrong answer reported without an error string, and is
	 * compared against answer.maxAttempts.
	 */
	public int attempts;

	/**
	 * Set to answer.pointsReward on the first right answer and passed on to answerOver; a wrong
	 * conclusion passes whatever value it already holds.
	 */
	public int points;
 
	/**
	 * Wall-clock milliseconds of the last counted attempt, or of the moment a wrong answer
	 * concluded.
	 */
	public long answerTestTime;
	
	public String state;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Chooses the wrong-answer popup: NONE shows nothing and goes straight to the wrong-answer
	 * outcome, POPUP_RETRY offers Retry and Cancel, and POPUP_INFO only shows the message.
	 */
	public enum WrongUserInterfaceType{
		NONE,
		POPUP_RETRY,
		POPUP_INFO,	
	};
	
	/**
	 * Holds only the most recent popup, so dismissUI can close it and the image tap handler can
	 * pass it to its listener.
	 */
	private AlertDialog pendingDialog = null;
	
	/**
	 * Lazily built by getZoneRects and kept after the first build, even if JSON parsing stopped
	 * early.
	 */
	private ArrayList<RectF> zoneRects = null;
	
	RiddleAnswer answer;
	
	public RiddleAnswerController(RiddleAnswer answer)
	{
		this.answer = answer;
		defaults();
	}
	
	private void defaults(){

		points = 0;
		attempts = 0;
		over = 0;
		answerTestTime = 0;
	}
	
	/**
	 * Setting maxAttempts to 0 makes doesItRemainAttempts always true, so a replayed riddle gives
	 * unlimited tries. Clearing over reopens the answer for isOpened and the proceed methods.
	 */
	public void resetForReplay()
	{
		answer.maxAttempts = 0;
		attempts = 0;
		points = 0;
		over = 0;
		state = "";
	}
	
	/**
	 * Each correct answer must hold "lat|lon|accuracy". The pipe is escaped because split takes a
	 * regex, and any missing or non-numeric field throws.
	 */
	public ArrayList<Location> getGoalLocations()
	{
		int nb = answer.correctAnswers.size();
		ArrayList<Location> locations = new ArrayList<Location>();
		for(int i = 0;i < nb;i++)
		{
			String[] coordinates = answer.correctAnswers.get(i).split("\\|");
			Location l = new Location("");
			l.setLatitude(Double.parseDouble(coordinates[0]));
			l.setLongitude(Double.parseDouble(coordinates[1]));
			l.setAccuracy(Float.parseFloat(coordinates[2]));
			locations.add(l);
		}
		return locations;
	}
	
	/**
	 * Entries carry six pipe fields: lat, lon, accuracy, target riddle id, audio and text. A zone
	 * is kept only if its riddle still exists in the circuit, is not concluded, and is not this
	 * riddle itself.
	 */
	public ArrayList<LocationUnlockZone> getOpenedGoalLocations()
	{
		int nb = answer.correctAnswers.size();
		ArrayList<LocationUnlockZone> locations = new ArrayList<LocationUnlockZone>();
		for(int i = 0;i < nb;i++)
		{
			String[] coordinates = answer.correctAnswers.get(i).split("\\|");
			Location l = new Location("");
			l.setLatitude(Double.parseDouble(coordinates[0]));
			l.setLongitude(Double.parseDouble(coordinates[1]));
			l.setAccuracy(Float.parseFloat(coordinates[2]));
			LocationUnlockZone zone = new LocationUnlockZone();
			zone.location = l;
			zone.riddleId = Integer.parseInt(coordinates[3]);
			zone.audio = coordinates[4];
			zone.text = coordinates[5];
			// for actual status/pre-requisite of unlocked riddles
			// fail safe if nothing found like a removed riddle
			CircuitRiddle riddle = answer.circuitRiddle.circuit.controller.getRiddleWithId(zone.riddleId);
			if (riddle != null)
			{
				// ignore already completed riddle (no interest for the user)
				if (!riddle.controller.isConcluded())
				{
					// don't add current riddle
					if (riddle.ID != answer.circuitRiddle.ID)
						locations.add(zone);
				}
			}
		}
		return locations;
	}
	
	/**
	 * Both sides are lowercased, trimmed and passed through Strings.removeAccents before an exact
	 * compare, so "  Paris " matches a stored "paris". An empty correctAnswers list always gives
	 * false.
	 */
	private boolean isCorrectTextAnswer(String textAnswer)
	{
		String testText = Strings.removeAccents(textAnswer.toLowerCase().trim());
		int nb = answer.correctAnswers.size();
		for(int i = 0;i < nb;i++)
		{
			String correctText = Strings.removeAccents(answer.correctAnswers.get(i).toLowerCase().trim());
			if(correctText.equals(testText))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns 1 inside the goal radius, -1 beyond the goal radius plus the device error, and 0 in
	 * between. With goal accuracy 20 m and device accuracy 10 m, a distance of 15 gives 1, 25
	 * gives 0 and 35 gives -1.
	 */
	public static int match(Location l, Location lDevice)
	{
		float dist = l.distanceTo(lDevice);
		return (dist < l.getAccuracy() ? 1 : (dist > l.getAccuracy() + lDevice.getAccuracy() ? -1 : 0) );
	}
	
	/**
	 * Returns 1 as soon as any goal matches. It returns -1 only when every goal is clearly out of
	 * reach, including when there are no goals at all, and 0 when some goal is still uncertain.
	 */
	public int isCorrectLocation(Location l)
	{
		ArrayList<Location> goals = getGoalLocations();
		int toReturn = 0;
		int nb = goals.size();
		boolean done = false;
		boolean allGoalsDone = true;
		for(int i = 0;i < nb;i++)
		{
			Location goal = goals.get(i);
			int c = match(goal, l);
			if(c == 1)
			{
				done = true;
				toReturn = 1;
				break;
			}
			else if(c != -1)
				allGoalsDone = false;
		}
		if(!done && allGoalsDone)
			toReturn = -1;
		return toReturn;
	}
	
	/**
	 * The dismiss listener clears the field only if the dismissed dialog is still the current one.
	 * This way an older dialog closing late cannot drop the reference to a newer one.
	 */
	private void setPendingDialog(AlertDialog dialog)
	{
		pendingDialog = dialog;
		pendingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (pendingDialog == dialog)
					pendingDialog = null;
				
			}
		});
	}
	
 	/**
 	 * The title shows the remaining-attempts suffix. The submitted text is judged by
 	 * isCorrectTextAnswer with answer index -1, so the default description sections are used.
 	 */
 	private void answerWithTextEntry(){
		AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().riddlesActivity);
		alert.setTitle(answer.title+getAttemptsTextSuffix());
		alert.setMessage("");
		final EditText input = new EditText(Settings.getInstance().riddlesActivity);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		alert.setView(input);
		alert.setPositiveButton(Settings.getString("jdp_Submit"), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				String value = input.getText().toString();
				// The dialog is cancelled before judging, so the result popup opens on a screen
				// with no input dialog left behind.
				if(isCorrectTextAnswer(value))
					rightAnswer(true, false, -1);
				else
					wrongAnswer(true, -1);
			}
		});
		alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		
		final AlertDialog dialog = alert.show();
		setPendingDialog(dialog);
		// show the keyboard once the field gets focus
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
	            if (hasFocus) {
	                // Forces the soft keyboard open for this dialog's window once the field has
	                // focus, since the dialog does not otherwise request it.
	                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	            }
				
			}
		});
	}
 	
 	public void dismissUI()
 	{
 		if (pendingDialog != null)
 			pendingDialog.dismiss();
 	}
	
	/**
	 * Item 0 is a Cancel entry, so choice i sits at position i+1. The click handler subtracts one,
	 * and Cancel maps to -1, which falls outside the range and does nothing.
	 */
	private void answerWithItemList(){

		int nb = answer.choices.size();
		CharSequence[] items = new CharSequence[nb+1];
		items[0] = Settings.getString("jdp_Cancel");
		for(int i = 0;i < nb;i++)
		{
			items[i+1] = answer.choices.get(i);
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().riddlesActivity);
		// With unlimited attempts getAttemptsTTitle returns null and the generic make-a-choice
		// title is used instead.
		String title = getAttemptsTTitle();
		if (title == null)
			title = Settings.getString("jdp_MakeChoice");
		alert.setTitle(title);
	    alert.setItems(items,  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.cancel();
				int i = item - 1;
				if (i >= 0 && i < nb)
				{
					String value = answer.choices.get(i);
					// The choice index goes on as answerIndex, so description section i supplies
					// the message for choice i, both right and wrong.
					if(isCorrectTextAnswer(value))
						rightAnswer(true,false, i);
					else
						wrongAnswer(true,i);
				}
			}
		});
	    
	    AlertDialog dialog = alert.show();
	    
	    setPendingDialog(dialog);
	}
	
	public void answerButtonClicked() {
		
		// A riddle that was already solved when started and allows retry is reset to unlimited
		// attempts before each new input.
		if (answer.circuitRiddle.controller.wasAlreadySolvedWhenStarted && answer.circuitRiddle.possibleRetry==1) {
			resetForReplay();
		}
		// check answer.type here to activate dialog..
		switch (answer.type) {
			case 1:{
				answerWithTextEntry();
				break;
			}
			case 2:{
				AnswerLocationActivity.launch(answer);
				break;
			}
			case 3:{
				answerWithItemList();
				break;
			}
			case 11:{
				PuzzleAnswerActivity.launch(answer);
				break;
			}
			case 14:{
				DynPuzzleAnswerActivity.launch(answer,true);
				break;
			}
			case 7:{
				answer.circuitRiddle.controller.tipDialog();
				break;
			}
			// Before completion this concludes at once, with a popup only if a custom message
			// exists. Afterwards it only replays the right-answer message, and the listener closes
			// it without proceeding.
			case 12:{
				if (over <= 0)
					rightAnswer(true, true, -1);
				else
					advancedBravoWrongPopupMsg(Settings.getInstance().riddlesActivity, getRightAnswerMessage(-1),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								if (dialog != null)
									dialog.cancel();
							
							}
						});
				break;
			}
			case 5:{
				rightAnswer(true,true, -1);
				break;
			}
			case 6:{
				AnswerLocationCompassActivity.launch(answer);
				break;
			}
			case 8:{
				WebAnswerActivity.launch(answer);
				break;
			}
			case 9:{
				ClickableImageAnswerActivity.launch(answer);
				break;
			}
			case 15:{
				answerUserParam();
				break; 
			}
			case 16:{
				AnswerLocationUnlockActivity.launch(answer);
				break; 
			}
			case 13:{
				VideoPlayback.launch(answer,true);
				break; 
			}
		}
	}
	
	/**
	 * Only the exact strings "OK" and "KO" count. Anything else, including null, triggers no
	 * outcome and returns false, so the caller can tell it was not understood.
	 */
	public boolean webResult(String result)
	{
		boolean ok = false;
		if(result != null)
		{
			if(result.equals("OK"))
			{
				rightAnswer(true, false, -1);
				ok = true;
			}
			else if(result.equals("KO"))
			{
				wrongAnswer(true, -1);
				ok = true;
			}
		}
		return ok;
	}
	
	/**
	 * The bitmap is written as PNG to circuit<ID>/files/<value2> under the activity's file stream
	 * path, creating parent folders first. Write errors are only printed, and the parameter is
	 * still marked captured.
	 */
	public void userParamImage(Bitmap bitmap)
	{
		UserParameter p = getUserParameter();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	
		String baseDirectoryString = "circuit"+answer.circuitRiddle.circuit.ID;
		File baseDirectory = Settings.getInstance().riddlesActivity.getFileStreamPath(baseDirectoryString);
		File file = new File(baseDirectory, "files/"+p.value2);
		File subDirectory = file.getParentFile();
		if (!subDirectory.exists()) {
			subDirectory.mkdirs();
		}
		
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(stream.toByteArray());
				fos.flush();
			} finally { fos.close(); }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		p.captured();

		// A captured parameter concludes the answer silently, but only while it is still open.
		if (isOpened())
			rightAnswer(false, false, -1);

	}
	
	protected void answerUserParam()
	{	
		final UserParameter p = getUserParameter();
		// Text parameters are edited in a dialog prefilled with the current entry text. The typed
		// value is stored in p.value, and if the answer is open it concludes silently as right.
		if (p.isText())
		{
			
			AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().riddlesActivity);
			alert.setTitle(p.param0);
			alert.setMessage("");
			final EditText input = new EditText(Settings.getInstance().riddlesActivity);
			input.setText(p.getEntryText());
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			input.setImeOptions(EditorInfo.IME_ACTION_DONE);
			alert.setView(input);
			
			alert.setPositiveButton(Settings.getString("jdp_Submit"), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					p.value = input.getText().toString();
	
					if (isOpened())
					   rightAnswer(false, false, -1);
				}
			});
			alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});	
			
			final AlertDialog dialog = alert.show();
			setPendingDialog(dialog);
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
		            if (hasFocus) {
		                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		            }
					
				}
			});
		}
		else if (p.isImage())
		{
			// The camera overlay is launched with only the context and param0, so the current
			// answer is published through Settings for the time that activity runs.
			Settings.getInstance().currentAnswer = answer;
			OverlayCameraObjectActivity.launch(Settings.getInstance().riddlesActivity,p.param0,true,true);
		}
	}
	
	/**
	 * The parameter is keyed by the first correct answer, so correctAnswers must not be empty. An
	 * existing one is refreshed from this answer.
	 */
	public UserParameter getUserParameter() {

		UserParameter p = answer.circuitRiddle.circuit.controller.getUserParameter(answer.correctAnswers.get(0));
		if (p == null)
		{
			// il faut reconstruire le user param a partir d'un riddle answer
			p = new UserParameter(answer);
			// A new parameter is registered in the circuit. For image parameters its value is also
			// queued in the circuit's file downloads.
			answer.circuitRiddle.circuit.controller.parameters.add(p);
			if (p.isImage())
				answer.circuitRiddle.circuit.fileDownloads.add(p.value);
		}
		else
			p.updateWithAnswer(answer);
		return p;
	}	
	
	/**
	 * Only answers of type 7, whose input path opens the tip dialog, treat buying a tip as solving
	 * them, and they do so silently.
	 */
	public void tipBought(BagObject tip)
	{
		if (answer.type == 7)
			rightAnswer(false, false, -1);
	}
	
	/**
	 * Returns null for an index past the end or for a blank section, so callers fall back to
	 * default strings. A negative index is not guarded.
	 */
	public String getDescriptionFromIndex(int i)
	{
		String[] descriptions = getDescriptionArray();
		if (i < descriptions.length && !descriptions[i].trim().equals(""))
			return descriptions[i];
		return null;
	}
	
	/**
	 * The description holds '#'-separated message sections. For "Bravo#Try again", section 0 is
	 * "Bravo" and 1 is "Try again". split drops trailing empty sections, so "A#" has length 1.
	 */
	private String[] getDescriptionArray()
	{
		return answer.description.split("#");
	}
	
	/**
	 * Types 8 to 11 read their right message from section 1. Other types use answerIndex when it
	 * is 0 or above, and section 0 otherwise.
	 */
	public String getRightAnswerCustomMessage(int answerIndex)
	{
		int i = 0;
		if (answer.type == 8 || answer.type == 9 || answer.type == 10 || answer.type == 11)
			i = 1;
		else if (answerIndex >= 0)
			i = answerIndex;
		return getDescriptionFromIndex(i);
	}
		
	public String getRightAnswerMessage(int answerIndex)
	{
		String message = getRightAnswerCustomMessage(answerIndex);
		if (message == null)
			message = Settings.getString("jdp_Bravo");
		return message;
	}
	
	/**
	 * The wrong message defaults to section 1. Type 3 uses the chosen item's section, and types 8
	 * to 11 use section 2.
	 */
	public String getWrongAnswerMessage(int answerIndex)
	{
		int i = 1;
		if (answer.type == 3)
			i = answerIndex;
		else if (answer.type == 8 || answer.type == 9 || answer.type == 10 || answer.type == 11)
			i = 2;
		String message = getDescriptionFromIndex(i);
		if(message==null)
		{		
		

		// With no custom text, types 2 and 6 get the GPS-specific message and every other type
		// gets the generic wrong-answer text.
		if ((answer.type == 6) || (answer.type == 2))
			message = Settings.getString("jdp_GpsNo");
		else
			message = Settings.getString("jdp_WrongAnswer");
		}
		return message;
	}
	
	/**
	 * Messages starting with vibrate_on or vibrate_off use the pipe format
	 * "flag|image|sound|background" rather than plain dialog text.
	 */
	protected boolean isAdvancedBravoWrongPopupMsg(String msg)
	{
		return (msg.startsWith("vibrate_on") || msg.startsWith("vibrate_off"));
	}
	
	protected void advancedBravoWrongPopupMsg(Context finalContext, String msg, final DialogInterface.OnClickListener listener)
	{
		if (isAdvancedBravoWrongPopupMsg(msg))
        {
				// A vibrate_on prefix vibrates for 500 ms. The sound in field 2 starts before any
				// image is shown and keeps playing until the image is tapped.
				if (msg.startsWith("vibrate_on"))
				{
				    Vibrator v = (Vibrator) finalContext.getSystemService(Context.VIBRATOR_SERVICE);
				    v.vibrate(500);
				}
				
				String[] components = msg.split("\\|");
				if (components.length >= 3)
				{
					String soundPath = components[2];
					if (soundPath.length() > 0)
						Misc.playSound(finalContext,soundPath,false);
				}
					
				if (components.length >= 2)
				{
					String imagePath = components[1];
					if (imagePath.length() > 0)
					{
						ImageView bgImageView =  null;
						if (components.length >= 4)
						{
							String bgImagePath = components[3];
							if (bgImagePath.length() > 0)
							{
								Drawable bgD = Settings.getInstance().getDPIDrawable(answer.circuitRiddle.circuit, bgImagePath);
								bgImageView = new ImageView(finalContext);
								bgImageView.setImageDrawable(bgD);
								bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
						}
						
						// Drawables are resolved for the circuit by Settings.getDPIDrawable. If it
						// returns null, no image dialog appears and the delayed path below runs
						// instead.
						Drawable d = Settings.getInstance().getDPIDrawable(answer.circuitRiddle.circuit, imagePath);
						// The image is 80% of the device's smaller side wide, with its height kept
						// in proportion. On a 1000 px side, a 400x300 image becomes 800x600.
						float screenWidth = MeasureUtils.getDeviceMinSize();
						if (d != null)
						{
							float imageWidth = d.getIntrinsicWidth();
							float imageHeight = d.getIntrinsicHeight();
							
							final ImageView imageView = new  ImageView(finalContext);
							imageView.setImageDrawable(d);
							imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							
							AlertDialog.Builder alert = new AlertDialog.Builder(finalContext);
							
							// Tapping the image stops the sound and hands pendingDialog to the
							// listener, which is expected to close it. The dialog is not
							// cancelable, so the tap is the only way out.
							imageView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Misc.stopSound();
									listener.onClick(pendingDialog, 0);
								}
							});
							
							alert.setCancelable(false);
							setPendingDialog(alert.show());
							
							// Without a background the image becomes the whole content. With one,
							// the window is stretched to the full device size, the background
							// fills it, and the image is centered on top.
							if(bgImageView == null)
								pendingDialog.setContentView(imageView, new ViewGroup.LayoutParams((int)(screenWidth*0.8f), (int)(screenWidth*imageHeight*0.8f/imageWidth)));
							else
							{
								pendingDialog.getWindow().setLayout(MeasureUtils.getDeviceWidth(), MeasureUtils.getDeviceHeight());
								pendingDialog.addContentView(bgImageView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
								FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(screenWidth*0.8f), (int)(screenWidth*imageHeight*0.8f/imageWidth),Gravity.CENTER);
								pendingDialog.addContentView(imageView,params);
							}
							return;
						}
					}
				}

				// no picture shown: go on after a short delay
				Settings.getInstance().engineActivity.runOnUiThread(new Runnable() {
				
					@Override
					public void run() {
						Handler h = new Handler(); 
						h.postDelayed(new Runnable(){ 
							public void run() 
							{ 
								listener.onClick(null, 0);
							}
						}, 500); 
					}
				});
        }
        else
        {
			// none or bravo/wrong
			AlertDialog.Builder alert = new AlertDialog.Builder(finalContext);
			alert.setTitle("");
			alert.setMessage(msg);
			
			// Plain messages get an OK button that runs the listener. Making the dialog
			// non-cancelable stops the back key from skipping the listener and so the proceed
			// step.
			alert.setPositiveButton(Settings.getString("jdp_OK"), listener);
			
			alert.setCancelable(false);

			AlertDialog dialog = alert.show();
			setPendingDialog(dialog);
        }
	}
	
	public void rightAnswer(boolean showUI, boolean showOnlyCustomUI, int answerIndex)
	{
		rightAnswer(null, showUI, showOnlyCustomUI, answerIndex, true);
	}
	
	public boolean hasAnAdvancedBravoPopup()
	{
		String rmsg = getRightAnswerMessage(-1);
		return isAdvancedBravoWrongPopupMsg(rmsg);
	}
	
	/**
	 * A null or finishing context is replaced by the riddles activity so popups have a live
	 * window. The context is cast to Activity, so any other context type throws.
	 */
	public void rightAnswer(Context context, boolean showUI, boolean showOnlyCustomUI, int answerIndex, boolean overActive)
	{
		if (context == null)
			context = Settings.getInstance().riddlesActivity;
		
		if (((Activity)context).isFinishing())
		{
			Log.d("DEBUG", "Context isFinishing!");
			context = Settings.getInstance().riddlesActivity;
		}
		
		final Context fincalContext = context;
		// Every right answer counts as an attempt and stamps the time, even when the answer is
		// already over.
		attempts++;
		answerTestTime = new Date().getTime();
		if(showUI)	
		{
			// With showOnlyCustomUI set, the answer concludes without a popup unless the
			// description supplies a custom right message.
			if (showOnlyCustomUI && getRightAnswerCustomMessage(answerIndex) == null)
				proceedRightAnswerToRiddleController(fincalContext,overActive);
			else
				advancedBravoWrongPopupMsg(fincalContext, getRightAnswerMessage(answerIndex),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if (dialog != null)
								dialog.cancel();
							// overActive false leaves over at zero after proceeding, so the answer
							// can be reported right again later.
							proceedRightAnswerToRiddleController(fincalContext,overActive);
						}
					});
		}
		else proceedRightAnswerToRiddleController(fincalContext,overActive);
	}
	
	public void wrongAnswer(boolean showUI, int answerIndex)
	{
		wrongAnswer(showUI, answerIndex, null);
	}
	
	/**
	 * The boolean form maps true to POPUP_RETRY and false to NONE.
	 */
	public void wrongAnswer(boolean showUI, int answerIndex, String error)
	{
		wrongAnswer(null, showUI ? WrongUserInterfaceType.POPUP_RETRY : WrongUserInterfaceType.NONE, answerIndex, error);
	}
	
	public void wrongAnswer(Context context, WrongUserInterfaceType showUI, int answerIndex, String error)
	{
		if (context == null)
			context = Settings.getInstance().riddlesActivity;
		
		final Context fincalContext = context;
		// A caller-supplied error is shown in place of the wrong message and does not use up an
		// attempt.
		if (error == null)
		{
			attempts++;
			answerTestTime = new Date().getTime();
		}

		if (showUI != WrongUserInterfaceType.NONE)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("");
			String message;
			if(error != null)
				message = error;
			else
				message = getWrongAnswerMessage(answerIndex);
			
			if (doesItRemainAttempts())
			{
				// The help-menu hint is appended only on the third attempt, only once per circuit,
				// and never to pipe-format messages. Appending there would change their last
				// field, such as the sound or background path.
				if (attempts == 3  && answer.circuitRiddle.circuit.controller.helMenuReminderShown != true
				&& answer.circuitRiddle.controller.canDisplayHelpMenuReminder()
				&& !isAdvancedBravoWrongPopupMsg(message))
				{
					answer.circuitRiddle.circuit.controller.helMenuReminderShown = true;
					message += "\n" + Settings.getString("jdp_RememberHelpMenu");
				}
				if (showUI == WrongUserInterfaceType.POPUP_RETRY)
				{
					if (isAdvancedBravoWrongPopupMsg(message))
						advancedBravoWrongPopupMsg(fincalContext, message,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								if (dialog != null)
									dialog.cancel();
								// Retry reopens the same input path through answerButtonClicked,
								// which counts the next try as a new attempt.
								answerButtonClicked();
							}
						});
					else
					{
						alert.setPositiveButton(Settings.getString("jdp_Retry"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
								answerButtonClicked();
							}
						});
						alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						
						alert.setMessage(message);
						setPendingDialog(alert.show());
					}
				}
				else
					advancedBravoWrongPopupMsg(fincalContext, message,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if (dialog != null)
								dialog.cancel();
						}
					});
			}
			else
				advancedBravoWrongPopupMsg(fincalContext, message,
				new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (dialog != null)
							dialog.cancel();
						proceedWrongAnswerToRiddleController(fincalContext);
					}
				});
		}
		else proceedWrongAnswerToRiddleController(fincalContext);
	}
	
	private void proceedRightAnswerToRiddleController(Context context)
	{
		proceedRightAnswerToRiddleController(context, true);
	}
	
	/**
	 * The over check makes the reward and the report happen at most once per completion.
	 */
	private void proceedRightAnswerToRiddleController(Context context,boolean overActive)
	{
		if (over <= 0)
		{
			points = answer.pointsReward;
			if (overActive)
				over = 1;
			// Only a riddle not solved at start reports points through answerOver. A replayed one
			// jumps straight to the next history step, except for type 10.
			if (!answer.circuitRiddle.controller.wasAlreadySolvedWhenStarted)
				answer.circuitRiddle.controller.answerOver(context,points,answerTestTime);
			else if (answer.type != 10) //Si deja resolu
				answer.circuitRiddle.circuit.controller.jumpHistoryNext(answer.circuitRiddle); //On va directement vers le prochain
			ActivityReceiver.fireEvent("com.oblavan.base.ANSWER_OVER_INTENT", this.answer.ID);
		}
	}
	
	/**
	 * Concludes only when no attempts remain. Otherwise it returns true and leaves the answer open
	 * for a retry.
	 */
	private boolean proceedWrongAnswerToRiddleController(Context context){

		boolean retry = false;
		if (over <= 0)
		{
			if(doesItRemainAttempts() == false)
			{
				over = 1;
				answerTestTime = new Date().getTime();
				if (!answer.circuitRiddle.controller.wasAlreadySolvedWhenStarted)
					answer.circuitRiddle.controller.answerOver(context,points,answerTestTime);
				else if (answer.type != 10) //Si deja resolu
					answer.circuitRiddle.circuit.controller.jumpHistoryNext(answer.circuitRiddle); //On va directement vers le prochain
				ActivityReceiver.fireEvent("com.oblavan.base.ANSWER_OVER_INTENT", this.answer.ID);
			}
			else retry = true;
		}
		return retry;
	}
	
	/**
	 * A maxAttempts of zero or below means unlimited. With a maximum of 3, attempts 0 to 2 give
	 * true and 3 gives false.
	 */
	public boolean doesItRemainAttempts(){
		
		return attempts < answer.maxAttempts || answer.maxAttempts <= 0;
	}
	
	/**
	 * The localized attempts template is filled with the remaining count and a zero, one or many
	 * word form. With a maximum of 3 and 1 attempt made, remain is 2 and the many form is used.
	 * The result is wrapped as " (...)" for appending to a title, and is empty when attempts are
	 * unlimited.
	 */
	public String getAttemptsTextSuffix(){
		String suffix;
		if(answer.maxAttempts <= 0)
			suffix = "";
		else
		{
			int remain = answer.maxAttempts - attempts;
			String form;
			if (remain <= 0)
				form = Settings.getString("jdp_FormZero");
			else if (remain == 1)
				form = Settings.getString("jdp_FormOne");
			else
				form = Settings.getString("jdp_FormMany");
			suffix = " ("+String.format(Settings.getString("jdp_RemainingAttempts"),remain,form)+")";
		}
		return suffix;
	}
	
	/**
	 * Same text as getAttemptsTextSuffix without the parentheses. It returns null for unlimited
	 * attempts so the caller can choose its own title.
	 */
	public String getAttemptsTTitle(){
		String title;
		if(answer.maxAttempts <= 0)
			title = null;
		else
		{
			int remain = answer.maxAttempts - attempts;
			String form;
			if (remain <= 0)
				form = Settings.getString("jdp_FormZero");
			else if (remain == 1)
				form = Settings.getString("jdp_FormOne");
			else
				form = Settings.getString("jdp_FormMany");
			title = String.format(Settings.getString("jdp_RemainingAttempts"),remain,form);
		}
		return title;
	}
	
	/**
	 * Type 12 never counts as open, so silent parameter captures cannot conclude it.
	 */
	public boolean isOpened(){

		return over <= 0 && !(answer.type == 12) && doesItRemainAttempts();
	}
	
	/**
	 * Only type 9 answers delegate to the riddle controller. Every other type gets null.
	 */
	public ArrayList<RiddleAnswer> getZones()
	{
		if (answer.type == 9)
		{
			return answer.circuitRiddle.controller.getZones(answer);
		}
		return null;
	}
	
	/**
	 * Only type 10 builds rectangles from a JSON array in the first correct answer, where each
	 * object has tlx, tly, brx and bry as strings. Other types return null, and nothing is cached
	 * for them.
	 */
	public ArrayList<RectF> getZoneRects()
	{
		if (zoneRects == null)
		{
			if (answer.type == 10)
			{		
				zoneRects = new ArrayList<RectF>();
				float tmpFloatTlx, tmpFloatTly, tmpFloatBrx, tmpFloatBry;	
				try{
					JSONArray jsonArray = new JSONArray(answer.correctAnswers.get(0));
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						tmpFloatTlx = Float.valueOf(jsonObject.getString("tlx")).floatValue();
						tmpFloatTly = Float.valueOf(jsonObject.getString("tly")).floatValue();
						tmpFloatBrx = Float.valueOf(jsonObject.getString("brx")).floatValue();
						tmpFloatBry = Float.valueOf(jsonObject.getString("bry")).floatValue();
						
						PointF tl, br;
						
						tl = new PointF(tmpFloatTlx, tmpFloatTly);
						br = new PointF(tmpFloatBrx, tmpFloatBry);
						
						// The corners are swapped into order because RectF.contains needs left
						// below right and top below bottom. For tlx 0.8 and brx 0.2, the result is
						// left 0.2 and right 0.8.
						if(tl.x > br.x){
							float tmp = tl.x;
							tl.x = br.x;
							br.x = tmp;
						}
						if(tl.y > br.y){
							float tmp = tl.y;
							tl.y = br.y;
							br.y = tmp;
						}
						
						RectF rect = new RectF(tl.x, tl.y, br.x, br.y);

						zoneRects.add(rect);
					}
				}catch(Exception e){
				}
			}
		}
		return zoneRects;
	}
	
	/**
	 * Expects a type 10 answer, since the list is null otherwise. The point must be in the same
	 * coordinate space as the JSON corners, and the loop stops at the first rectangle containing
	 * it.
	 */
	public boolean zoneRectsHit(Point2D posRatio) {
		boolean hit = false;
		ArrayList<RectF> zoneRects = getZoneRects();
		for (RectF rect : zoneRects) 
		{
			if(rect.contains((float)posRatio.x,(float)posRatio.y))
			{
				hit = true;
				break;
			}
		}
		return hit;
	}
	
	public void init() {
	}
	
	private void readObject(java.io.ObjectInputStream ois) throws java.io.NotActiveException, java.io.IOException, java.lang.ClassNotFoundException
	{
		defaults();
		ois.defaultReadObject();
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(1); //version
		
		out.writeInt(over);
		out.writeInt(attempts);
		out.writeInt(points);
		out.writeLong(answerTestTime);
		// A null state is stored as empty because writeUTF does not accept null.
		if (state == null)
			state = "";
		out.writeUTF(state);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		// The state field is read only for stream version 1 or later, so older data leaves it
		// null.
		int version = in.readInt(); //version
		
		over = in.readInt();
		attempts = in.readInt();
		points = in.readInt();
		answerTestTime = in.readLong();
		state  = null;
		if (version >= 1)
			state = in.readUTF();
	}
}

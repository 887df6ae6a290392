package com.oblavan.base.gamelogic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.portal.GameRateActivity;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.F3Player;
import com.oblavan.base.data.F3Role;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.mapoverlay.AnnotationsItemizedOverlay;
import com.oblavan.base.network.WebSerivceManager;
import com.oblavan.base.network.WebServiceHandler;

import common.utils.Strings;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openudid.OpenUDID_manager;

/**
 * Per-circuit player state: bag, hidden objects, map annotations, history, user parameters and
 * FURET 3 sync lists. It is persisted by writeExternal, which stores objects by internalID and
 * riddles by ID.
 */
public class CircuitController implements Externalizable{
	private static final long serialVersionUID = 1L;

	Circuit circuit;
	public BagObject gold;
	public ArrayList<String> offlineMaps;
	public ArrayList<BagObject> bagObjects;
	public ArrayList<BagObject> hiddenObjects;
	public ArrayList<MapAnnotation> mapAnnotations;
	public BagObject map;
	public BagObject compass;
	public ArrayList<CircuitRiddle> playedHistory;
	public ArrayList<UserParameter> parameters;
	
	Timer saveTimer=null;
	public CircuitRiddle firstPaidRiddle;
	public CircuitRiddle lastPlayedRiddle;
	public CircuitRiddle lastConcludedRiddle;
	public ArrayList<Integer> wantedOfflineMapIndexes = null;
	public boolean helMenuReminderShown = false;	
	
	//furet3
	public int f3PlayerId;
	public int f3PlayerConfirmed;
	public ArrayList<BagObject> f3RemoteObjectsToSend;
	public ArrayList<Integer> f3RemoteObjectIdsSent;
	public ArrayList<Integer> f3RemoteObjectIdsReceived;	
	
	public CircuitController(Circuit c){
		circuit=c;		
		defaults();
	}
	
	// defaults
	private void defaults(){
		// Lists always start empty rather than null, so callers and writeExternal can iterate
		// without null checks.
		map=null;
		gold=null;
		offlineMaps=new ArrayList<String>();
		bagObjects=new ArrayList<BagObject>();
		hiddenObjects=new ArrayList<BagObject>();
		mapAnnotations=new ArrayList<MapAnnotation>();
		playedHistory=new ArrayList<CircuitRiddle>();
		parameters=new ArrayList<UserParameter>();

		// -1 means no player has been chosen for this device yet.
		f3PlayerId=-1;
		f3PlayerConfirmed=0;
		f3RemoteObjectsToSend=new ArrayList<BagObject>();
		f3RemoteObjectIdsSent=new ArrayList<Integer>();
		f3RemoteObjectIdsReceived=new ArrayList<Integer>();		
	}
	
	// initialize the game (first load)
	// traiter les startingobjects
	// traiter le débloquage d'énigme
	public void init(){
		// The riddle check only runs when starting objects exist. It ensures at least one riddle
		// is playable by unlocking the first riddle when all are locked.
		if (circuit.startingObjects!=null){
			for (Iterator<?> iterator = circuit.startingObjects.iterator(); iterator.hasNext();) {
	        	BagObject o=(BagObject) iterator.next();
	        	addObjectInBag(o);
	        	if ((gold==null)&&(o.type==2)){
	        		gold=o;
	        	}
	        }
			if (circuit.riddles.size()>0){
				boolean oneRiddleUnlocked=false;
				CircuitRiddle riddle;
				int nb=circuit.riddles.size();
				for (int i=0; i<nb; i++){
					riddle=circuit.riddles.get(i);
					if (!riddle.controller.isLocked()){
						oneRiddleUnlocked=true;
						break;
					}			
				}
				if (!oneRiddleUnlocked){
					riddle=circuit.riddles.get(0);
					riddle.controller.unlock();
				}
			}
		}
	}
	
	/**
	 * Save the circuit in Settings (serialized to persistent storage).
	 */
	public void save(){
		// An explicit save cancels any pending delayed save, so the timer cannot fire again after
		// this.
		if (saveTimer!=null){
			saveTimer.cancel();
			saveTimer.purge();
			saveTimer=null;
		}
		Settings.getInstance().saveCircuit(circuit);
	}
	
	/**
	 * Delay the saving process can be called repeatedly without fear 
	 * the file will instantly be saved several times in a row.
	 */
	public void saveWithDelay(){
		if (saveTimer!=null){
			saveTimer.cancel();
			// saveTimer was just tested non-null above, so this test always passes.
			if (saveTimer!=null){
				saveTimer.purge();
			}
		}
		
		// Each call replaces any pending timer. The first run is immediate (delay 0), and save()
		// cancels and clears the timer, so one call normally leads to one save.
		saveTimer = new Timer();
        //the last number = time
        saveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	save();
            }
        }, 0, 5000);		
	}
	
	/**
	 * Display the app in google play with our dedicated URL
	 */
	public void viewInGooglePlay(){
		Intent i = new Intent(Intent.ACTION_VIEW);
		// engineActivity must be non-null when this runs.
		i.setData(Uri.parse(Settings.getString("jdp_AppRateURL")));
		Settings.getInstance().engineActivity.startActivity(i);					
	}
	

	/**
	 * Allow the user to rate
	 * This calls viewInGooglePlay()
	 */
	public void inviteRating(){
		AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);
		
		alert.setTitle("");
		alert.setMessage(Settings.getString("jdp_GoAppStore"));
		
		alert.setPositiveButton(Settings.getString("jdp_Yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				viewInGooglePlay();
				
			}
		});
		
		alert.setNegativeButton(Settings.getString("jdp_No"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}
		
	
	
	/**
	 * Re-lock all non-concluded riddles
	 */
	public void relockAll(){
		CircuitRiddle riddle;
		int nb=circuit.riddles.size();
		for (int i=0; i<nb; i++){
			riddle=circuit.riddles.get(i);
			// Concluded riddles keep their state; only the others are locked again.
			if (!riddle.controller.isConcluded()){
				riddle.controller.relock();
			}
		}		
	}
	
	/**
	 * Add gold to the pocket
	 */
	public void addGold(int v){
		gold.value+=v;
		ActivityReceiver.fireEvent("com.oblavan.base.GOLD_CHANGED");
	}
	
	/**
	 * Add object to bag unlocking potential snipets, pictures and maps. 
	 * @param o object to ad
	 * @return the reward report of the addition
	 */
	public RewardReport addObjectInBag(BagObject o){
		RewardReport reward=new RewardReport();
		
		//f3 : remote stuff
		if (o.controller.isRemote()&&!o.controller.isSentByAnotherPlayer()){
			f3SendObject(o);
			//remote only stuff isn't kept in the bag
			if (o.controller.isRemoteOnly()){
				o.controller.addedToBag();
				return reward;
			}
		}
		
		// Only objects still flagged here go into the bag, the hidden list or a parent. Gold
		// merged into an existing holder, images, snippets, points, map unlocks and riddle unlocks
		// are consumed right away.
		boolean addIt=true;
		if (o.type==2){
			// gold
			if (gold!=null){
				gold.value+=o.value;
				addIt=false;
			}
			reward.gold=o.value;			
		}else if (o.type==1){
			// img
			addIt=false;
		}else if (o.type==9){
			// snippet
			addIt=false;
		}else if (o.type==11){
			// add points
			addIt=false;
			CircuitRiddle riddle=getRiddleWithId(o.referenceID);
			if (riddle!=null){
				// html must hold an integer, or parseInt throws NumberFormatException. An unknown
				// riddle ID just drops the points.
				riddle.controller.addPoints(Integer.parseInt(o.html));
			}
		}else if (o.type==10){
			// unlock map
			addIt=false;
			
			//referenceID is the answer and html is "latitudegoeshere|longitudegoeshere"
			//the coordinates either replace the answer location or create a standalone annotation
			RiddleAnswer answer=getAnswerWithId(o.referenceID);
			if (answer!=null){
				// For answer types other than 2 and 6, the coordinates in html replace the
				// answer's own location. For 2 and 6 the answer's first goal location is kept.
				if ((answer.type!=2)&&(answer.type!=6)){
					//geoloc answer, only need to override the point
					//format : lat|long
					String[] coordinates=o.html.split("\\|");
					Location location=new Location("");
					location.setLatitude(Double.parseDouble(coordinates[0]));
					location.setLongitude(Double.parseDouble(coordinates[1]));					
					addMapAnnotation(answer,location);
				}else{
					//default stuff, respect initial riddle coords and name
					addMapAnnotation(answer);
				}
				
			}else{
				//answer not found, annotation titled with the object titles
				String[] coordinates=o.html.split("\\|");
				Location location=new Location("");
				location.setLatitude(Double.parseDouble(coordinates[0]));
				location.setLongitude(Double.parseDouble(coordinates[1]));
				addMapAnnotation(null,location,o.shortTitle,o.title); 
			}
			reward.annotations=1;
		}else if (o.type==8){
			//unlock riddle
			addIt=false;
			CircuitRiddle riddleToUnlock=getRiddleWithId(o.referenceID);
			// The referenced riddle must exist; getRiddleWithId returns null otherwise and this
			// dereferences it.
			riddleToUnlock.controller.unlock();
			reward.unlocks=1;
			reward.unlockedRiddle=riddleToUnlock;
		}else if (o.type==14){
			// offline maps
			//set as map obj if none exists
			if (map==null){
				map=o;
			}else if (map.type!=14){
				//keep the existing map object
				addIt=false;
			}
			//add maps
			String[] maps=o.html.split("\\|");
			for (String mapImg : maps) {
				offlineMaps.add(mapImg);	 
			}
			
			//update the ui if exists
			if (Settings.getInstance().engineActivity!=null){
				Settings.getInstance().engineActivity.updateMapTabIntent();
			}
		}else if ( (o.type==6)&&(o.html.length()==0) ){
			if (compass==null){
				compass=o;
			}else{
				addIt=false;
			}
		}else if (o.type==7){
			if (map==null){
				map=o;
			}else{
				addIt=false;
			}
			
			//update the ui if exists
			if (Settings.getInstance().engineActivity!=null){
				Settings.getInstance().engineActivity.updateMapTabIntent();
			}
		}
		
		if (addIt){
			// A child goes inside its parent instead of the bag. If the parent is not found, the
			// object is put nowhere, yet addedToBag is still called below.
			if (o.parentID>0){
				//this object is added to his parent and not to the bag
				BagObject parent=getObjectWithId(o.parentID);
				if (parent!=null){
					parent.controller.addObject(o);
					reward.objects=1;
					//put it back from the hidden bag if possible
					if (hiddenObjects.contains(parent)){
						// A parent that was hidden comes back into the visible bag at its ordered
						// position.
						bagObjects.add(BagObjectController.getOrderedInsertIndexOjObject(parent,bagObjects), parent);
						hiddenObjects.remove(parent);
					}					
					reward.resetViews=1;
				}
			}else{
				//put into bagObjects or hiddenObjects array
				BagObject additionalObject=null;
				boolean hidden=false;
				if ((o.type==12)||(o.type==13)){
					//pieces without children are hidden
					if (o.controller.childCount()==0){
						hidden=true;
					}
				}else if (o.type==15){
					//dynamic puzzles only show if their answer allows it
					RiddleAnswer answer=getAnswerWithId(o.referenceID);
					if (answer!=null){
						if (!answer.canShowDynPuzzlePieces()){
							hidden=true;
						}
					}else{
						// A dynamic puzzle whose answer cannot be found is always hidden.
						hidden=true;
					}
				}else if (o.type==16){
					//the piece is hidden, the object containing it is brought back to the bag
					hidden=true;
					BagObject linkAnswer=findObjectDynPuzzleContaining(o);
					if (linkAnswer!=null){
						reward.objects=1;
						linkAnswer.controller.resetViewed();
						if (hiddenObjects.contains(linkAnswer)){
							// The container is taken out of the hidden list and re-added below
							// through addObjectInBag. This reapplies the visibility rules, so it
							// may go straight back to hidden. It also gets addedToBag called a
							// second time.
							additionalObject=linkAnswer;
							hiddenObjects.remove(linkAnswer);
						}
					}
				}
				if (!hidden){
					bagObjects.add(BagObjectController.getOrderedInsertIndexOjObject(o,bagObjects), o);
					reward.objects=1;
				}else{
					hiddenObjects.add(o);
				}
				//add added object if any
				if (additionalObject!=null){
					addObjectInBag(additionalObject);
				}
			}
		}
		
		o.controller.addedToBag();
		
		return reward;
	}
	
	/**
	 * Add map annotation for a given answer at its first goal location
	 * @param answer the answer to annotate
	 */
	public void addMapAnnotation(RiddleAnswer answer){
		// The answer must have at least one goal location; only the first one is used.
		Location location=answer.controller.getGoalLocations().get(0);
		addMapAnnotation(answer,location);
	}
	
	/**
	 * Add map annotation for a given answer to the given location
	 * @param answer the answer for which the annotation is supposed to be for. (must at least have a circuitRiddle)
	 * @param location the location of the annotation
	 */
	public void addMapAnnotation(RiddleAnswer answer,Location location){
		// answer must not be null here, because its riddle title becomes the annotation title.
		addMapAnnotation(answer, location, answer.circuitRiddle.title, "");
	}
	
	/**
	 * Add map annotation
	 * @param answer the associated answer, can be null. 
	 * @param location location on the map of the annotation
	 * @param title title of the annotation
	 * @param subTitle subtitle of the annotation
	 */
	public void addMapAnnotation(RiddleAnswer answer,Location location, String title, String subTitle){
		MapAnnotation a=new MapAnnotation();
		// A null location leaves latitude and longitude at the MapAnnotation defaults.
		if (location!=null){
			a.latitude=location.getLatitude();
			a.longitude=location.getLongitude();
		}
		a.title=title;
		a.subTitle=subTitle;
		// Type 1 marks a standalone annotation with no answer; type 0 is tied to an answer.
		if (answer==null){
			a.type=1;
		}else{
			a.type=0;
		}
		a.answer=answer;
		mapAnnotations.add(a);	
		
		ActivityReceiver.fireEvent("com.oblavan.base.ANNOTATIONS_CHANGED");
	}
	
	/**
	 * Return the number of map annotations
	 * @return number of map annotations
	 */
	public int getAnnotationsNumber(){
		return mapAnnotations.size();
	}
	
	/**
	 * Get an instance of the overlay to put on the map for simple MapAnnotations
	 * @param context context provided to the AnnotationsItemizedOverlay.
	 * @return The annotation overlay
	 */
	public AnnotationsItemizedOverlay getAnnotationsItemizedOverlay(Context context){
		AnnotationsItemizedOverlay itemizedOverlay= new AnnotationsItemizedOverlay(context); 
		
		int nb=mapAnnotations.size();
		for (int i=0;i<nb;i++){
			MapAnnotation mapAnnotation=mapAnnotations.get(i);
			itemizedOverlay.addOverlay(mapAnnotation.getOverlayItem());
		}
		return itemizedOverlay;
	}
	
	/**
	 * Check if a riddle is annotated on the map
	 */
	public boolean isMapAnnotated(CircuitRiddle riddle){
		boolean toret=false;
		MapAnnotation mapAnnotation;
		int nb=mapAnnotations.size();
		for (int i=0;i<nb;i++){
			mapAnnotation=mapAnnotations.get(i);
			if (mapAnnotation.isForRiddle(riddle)){
				toret=true;
				break;
			}
		}
		return toret;		
	}
	
	/**
	 * Remove an object from the bag or hidden objects
	 * @param o the object to remove
	 */
	public void consumeBagObject(BagObject o){
		// Only top-level entries are removed; objects nested inside a parent are untouched.
		bagObjects.remove(o);
		hiddenObjects.remove(o);
	}
	
	/**
	 * Search recursively in visible and hidden objects for the object with the given ID.
	 * @param objectID the ID in BagObject class
	 * @return the object itself if found or null.
	 */	
	public BagObject getObjectWithId(int objectID){
		// Searches each top-level object through its controller, visible ones before hidden ones,
		// and returns the first match.
		BagObject toret=null;
		BagObject bagObject;
		for (Iterator<BagObject> iterator = bagObjects.iterator(); iterator.hasNext();) {
			bagObject = iterator.next();
			toret=bagObject.controller.getObjectWithId(objectID);
			if (toret!=null){
				break;
			}
		}
		if (toret==null){
			for (Iterator<BagObject> iterator = hiddenObjects.iterator(); iterator.hasNext();) {
				bagObject = iterator.next();
				toret=bagObject.controller.getObjectWithId(objectID);
				if (toret!=null){
					break;
				}
			}
		}
		return toret;		
	}
	
	/**
	 * Search for the riddle with the given ID in this circuit.
	 * @param riddleID the riddleID in CircuitRiddle class
	 * @return the riddle itself if found or null.
	 */
	public CircuitRiddle getRiddleWithId(int riddleID){
		CircuitRiddle toret=null;
		CircuitRiddle riddle;
		for (Iterator<?> iterator = circuit.riddles.iterator(); iterator.hasNext();) {
			riddle = (CircuitRiddle)iterator.next();
			if (riddle.ID==riddleID){
				toret=riddle;
				break;
			}
		}
		return toret;		
	}
	
	/**
	 * Search for the answer with the given ID in this circuit.
	 * @param answerID the answerID in RiddleAnswer class
	 * @return the answer itself if found or null.
	 */
	public RiddleAnswer getAnswerWithId(int answerID){
		RiddleAnswer toret=null;
		CircuitRiddle riddle;
		for (Iterator<?> iterator = circuit.riddles.iterator(); iterator.hasNext();) {
			riddle = (CircuitRiddle)iterator.next();
			// Returns the first match in riddle order.
			toret=riddle.controller.getAnswerWithId(answerID);
			if (toret!=null){
				return toret;
			}
		}

		return toret;		
	}
	
	/**
	 * Search for the first unlocked and unsolved riddle after the given one
	 * @param fromRiddle riddle currently playing, null to search from the beginning
	 * @return next riddle to be played. null if not found.
	 */
	public CircuitRiddle getNextUnsolvedUnlockedRiddle(CircuitRiddle fromRiddle){
		int nb=circuit.riddles.size();
		boolean fromFind=false;
		if (fromRiddle==null){
			fromFind=true;
		}
		for (int i=0; i<nb; i++){
			CircuitRiddle riddle=circuit.riddles.get(i);
			if (fromFind){
				// The search starts strictly after fromRiddle. If fromRiddle is not in the
				// circuit, nothing is found and null is returned.
				if ((riddle.controller.solved==0)&&!riddle.controller.isLocked()){
					return riddle;
				}
			}else if (riddle.ID==fromRiddle.ID){
				fromFind=true;
			}
		}
		return null;
	}
	
	/**
	 * Search for next locked riddle 
	 * @param fromRiddle riddle currently playing, will search for the first locked riddle after
	 * @return next riddle to be played. null if not found.
	 */
	public CircuitRiddle getNextLockedRiddle(CircuitRiddle fromRiddle){
		int nb=circuit.riddles.size();
		boolean fromFind=false;
		CircuitRiddle riddle;
		for (int i=0; i<nb; i++){
			riddle=circuit.riddles.get(i);
			// fromRiddle must not be null, and only riddles after it are considered.
			if (fromFind&&riddle.controller.isLocked()){
				return riddle;
			}
			if (riddle.ID==fromRiddle.ID){
				fromFind=true;
			}
		}
		return null;		
	}

	/**
	 * Search for user parameter with name
	 * @param name of the user parameter
	 * @return null, or the found parameter
	 */
	public UserParameter getUserParameter(String name){
		for (Iterator<UserParameter> iterator = parameters.iterator(); iterator.hasNext();) 
			{
			UserParameter p = iterator.next();
			if (p.name.equals(name)) return p;
		}
		return null;
	}
	
	//GOLD TEXT TAGS

	/**
	 * Get the correct custom text depending on nb.
	 */
	public String getGoldCustomText(int nb){
		// Index 0 is for zero, 1 for one and 2 for anything else, negatives included. For example,
		// nb=5 gives index 2. A missing or empty custom text falls back to the localized default.
		// Entries must not be null, since equals is called on them.
		int i=2;
		if (nb==1) i=1;
		if (nb==0) i=0;
		String s = null;
		if (circuit.customGoldTexts.length>i)
		{
			s = circuit.customGoldTexts[i];
			if (!s.equals(""))
				return s;
		}
		
		//s defaults from Strings.xml
		if (i==0)
			s = Settings.getString("jdp_ZeroGoldPiece");
		else if (i==1)
			s = Settings.getString("jdp_OneGoldPiece");
		else
			s = Settings.getString("jdp_ManyGoldPiece");		
		
		return s;
	}

 /**
  * return ret if not null else "(null)";
  */    
 public String stringOrNull(String ret)
 {
         return ((ret==null)?"(null)":ret);
 }
    
	/**
	 * Replace tags
	 * <ul>
	 * <li>[PO] gold</li>
	 * <li>[GAMEID] the circuit ID</li>
	 * <li>[OS] 1</li>
	 * <li>[APP] the app name</li>
	 * <li>[UDID] OpenUUID</li>
	 * <li>[DATEMD5] MD5 of current date</li>
	 * <li>[F3ROLE] F3 role, global param</li>
	 * <li>[F3PHONE] F3 phone, global param</li>
	 * <li>[F3EMAIL] F3 mail, global param</li>
	 * <li>[F3PSEUDO] F3 pseudo, global param</li>
	 * <li>[F3NAME] F3 name, global param</li>
	 * <li>[UDPARAM=paramname] user param</li>
	 * </ul>
	 */
	public String replaceTags(String s){
		String toReturn=s;
		String[] searchList=new String[] {"[PO]","[GAMEID]","[OS]","[APP]","[UDID]","[DATEMD5]","[F3ROLE]","[F3PHONE]","[F3EMAIL]","[F3NAME]","[F3PSEUDO]"}; 
		String[] replaceList=new String[searchList.length];
		replaceList[0]=((gold!=null)?gold.value+"":"0");
		replaceList[1]=circuit.ID+"";
		replaceList[2]="1";
		replaceList[3]=AppManager.getInstance().search_application+"";
		replaceList[4]=OpenUDID_manager.getOpenUDID()+"";
		// The date uses the default time zone as year-month-day text, so the hashed value changes
		// once per local day.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date now=new Date();
		String formattedDate=dateFormat.format(now);
		replaceList[5]=Strings.md5(formattedDate)+"";
		//f3 params
		replaceList[6]="(null)";
		replaceList[7]="(null)";
		replaceList[8]="(null)";
		replaceList[9]="(null)";
        replaceList[10]="(null)";
		F3Player player = f3Player();
		if (player!=null)
		{
			replaceList[6]=stringOrNull(player.getRole()); 
			replaceList[7]=stringOrNull(player.getPhone());
			replaceList[8]=stringOrNull(player.getMail());
			replaceList[9]=stringOrNull(player.getName());
            replaceList[10]=stringOrNull(player.getPseudo());
		}
		toReturn=Strings.replaceEach(toReturn,searchList,replaceList,false, 1);
		//user param
		Pattern p = Pattern.compile("\\[UDPARAM=(.*?)\\]");  
		Matcher matcher = p.matcher(toReturn);  
		StringBuffer sb = new StringBuffer();  
		while(matcher.find()) {  
		    String paramName = matcher.group(1); 
		    
		    UserParameter param = getUserParameter(paramName);
		    if (param!=null)
		    {
		    	if (param.isImage())
		    	{
		    		//handle image as special case, no PO in there
		    		//user file
			    	matcher.appendReplacement(sb, Matcher.quoteReplacement(param.value+"?t="+System.currentTimeMillis()));
		    	}else
		    	{
		    		matcher.appendReplacement(sb, Matcher.quoteReplacement(param.value));	
		    	}
		    }else
		    {
		    	// For an unknown parameter, the whole tag is replaced by the bare parameter name.
		    	matcher.appendReplacement(sb, Matcher.quoteReplacement(paramName)); //no replacement
		    }			    
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Handle gold based generics :
	 * <ul>
	 * <li>&lt;nbpo/&gt; : amount of gold</li>
	 * <li>&lt;nbpo_s/&gt; : short version of custom text depending on nb of gold</li>
	 * <li>&lt;nbpo_po/&gt; : long version of custom text depending on nb of gold</li>
	 * </ul>
	 */
	public String replaceGoldTags(String s){
		if (gold!=null){
			String form=null;
			// Zero and negative amounts both use the zero form.
			if (gold.value<=0){
				form=Settings.getString("jdp_FormZero");
			}else if (gold.value==1){
				form=Settings.getString("jdp_FormOne");
			}else{
				form=Settings.getString("jdp_FormMany");
			}
			String customPO=getGoldCustomText(gold.value);
			if (customPO==null) customPO="";
			String toReturn=s;
			// replaceAll treats $ and \ in the replacement text as group syntax, so the localized
			// forms must not contain them; the circuit's custom texts are quoted.
			toReturn=toReturn.replaceAll("<nbpo/>", gold.value+"").replaceAll("<nbpo_s/>", form);
			toReturn=toReturn.replaceAll("<nbpo_po/>", Matcher.quoteReplacement(customPO+""));
			s=toReturn;
		}
		
		return s;
	}
	
	/**
	 * Handle play sound tags :
	 * <ul>
	 * <li>&lt;sound src="soundfilename.mp3" /&gt;</li>
	 * </ul>
	 */
	public String replaceSoundTags(String s){
		Pattern p = Pattern.compile("<sound src=\"([^\"]*)\"([ ]*)/>");  
		Matcher matcher = p.matcher(s);  
		// $1 carries the src value into the JavaScript call. It cannot contain a double quote,
		// since the pattern excludes that character.
		return matcher.replaceAll("<center><br /><div id=\"sound\" class=\"activebutton\" lang=\"JeuDePiste.playSound('$1');\" ontouchstart=\"javascript:pressed(this); return true;\" ontouchend=\"javascript:released(this); return false;\" ontouchcancel=\"javascript:cancel(this); return true;\" ontouchmove=\"javascript:cancel(this); return true;\">"+Settings.getString("jdp_PlaySound")+"</div><br /></center>");
	}
	
	/**
	 * Handle play consome tags :
	 * <ul>
	 * <li>&lt;consume&gt;descrition&lt;/consume&gt;</li>
	 * </ul>
	 */
	public String replaceConsumeTags(String s){
		Pattern p = Pattern.compile("<consume>(.*?)</consume>");  
		Matcher matcher = p.matcher(s);  
		return matcher.replaceAll("<center><br /><div id=\"consume\" class=\"activebutton\" lang=\"JeuDePiste.consume();\" ontouchstart=\"javascript:pressed(this); return true;\" ontouchend=\"javascript:released(this); return false;\" ontouchcancel=\"javascript:cancel(this); return true;\" ontouchmove=\"javascript:cancel(this); return true;\">$1</div><br /></center>");
	}
	
	/** 
	 * Get next question from history if any
	 * Does not rely on order or following concluded riddle but pure history
	 */
	public CircuitRiddle nextQuestionInHistory(CircuitRiddle q){
		int index=playedHistory.indexOf(q);
		if ((index>=0)&&(index<playedHistory.size()-1)){
			return playedHistory.get(index+1);
		}else{
			return null;
		}
	}
	
	/** 
	 * Get previous question from history if any
	 * Does not rely on order or following concluded riddle but pure history
	 */
	public CircuitRiddle previousQuestionInHistory(CircuitRiddle q){
		int index=playedHistory.indexOf(q);
		// For a riddle not yet in history, "previous" is the most recently played entry. The first
		// entry has no previous.
		if ((index>=0)&&(index>=1)){
			return playedHistory.get(index-1);
		}else if ((index<0)&&(playedHistory.size()>0)){
			return playedHistory.get(playedHistory.size()-1);
		}else{
			return null;
		}
	}
	
	/**
	 * Add question to playedhistory
	 */
	public void addQuestionToHistory(CircuitRiddle q){
		// History never holds duplicates, which keeps indexOf in the navigation methods
		// unambiguous.
		if (!playedHistory.contains(q)){
			playedHistory.add(q);
		}
	}
	
	/**
	 * Check whether a previous question exists in history
	 */
	public boolean hasHistoryPrevious(CircuitRiddle q){
		CircuitRiddle sQ=previousQuestionInHistory(q);
		if (sQ!=null){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Check whether a next question exists in history, or the question
	 * is in history and has next riddles
	 */
	public boolean hasHistoryNext(CircuitRiddle q){
		CircuitRiddle sQ=nextQuestionInHistory(q);
		// A riddle that is the last history entry still counts as having a next one when it has
		// next riddles. jumpHistoryNext then moves on through directNextRiddle.
		if ((sQ!=null)||(playedHistory.contains(q)&&q.controller.getNextRiddles().size()>0)){
			return true;
		}else{
			return false;
		}
	}	
	
	/**
	 * Jump to previous question from question history if any
	 */
	public void jumpHistoryPrevious(CircuitRiddle q){
		CircuitRiddle sQ=previousQuestionInHistory(q);
		if (sQ!=null){
			Settings.getInstance().riddlesActivity.showRiddleAnimated(sQ, true);
		}
	}

	/**
	 * Jump to next question from question history if any
	 */
	public void jumpHistoryNext(CircuitRiddle q){
		CircuitRiddle sQ=nextQuestionInHistory(q);
		if (sQ!=null){
			Settings.getInstance().riddlesActivity.showRiddleAnimated(sQ);
		}else{
			q.controller.directNextRiddle();
		}
	}
	
	/**
	 * Reset the defaults before the default deserialization.
	 */
	private void readObject(ObjectInputStream ois) throws NotActiveException, java.io.IOException, ClassNotFoundException{
		//read/init object
		defaults();
		ois.defaultReadObject();
	}	
	
	
	/**
	 * External :
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Fields must be read in exactly the order writeExternal writes them. Each block guarded
		// by a version test was added later: 1 offline maps, 2 last played and concluded riddles,
		// 3 history, 4 user parameters, 5 remote object lists, 6 player id and confirmation. Older
		// streams leave those fields empty or at their current values. Objects are stored as
		// indexes into circuit.allObjects, so circuit must already be set.
		int version=in.readInt();
		// read stuff
		bagObjects=new ArrayList<BagObject>();
		int nb=in.readInt();
		for (int i=0;i<nb;i++){
			int internalID=in.readInt();
			BagObject o=circuit.allObjects.get(internalID);
			bagObjects.add(o);	
		}
		hiddenObjects=new ArrayList<BagObject>();
		nb=in.readInt();
		for (int i=0;i<nb;i++){
			int internalID=in.readInt();
			BagObject o=circuit.allObjects.get(internalID);
			hiddenObjects.add(o);
		}
		//offline maps
		offlineMaps=new ArrayList<String>();
		if (version>=1){
			nb=in.readInt();
			for (int i=0;i<nb;i++){
				offlineMaps.add(in.readUTF());
			}
		}
		//annotations
		MapAnnotation.restoredCircuit=circuit;
		mapAnnotations=new ArrayList<MapAnnotation>();
		nb=in.readInt();
		for (int i=0;i<nb;i++){
			MapAnnotation mA=new MapAnnotation();
			mA.readExternal(in);
			mapAnnotations.add(mA);	
		}
		//others
		int internalID=in.readInt();
		if (internalID>=0){
			gold=circuit.allObjects.get(internalID);
		}else{
			gold=null;
		}
		internalID=in.readInt();
		if (internalID>=0){
			map=circuit.allObjects.get(internalID);
		}else{
			map=null;
		}
		internalID=in.readInt();
		if (internalID>=0){
			compass=circuit.allObjects.get(internalID);
		}else{
			compass=null;
		}
		//first paid riddles
		int riddleID=in.readInt();
		if (riddleID>=0){
			firstPaidRiddle=circuit.controller.getRiddleWithId(riddleID);
		}else{
			firstPaidRiddle=null;
		}		
		//version 2 : last played and last concluded riddles
		if (version>=2){
			riddleID=in.readInt();
			if (riddleID>=0){
				lastPlayedRiddle=circuit.controller.getRiddleWithId(riddleID);
			}else{
				lastPlayedRiddle=null;
			}
			riddleID=in.readInt();
			if (riddleID>=0){
				lastConcludedRiddle=circuit.controller.getRiddleWithId(riddleID);
			}else{
				lastConcludedRiddle=null;
			}			
		}
		//history
		playedHistory=new ArrayList<CircuitRiddle>();
		if (version>=3){
			nb=in.readInt();
			for (int i=0;i<nb;i++){
				int historyRiddleID=in.readInt();
				// History entries whose riddle no longer exists are dropped rather than kept as
				// null.
				CircuitRiddle r=getRiddleWithId(historyRiddleID);
				if (r!=null){
					playedHistory.add(r);
				}
			}		
		}
		parameters=new ArrayList<UserParameter>();
		if (version>=4){
			nb=in.readInt();
			for (int i=0;i<nb;i++){
				UserParameter p=new UserParameter();
				p.readExternal(in);
				parameters.add(p);
			}	
		}		
		//furet3 stuff
		f3RemoteObjectsToSend=new ArrayList<BagObject>();
		f3RemoteObjectIdsSent=new ArrayList<Integer>();
		f3RemoteObjectIdsReceived=new ArrayList<Integer>();
		if (version>=5){
			nb=in.readInt();
			for (int i=0;i<nb;i++){
				int internalID2=in.readInt();
				BagObject o=circuit.allObjects.get(internalID2);
				f3RemoteObjectsToSend.add(o);
			}
			nb=in.readInt();
			for (int i=0;i<nb;i++){
				f3RemoteObjectIdsSent.add(in.readInt());
			}
			nb=in.readInt();
			for (int i=0;i<nb;i++){
				f3RemoteObjectIdsReceived.add(in.readInt());
			}						
		}
		if (version>=6){
			f3PlayerId=in.readInt();
			f3PlayerConfirmed=in.readInt();
		}
	}
	
	/**
	 * Writes format version 6. Any new field must be appended at the end, with the version raised
	 * and a matching guarded read added. A null object or riddle is written as -1, which the
	 * reader turns back into null.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		//version
		out.writeInt(6);
		//write stuff
		int nb=bagObjects.size();
		out.writeInt(nb);
		for (int i=0;i<nb;i++){
			BagObject o=bagObjects.get(i);
			out.writeInt(o.internalID);
		}
		nb=hiddenObjects.size();
		out.writeInt(nb);
		for (int i=0;i<nb;i++){
			BagObject o=hiddenObjects.get(i);
			out.writeInt(o.internalID);
		}
		nb=offlineMaps.size();
		out.writeInt(nb);
		for (int i=0;i<nb;i++){
			out.writeUTF(offlineMaps.get(i));
		}		
		nb=mapAnnotations.size();
		out.writeInt(nb);
		for (int i=0;i<nb;i++){
			MapAnnotation mA=mapAnnotations.get(i);
			mA.writeExternal(out);
		}		
		if (gold!=null){
			out.writeInt(gold.internalID);
		}else{
			out.writeInt(-1);
		}			
		if (map!=null){
			out.writeInt(map.internalID);
		}else{
			out.writeInt(-1);
		}	
		if (compass!=null){
			out.writeInt(compass.internalID);
		}else{
			out.writeInt(-1);
		}
		if (firstPaidRiddle!=null){
			out.writeInt(firstPaidRiddle.ID);
		}else{
			out.writeInt(-1);
		}	
		//last played and last concluded riddles
		if (lastPlayedRiddle!=null){
			out.writeInt(lastPlayedRiddle.ID);
		}else{
			out.writeInt(-1);
		}
		if (lastConcludedRiddle!=null){
			out.writeInt(lastConcludedRiddle.ID);
		}else{
			out.writeInt(-1);
		}			
		nb=playedHistory.size();
		out.writeInt(nb);
		for (int i=0;i<nb;i++){
			CircuitRiddle r=playedHistory.get(i);
			out.writeInt(r.ID);
		}		
		nb=parameters.size();
		out.writeInt(nb);
		for (int i=0;i<nb;i++){
			UserParameter p=parameters.get(i);
			p.writeExternal(out);
		}	
		//furet3 stuff
		nb=f3RemoteObjectsToSend.size();
		out.writeInt(nb);
		for (int i=0;i<nb;i++){
			BagObject o=f3RemoteObjectsToSend.get(i);
			out.writeInt(o.internalID);
		}	
		nb=f3RemoteObjectIdsSent.size();
		out.writeInt(nb);
		for (int i=0;i<nb;i++){
			out.writeInt(f3RemoteObjectIdsSent.get(i));
		}	
		nb=f3RemoteObjectIdsReceived.size();
		out.writeInt(nb);
		for (int i=0;i<nb;i++){
			out.writeInt(f3RemoteObjectIdsReceived.get(i));
		}	
		out.writeInt(f3PlayerId);
		out.writeInt(f3PlayerConfirmed);
	}	
	//diversions
	/**
	 * Get the IDs of the hidden objects joined with the separator, like "234,435,4545"
	 * @param separator objects separator,
	 * @return the joined IDs
	 */
	public String getDynPuzzlePieceObjectIds(String separator){
		// Joins the ID (not internalID) of every hidden object, in list order. For example, IDs
		// 234 and 435 with "," give "234,435"; an empty list gives "".
		String toret="";
		int nb=hiddenObjects.size();
		for (int i=0;i<nb;i++){
			if (i>0){
				toret+=separator;
			}
			BagObject obj=hiddenObjects.get(i);
			toret+=obj.ID;
		}
		return toret;
	}
	
	/**
	 * Search visible then hidden objects for the dynamic puzzle containing the piece
	 * @param puzzlePiece the piece to look for
	 * @return the containing object or null
	 */
	public BagObject findObjectDynPuzzleContaining(BagObject puzzlePiece){
		BagObject toret=null;
		for (Iterator<BagObject> iterator = bagObjects.iterator(); iterator.hasNext();) {
			BagObject o=iterator.next();
			toret=o.controller.findObjectDynPuzzleContaining(puzzlePiece);
			if (toret!=null) break;
		}
		if (toret==null){
			for (Iterator<BagObject> iterator = hiddenObjects.iterator(); iterator.hasNext();) {
				BagObject o=iterator.next();
				toret=o.controller.findObjectDynPuzzleContaining(puzzlePiece);
				if (toret!=null) break;
			}		
		}
		return toret;
	}
	
	/**
	 * Tell the player there are no more riddles, then propose rating
	 */
	public void NoMoreriddles(){
		AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().riddlesActivity);
		
		alert.setTitle("");
		alert.setMessage(Settings.getString("jdp_NoMoreRiddle"));
		
		alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				if (AppManager.getInstance().isFuret2()){
					GameRateActivity.rateGame(circuit.ID);
				}else{
					inviteRating();
				}
			}
		});
		alert.show();
		
		// The completion notice is sent when the dialog appears, without waiting for the player to
		// tap OK.
		if (AppManager.getInstance().isFuret2()){
			f2GameCompletedSend();
		}
	}
	
	/**
	 * Notify the server the game has been played (once)
	 */
	public void f2GamePlayedSend(){
		// The flag is set only after a successful reply, so a failed attempt is retried on the
		// next call. It is not saved here.
		if (circuit.gamePlayedSent==0){
			WebSerivceManager.getInstance().loginRenew(new WebServiceHandler() {
				@Override
				public void result(Object res, String error) {
					if (error==null){
						WebSerivceManager.getInstance().gamePlayed(circuit.f2_id, new WebServiceHandler() {
							@Override
							public void result(Object res, String error) {
								if (error==null){
									circuit.gamePlayedSent=1;
								}
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Notify the server the game has been completed (once)
	 */
	public void f2GameCompletedSend(){
		// Same rule as gamePlayedSent: the flag is set only on success and is not saved here.
		if (circuit.gameCompletedSent==0){
			WebSerivceManager.getInstance().loginRenew(new WebServiceHandler() {
				@Override
				public void result(Object res, String error) {
					if (error==null){
						WebSerivceManager.getInstance().gameCompleted(circuit.f2_id, new WebServiceHandler() {
							@Override
							public void result(Object res, String error) {
								if (error==null){
									circuit.gameCompletedSent=1;
								}
							}
						});
					}
				}
			});
		}
	}
	
	// MORE FURET 3

    public boolean isFuret3()
    {
    	// An f3SessionId of -1 means the circuit is not a FURET 3 game.
    	return circuit.f3SessionId!=-1;
    }
    
    /**
     * Get the round role for FURET 3.
     * @return the F3Role or null
     */
    public F3Role f3Role()
    {
    	F3Role ret = null;
    	F3Player player = f3Player();
    	if (player!=null)
    	{
    		for (F3Role role : circuit.f3Roles) 
    		{
    			if (role.ID==player.roleID) 
    			{
    				ret = role;
    				break;
    			}
    		}    		
    	}
    	return ret;
    }
    
    /**
     * Get the F3Player object corresponding to player id. 
     */
    public F3Player f3Player(int playerId)
    {
    	F3Player ret = null;
    	for (F3Player player : circuit.f3Players) 
    	{
			if (player.ID==playerId) 
			{
				ret = player;
				break;
			}
		}
    	return ret;
    }
    
    /**
     * Get the player for the current device.
     * @return the player or null
     */
    public F3Player f3Player()
    {
    	// f3PlayerId defaults to -1, which matches no player unless one has that ID.
    	return f3Player(f3PlayerId);
    }
    
    /**
     * Confirm the current player.
     */
    protected void yesIam()
    {
    	f3PlayerConfirmed=1;
    }
    
    /**
     * Show a list of players.
     */
    protected void noIamNot()
    {
    	//pick one
		int nb=circuit.f3Players.size();
		// Items are built in f3Players order, so the picked index maps straight back to the list.
		CharSequence[] items=new CharSequence[nb];
		int i=0;
		for (F3Player player : circuit.f3Players) 
		{
			items[i]=player.getPickName();
			i++;
		}
    	
		AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().riddlesActivity);
		
		alert.setTitle(Settings.getString("jdp_PickPlayer"));
		alert.setItems(items, new DialogInterface.OnClickListener() 
        	{
            public void onClick(DialogInterface dialog, int item) 
            {
                dialog.cancel();
                F3Player player = circuit.f3Players.get(item);
        		f3PlayerId=player.ID;
        		f3PlayerConfirmed=1;
            }
    });
		// The dialog cannot be dismissed, so the player must pick someone.
		alert.setCancelable(false);
		alert.show();
    }
    
    /**
     * Check for current player, set or not.
     */
    public void checkConfirmPlayer()
    {
    	// The prompt appears only until a player is confirmed. After that, later calls do nothing.
    	if (f3PlayerConfirmed==0)
    	{
    		F3Player f3Player = f3Player();
    		if (f3Player==null)
    		{
        		//choose,
        		noIamNot();
    		}else
    		{
    			// validate
				AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);
				
				alert.setTitle("");
				alert.setMessage(String.format(Settings.getString("jdp_ConfirmPlayer"),f3Player.getPickName()));
				
				alert.setPositiveButton(Settings.getString("jdp_Yes"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						yesIam();
					}
				});
				
				alert.setNegativeButton(Settings.getString("jdp_No"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						noIamNot();
					}
				});
				
				alert.show();
    		}
    	}    			
    }    
    
    /**
     * An object has been sent to remote players. 
     */
    public void f3SentObject(BagObject o)
    {
    	f3RemoteObjectsToSend.remove(o);
    	// The sent record keeps the object ID, not its internalID.
    	f3RemoteObjectIdsSent.add(o.ID);
    }
    
    /**
     * Object to send remotely to players. 
     */
    public void f3SendObject(BagObject o)
    {
    	f3RemoteObjectsToSend.add(o);
    }
    
    /**
     * Remote objects received (put in your pocket), notify user.
     * @param objects list of remote objects
     */
    public void f3ReceivedObjects(ArrayList<BagObject> objects)
    {
    	//check received Ids
    	if (objects.size()>0){
    		RewardReport toret=new RewardReport();
            for (Iterator<BagObject> iterator = objects.iterator(); iterator.hasNext();) {
            	BagObject o=iterator.next();
            	//add if not already received
            	boolean done=f3RemoteObjectIdsReceived.indexOf(o.ID)>=0;
            	if (!done){
                	f3RemoteObjectIdsReceived.add(o.ID);
                	RewardReport report=addObjectInBag(o);
                	CircuitRiddleController.addRewardReport(toret,report,o);
                }
            }
            // The popup only appears when something visible or some gold actually arrived.
            if ((toret.objectsList.size()>0)||(toret.gold>0)){
            	showIllustratedPopupRemoteObjectsReceived(toret);
            }
    	}
    }
    
    /**
     * Show remote objects received to the player.
     */
    public void showIllustratedPopupRemoteObjectsReceived(RewardReport report)
    {    	
    	// lastPlayedRiddle must be set before remote objects are received.
    	lastPlayedRiddle.controller.rcvRemoteObjects(report, true);
    }
    
}

/*
 * Keeps one process-wide Settings object that the app's activities share. It holds references to
 * those activities, the owned circuits, the circuit being played, and the application context that
 * every resource lookup and file path goes through. Persistence uses the app files directory:
 * load() migrates old files, reads basesettings.data and each circuit's short entry, then merges
 * the bundled starting circuits, and save, saveCircuit and saveCircuitShort write them back.
 * Circuit images are resolved either as Drawables or as content URLs for web pages, with a bundled
 * default when the circuit's field is empty. applicationContext must be set before any of these
 * calls, and load() must run before anything reads applicationData or circuitShorts.
 */
package com.oblavan.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.oblavan.base.data.ApplicationData;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.CircuitXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.False;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import common.utils.Debug;
import common.utils.DrawableManager;
import common.utils.Files;
import common.utils.MeasureUtils;
import common.utils.SerializeTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Settings {
	
	public static final String BUTTON_STYLE = "font-size:14px;color:#ffffff;white-space:nowrap;";
	
	/**
	 * Created when the class is initialized, and the constructor is private, so getInstance is the
	 * only way to reach it. Its instance fields stay null until something outside sets them.
	 */
	private static final Settings INSTANCE = new Settings();
	public PortalActivity portalActivity;
	public EngineActivity engineActivity;
	public BagActivity bagActivity;
	public RiddlesActivity riddlesActivity;
	public MapSearchActivity mapSearchActivity;
	public GameMapActivity mapActivity;
	/**
	 * Holds circuitIDs, the ordered list of owned circuit IDs. It is the only object that save()
	 * writes to basesettings.data.
	 */
	public ApplicationData applicationData;
	/**
	 * In-memory short entries for owned circuits, rebuilt by load(). It can hold fewer entries
	 * than applicationData.circuitIDs when a short file could not be read.
	 */
	public ArrayList<CircuitShort> circuitShorts;
	public CircuitShort playedCircuitShort;
	/**
	 * Stays null until a circuit is played. The no-argument overloads below pass it straight on
	 * and dereference it, so they need a played circuit.
	 */
	public Circuit playedCircuit=null;
	public DrawableManager drawableManager =new DrawableManager(); 
	
	public Context applicationContext;
	public RiddleAnswer currentAnswer;	
	/**
	 * Also appended to the version string by getVersion.
	 */
	public static final int XML_MAX_FORMAT_VERSION=17;
	
	private Settings()
	{
	}
	
	public static Settings getInstance()
	{
		return INSTANCE;
	}

	public final static boolean TRANSPARENT_BACKGROUND_WEBVIEWS=true;
	public static final long BAGOBJECTS_DOUBLECLICK_DELAY=2000;
	
	public static final int PRODUCTION=1;
	// IDs
	public static int STANDALONE_ENGINE_CIRCUITID = 16;
	/**
	 * Returns versionName followed by " xV" and the format version, for example "2.3 xV17" for
	 * versionName "2.3". Returns null if the package lookup throws NameNotFoundException.
	 */
	public String getVersion()
	{
	    String version = null;
	    try {
	        PackageInfo pi = null;
	        PackageManager pm = applicationContext.getPackageManager();
	        pi = pm.getPackageInfo(applicationContext.getPackageName(), 0);
 
	        version = pi.versionName+" xV"+XML_MAX_FORMAT_VERSION;
	    } catch (PackageManager.NameNotFoundException e) {  }
	    return version;
	}
	
	public static String getString(int id)
	{
		return INSTANCE.applicationContext.getResources().getString(id);
	}
	
	/**
	 * Looks up the name in this package's "string" type. getIdentifier returns 0 for an unknown
	 * name, and getString(0) then throws Resources.NotFoundException.
	 */
	public static String getString(String id)
	{
		return INSTANCE.applicationContext.getResources().getString(INSTANCE.applicationContext.getResources().getIdentifier(id, "string", INSTANCE.applicationContext.getPackageName()));
	}
	
	/**
	 * This and the other *Id helpers return 0 when no resource of that name and type exists, so
	 * callers must check for 0 before use.
	 */
	public static int getStringId(String id)
	{
		return INSTANCE.applicationContext.getResources().getIdentifier(id, "string", INSTANCE.applicationContext.getPackageName());
	}
	
	public static Drawable getDrawable(String id)
	{
		return INSTANCE.applicationContext.getResources().getDrawable(INSTANCE.applicationContext.getResources().getIdentifier(id, "drawable", INSTANCE.applicationContext.getPackageName()));
	}
	
	public static int getDrawableId(String id)
	{
		return INSTANCE.applicationContext.getResources().getIdentifier(id, "drawable", INSTANCE.applicationContext.getPackageName());
	}
	
	public static int getMenuId(String id)
	{
		return INSTANCE.applicationContext.getResources().getIdentifier(id, "menu", INSTANCE.applicationContext.getPackageName());
	}
	
	public static int getLayoutId(String id)
	{
		return INSTANCE.applicationContext.getResources().getIdentifier(id, "layout", INSTANCE.applicationContext.getPackageName());
	}
	
	public static int getAnimId(String id)
	{
		return INSTANCE.applicationContext.getResources().getIdentifier(id, "anim", INSTANCE.applicationContext.getPackageName());
	}
	public static int getResourceId(String id)
	{
		return INSTANCE.applicationContext.getResources().getIdentifier(id, "id", INSTANCE.applicationContext.getPackageName());
	}

	/**
	 * Asks the riddles activity to show the played circuit's riddle with this ID. The engine
	 * switches to its riddles view only when showRiddle returns true. riddlesActivity,
	 * engineActivity and playedCircuit must all be set.
	 */
	public Boolean showRiddle(int riddleID, Context context)
	{
		if(riddlesActivity.showRiddle(playedCircuit.controller.getRiddleWithId(riddleID), context))
		{
			engineActivity.selectRiddles(true);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Builds the head for circuit HTML pages. It holds CSS classes for the three button states,
	 * using this circuit's button URLs, plus scripts for button presses and video replacement.
	 */
	public String getHtmlHead(Circuit circuit)
	{
		String head="<head>";
		head+="<style type=\"text/css\">\n.activebutton {display:block; background-size:100%; background-image:url("+Settings.getInstance().getButtonNormalImageProviderUrl(circuit)+");width:162px;height:42px;line-height:42px;"+Settings.BUTTON_STYLE+"}\n"+
		".pressedbutton {display:block; background-size:100%; background-image:url("+Settings.getInstance().getButtonPressedImageProviderUrl(circuit)+");width:162px;height:42px;line-height:42px;"+Settings.BUTTON_STYLE+"}\n"+
		".unactivebutton {background-size:100%; background-image:url("+Settings.getInstance().getButtonDisabledImageProviderUrl(circuit)+");width:162px;height:42px;line-height:42px;"+Settings.BUTTON_STYLE+"}\n"+
		"</style>";
		// pressed arms a 2000 ms timer whose id is kept in elem.alt. released runs the code in
		// elem.lang only if the button is still pressed, so a press held past the timeout is
		// cancelled and does nothing on release.
		head+="<script language=\"javascript\">function pressed(elem) { elem.className='pressedbutton'; elem.alt=setTimeout(function(){cancel(elem)}, 2000); }\n"+
		"function released(elem) { if (elem.className=='pressedbutton') { clearTimeout(elem.alt); elem.className='activebutton'; eval(elem.lang); } }\n"+
			"function cancel(elem) { if (elem.className=='pressedbutton') { clearTimeout(elem.alt); elem.className='activebutton';} }\n" +
		"</script>";
		// initPage replaces each video with an img showing a play image, or a play overlay on top
		// of the poster when one is set; a click passes the video source to the JavaScript
		// interface. It reads videos[0] each time because getElementsByTagName returns a live
		// collection. With 3 videos, the length 3 is captured first, and each replacement moves
		// the next video to index 0.
		head+=
		"<script language=\"javascript\">"+
		"function initPage() {" +
		" var videos=document.getElementsByTagName('video'); "+
		"var videosLength=videos.length; /*JeuDePiste.Log('videosLength='+videosLength);*/ "+
		"for (i=0;i<videosLength;i++) {"+
		"var video=videos[0]; /*JeuDePiste.Log('i='+i+' video.src='+video.src);*/ "+
		"var videoImg=document.createElement('img'); "+
		"var videoPosterDefined=false; "+
		"try {videoPosterDefined=((video.poster!==undefined)&&(video.poster!=''));} catch(err) {} /*JeuDePiste.Log('videoPosterDefined='+videoPosterDefined+';');*/ "+
		"if (!videoPosterDefined) { "+
		"videoImg.setAttribute('src', 'content://"+AppManager.PACKAGE_BASE+".resources/jdp_videoplay.png'); } else { videoImg.setAttribute('src', 'content://"+AppManager.PACKAGE_BASE+".resources/jdp_videoplayoverlay.png'); "+
		"videoImg.style.setProperty('background-image','url('+video.poster+')'); "+
		"videoImg.style.setProperty('background-repeat','no-repeat');  videoImg.style.setProperty('background-position','center'); } "+
		"video.parentNode.replaceChild(videoImg, video); "+
		"videoImg.onclick=(function(src){return function(){JeuDePiste.video(src);};})(video.src);"+
		"} }</script>";
		// domready polls every 9 ms while readyState contains "in", which matches both "loading"
		// and "interactive". It calls f once the state is "complete".
		head+="<script language=\"javascript\">function domready(f){/in/.test(document.readyState)?setTimeout('domready('+f+')',9):f()}</script>";
		head+="<script language=\"javascript\">domready(initPage);</script>";
		head+="</head>";
		return head;
	}
	/**
	 * Retourne le repertoires des fichiers associs au jeu
	 */
	public File getFilesDirectory(CircuitShort circuitShort,String suffixe)
	{		
		// Circuit assets live under the stream path "circuit"+ID, in a files subfolder. For ID 16
		// and suffix "bg.png" the result is .../circuit16/files/bg.png.
		File baseDirectory = applicationContext.getFileStreamPath("circuit"+circuitShort.ID);
		return new File(baseDirectory,"files/"+suffixe);
	}
	
	public File getFilesDirectory(String suffixe)
	{		
		// playedCircuit is passed where a CircuitShort is expected, and only its ID is used to
		// build the path.
		return getFilesDirectory(playedCircuit, suffixe);
	}
	
	public File getFilesDirectory(CircuitShort circuitShort)
	{		
		File baseDirectory = applicationContext.getFileStreamPath("circuit"+circuitShort.ID);
		return new File(baseDirectory,"files");
	}

	public File getFilesDirectory()
	{		
		return getFilesDirectory(playedCircuit);
	}
	
	/**
	 * An empty backgroundImageScreen0 selects the bundled drawable; otherwise the file is decoded
	 * from the circuit's files directory. The field must not be null, since equals is called on
	 * it, and createFromPath yields null for a file it cannot decode.
	 */
	public Drawable getBackgroundScreen0(Circuit circuitShort)
	{
		Drawable background;
		if(!circuitShort.backgroundImageScreen0.equals(""))
		{			
			background = Drawable.createFromPath(getFilesDirectory(circuitShort,circuitShort.backgroundImageScreen0).getPath());
		}
		else
		{
			background = applicationContext.getResources().getDrawable(getDrawableId("jdp_defaultbackgroundscreen"));
		}
		return background;
	}
	
	public Drawable getBackgroundScreen0()
	{
		return getBackgroundScreen0(playedCircuit);
	}
	
	public String getBackgroundScreen0ProviderUrl(Circuit circuitShort)
	{
		String background;
		if(!circuitShort.backgroundImageScreen0.equals(""))
		{			
			background = "content://"+AppManager.PACKAGE_BASE+getFilesDirectory(circuitShort,circuitShort.backgroundImageScreen0);
		}
		else
		{
			background = "content://"+AppManager.PACKAGE_BASE+".resources/jdp_defaultbackgroundscreen.png";
		}
		return background;
	}
	
	public String getBackgroundScreen0ProviderUrl()
	{
		return getBackgroundScreen0ProviderUrl(playedCircuit);
	}
	
	public Drawable getBackgroundScreen1(Circuit circuitShort)
	{
		Drawable background;
		if(!circuitShort.backgroundImageScreen1.equals(""))
		{			
			background = Drawable.createFromPath(getFilesDirectory(circuitShort,circuitShort.backgroundImageScreen1).getPath());
		}
		else
		{
			background = applicationContext.getResources().getDrawable(getDrawableId("jdp_defaultbackgroundscreen"));
		}
		return background;
	}
	
	public Drawable getBackgroundScreen1()
	{
		return getBackgroundScreen1(playedCircuit);
	}
	
	/**
	 * Caches the scaled row background for low-density screens. It is not keyed by circuit, so
	 * launchNewGameReset must clear it before a different circuit is played, or the previous
	 * circuit's image is shown.
	 */
	private Bitmap bbLDPI=null;
	public void launchNewGameReset()
	{
		bbLDPI=null;
	}
	
	public Drawable getBackgroundRow(Circuit circuitShort)
	{
		Drawable background;
		if(!circuitShort.backgroundImageRow.equals(""))
		{		
			// On low-density screens the image is decoded once, scaled by 0.75 on both axes
			// (480x120 becomes 360x90) and cached. If decoding fails, the method falls back to
			// createFromPath without caching, so every call tries again.
			if(MeasureUtils.isLDPI())
				{
				if(bbLDPI==null)
				{
				     Bitmap b = BitmapFactory.decodeFile(getFilesDirectory(circuitShort,circuitShort.backgroundImageRow).getPath());
				     if(b==null) return Drawable.createFromPath(getFilesDirectory(circuitShort,circuitShort.backgroundImageRow).getPath());
				     Matrix matrix = new Matrix();
				     matrix.postScale(0.75f, 0.75f);
				     bbLDPI = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
				}
				// Each call wraps the same cached bitmap in a new drawable.
				background=new BitmapDrawable(bbLDPI);
				}
			else
			{	background = Drawable.createFromPath(getFilesDirectory(circuitShort,circuitShort.backgroundImageRow).getPath());}
		}
		else
		{
			background = applicationContext.getResources().getDrawable(getDrawableId("jdp_defaultbackgroundrow"));
		}
		return background;
	}
	
	public Drawable getBackgroundRow()
	{
		return getBackgroundRow(playedCircuit);
	}
	
	public Drawable getButtonNormalImage(Circuit circuitShort)
	{
		Drawable background;
		if(!circuitShort.buttonNormalImage.equals(""))
		{
			background = Drawable.createFromPath(getFilesDirectory(circuitShort,circuitShort.buttonNormalImage).getPath());
		}
		else
		{
			background = applicationContext.getResources().getDrawable(getDrawableId("jdp_button0"));
		}
		return background;
	}
	
	public Drawable getButtonNormalImage()
	{
		return getButtonNormalImage(playedCircuit);
	}
	
	public Drawable getButtonPressedImage(Circuit circuitShort)
	{
		Drawable background;
		// Falls back first to the circuit's normal image, then to the bundled jdp_button1;
		// getButtonDisabledImage uses the same order.
		if(!circuitShort.buttonPressedImage.equals(""))
		{
			background = Drawable.createFromPath(getFilesDirectory(circuitShort,circuitShort.buttonPressedImage).getPath());		
		}
		else if(!circuitShort.buttonNormalImage.equals(""))
		{
			background = Drawable.createFromPath(getFilesDirectory(circuitShort,circuitShort.buttonNormalImage).getPath());
		}
		else
		{
			background = applicationContext.getResources().getDrawable(getDrawableId("jdp_button1"));
		}
		return background;
	}
	
	public Drawable getButtonPressedImage()
	{
		return getButtonPressedImage(playedCircuit);
	}
	
	public Drawable getButtonDisabledImage(Circuit circuitShort)
	{
		Drawable background;
		if(!circuitShort.buttonDisabledImage.equals(""))
		{
			background = Drawable.createFromPath(getFilesDirectory(circuitShort,circuitShort.buttonDisabledImage).getPath());
		}
		else if(!circuitShort.buttonNormalImage.equals(""))
		{
			background = Drawable.createFromPath(getFilesDirectory(circuitShort,circuitShort.buttonNormalImage).getPath());
		}
		else
		{
			background = applicationContext.getResources().getDrawable(getDrawableId("jdp_button2"));
		}
		return background;
	}
	
	public Drawable getButtonDisabledImage()
	{
		return getButtonDisabledImage(playedCircuit);
	}
	
	public String getButtonNormalImageProviderUrl(Circuit circuitShort)
	{
		String background;
		if(!circuitShort.buttonNormalImage.equals(""))
		{
			background = "content://"+AppManager.PACKAGE_BASE+getFilesDirectory(circuitShort,circuitShort.buttonNormalImage);
		}
		else
		{
			background = "content://"+AppManager.PACKAGE_BASE+".resources/jdp_button0.png";
		}
		return background;
	}
	
	public String getButtonNormalImageProviderUrl()
	{
		return getButtonNormalImageProviderUrl(playedCircuit);
	}
	
	public String getButtonPressedImageProviderUrl(Circuit circuitShort)
	{
		String background;
		// The URL variants have no step through the normal image: an empty pressed field goes
		// straight to the bundled jdp_button1.png.
		if(!circuitShort.buttonPressedImage.equals(""))
		{
			background = "content://"+AppManager.PACKAGE_BASE+getFilesDirectory(circuitShort,circuitShort.buttonPressedImage);		
		}
		else
		{
			background = "content://"+AppManager.PACKAGE_BASE+".resources/jdp_button1.png";
		}
		return background;
	}
	
	public String getButtonPressedImageProviderUrl()
	{
		return getButtonPressedImageProviderUrl(playedCircuit);
	}
	
	public String getButtonDisabledImageProviderUrl(Circuit circuitShort)
	{
		String background;
		if(!circuitShort.buttonDisabledImage.equals(""))
		{
			background = "content://"+AppManager.PACKAGE_BASE+getFilesDirectory(circuitShort,circuitShort.buttonDisabledImage);
		}
		else
		{
			background = "content://"+AppManager.PACKAGE_BASE+".resources/jdp_button2.png";
		}
		return background;
	}
	
	public String getButtonDisabledImageProviderUrl()
	{
		return getButtonDisabledImageProviderUrl(playedCircuit);
	}
	
	/**
	 * Decodes any file from the circuit's files directory by its relative link. Returns null when
	 * the file is missing or cannot be decoded.
	 */
	public Drawable getDPIDrawable(CircuitShort circuitShort,String link)
	{
		return Drawable.createFromPath(getFilesDirectory(circuitShort,link).getPath());
	}
	
	/**
	 * load Settings
	 */
	public void load()
	{
		try
		{
			Log.d("Settings","load()");
			
			
			File baseDirectory = applicationContext.getFilesDir();
			
			//Old version
			{
				File file = new File(baseDirectory, "settings.data");
				if(file.exists())
				{
					// Files written under the old package name hold serialized class names under
					// com.oblavan.jeudepiste.data. The bytes are rewritten to
					// com.oblavan.base.data so ObjectInputStream can resolve the classes,
					// saved as basesettings.data, and the old file is deleted so this runs only
					// once. It must happen before basesettings.data is read below.
					byte[] convertedBytes= common.utils.SerializeTools.changePathInSerializedFile(file, "com.oblavan.jeudepiste.data", "com.oblavan.base.data");
					
					File basefile = new File(baseDirectory, "basesettings.data");
					FileOutputStream pw = new FileOutputStream(basefile);
					pw.write(convertedBytes);
					pw.close();
					file.delete();
				}
			}
			
			// Replaced before reading, so calling load() again discards earlier entries rather
			// than appending to them.
			circuitShorts = new ArrayList<CircuitShort>();
			File file = new File(baseDirectory, "basesettings.data");
			if(file.exists())
			{	
				Log.d("Settings","load() file.exists()");
				FileInputStream fileinput = new FileInputStream(file);
				try {
					ObjectInputStream in = new ObjectInputStream(fileinput);
					// Reads the whole ApplicationData as one object. A class change that breaks
					// deserialization ends up in the outer catch.
					applicationData =(ApplicationData)in.readObject();
				} finally { fileinput.close(); }
				
				// Short entries are added in the order of applicationData.circuitIDs.
				for(int i=0,nb=applicationData.circuitIDs.size()	;i<nb;i++)
				{
					int circuitID=applicationData.circuitIDs.get(i);
					// loadCircuitShort returns null when the file is missing or unreadable: the
					// circuit stays owned but is not listed until its short is saved again.
					CircuitShort tmp = loadCircuitShort(circuitID);
					if (tmp!=null) circuitShorts.add(tmp);
				}
			}
			else
			{
				// No saved file means empty data, and nothing is written until a later save().
				applicationData = new ApplicationData();
			}
			
			
			
			// The bundled starting circuits are merged on every load, not only the first.
			// circuitOwned ignores IDs already listed. An entry whose "downloaded" key is not
			// False goes through circuitDownloaded, which writes its short entry and
			// circuit<ID>.controller.data from the freshly parsed XML, unless it is already owned
			// and downloaded, so that saved progress stays. A missing or unreadable asset or
			// circuit only logs, and what was loaded so far is kept.
			try
			{
				
				AssetManager assetManager = applicationContext.getAssets();
				InputStream ims = assetManager.open("jdp_startingcircuits.plist");
				PListXMLParser parser = new PListXMLParser();
				PListXMLHandler handler= new PListXMLHandler();
				parser.setHandler(handler);
				parser.parse(ims);
				// The plist root must be a dict holding a "Circuits" array of dicts, each with an
				// "xml" string. A new SAX parser is built for each entry.
				PListObject root = ((PListXMLHandler) parser.getHandler()).getPlist().getRootElement();
				
			   Dict rootDict = (Dict) root;
			   ArrayList<PListObject> startingCircuits = rootDict.getConfigurationArray("Circuits");
			   for (int i = 0; i < startingCircuits.size(); i++) {
				   Dict startingCircuit = (Dict) startingCircuits.get(i);
				   PListObject downloadedObj = startingCircuit.getConfigurationObject("downloaded");
				   String xml = startingCircuit.getConfiguration("xml").getValue();
				   
				   SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					
					CircuitXMLHandler circuitXMLHandler = new CircuitXMLHandler();
					xr.setContentHandler(circuitXMLHandler);
					InputSource is = new InputSource(new StringReader(xml));
					xr.parse(is);
					
					// A missing "downloaded" key gives null, which is not an instance of False, so
					// such an entry is treated as downloaded.
					if(downloadedObj instanceof False) {
						CircuitShort circuitShort = new CircuitShort(circuitXMLHandler.circuit);
						circuitOwned(circuitShort);
					} else if (!isCircuitOwnedAndDownloaded(circuitXMLHandler.circuit.ID)) {
						circuitDownloaded(circuitXMLHandler.circuit);
					}
			   }
			}
			catch (Exception e){e.printStackTrace();}
		}
		catch(Exception e)
		{
			// A failure before the bundled circuits lands here, such as an unreadable settings
			// file. It replaces applicationData with an empty one, while circuitShorts keeps
			// whatever was added before the failure. Nothing is saved.
			applicationData = new ApplicationData();
			Debug.error("FILE", "e="+e);
		}
	
	}
	
	/**
	 * save Settings To the phone system
	 */
	public void save(){
		try
		{
			
			File baseDirectory = applicationContext.getFilesDir();
			// Overwrites basesettings.data with applicationData only. Short entries and controller
			// state are kept in separate per-circuit files.
			File file = new File(baseDirectory, "basesettings.data");
			FileOutputStream pw = new FileOutputStream(file);
			ObjectOutputStream out = new ObjectOutputStream(pw);
			out.writeObject(applicationData);
			pw.close();
			
		}
		catch(Exception e)
		{
			Debug.error("FILE", "e="+e);
		}
		
	}
	
	/**
	 * Signale que le Circuit vient juste d'être téléchargé
	 * Ajoute le circuit à la demande et le sauve
	 */
	public void circuitDownloaded(Circuit circuit){
		// For an owned circuit, every matching short entry is replaced in place and keeps its list
		// position. Otherwise the ID and a new entry are appended. save() then stores the ID list,
		// and saveCircuit writes the controller file and a fresh short file.
		if(applicationData.circuitIDs.contains(circuit.ID)){
			for(int i=circuitShorts.size();i>0;){	
				CircuitShort tmp = circuitShorts.get(--i);
				if(tmp.ID == circuit.ID)
					circuitShorts.set(i, new CircuitShort(circuit));
			}
		}else{
			applicationData.circuitIDs.add(circuit.ID);
			circuitShorts.add(new CircuitShort(circuit));
		}
		save();
		saveCircuit(circuit);		
	}
	

	
	public CircuitShort GetCircuitShort(int circuitId)
	{
		
		// Scans from the end, so with duplicate IDs it returns the last match in list order, or
		// null if there is none.
		for(int i=circuitShorts.size();i>0;){	
			CircuitShort tmp = circuitShorts.get(--i);
			if(tmp.ID == circuitId)
				return tmp;
		}
		return null;
	}
	
	/**
	 * Renvoie La liste ordonnée de circuitshort dans la table
	 */
	public ArrayList<CircuitShort> getLibraryShortCircuits() {		
		// Returns the live list itself, so changes made by callers affect the library directly.
		return circuitShorts;
	}
	
	public ArrayList<CircuitShort> getLibraryShortCircuitsReverse() {
		// Returns a reversed copy and leaves circuitShorts unchanged: [A,B,C] gives [C,B,A].
		ArrayList<CircuitShort> ret = new ArrayList<CircuitShort>(circuitShorts.size());
		for(int i=circuitShorts.size();i>0;)ret.add(circuitShorts.get(--i));
		return ret;
	}

	/**
	 * Charge le circuitShort
	 */
	public CircuitShort loadCircuitShort(int circuitID)
	{
		CircuitShort tmp = null;
		try
		{
			File baseDirectory = applicationContext.getFilesDir();
			
			//Old version
			{
				// Applies the same one-time package rename as load(), turning
				// circuitshort<ID>.data into basecircuitshort<ID>.data.
				File file = new File(baseDirectory, "circuitshort"+circuitID+".data");
				if(file.exists())
				{
					byte[] convertedBytes= common.utils.SerializeTools.changePathInSerializedFile(file, "com.oblavan.jeudepiste.data", "com.oblavan.base.data");
					
					File basefile = new File(baseDirectory, "basecircuitshort"+circuitID+".data");
					FileOutputStream pw = new FileOutputStream(basefile);
					pw.write(convertedBytes);
					pw.close();
					file.delete();
				}
			}
			
			File file = new File(baseDirectory, "basecircuitshort"+circuitID+".data");
			// Returns null when the file does not exist, and also after any exception, which is
			// only logged.
			if(file.exists())
			{
				Log.d("Settings","basecircuitshort"+circuitID+".data");
				FileInputStream fileinput = new FileInputStream(file);
				try {
					ObjectInputStream in = new ObjectInputStream(fileinput);
					tmp =(CircuitShort)in.readObject();
				} finally { fileinput.close(); }
			}
		}
		catch(Exception e)
		{
			Debug.error("FILE", "circuitID="+circuitID+" e="+e);
		}
		return tmp;		
	}
	
	/**
	 * ajoute le circuit en signalant qu'il est possédé
	 */
	public void circuitOwned(CircuitShort circuitShort)
	{
		// A duplicate ID is ignored and nothing is written. A new circuit has its short file
		// written before basesettings.data.
		if(!applicationData.circuitIDs.contains(circuitShort.ID))
		{
			applicationData.circuitIDs.add(circuitShort.ID);
			circuitShorts.add(circuitShort);
			saveCircuitShort(circuitShort);
			save();
		}
	}

	public boolean isCircuitOwned(int circuitIDToTest){
		
		return applicationData.circuitIDs.contains(circuitIDToTest);
	
	}

	/**
	 * True only when the ID is owned and the circuit has a controller file.
	 */
	public boolean isCircuitOwnedAndDownloaded(int circuitIDToTest){
		
		if(!applicationData.circuitIDs.contains(circuitIDToTest)) return false;
		return canRestoreCircuit(circuitIDToTest);
		
	
	}
	
	/**
	 * Checks only that circuit<ID>.controller.data exists, not whether it can be read.
	 */
	public boolean canRestoreCircuit(int circuitID){
		File baseDirectory = applicationContext.getFilesDir();
		File file = new File(baseDirectory, "circuit"+circuitID+".controller.data");
		return file.exists();
	}
	
	/**
	 * Supprime le circuit de la sauvegarde physique en flash et demande son nettoyage en mémoire
	 */
	public void deleteCircuit(int circuitID){
		// Deletes the circuit's asset directory and controller file, then its ID and short
		// entries, then saves the updated ID list.
		File baseDirectory = applicationContext.getFileStreamPath("circuit"+circuitID);
		Files.deleteDirectory(baseDirectory);
		baseDirectory = applicationContext.getFilesDir();
		File file = new File(baseDirectory, "circuit"+circuitID+".controller.data");
		if(file.exists())file.delete();
		
		// Supression dans la liste
		if(applicationData.circuitIDs.contains(circuitID)) applicationData.circuitIDs.remove(applicationData.circuitIDs.indexOf(circuitID));
		// Iterates from the end so that a removal does not shift elements not yet visited, and
		// every entry with that ID is removed.
		for(int i=circuitShorts.size();i>0;){	
			CircuitShort tmp = circuitShorts.get(--i);
			if(tmp.ID == circuitID)
				circuitShorts.remove(i);
		}
		
		save();
	}
	/**
	 * Charge le circuit demandÃ©
	 */
	public Circuit loadCircuit(int circuitID)
	{
		// Uses engineActivity as the context, so it must be set.
		return loadCircuit(circuitID, engineActivity);
	}
	
	public Circuit loadCircuit(int circuitID,Context context)
	{
		Circuit tmp = null;
		try
		{
				// Gets the circuit from CircuitDownloader, then restores saved state from the
				// controller file when it exists; without that file the circuit is returned as
				// parsed. An exception is logged and whatever tmp holds is returned: null, or a
				// circuit whose controllers were only partly read.
				CircuitDownloader cd = new CircuitDownloader(context,circuitID,0,-1);
				cd.reParseXML(false);
				tmp = cd.getCircuit();
				if(tmp!=null)
				{
					File baseDirectory = applicationContext.getFilesDir();
					File file = new File(baseDirectory, "circuit"+circuitID+".controller.data");
					if(file.exists())
					{
						Log.d("Settings","circuit"+circuitID+".controller.data");
						FileInputStream fileinput = new FileInputStream(file);
						try {
							ObjectInputStream in = new ObjectInputStream(fileinput);
							tmp.readControllers(in);
						} finally { fileinput.close(); }
					} 
				}
		}
		catch(Exception e)
		{
			Debug.error("FILE", "circuitID="+circuitID+" e="+e);
			e.printStackTrace();
		}
		return tmp;		
	}
	
	/**
	 * Effectue une sauvegarde des parametres dynamiques du circuit
	 */
	public void savePlayedCircuit()
	{
		 // Writes both the controller file and the short entry for the played circuit, so
		 // playedCircuit must be set.
		 saveCircuit(this.playedCircuit);
	}	
	
	public void saveCircuit(Circuit circuit)
	{

		try
		{
			File baseDirectory = applicationContext.getFilesDir();
			File file = new File(baseDirectory, "circuit"+circuit.ID+".controller.data");
			FileOutputStream pw = new FileOutputStream(file);
			ObjectOutputStream out = new ObjectOutputStream(pw);
			// writeControllers here and readControllers in loadCircuit must agree on the stream
			// layout. A write failure is only logged, and the short entry below is still saved.
			circuit.writeControllers(out);
			out.flush();
			pw.flush();
			pw.close();
		}
		catch(Exception e)
		{
			Debug.error("FILE", "e="+e);
		}	
		
		// The short entry is rebuilt from the circuit on each save, so the listing matches the
		// saved progress.
		saveCircuitShort(new CircuitShort(circuit));
	}
	public void saveCircuitShort(CircuitShort circuitShort)
	{
		try
		{
			File baseDirectory = applicationContext.getFilesDir();
			// Overwrites basecircuitshort<ID>.data, the file that loadCircuitShort reads back.
			File file = new File(baseDirectory, "basecircuitshort"+circuitShort.ID+".data");
			FileOutputStream pw = new FileOutputStream(file);
			ObjectOutputStream out = new ObjectOutputStream(pw);	
			out.writeObject(circuitShort);
			pw.close();
		}
		catch(Exception e)
		{
			Debug.error("FILE", "e="+e);
		}	
		
		
	}

}

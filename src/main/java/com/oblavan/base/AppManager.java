/*
 * Application-wide singleton that holds which branded app or plugin is running and what hardware
 * the device has, and that performs global startup. onCreate sets up cookie handling, login,
 * metadata, error reporting and Settings. When location hardware exists, it also listens to the
 * network and GPS providers for 45 seconds, keeping the best fix according to time and accuracy.
 * Fields such as application, plugin and gameID must be set before onCreate, because onCreate
 * reads them; launchPlugin does this and then opens either the splash screen or the portal.
 * onTerminate stops location updates and saves Settings.
 */
package com.oblavan.base;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.oblavan.base.components.SplashViewActivity;
import com.oblavan.base.push.PushManager;

import common.utils.WebkitCookieManagerProxy;

import java.net.CookieHandler;
import java.net.CookiePolicy;

import org.acra.ACRA;
import org.openudid.OpenUDID_manager;

public class AppManager
{
	/**
	 * Two minutes in milliseconds, 120000, the time gap beyond which one location fix is judged
	 * newer or older than another regardless of accuracy.
	 */
	private final static int TWO_MINUTES = 1000 * 60 * 2;
	
	///////////////////////////////////////////////////////////////////////
	//Singleton
	private static final AppManager INSTANCE = new AppManager();
	    
	private AppManager()
    {
    }
	
	public static AppManager getInstance() 
	{
        return INSTANCE;
    }
	
	/**
	 * When true, defaultAudioMode returns normal mode instead of in-call mode.
	 */
	public boolean forceAudioModeNormal=false;
	
	/**
	 * Application ids double as indexes into baseSearchAppNames, so each id from 0 to 16 lines up
	 * with one name in that array.
	 */
	public static int APPLICATION_UNKNOWN=0;
	public static int APPLICATION_JEUDEPISTE=1;
	public static int APPLICATION_VERSAILLES=2;
	public static int APPLICATION_SETE=3;
	public static int APPLICATION_POITIERS=4;
	public static int APPLICATION_DINANT=5;
	public static int APPLICATION_GRASSE=6;
	public static int APPLICATION_BALADAZUR=7;
	public static int APPLICATION_VERAZANE=8;
	public static int APPLICATION_CG87=9;
	public static int APPLICATION_AVESNOIS=10;
	public static int APPLICATION_ALSACE=11;
	public static int APPLICATION_FURET2=12;
	public static int APPLICATION_FURET3=13;
	public static int APPLICATION_7PIERRES_FR=14;
	public static int APPLICATION_7PIERRES_NL=15;
	public static int APPLICATION_AVENTURES_LEGENDAIRES=16;
	
	/**
	 * Indexed by the application id; for example APPLICATION_ALSACE is 11 and maps to "alsace".
	 * Adding an id therefore needs a matching entry at the same position.
	 */
	public static String[] baseSearchAppNames={"UNKNOWN","furet","versailles","sete","poitiers","dinant","grasse","Baladazur","verazane","cg87","pnravesnois","alsace","furet2","furet3","sermentfr","sermentnl","aventureslegendaires"};

	public static int PLUGIN_NO=0;
	public static int PLUGIN_TEST=1;
	public static int PLUGIN_ABUDABI=2;
	
	public static boolean ERROR_REPORTING=true;
	
	/**
	 * Replaced during onCreate by the running package name and then used to build content base
	 * URLs such as the one on the about page.
	 */
	public static String PACKAGE_BASE="UNKNOWN";
	
	/**
	 * Must be set by the launching Application subclass or by launchPlugin before onCreate, which
	 * uses it as an array index.
	 */
	public int application=APPLICATION_UNKNOWN;
	public int plugin=PLUGIN_NO;
	public String search_application="";
	
	/**
	 * Stays -1 unless launchPlugin supplies a game id; only values above zero make launchPlugin go
	 * straight to a single circuit.
	 */
	protected int gameID=-1;
	
	protected boolean cameraAvailable;
	protected boolean locationAvailable;
	protected boolean compassAvailable;
	
	//GPS hardware location
	protected boolean locationGPSAvailable;
	protected boolean locationNetworkAvailable;
	
	/**
	 * Best fix seen so far, replaced only when isBetterLocation prefers a newer reading; it stays
	 * null until the first non-null fix arrives.
	 */
	public Location currentBestLocation;
	
	public String urlScheme="";
	
	private LocationManager locationManager;
	private LocationListener locationListener;
	private CountDownTimer timer;
	
	/**
	 * Global startup, which must run once before any screen uses Settings or location. Each step
	 * depends on the ones before it: cookies and login come first, then metadata and hardware
	 * flags, then the package name and error reporting, then Settings, and location listening
	 * comes last.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onCreate(Application application)
	{
		//Manage Cookie properly
		CookieSyncManager.createInstance(application);
		CookieManager.getInstance().setAcceptCookie(true);
		
		// Routes java.net HTTP cookies through a proxy built on the WebView cookie store, so
		// network code and WebViews share the same cookies.
		WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
		java.net.CookieHandler.setDefault(coreCookieManager);
			
		LocalLoginManager.getInstance().init(application);
		
		//Initialize URL Scheme from metadata
		PackageManager pm = application.getBaseContext().getPackageManager();
		try
		{
			ApplicationInfo ai = pm.getApplicationInfo(application.getBaseContext().getPackageName(), PackageManager.GET_META_DATA);
			urlScheme = ai.metaData.getString("url_scheme_info");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the package cannot be found, the URL scheme falls back to an empty string and
			// startup continues.
			urlScheme="";
			e.printStackTrace();
		}
		//Initialize hardware features
		cameraAvailable=pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		// A device with only a front camera still counts as having a camera, but this check runs
		// only on Gingerbread or later, where that feature constant exists.
		if (!cameraAvailable && Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) cameraAvailable=pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		
		locationAvailable=pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
		locationGPSAvailable=pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		locationNetworkAvailable=pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
		compassAvailable=pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
		
		PACKAGE_BASE="";
		
		// this.application must lie between 0 and 16, the valid indexes of baseSearchAppNames.
		search_application=baseSearchAppNames[this.application];
		
		if (plugin!=PLUGIN_NO)
		{
			// Plugins never initialise ACRA, because this flag stays false from then on.
			ERROR_REPORTING=false;
			PACKAGE_BASE="";
		}
		
		// PACKAGE_BASE is always empty at this point, so it always ends up as the running package
		// name.
		if (PACKAGE_BASE.length()==0)
		{
			PACKAGE_BASE=application.getBaseContext().getPackageName();
		}
		Log.d("INFO","AppManager.PACKAGE_BASE="+PACKAGE_BASE);
		
		if (ERROR_REPORTING) ACRA.init(application);
		
		OpenUDID_manager.sync(application);
		
		//Initialize Settings
		Settings.getInstance().applicationContext=application;
		// The context is stored before load so that loading can reach resources and storage.
		Settings.getInstance().load();
		
		//Start listening to location only in hardware location mode
		if (locationAvailable)
		{
			locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		
			// Define a listener that responds to location updates
			locationListener = new LocationListener()
			{
				public void onLocationChanged(Location location) 
				{
					// Called when a new location is found by a location provider.
					makeUseOfNewLocation(location);
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {}

				public void onProviderEnabled(String provider) {}

				public void onProviderDisabled(String provider) {}
			};

			// Location listening lasts 45 seconds from startup, and the one-second ticks do
			// nothing; when the timer finishes, it removes the listener.
			timer=new CountDownTimer(45000, 1000)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
				}

				@Override
				public void onFinish()
				{
					stopListening();
				}
			};

			timer.start();
			
			//Register for location updates
			if (locationNetworkAvailable) locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			if (locationGPSAvailable) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			
			//Try to get last known location
			if (locationGPSAvailable) makeUseOfNewLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			if (locationNetworkAvailable) makeUseOfNewLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		}

		// Push setup runs last, after Settings has loaded.
		PushManager.getInstance().init(application);
	}

	private void stopListening()
	{
		//Nothing to stop when location listening was never started
		if (timer==null) return;
		timer.cancel();
		locationManager.removeUpdates(locationListener);
	}
	
	public void onTerminate()
	{
		stopListening();
		
		Settings.getInstance().save();
	}
		
	//Information relative to plugin
	public void launchPlugin(Application fromApplication, int application_id, int plugin_id, int game_id)
	{
		// The ids are stored before onCreate because onCreate reads application and plugin when it
		// picks the search name and decides whether to report errors.
		this.application=application_id;
		this.plugin=plugin_id;
		this.gameID=game_id;
		
		//Initialize manager (from parent)
		onCreate(fromApplication);
		
		Intent intent=new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A game id above zero whose circuit is owned and downloaded is loaded into Settings and
		// opened at the splash screen; any other case opens the portal.
		if (getSingleGameID()>0 && Settings.getInstance().isCircuitOwnedAndDownloaded(getSingleGameID()))
		{	
			Settings.getInstance().playedCircuit=Settings.getInstance().loadCircuit(getSingleGameID(),fromApplication);
			Settings.getInstance().playedCircuitShort=Settings.getInstance().loadCircuitShort(getSingleGameID());
			intent.setClass(fromApplication,SplashViewActivity.class);
		}
		else
		{
			intent.setClass(fromApplication,PortalActivity.class);
			// With a single game that is not ready, the portal is kept out of the back stack.
			if (getSingleGameID()>0) intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		}
		fromApplication.startActivity(intent);
	}
	
	public int getSingleGameID()
	{
		return gameID;
	}
	
	public void exitPlugin()
	{
		Settings.getInstance().portalActivity.finish();
	}
	
	public void terminatePlugin()
	{
		// Only plugins save and stop location here; for a stand-alone app the call does nothing.
		if (isPlugin()) onTerminate();
	}
	
	public boolean isPlugin()
	{
		return plugin!=PLUGIN_NO;
	}
	
	private void makeUseOfNewLocation(Location location) 
	{
		// Called both from provider updates and with last-known fixes, so location may be null;
		// isBetterLocation rejects null.
		if (isBetterLocation(location,currentBestLocation)) currentBestLocation=location;
	}
	
	 /** Determines whether one Location reading is better than the current Location fix
	   * @param location  The new Location that you want to evaluate
	   * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	   */
	  protected boolean isBetterLocation(Location location, Location currentBestLocation)
	  {
		boolean isBetterLocation=false;  
		if (location==null) isBetterLocation=false;
		else
		{
			if (currentBestLocation==null) isBetterLocation=true; // A new location is always better than no location
		    else
		    {
		    	// Check whether the new location fix is newer or older
		    	long timeDelta = location.getTime() - currentBestLocation.getTime();
		        // Example: a new fix taken 150000 ms after the current one gives a delta above
		        // 120000, so it wins without any accuracy check; a delta of -150000 loses
		        // outright.
		        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		        boolean isNewer = timeDelta > 0;

		        // If it's been more than two minutes since the current location, use the new location
		        // because the user has likely moved
		        if (isSignificantlyNewer) isBetterLocation=true;
		        // If the new location is more than two minutes older, it must be worse
		        else if (isSignificantlyOlder) isBetterLocation=false;
		        else
		        {
		        	// Check whether the new location fix is more or less accurate
		            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		            // Accuracy is a radius in metres, so a larger value is worse; the difference
		            // is truncated to int. Example: new 50, old 20 gives 30, less accurate but not
		            // by more than 200, so a newer fix from the same provider still wins, while
		            // one from another provider does not.
		            boolean isLessAccurate = accuracyDelta > 0;
		            boolean isMoreAccurate = accuracyDelta < 0;
		            boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		            // Check if the old and new location are from the same provider
		            boolean isFromSameProvider = isSameProvider(location.getProvider(),
		                    currentBestLocation.getProvider());

		            // Determine location quality using a combination of timeliness and accuracy
		            if (isMoreAccurate) isBetterLocation=true;
		            else if (isNewer && !isLessAccurate) isBetterLocation=true;
		            else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) isBetterLocation=true;
		        }
		    }
		}
	    return isBetterLocation;
	}

	private boolean isSameProvider(String provider1, String provider2)
	{
		boolean isSame=false;
		
		// Two null providers count as the same; a null and a non-null provider do not.
		if (provider1==null) isSame=(provider2==null);
		else isSame = provider1.equals(provider2);
				
		return isSame;
	}
			
	//Warning region
	public void warnCamera(Context context)
	{
		// Shows a dialog with a single OK button and an empty title; the message and label come
		// from string resources, and the button only closes the dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle("");
        alert.setMessage(Settings.getString("jdp_WarningCameraHardware"));
        alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int whichButton) 
        	{
        		dialog.cancel();
        	}
        });
        alert.show();
	}

	public void warnLocation(Context context)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle("");
        alert.setMessage(Settings.getString("jdp_WarningLocationHardware"));
        alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int whichButton) 
        	{
        		dialog.cancel();
        	}
        });
        alert.show();
	}
		
	//Hardware availability
	public boolean isCameraAvailable() {return cameraAvailable;}
	public boolean isLocationAvailable() {return locationAvailable;}
	public boolean isCompassAvailable() {return compassAvailable;}
	
	public int defaultAudioMode()
	{
		int mode=AudioManager.MODE_NORMAL;
		// Audio defaults to in-call mode unless normal mode has been forced or the app is Grasse.
		if (!(forceAudioModeNormal || isAppGrasse())) mode=AudioManager.MODE_IN_CALL;
		return mode;
	}
	
	public boolean isFuret3()
	{
		return (application==APPLICATION_FURET3);
	}
	public boolean isFuret2()
	{
		return (application==APPLICATION_FURET2);
	}
	public boolean isAppGrasse()
	{
		return (application==APPLICATION_GRASSE);
	}
	public boolean isPluginAbuDabi()
	{
		return (plugin==PLUGIN_ABUDABI);
	}
	public boolean isAppVerazane()
	{
		return (application==APPLICATION_VERAZANE);
	}

	public boolean canShowSearchMap()
	{
		// Search-map support is limited to these four application ids; every other app and plugin
		// returns false.
		return 	application==APPLICATION_JEUDEPISTE ||
				application==APPLICATION_ALSACE ||
				application==APPLICATION_FURET2 ||
				application==APPLICATION_AVENTURES_LEGENDAIRES;
	}
}

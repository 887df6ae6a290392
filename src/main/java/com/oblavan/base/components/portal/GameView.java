/*
 * Renders one circuit as a card and drives what the player can do with it: play, download,
 * restart, update, delete or invite. The card holds a CircuitShort for display and, once loaded or
 * downloaded, the full Circuit. The constructor inflates the layout and fills it. The card's
 * button either plays an owned, downloaded circuit or starts a download. Downloads report back
 * through resultCircuit, which swaps in the new data, broadcasts a library change and plays. The
 * hosting context decides where dialogs, broadcasts and pops go: a FlipperActivity, a
 * FlipperMapActivity, or any other activity that shows the card alone.
 */
package com.oblavan.base.components.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.FlipperActivity;
import com.oblavan.base.FlipperMapActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.SplashViewActivity;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitDownloader;

public class GameView extends LinearLayout implements CircuitDownloader.ResultCircuit 
{
	ImageView  icon;
	TextView   description;
	TextView   title;
	TextView   subtitle;
	Button 	   button;
	
	/**
	 * At most one of activity and mapActivity is set, by the constructor's type check on the
	 * context; both null means the card is shown alone.
	 */
	FlipperActivity	activity;	
	FlipperMapActivity	mapActivity;	
	
	CircuitShort circuit;	
	Circuit fullCircuit;
	/**
	 * When true, tapping an owned, downloaded circuit asks whether to play or update instead of
	 * playing directly.
	 */
	protected boolean playOrUpdate;
	/**
	 * Passed to every CircuitDownloader this card creates; GameViewActivity passes -1.
	 */
	protected int fromPlayerId;	
	
	//Gestion download method
	public void resultCircuit(Circuit result)
	{
		// A null result leaves the card as it was and plays nothing.
		if(result !=null)
		{			
			fullCircuit=result;	
			// The short form is rebuilt from the downloaded circuit so the card's texts and menu
			// checks use the new data.
			circuit = new CircuitShort(result);
			
			// Mise a jour de $activity pour qu'il met a jour sa librairie.
			Intent intent = new Intent();
			intent.setAction("com.oblavan.base.LIBRARY_CHANGED");
    	    if (activity != null)
    	    {
    	    	activity.sendBroadcast(intent);
    	    }
    	    else if (mapActivity != null)
    	    {
    	    	mapActivity.sendBroadcast(intent);
    	    }    	    
    	    else
    	    {
    	    	// a card shown alone (a game link) refreshes itself
    	    	getContext().sendBroadcast(intent);
    	    	updateUI();
    	    }

			// Plays right after a successful download; fullCircuit is already set here, so play
			// skips loading it from storage.
			play();
		}
	}
	
	/**
	 * Invite is always offered; restart and delete need the circuit owned and downloaded, and
	 * update needs it owned while isPluginAbuDabi is false. Items are only made visible here,
	 * never hidden.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item =  menu.findItem(Settings.getResourceId("jdp_invite"));
		item.setVisible(true);

		if (Settings.getInstance().isCircuitOwned(circuit.ID))
		{
			if (Settings.getInstance().isCircuitOwnedAndDownloaded(circuit.ID))
			{
				item =  menu.findItem(Settings.getResourceId("jdp_restart"));
				item.setVisible(true);				
				
				item =  menu.findItem(Settings.getResourceId("jdp_delete"));
				item.setVisible(true);
			}
			
			if (!AppManager.getInstance().isPluginAbuDabi())
			{
				item =  menu.findItem(Settings.getResourceId("jdp_update"));
				item.setVisible(true);
			}
		}
		
		return true;
	}
	
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Returns false for items this card does not handle, so the host can process them.
    	boolean res=true;
   	    if (item.getItemId() == Settings.getResourceId("jdp_invite"))
   	    {
   	    	circuit.SendInvite(Settings.getInstance().portalActivity);
   	    }
   	    else if (item.getItemId() == Settings.getResourceId("jdp_restart"))
   	    {
   	    	restartDialog();
   	    }
   	    else if (item.getItemId() == Settings.getResourceId("jdp_update"))
   	    {
   	    	updateDialog();
   	    }
   	    else if (item.getItemId() == Settings.getResourceId("jdp_delete"))
   	    {
   	    	deleteDialog();
   	    }
   	    else
   	    {
   	    	res = false;
   	    }
   	    
	    return res;
    }		
	
	/**
	 * The portal, or the activity that shows this card alone (a game link): dialogs and the splash
	 * go to it.
	 */
	protected Activity portal()
	{
		// With neither flipper host, the context itself is cast to Activity, so a lone card needs
		// an Activity context; otherwise the shared portal activity from Settings is used.
		return activity == null && mapActivity == null ? (Activity)getContext() : Settings.getInstance().portalActivity;
	}
	
	protected void play()
	{
		// Loads the full circuit from Settings only when it is not yet loaded, and rebuilds the
		// short form from it when loading returns a circuit.
		if (fullCircuit == null && circuit != null)
		{
			fullCircuit = Settings.getInstance().loadCircuit(circuit.ID,portal());
			
			if (fullCircuit != null)
			{
				circuit = new CircuitShort(fullCircuit);
			}
		}
		
		// Assigned before the splash starts, whatever loading returned.
		Settings.getInstance().playedCircuit = fullCircuit;
		Settings.getInstance().playedCircuitShort = circuit;
		
		Intent intent = new Intent();
		intent.setClass(portal(), SplashViewActivity.class);
		portal().startActivity(intent);			
	}
	
	protected void preDownload()
	{
		if (AppManager.getInstance().isAppVerazane())
		{
			// In the Verazane app a circuit with a non-empty price opens GenericConnexionActivity instead
			// of downloading. Free circuits, with an empty price, download directly.
			if (!circuit.price.equals(""))
			{
				GenericConnexionActivity.launchFrom(portal());
				return;
			}
		}
		
		download();
	}
	
	protected void download()
	{
		// The result arrives in resultCircuit because this card is passed as the callback; the
		// circuit's test flag and fromPlayerId go with the request.
		CircuitDownloader cd = new CircuitDownloader(Settings.getInstance().applicationContext,circuit.ID,circuit.test,fromPlayerId);
		// 1: play download
		cd.asyncCircuitDownload(portal(),1,this);		
	}
    
    /**
     * Restart, update and delete each go through an OK/Cancel warning; only OK runs the action,
     * after closing the dialog.
     */
    public void restartDialog()
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

    	alert.setTitle(Settings.getString("jdp_Warning"));
    	alert.setMessage(Settings.getString("jdp_RestartWarning"));
    	
        alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	dialog.cancel();
            }
        });
        
    	alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	dialog.cancel();
            	restart();
            }
        });
        alert.show();    	
    }    
    
    /**
     * Differs from download only in the mode number given to the downloader; completion still
     * comes back through resultCircuit and then plays.
     */
    protected void restart()
    {
		CircuitDownloader cd = new CircuitDownloader(Settings.getInstance().applicationContext,
													 circuit.ID,circuit.test,fromPlayerId);
		// 2: restart download
		cd.asyncCircuitDownload(portal(),2,this);    	
    }    
    
    public void updateDialog()
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

    	alert.setTitle(Settings.getString("jdp_Warning"));
    	alert.setMessage(Settings.getString("jdp_UpdateWarning"));
    	
        alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	dialog.cancel();
            }
        });
        
    	alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	dialog.cancel();
            	update();
            }
        });
        alert.show();    	
    }     
    
    /**
     * Updating sends the same request as a first download, and its result comes back through
     * resultCircuit like any download.
     */
    protected void update()
    {
    	download();
    }
    
    public void deleteDialog()
    {
    	AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

    	alert.setTitle(Settings.getString("jdp_Warning"));
    	alert.setMessage(Settings.getString("jdp_DeleteWarning"));
    	
        alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	dialog.cancel();
            }
        });
        
    	alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	dialog.cancel();
            	delete();
            }
        });
        alert.show();    	
    }  
    
    protected void delete()
    {
    	// After deleting, the library is told to refresh and the host pops this card; a card shown
    	// alone gets no broadcast and stays on screen.
    	Settings.getInstance().deleteCircuit(circuit.ID);
    	
    	Intent intent = new Intent();
		intent.setAction("com.oblavan.base.LIBRARY_CHANGED");
		
	    if (activity != null)
	    {
	    	activity.sendBroadcast(intent);
	    	activity.pop(true);
	    }
	    else if (mapActivity != null)
	    {
	    	mapActivity.sendBroadcast(intent);
	    	mapActivity.pop(true);
	    }    	    
    }
        
	/**
	 * Copies the cached short form into the four text widgets; called by the constructor and again
	 * after a download when the card is shown alone.
	 */
	public void updateUI()
	{
		title.setText(circuit.title);
		description.setText(circuit.description);
		subtitle.setText(circuit.subtitle());		
		button.setText(circuit.buttonText());
	}
	
	/**
	 * Called only for owned, downloaded circuits; the Play/Update dialog puts Play on the negative
	 * button and Update on the positive one.
	 */
	protected void clickOwnedAndDownloadedcircuit()
	{
		if (playOrUpdate)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

			alert.setMessage(Settings.getString("jdp_CircuitLinkPlayOrUpdate"));
			alert.setNegativeButton(Settings.getString("jdp_Play"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
					play();
				}
			});
			alert.setPositiveButton(Settings.getString("jdp_Update"),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
					update();
				}
			});
			alert.show();
		}
		else
		{
			play();
		}
	}	
	
	/**
	 * Builds the card's widgets and click handling; GameViewF2 overrides it with its own layout,
	 * and the constructor calls whichever version applies.
	 */
	public void Inflate()
	{
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(Settings.getLayoutId("jdp_game"), this);
		
		description = (TextView)findViewById(Settings.getResourceId("jdp_description"));
		title = (TextView)findViewById(Settings.getResourceId("jdp_title"));
		subtitle = (TextView)findViewById(Settings.getResourceId("jdp_subtitle"));
		button = (Button)findViewById(Settings.getResourceId("jdp_button"));
		icon = (ImageView)findViewById(Settings.getResourceId("jdp_icon"));	
		
        button.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	 // Ownership is checked at tap time, so a circuit downloaded or deleted since the
            	 // card was built takes the right branch.
            	 if (Settings.getInstance().isCircuitOwnedAndDownloaded(circuit.ID))
                 { 
                 	//possibilite de jouer le scenario et de l'updater
            		 clickOwnedAndDownloadedcircuit();
                 }
                 else
                 { 
                 	//possiblite d'acheter ou de l'telecharger
                 	preDownload();
                 }  
            }
        });		
		
        Log.d("INFO", "circuit="+circuit);
        Log.d("INFO", "circuit.icon="+circuit.icon);
		// An empty icon name leaves the layout's default image; a downloaded circuit uses its
		// local drawable, otherwise the icon is fetched on a background thread from the server
		// base URL plus the name.
		if (!circuit.icon.equals(""))
		{
			if (Settings.getInstance().isCircuitOwnedAndDownloaded(circuit.ID))
			{
				icon.setImageDrawable(Settings.getInstance().getDPIDrawable(circuit,circuit.icon));
			}
			else
			{
				Settings.getInstance().drawableManager.fetchDrawableOnThread(CircuitDownloader.serverBaseUrlString + "/" + circuit.icon,icon);
			}				
		}
	}

	public GameView(Context context,CircuitShort circuitShort, boolean playOrUpdate, int fromPlayerId)
	{
        super(context);
        
        this.playOrUpdate = playOrUpdate;
        this.fromPlayerId = fromPlayerId;        
        
        // isAssignableFrom accepts subclasses of either host type, and FlipperActivity is checked
        // first.
        if (FlipperActivity.class.isAssignableFrom(context.getClass()))
        {
        	activity = (FlipperActivity)context;
        }
        else if (FlipperMapActivity.class.isAssignableFrom(context.getClass()))
        {
        	mapActivity = (FlipperMapActivity)context;
        }
        
        fullCircuit = null;
        
        circuit = circuitShort;
        
        // Inflate and updateUI are overridable, so a subclass's versions run here, before the
        // subclass constructor body.
        Inflate();
        updateUI();
    }
}

package com.oblavan.base.components;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.Settings;

/**
 * Activité qui joue le son spécifié dans un AudioView.
 */
public class AudioPlayerActivity extends Activity implements ApplicationNotifiable{

	//+**************************************************************************
	//ATTRIBUTS
	
	private ActivityReceiver receiver;
	AudioView audioView;

	/** manager audio du device */
    private AudioManager m_amAudioManager;

	ImageButton audioRouteEar, audioRouteSpeaker;
	
	/**
	 * Enregistre cette activité en tant que réceptrice des
	 * messages destinés à cette activité ou à l'application en général
	 */
	private void registerReceiver() {
		this.receiver = new ActivityReceiver(this);
		// event() compares against this same action string, so the two must stay identical. Only
		// this action is listened for.
		this.registerReceiver(this.receiver, new IntentFilter("com.oblavan.base.FORCE_AUDIO_MODE_NORMAL"));
	}
	
	//+**************************************************************************
	//PLAY SOUND
	
	/**
	 * Appelle cette activité afin de lire le son dont le nom est placé en paramètre
	 * @param soundUrl le nom du son o jouer depuis le dossier "files"
	 */
	public static void playSound(String soundUrl){
		Intent intent = new Intent();
		intent.setClass(Settings.getInstance().engineActivity, AudioPlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("soundUrl", soundUrl);
		intent.putExtras(bundle);
		Settings.getInstance().engineActivity.startActivity(intent);
	}
	
	//+**************************************************************************
	//ON CREATE
	
	/** Création de l'activité. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The receiver is registered before the layout is set. onDestroy unregisters it only when
        // it is non-null.
        this.registerReceiver();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Settings.getLayoutId("jdp_audioplayer"));
		
		m_amAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The app's default mode is applied before the buttons are styled, so the initial
		// highlight below reflects that default.
		m_amAudioManager.setMode(AppManager.getInstance().defaultAudioMode());
		//les derniers réglages du joueur ont été pris en compte
		//on cache les moyens de contrôle s'il ne peut plus changer le mode
		if(AppManager.getInstance().forceAudioModeNormal){
			findViewById(Settings.getResourceId("jdp_audiobuttons")).setVisibility(View.INVISIBLE);
		}
		m_amAudioManager.setSpeakerphoneOn(false); //par défaut : route vers l'oreillette
		
		String soundUrl = null;
		// soundUrl stays null when the intent has no extras, and is passed on as is.
		if(getIntent().getExtras()!=null) soundUrl = getIntent().getExtras().getString("soundUrl");
		
		audioView = (AudioView)findViewById(Settings.getResourceId("jdp_audioview"));
		audioView.setImageDrawable(getResources().getDrawable(Settings.getDrawableId("jdp_sound")));
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(audioView);
		audioView.setMediaController(mediaController);
		audioView.setAudioPath("content://"+AppManager.PACKAGE_BASE+Settings.getInstance().getFilesDirectory(soundUrl));
		audioView.requestFocus();
		// Playback starts 1000 ms after creation, not immediately.
		audioView.postDelayed(new Runnable() {
			public void run() {
		    	audioView.start(); 
			} 
		}, 1000);
		
		/** Route vers le haut parleur du téléphone */
		audioRouteSpeaker = (ImageButton)findViewById(Settings.getResourceId("jdp_audiospeakerbutton"));
		audioRouteSpeaker.setImageResource(Settings.getDrawableId("jdp_speaker"));
		audioRouteSpeaker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// MODE_NORMAL is treated as the speaker route. The button does nothing when that
				// mode is already active.
				if (m_amAudioManager.getMode() != AudioManager.MODE_NORMAL){
					m_amAudioManager.setMode(AudioManager.MODE_NORMAL);
					buttonState(audioRouteSpeaker, 1);
					buttonState(audioRouteEar, 0);
				    audioRouteSpeaker.invalidate();
				    audioRouteEar.invalidate();
				}
			}
		});
		
		
		/** Route vers l'écouteur */
		audioRouteEar = (ImageButton)findViewById(Settings.getResourceId("jdp_audioearbutton"));
		audioRouteEar.setImageResource(Settings.getDrawableId("jdp_ear"));
		audioRouteEar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		        // The switch to MODE_IN_CALL happens only from MODE_NORMAL. From any other mode
		        // this button does nothing.
		        if (m_amAudioManager.getMode() == AudioManager.MODE_NORMAL){
			    	m_amAudioManager.setMode(AudioManager.MODE_IN_CALL);
			    	buttonState(audioRouteSpeaker, 0);
			    	buttonState(audioRouteEar, 1);
			    	audioRouteSpeaker.invalidate();
			    	audioRouteEar.invalidate();
			    }
			}
		});
		
		//initialisation de l'aspect des boutons
		if (m_amAudioManager.getMode() == AudioManager.MODE_NORMAL){
			buttonState(audioRouteSpeaker, 1);
			buttonState(audioRouteEar, 0);
			audioRouteSpeaker.invalidate();
		    audioRouteEar.invalidate();
	    }
	    else {
    		buttonState(audioRouteSpeaker, 0);
			buttonState(audioRouteEar, 1);
			audioRouteSpeaker.invalidate();
		    audioRouteEar.invalidate();
	    }
        
    }
    
    /**
     * Change l'apparence du bouton en jouant sur la couleur 
     * (utilisé avec les boutons Haut parleur et Oreillette) 
     * @param button le bouton
     * @param state 0 : fond transparent, 1 : fond de couleur
     */
    protected void buttonState(ImageButton button , int state) {
    	GradientDrawable gd;
    	// Both states use the same gradient and differ only by the stroke: 0 px white for 0, 5 px
    	// blue for any other value.
    	if(state==0) {
	    	gd= new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0xFFDDDDDD,0xFFFFFFFF});
	    	gd.setStroke(0, 0xFFFFFFFF);
    	}
    	else {
	    	gd= new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0xFFDDDDDD,0xFFFFFFFF});
	    	gd.setStroke(5, 0xFF3377FF);
    	}
    	button.setBackgroundDrawable(gd);
    }
	
    
	//+**************************************************************************
    //METHODES HERITEES
	
	@Override
    public void onDestroy() {
		// The receiver is unregistered before playback stops, so no mode event reaches a destroyed
		// activity.
		if(this.receiver!=null) this.unregisterReceiver(this.receiver);
		this.audioView.stopPlayback();
		// the in-call mode this screen sets is device-wide: leaving gives the device its normal mode back
		m_amAudioManager.setMode(AudioManager.MODE_NORMAL);
        super.onDestroy();
    }

	/** {@inheritDoc} */
	public void event(String eventName, Intent intent) {
		if(eventName.equals("com.oblavan.base.FORCE_AUDIO_MODE_NORMAL")){
			//force l'audio en "normal"
			if(m_amAudioManager.getMode()!=AudioManager.MODE_NORMAL){
				m_amAudioManager.setMode(AudioManager.MODE_NORMAL);
			}
			// Setting this flag makes later instances hide the buttons at creation as well, not
			// only this one.
			AppManager.getInstance().forceAudioModeNormal = true;
			findViewById(Settings.getResourceId("jdp_audiobuttons")).setVisibility(View.INVISIBLE);
		}		
	}
    
}

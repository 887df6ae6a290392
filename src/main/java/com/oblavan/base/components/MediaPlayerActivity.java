package com.oblavan.base.components;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import com.oblavan.base.Settings;

import common.utils.Debug;

/**
 * Activité qui joue la vidéo spécifiées dans un VideoView.
 */
public class MediaPlayerActivity extends Activity {

	//+**************************************************************************
	//ATTRIBUTS
	
	VideoView videoView;
	
	//+**************************************************************************
	//PLAY MEDIA
	
	/**
	 * Appelle cette activité afin de jouer la vidéo ou le son dont l'URI est spécifié en paramètre
	 * @param mediaUrl l'uri du média à jouer
	 */
	public static void playMedia(String mediaUrl){
		Debug.log("VIDEO", "mediaUrl="+mediaUrl);
		Intent intent = new Intent();
		intent.setClass(Settings.getInstance().engineActivity, MediaPlayerActivity.class);
		Bundle bundle = new Bundle();
		// onCreate reads the URL back under this same key.
		bundle.putString("mediaUrl", mediaUrl);
		intent.putExtras(bundle);
		Settings.getInstance().engineActivity.startActivity(intent);
	}
	
	//+**************************************************************************
	//ON CREATE
	
	/** Création de l'activité. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Settings.getLayoutId("jdp_mediaplayer"));
		
		String mediaUrl = null;
		// mediaUrl stays null when the intent has no extras.
		if(this.getIntent().getExtras()!=null) mediaUrl = this.getIntent().getExtras().getString("mediaUrl");
		
		videoView = (VideoView)findViewById(Settings.getResourceId("jdp_videoview"));
		MediaController mc = new MediaController(this);
		mc.setAnchorView(videoView);
		Debug.log("VIDEO", "mediaUrl="+mediaUrl);
		// The string is parsed as a full URI, unlike AudioPlayerActivity, which builds a content
		// path.
		Uri video = Uri.parse(mediaUrl);
		videoView.setMediaController(mc);
		videoView.setVideoURI(video);
		videoView.requestFocus();
		// Playback starts at once, with no delay.
		videoView.start();
    }

	@Override
    protected void onDestroy() { 
		// Playback is stopped when the activity is destroyed.
		videoView.stopPlayback();
        super.onDestroy();  
    }
    
}

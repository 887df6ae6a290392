/*
 * Shows one image full screen, either from a URI for viewing and optional sharing, or from an
 * in-memory bitmap the user must confirm or refuse. Each of the two static launchers sets intent
 * extras that onCreate reads back to choose the image source and which buttons to add. In confirm
 * mode the answer goes back to the caller in a result extra, and the static bitmap field is
 * cleared once shown and again on destroy.
 */
package com.oblavan.base.components;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblavan.base.Settings;

import common.utils.Debug;

/**
 * Activité qui affiche une image et permet de la partager.
 */
public class ImageViewerActivity extends Activity {

	//+**************************************************************************
	//VARIABLES
	
    /** image à confirmer */
	public static Bitmap confirmBitmap = null;
	
	//+**************************************************************************
	//SHOW IMAGE
	
	/**
	 * Appelle cette activité afin d'afficher l'image dont l'URL est passée en paramètre
	 * @param imageUri l'URI de l'image à afficher
	 * @param activeSharing si True le joueur peut faire un partage de l'image
	 */
	public static void showImage(Uri imageUri, boolean activeSharing){
		Debug.log("image", "uri="+imageUri);
		Intent intent = new Intent();
		intent.setClass(Settings.getInstance().engineActivity, ImageViewerActivity.class);
		Bundle bundle = new Bundle();
		// Only the share flag goes in the bundle; the URI is a separate parcelable extra that
		// onCreate reads with getParcelableExtra.
		bundle.putBoolean("share", activeSharing);
		intent.putExtras(bundle);
		intent.putExtra("imageUri", imageUri);
		
		Settings.getInstance().engineActivity.startActivity(intent);
	}
	
	//+**************************************************************************
	//CONFIRM IMAGE
	
	/**
	 * Appelle cette activité afin d'afficher une image et de permettre de la conserver ou
	 * non.
	 * @param image l'image à confirmer
	 */
	public static void confirmImage(Bitmap image, Activity activity, int requestCode){
		// The bitmap is handed over through this static field, not the intent; onCreate shows it
		// only when there is no imageUri extra.
		confirmBitmap = image;
		Intent intent = new Intent();
		intent.setClass(Settings.getInstance().engineActivity, ImageViewerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("confirm", true);
		intent.putExtras(bundle);
		
		// Started for result from the given activity, so that activity's onActivityResult receives
		// requestCode with the confirm or cancel answer.
		activity.startActivityForResult(intent, requestCode);
	}
	
	//+**************************************************************************
	//ON CREATE
	
	/** Création de l'activité. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        final Uri uri = (Uri) getIntent().getParcelableExtra("imageUri");
        
        boolean share = false;
        // getBoolean gives false when the key is absent, so a showImage intent has confirm false
        // and a confirmImage intent has share false.
        if(getIntent().getExtras()!=null) share = getIntent().getExtras().getBoolean("share");
        
        boolean confirm = false;
        if(getIntent().getExtras()!=null) confirm = getIntent().getExtras().getBoolean("confirm");
        
        //layout principal de la fenêtre
        FrameLayout root = new FrameLayout(this);
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        root.setLayoutParams(params);
        this.setContentView(root);
        
		// imageView
		FrameLayout.LayoutParams imagePram = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImageView iv = new ImageView(this);
		// No URI means confirm mode: the bitmap comes from the static field, which is then set to
		// null so the class no longer keeps it alive.
		if(uri!=null) iv.setImageURI(uri);
		else {
			iv.setImageBitmap(confirmBitmap);
			confirmBitmap = null;
		}
		iv.setLayoutParams(imagePram);
		root.addView(iv);
		
		if(share){
			// bouton de partage
			Button b = new Button(this);
			b.setText(Settings.getString("jdp_Share"));
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					// The shared stream is the displayed URI, declared as JPEG whatever its real
					// format, and the chooser gets an empty title.
					intent.setType("image/jpeg");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(intent, ""));
				}
			});
			FrameLayout.LayoutParams butPram = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
			b.setLayoutParams(butPram);
			root.addView(b);
		}
        
		if(confirm){
			// bouton de confirmation et de refus
			FrameLayout.LayoutParams butPram = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
			
			LinearLayout li = new LinearLayout(this);
			li.setLayoutParams(butPram);
			li.setOrientation(LinearLayout.HORIZONTAL);
			root.addView(li);
			
			LinearLayout.LayoutParams butParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			Button b = new Button(this);
			b.setText(Settings.getString("jdp_Confirm"));
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					 // Both buttons finish with RESULT_OK, so the caller must read the result
					 // extra, confirm or cancel, to tell them apart; leaving with Back gives the
					 // platform default RESULT_CANCELED with no data.
					 Intent returnIntent = new Intent();
					 returnIntent.putExtra("result","confirm");
					 setResult(RESULT_OK,returnIntent);     
					 finish();
				}
			});
			b.setLayoutParams(butParam);
			li.addView(b);
			
			Button b2 = new Button(this);
			b2.setText(Settings.getString("jdp_Cancel"));
			b2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					 Intent returnIntent = new Intent();
					 returnIntent.putExtra("result","cancel");
					 setResult(RESULT_OK,returnIntent);     
					 finish();
				}
			});
			b2.setLayoutParams(butParam);
			li.addView(b2);
		}
    }

	@Override
	protected void onDestroy() {
		// Cleared on every exit so a bitmap left by confirmImage is not held by the class after
		// this screen ends.
		confirmBitmap = null;
		super.onDestroy();
	}
    
	
}

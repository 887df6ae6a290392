package com.oblavan.base.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.oblavan.base.Settings;

/**
 * Affiche un message textuel surimprimé à l'écran
 */
public class SimpleMessageActivity extends Activity {

	/**
	 * Renvoie l'intent pour afficher le message spécifié.<br>
	 * Utiliser pour afficher le message dans une fenêtre flottante en 
	 * déclarant l'activité comme ceci
	 * <activity android:name=".components.SimpleMessageActivity"
	 * 		  android:theme="@android:style/Theme.Dialog">
	 * </activity>
	 * @param context le contexte
	 * @param message le message à afficher
	 * @return l'intent demandé
	 */
	public static Intent getShowMessageIntent(Context context, String message){
		// The intent is returned without being started, so the caller chooses the launching
		// context. Declared with a dialog theme, the activity shows as a floating window.
		Intent intent = new Intent();
		intent.setClass(context, SimpleMessageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		intent.putExtras(bundle);
		return intent;
	}
	
	//+**************************************************************************
	//SHOW MESSAGE
	
	/** 
	 * Affiche le message spécifié en paramètre
	 * @param message le message à afficher
	 */
	public static void showMessage(String message){
		// The engine activity serves both as the intent's context and as the launcher.
		Settings.getInstance().engineActivity.startActivity(
				SimpleMessageActivity.getShowMessageIntent(Settings.getInstance().engineActivity, message));
	}
	
	//+**************************************************************************
	//ON CREATE
	
	/** Création de l'activité. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Settings.getLayoutId("jdp_message"));
		
		// The message stays empty when the intent carries no extras.
		String message = "";
		if(getIntent().getExtras()!=null) message = getIntent().getExtras().getString("message");
		
		TextView tv = (TextView)findViewById(Settings.getResourceId("jdp_bigmessage"));
		tv.setText(message);
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
}

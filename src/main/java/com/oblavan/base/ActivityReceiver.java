/*
 * Defines the broadcast action names the engine screens use to notify each other, and a receiver
 * that passes each broadcast on to one listener. The static fireEvent helpers build an intent with
 * the given action, plus an optional integer extra, and send it through the engine activity held
 * in Settings. Screens register an instance of this receiver with filters for the actions they
 * care about, and each matching broadcast ends up as a call to that screen's event handler.
 */
package com.oblavan.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ActivityReceiver extends BroadcastReceiver
{
	public static final String SHOW_ENGINE_TABS_INTENT="com.oblavan.base.SHOW_ENGINE_TABS_INTENT";
	public static final String ANNOTATIONS_CHANGED_INTENT="com.oblavan.base.ANNOTATIONS_CHANGED";
	public static final String LIBRARY_CHANGED_INTENT="com.oblavan.base.LIBRARY_CHANGED";
	public static final String PLAYED_CIRCUIT_CHANGED_INTENT="com.oblavan.base.PLAYED_CIRCUIT_CHANGED";
	public static final String GOLD_CHANGED_INTENT="com.oblavan.base.GOLD_CHANGED";
	public static final String OBJECTS_CHANGED_INTENT="com.oblavan.base.OBJECT_CHANGED";
	public static final String ANSWER_OVER_INTENT="com.oblavan.base.ANSWER_OVER_INTENT";
	public static final String MAP_TAB_SHOWN_INTENT="com.oblavan.base.MAP_TAB_SHOWN_INTENT";
	public static final String MAP_TAB_HIDDEN_INTENT="com.oblavan.base.MAP_TAB_HIDDEN_INTENT";
	public static final String RIDDLE_OVER_INTENT="com.oblavan.base.RIDDLE_OVER_INTENT";
	public static final String OFFLINEMAP_INDEXES_INTENT="com.oblavan.base.OFFLINEMAP_INDEXES_INTENT";
	public static final String FORCE_AUDIO_MODE_NORMAL="com.oblavan.base.FORCE_AUDIO_MODE_NORMAL";

    /**
     * This listener receives every broadcast delivered to this receiver, so it must be non-null
     * before the first broadcast arrives.
     */
    ApplicationNotifiable notifiable=null;
    
    public ActivityReceiver(ApplicationNotifiable notifiable)
    {
    	super();
    	this.notifiable=notifiable;
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Only the action string and the raw intent are passed on; the listener decides what to do
		// with each action and reads any extras itself.
		notifiable.event(intent.getAction(), intent);
	}

	
	public static void fireEvent(String eventName)
	{
		// When no engine activity exists, nothing is sent and the event is silently dropped.
		if (Settings.getInstance().engineActivity!=null)
		{	
			android.content.Intent intent=new android.content.Intent();
		
			intent.setAction(eventName);
			Settings.getInstance().engineActivity.sendBroadcast(intent);
		}
	}
	
	public static void fireEvent(String eventName, int value)
	{
		if (Settings.getInstance().engineActivity!=null)
		{	
			android.content.Intent intent=new android.content.Intent();
			
			Bundle b=new Bundle();
			// Listeners read the integer value back from the extras under this key.
			b.putInt("paramInt0", value);
			
			intent.putExtras(b);
		
			intent.setAction(eventName);
			Settings.getInstance().engineActivity.sendBroadcast(intent);
		}
	}
}

package com.oblavan.base;

import android.content.Intent;

/**
 * Receives the app's broadcast events through ActivityReceiver.
 */
public interface ApplicationNotifiable
{
	public void event(String eventName, Intent intent);
}

package com.oblavan.base.push;

import android.app.Application;

/**
 * Push messages: the app registers here at start. No push service exists here, so registering does nothing.
 */
public class PushManager
{
	private static final PushManager INSTANCE = new PushManager();

	private PushManager()
	{
	}

	public static PushManager getInstance()
	{
		return INSTANCE;
	}

	public void init(Application application)
	{
	}
}

package com.oblavan.base.push;

import android.app.Application;

/**
 * Push messages: the app registers here at start. No push service is reachable, so it only keeps the application.
 */
public class PushManager
{
	private static final PushManager INSTANCE = new PushManager();

	public Application application;

	private PushManager()
	{
	}

	public static PushManager getInstance()
	{
		return INSTANCE;
	}

	public void init(Application application)
	{
		this.application = application;
	}
}

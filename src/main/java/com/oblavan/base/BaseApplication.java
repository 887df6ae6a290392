package com.oblavan.base;

import android.app.Application;

/**
 * Base of each brand's Application: hands the process start and end on to AppManager.
 */
public class BaseApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		AppManager.getInstance().onCreate(this);
	}

	@Override
	public void onTerminate()
	{
		AppManager.getInstance().onTerminate();
		super.onTerminate();
	}
}

/*
 * One shared instance holds the SharedPreferences file "locallogin". init must run before any
 * other method, because prefs stays null until then. Being logged in means only that an email is
 * stored.
 */
package com.oblavan.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the signed-in account (email, password) in the SharedPreferences, so it survives restarts.
 */
public class LocalLoginManager
{
	private static final LocalLoginManager INSTANCE = new LocalLoginManager();

	private SharedPreferences prefs;

	private LocalLoginManager()
	{
	}

	public static LocalLoginManager getInstance()
	{
		return INSTANCE;
	}

	public void init(Application application)
	{
		prefs = application.getSharedPreferences("locallogin", Context.MODE_PRIVATE);
	}

	public boolean isLoggedIn()
	{
		return prefs.getString("email", null) != null;
	}

	public void loggedIn(String email, String password)
	{
		// commit writes synchronously, so the credentials are on disk when this returns.
		prefs.edit().putString("email", email).putString("password", password).commit();
	}

	public void loggedOut()
	{
		// Removing the email is what makes isLoggedIn return false.
		prefs.edit().remove("email").remove("password").commit();
	}

	public String getEmail()
	{
		return prefs.getString("email", null);
	}

	public String getPassword()
	{
		return prefs.getString("password", null);
	}
}

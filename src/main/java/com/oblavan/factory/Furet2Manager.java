package com.oblavan.factory;

import android.app.Activity;

import com.oblavan.base.LocalLoginManager;
import com.oblavan.base.components.WebViewActivity;
import com.oblavan.base.components.portal.GenericConnexionActivity;
import com.oblavan.base.network.WebSerivceManager;

/**
 * Sign-in and sign-up pages of the Furet2 account.
 */
public class Furet2Manager {

	private static final Furet2Manager INSTANCE = new Furet2Manager();

	public static Furet2Manager getInstance() {
		return INSTANCE;
	}

	public void goSignIn(Activity activity) {
		GenericConnexionActivity.launchFrom(activity);
	}

	public void goSignUp() {
		WebViewActivity.showUrl(WebSerivceManager.serverBaseUrlString + "signup");
	}

	/**
	 * Opens the sign-in screen when nobody is logged in; true then, so the caller stops.
	 */
	public boolean goSignInIfNeeded(Activity activity) {
		if (LocalLoginManager.getInstance().isLoggedIn()) return false;
		goSignIn(activity);
		return true;
	}
}

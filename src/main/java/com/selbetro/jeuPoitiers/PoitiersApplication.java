/*
 * Registers this app as the Poitiers variant in the shared AppManager, then runs the base
 * application's startup, which also carries the crash-report settings given in the annotation.
 */
package com.selbetro.jeuPoitiers;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "ACRA_FORM_KEY_PLACEHOLDER",
	mode= ReportingInteractionMode.TOAST,
	resToastText=R.string.jdp_Crash)
public class PoitiersApplication extends BaseApplication {

	@Override
	public void onCreate() {
		// Set before super.onCreate() so the value is already in place while the base class's
		// startup code runs.
		AppManager.getInstance().application=AppManager.APPLICATION_POITIERS;
		super.onCreate();
	}
	
}

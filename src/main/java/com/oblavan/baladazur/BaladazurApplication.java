/*
 * Registers the crash-report toast and, on start, marks the shared app manager as the Baladazur
 * application before handing control to the base application's startup.
 */
package com.oblavan.baladazur;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
		formKey = "YOUR_ACRA_FORM_KEY", 
		mode = ReportingInteractionMode.TOAST,                
		resToastText = R.string.jdp_Crash)
public class BaladazurApplication extends BaseApplication
{
	@Override
    public void onCreate() 
	{
		AppManager.getInstance().application=AppManager.APPLICATION_BALADAZUR;
        super.onCreate();
    }
}

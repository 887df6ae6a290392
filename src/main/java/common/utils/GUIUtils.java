/*
 * Static UI helpers built on a Context and AssetManager that init stores. init must run before any
 * helper that uses them. It covers decoding asset images (with nine-patch support), turning file
 * names into resource ids, showing simple alerts, building tab indicator views and refreshing the
 * action bar menu.
 */
package common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.oblavan.base.Settings;

import java.io.BufferedInputStream;
import java.io.IOException;

public class GUIUtils {
    /**
     * Shared by all helpers and set only by init. Until then, helpers that use these fields throw
     * NullPointerException.
     */
    private static   AssetManager _am;
    private static   Context _context;
    
    
    public static void init(Context context) {
    	_context = context;
    	_am = _context.getAssets();
    }
    
    /**
     * Returns a NinePatchDrawable when the asset carries nine-patch data, otherwise a plain
     * BitmapDrawable. Returns null if the asset cannot be opened.
     */
    public static Drawable getBitmapFromAssets(String name) {
    	Drawable drawable=null;
        try {
        	BufferedInputStream buf = new BufferedInputStream(_am.open(name));
            Bitmap b = BitmapFactory.decodeStream(buf);
            buf.close();
    		byte[] chunk = b.getNinePatchChunk();
    		if (NinePatch.isNinePatchChunk(chunk)) {
    			drawable = new NinePatchDrawable(b,chunk,new Rect(),null);
    		} else {
    			drawable = new BitmapDrawable(b);
    		}
        } catch (IOException e) {
			e.printStackTrace();
		}
        return drawable;
	}
    
    /**
     * Cuts the name at its first dot, so "icon.png" and "icon.big.png" both look up "icon".
     * getIdentifier returns 0 when no drawable has that name.
     */
    public static int getDrawableRessourceIDByName(String name) {
    	String realName = name;
    	if(name.contains(".")) {
    		realName = name.substring(0,name.indexOf("."));
    	}
    	return _context.getResources().getIdentifier(realName, "drawable", _context.getPackageName());
    }
    
    /**
     * Same first-dot trimming as the drawable lookup, but it searches the raw resource type.
     */
    public static int getRawRessourceIDByName(String name) {
    	String realName = name;
    	if(name.contains(".")) {
    		realName = name.substring(0,name.indexOf("."));
    	}
    	return _context.getResources().getIdentifier(realName, "raw", _context.getPackageName());
    }
        
    public static void showAlert(String title,String message) {
    	// Built on the stored context, which must be able to host a dialog for show() to work.
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
    	if (title != null) {
    		alertDialog.setTitle(title);
    	}
    	if (message != null) {
    		alertDialog.setMessage(message);
    	}
    	// A null listener means the button only closes the dialog.
    	alertDialog.setNeutralButton("Ok", null);
    	alertDialog.show();
    }
    
    /**
     * title is a string resource name, not display text. Without a title, the text view is hidden
     * and the icon is stretched to fill the indicator.
     */
    public static View getTabIndicatorView(Context context, TabWidget widget, String title, String icon) {
    	View mCurrentView = LayoutInflater.from(context).inflate(Settings.getLayoutId("jdp_tabindicator"), widget, false);
		TextView titleTextView = (TextView) mCurrentView.findViewById(Settings.getResourceId("jdp_tabindicatortitle"));
		if (title != null) {
			titleTextView.setText(Settings.getStringId(title));
		} else {
			titleTextView.setVisibility(View.GONE);
		}
		
		ImageView iconImageView = (ImageView) mCurrentView.findViewById(Settings.getResourceId("jdp_tabindicatoricon"));
		iconImageView.setImageDrawable(Settings.getDrawable(icon));
		iconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (title == null) {
			iconImageView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.FILL_PARENT));
		}
	    return mCurrentView;
	}
    
    /**
     * Asks the activity to rebuild its options menu, so onCreateOptionsMenu and related callbacks
     * run again.
     */
    public static void refreshActionBarMenu(Activity activity) {
    	activity.invalidateOptionsMenu();
    }
    
}

/*
 * A blue map marker for a point that has one or more circuits. On tap, showDialog lists the
 * circuit titles plus a closing entry. Picking a circuit pushes a game view for it onto the
 * MapSearchActivity, either GameViewF2 or GameView depending on the AppManager flag. The list
 * appears only when the title is non-empty and the context is a MapSearchActivity.
 */
package com.oblavan.base.mapoverlay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.oblavan.base.AppManager;
import com.oblavan.base.MapSearchActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GameViewF2;
import com.oblavan.base.data.CircuitShort;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MapSearchOverlayItem extends OverlayItem {

    public static final int OVERLAY_ITEM_GREEN = 0;
    public static final int OVERLAY_ITEM_RED = 1;
    public static final int OVERLAY_ITEM_ORANGE = 2;
    public static final int OVERLAY_ITEM_BLUE = 3;

    /**
     * One list entry per circuit, in the same order, so a tapped index maps straight back to a
     * circuit.
     */
    protected ArrayList<CircuitShort> circuits;

    public MapSearchOverlayItem(GeoPoint point, String title,
            String msg, ArrayList<CircuitShort> circuits) {
        super(point, title, msg);
        this.circuits = circuits;
    }

    public boolean showDialog(final Context context) {
        boolean result = false;
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        if (getTitle() != null && !getTitle().equals("")) {
            dialog.setTitle(getTitle());
            // An empty snippet leaves the dialog without a message.
            if (!"".equals(getSnippet()))
            	dialog.setMessage(getSnippet());
            
            MapSearchActivity mapActivity = null;
            // Only a MapSearchActivity can take pushed views, so any other context shows nothing
            // and the method returns false.
            if (context instanceof MapSearchActivity) {
            	mapActivity = (MapSearchActivity) context;
            }
            final MapSearchActivity activity = mapActivity;
            
            if (activity != null) {                
                // The extra slot at index nb holds the closing entry; e.g. two circuits give
                // titles at 0 and 1 and Close at 2.
                final int nb = circuits.size();
                CharSequence[] items = new CharSequence[nb + 1];
                int i=0;
                for (CircuitShort c: circuits) {
                    items[i] = c.title;
                    i++;
                }
                items[nb] = Settings.getString("jdp_Close");
                dialog.setItems(items, new DialogInterface.OnClickListener() {
                	    public void onClick(DialogInterface dialog, int item) {
                    	    dialog.cancel();
                    	    // 0-based
                    	    if (item >= 0 && item < nb) {
                    	    	// Only indices below nb are circuits, so choosing Close just
                    	    	// dismisses the dialog.
                    	    	CircuitShort circuit = circuits.get(item);
                    	    	// The flag picks the view class; the other arguments are the same
                    	    	// in both branches.
                    	    	if (AppManager.getInstance().isFuret2()) {
                    	    		activity.push(new GameViewF2(activity, circuit, false, -1), true);
                    		    } else {
                    			    activity.push(new GameView(activity, circuit, false, -1), true);
                    		    }
                    	    }
                	    }
                	});
                dialog.show();
                // Returns straight away, so result stays false only on the paths that show
                // nothing.
                return true;
            }
        }
        return result;
    }
    
    public Drawable getMarker(int stateBitset) {
		// Every item uses the blue marker, anchored by its bottom centre on the point.
		Drawable result = Settings.getInstance().applicationContext.getResources().getDrawable(Settings.getDrawableId("jdp_bluemarker"));
		result.setBounds(-result.getIntrinsicWidth()/2, -result.getIntrinsicHeight(), result.getIntrinsicWidth()/2, 0);

		setState(result, stateBitset);
		return result;
    }
}

/*
 * A map marker tied to a riddle index and a colour kind. When its title is non-empty, showDialog
 * shows the title and snippet. If riddleID is non-negative, the dialog also offers an OK that
 * opens that riddle through Settings; otherwise it has only a closing OK. getMarker picks one of
 * four marker drawables by type and anchors its bottom centre on the point.
 * AnnotationsItemizedOverlay calls showDialog when the marker is tapped.
 */
package com.oblavan.base.mapoverlay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.oblavan.base.Settings;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class AnnotationOverlayItem extends OverlayItem {

    /**
     * Values for type; getMarker maps each one to its coloured drawable.
     */
    public static final int OVERLAY_ITEM_GREEN = 0;
    public static final int OVERLAY_ITEM_RED = 1;
    public static final int OVERLAY_ITEM_ORANGE = 2;
    public static final int OVERLAY_ITEM_BLUE = 3;

    protected int type;
    /**
     * A negative id means the marker opens no riddle.
     */
    protected int riddleID;

    public AnnotationOverlayItem(GeoPoint point, String title,
                                 String msg, int t, int rID) {
        super(point, title, msg);
        this.type = t;
        riddleID = rID;
    }

    /**
     * Returns true only when a dialog was shown, which needs a non-null, non-empty title; the
     * itemized overlay returns this as its tap result.
     */
    public boolean showDialog(final Context context) {
        boolean result = false;
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        if (getTitle() != null && !getTitle().equals("")) {
            dialog.setTitle(getTitle());
            // A non-negative id adds the jump prompt to the snippet, with Cancel and OK buttons.
            if (riddleID >= 0) {
                dialog.setMessage(getSnippet() + "\n\n"+Settings.getString("jdp_OKToJump"));
                dialog.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dialog.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is closed before showRiddle runs, with the context captured
                        // when the dialog was built.
                        dialog.cancel();
                        Settings.getInstance().showRiddle(riddleID, context);
                    }
                });
            } else {
                dialog.setMessage(getSnippet());
                // Without a riddle, the single OK sits in the negative slot and only closes the
                // dialog.
                dialog.setNegativeButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            }
            dialog.show();
            result = true;
        }
        return result;
    }

    /**
     * stateBitset comes from the map framework, and setState applies it to the drawable's state.
     */
    public Drawable getMarker(int stateBitset) {
        Drawable result = null;
        // type must be one of the four constants; any other value leaves result null, and
        // setBounds below then throws a NullPointerException.
        switch (type) {
            case OVERLAY_ITEM_GREEN:
                result = Settings.getInstance().applicationContext.getResources().getDrawable(Settings.getDrawableId("jdp_greenmarker"));
                break;
            case OVERLAY_ITEM_RED:
                result = Settings.getInstance().applicationContext.getResources().getDrawable(Settings.getDrawableId("jdp_redmarker"));
                break;
            case OVERLAY_ITEM_ORANGE:
                result = Settings.getInstance().applicationContext.getResources().getDrawable(Settings.getDrawableId("jdp_orangemarker"));
                break;
            case OVERLAY_ITEM_BLUE:
                result = Settings.getInstance().applicationContext.getResources().getDrawable(Settings.getDrawableId("jdp_bluemarker"));
                break;
        }
        // The bounds put the bottom centre on the point: a 20 by 34 image spans x from -10 to 10
        // and y from -34 to 0.
        result.setBounds(-result.getIntrinsicWidth() / 2, -result.getIntrinsicHeight(), result.getIntrinsicWidth() / 2, 0);

        setState(result, stateBitset);
        return result;
    }

    /**
     * Changes only the stored kind; the next getMarker call draws the new colour.
     */
    public void setType(int t) {
        this.type = t;
    }
}

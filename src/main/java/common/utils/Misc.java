/*
 * Assorted static helpers for the game screens. It builds mail and share intents and routes links
 * clicked in a WebView, by URL prefix, to mail, the browser, in-game bag and object views, or the
 * app's own scheme. It also parses RSS dates, saves bitmaps to the media library and plays one
 * sound at a time. Object lookups go through the circuit being played in Settings, so those
 * helpers expect a circuit to be loaded.
 */
package common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import com.oblavan.base.AppManager;
import com.oblavan.base.FlipperActivity;
import com.oblavan.base.PortalActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.data.BagObject;

import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Misc {

    /**
     * The message/rfc822 type narrows the chooser to mail apps. An empty or null cc adds no CC.
     */
    public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (cc != null && cc.length() > 0) intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
        intent.setType("message/rfc822");
        return intent;
    }
    
    /**
     * Plain-text share intent for any app that accepts text.
     */
    public static Intent newSendIntent(Context context, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }
    
    /**
     * Switches the engine screen to the bag, then shows the object there. Unknown ids do nothing.
     */
    public static void showObjectInBag(int objectID) {
    	BagObject object = Settings.getInstance().playedCircuit.controller.getObjectWithId(objectID);
    	if (object != null) {
        	Settings.getInstance().engineActivity.selectBag(true);
        	Settings.getInstance().bagActivity.showObjectFromRoot(object, false);
    	}
    }
    
    public static void pushObject(int objectID, Context context) {
    	BagObject object = Settings.getInstance().playedCircuit.controller.getObjectWithId(objectID);
    	if (object != null && object.parentID != 0) {
    		BagObject container = Settings.getInstance().playedCircuit.controller.getObjectWithId(object.parentID);
    		// objects inside a type-13 container are shown through their container
    		if (container != null && container.type == 13) {
    			objectID=object.parentID;
    			object=container;
    		}
    	}
    	if (object != null) {
    		if (context instanceof FlipperActivity) {
    			// The push happens only when the controller returns a view.
    			View view = object.controller.launchActivityOrGetViewToPush(context);
    			if (view != null) {
    				((FlipperActivity)context).push(view, true);    
    			}
    		} else {
    			showObjectInBag(objectID);
    		}
    	}
    }

    /**
     * Created on first use by dateFromEnglishRssFeed and shared by every later call.
     */
    protected static SimpleDateFormat dfIn = null;
    
    /**
     * Always returns true, so the WebView never loads the link on its own; each branch chooses
     * what happens. The prefixes are tested in order. Parse errors in the furet branch are
     * swallowed, and the link is then ignored.
     */
    public static boolean shouldOverrideUrlLoading(Activity activity, WebView webView, String url) {
        if(url.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(url);
            Intent i =  newEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
            activity.startActivity(i);
        } else if (url.startsWith("http")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        } else if (url.startsWith("exthttp")) {
    		Intent i = new Intent(Intent.ACTION_VIEW);
    		// Dropping the three-letter "ext" prefix leaves an ordinary http URL, which opens
    		// externally.
    		i.setData(Uri.parse(url.substring(3)));
    		activity.startActivity(i);
    	} else if (url.startsWith("furet")) {
    		String[] tokens = url.substring(8).split("/");
    		if (tokens.length >= 3) {
    			if(tokens[0].equals("bag")) {
    				if (tokens[1].equals("object")) {
    					try {
    						int objectID=Integer.parseInt(tokens[2]);
    				    	BagObject object = Settings.getInstance().playedCircuit.controller.getObjectWithId(objectID);
    				    	if (object != null) {
    				    		// type 5 objects are pushed instead of being shown in the bag
    				    		if (object.type == 5) {
    				    			pushObject(objectID, activity);
    				    		} else {
    				    			showObjectInBag(objectID);
    				    		}
    				    	}
    					} catch (Exception e) {}
    				}
    			} else if(tokens[0].equals("push")) {
    				if (tokens[1].equals("object")) {
    					try {
	    					int objectID=Integer.parseInt(tokens[2]);
	    					pushObject(objectID, activity);
	    				} catch (Exception e) {}
    				} else if (tokens[1].equals("img")) {
    					if(activity instanceof FlipperActivity) {
	    					ArrayList<String> imageUrls = new ArrayList<String>();
	    					imageUrls.add(url.substring(17));
	    					OfflineMapGallery ui = new OfflineMapGallery(activity, imageUrls, 0);
	    					((FlipperActivity)activity).push(ui, true);
    					}
    				}
    			}
    		}
    	} else {
    		// An empty configured scheme disables this match. A match starts PortalActivity with
    		// the URL and still loads it in the WebView below.
    		if (!AppManager.getInstance().urlScheme.equals("") && 
    			url.startsWith(AppManager.getInstance().urlScheme)) {
        		Intent intent;
        		intent = new Intent().setClass(activity, PortalActivity.class);
        		intent.setData(Uri.parse(url));
        		activity.startActivity(intent);
    		}
    		webView.loadUrl(url);
        }
        return true;
    }
    
    /**
     * Parses dates in the pattern "EEE, dd MMM yyyy HH:mm:ss Z" with English day and month names.
     * Returns null when the string does not match.
     */
    public static Date dateFromEnglishRssFeed(String dateStr) {
    	if (dfIn == null) {
    		dfIn = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",new Locale("en"));
    	}
        Date ret=null;
        try {
            ret = dfIn.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Returns a two-element array: on success the error is null and the second element is the new
     * image's content Uri; on failure the exception is first and the second element is null.
     */
    public static Object[] savePictureToLibrary(Context context, Bitmap bitmap, String title, Boolean showUI) {
    	ContentValues values = new ContentValues(3);
    	values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
    	values.put(MediaStore.Images.Media.DESCRIPTION, title + " / " + Settings.getString("jdp_app_name"));
    	values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

    	Exception err = null;
    	Uri url = null;
    	OutputStream outStream;
    	try {
    		if (url == null) {
    			try {
    				url = context.getContentResolver().insert(
    						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		// Falls back to internal storage only when the external insert failed or returned
    		// null.
    		if (url == null) {
    			try {
    				url = context.getContentResolver().insert(
    						MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		// If both inserts gave null, this throws, and the failure branch below reports it.
    		outStream = context.getContentResolver().openOutputStream(url);
    		// JPEG at quality 65, which is why the MIME type is image/jpeg.
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 65, outStream);
    		outStream.close();
    		if (showUI) {
    			AlertDialog.Builder alert = new AlertDialog.Builder(context);
    			alert.setTitle(Settings.getString("jdp_Success"));
    			alert.setMessage(Settings.getString("jdp_PictureSaved"));
    			alert.setPositiveButton(Settings.getString("jdp_OK"),
    					new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,
    						int whichButton) {
    					dialog.cancel();
    				}
    			});
    			alert.show();
    		}
    		return new Object[] { null, url };
    	} catch (Exception e) {
    		err = e;
    	}
    	if (showUI) {
    		AlertDialog.Builder alert = new AlertDialog.Builder(context);
    		alert.setTitle(Settings.getString("jdp_Oops"));
    		alert.setMessage(Settings.getString("jdp_PictureNotSaved")
    				+ " : " + err.getLocalizedMessage());
    		alert.setPositiveButton(Settings.getString("jdp_OK"),
    				new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,
    					int whichButton) {
    				dialog.cancel();
    			}
    		});
    		alert.show();
    	}
    	return new Object[] { err, null };
    }

    /**
     * One shared player. Starting a new sound always stops and releases the previous one first.
     */
    static MediaPlayer soundMP = null;
	public static void playSound(Context context, String path, boolean loop) {
		stopSound();
		// MediaPlayer.create returns null if the content cannot be opened. In that case no sound
		// plays and soundMP stays null.
		soundMP = MediaPlayer.create(context, Uri.parse("content://"+AppManager.PACKAGE_BASE+Settings.getInstance().getFilesDirectory(path)));
		if (soundMP == null) return;
		soundMP.setLooping(loop);
		soundMP.start();
	}
	
	public static void stopSound() {
		if (soundMP != null) {
			if (soundMP.isPlaying()) {
				soundMP.stop();
			}
			soundMP.release();
		}
		// Reset even when there was no player, so that a later stopSound does nothing.
		soundMP=null;
	}
}

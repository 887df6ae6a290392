/*
 * Downloads images from URLs into Drawables and keeps them in an in-memory cache keyed by URL
 * string. fetchDrawable works synchronously and uses fetch to read the whole response into memory
 * first. fetchDrawableOnThread runs fetchDrawable on a worker thread and hands the result to the
 * ImageView through a Handler. At most one tracked loader thread is kept per view: starting a new
 * load for a view interrupts the one before it.
 */
package common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DrawableManager {
	/**
	 * Entries are only ever added, so a URL is downloaded once and later calls share the same
	 * Drawable instance.
	 */
	private final Map<String, Drawable> drawableMap = new ConcurrentHashMap<String, Drawable>();
    /**
     * Maps each view to its current loader thread so a later request for the same view can
     * interrupt the earlier one.
     */
    private final ConcurrentMap<ImageView, Thread > imageThreads = new ConcurrentHashMap<ImageView, Thread >();

    /**
     * On a cache miss the image is downloaded and decoded. A null result is returned, and nothing
     * is cached, when the download or decoding fails, so the next call tries again.
     */
    public Drawable fetchDrawable(String urlString) throws InterruptedException {
    	Drawable drawable = null;
        if (drawableMap.containsKey(urlString)) {
           drawable = drawableMap.get(urlString);
        }
        else {

            try {
                InputStream is = fetch(urlString);
                if (MeasureUtils.isHDPI()) {
                	Bitmap bm = BitmapFactory.decodeStream(is);
                	Matrix matrix=new Matrix();
                	// On high-density screens the decoded bitmap is scaled to twice its size, for
                	// example 100x80 pixels becomes 200x160.
                	matrix.postScale(2.0f, 2.0f);
                	if (bm != null) drawable = new BitmapDrawable(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
                } else {
                    drawable = Drawable.createFromStream(is, "src");
                }
                if (drawable != null) {
                    drawableMap.put(urlString, drawable);
                }
                else {
                    Debug.error(Debug.DOWNLOAD, "Got a drawable: null");
                }
            }
            catch (MalformedURLException e) {
            	Debug.error(Debug.DOWNLOAD, "fetchDrawable failed e="+e);
            }
            catch (IOException e) {
            	Debug.error(Debug.DOWNLOAD, "fetchDrawable failed e="+e);
            }
        }

        return drawable;
    }

    public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
        Thread previous = imageThreads.get(imageView);
        if (previous != null) {
            // Interrupting only sets a flag. The old thread notices it at the yield checks in run
            // and fetch and then stops before posting its result.
            previous.interrupt();
        }

        if (drawableMap.containsKey(urlString)) {
            // A cache hit is set right away on the calling thread and starts no thread.
            imageView.setImageDrawable(drawableMap.get(urlString));
        } else {

            // The Handler is bound to the calling thread's Looper, so this method must be called
            // from a thread that has one (normally the UI thread). The view is then updated on
            // that thread.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                	if (message.obj != null) {
                        imageView.setImageDrawable((Drawable) message.obj);
                	}
                    imageView.invalidate();
                }
            };

            Thread thread = new Thread() {
                @Override
                public void run() {
                	try {
                		Drawable drawable = fetchDrawable(urlString);
                        Thread.yield();
                        // Checked after the download so that a stale result from an interrupted
                        // load never overwrites a newer image.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("Stopped in run by ifInterruptedStop()");
                        }
                        Message message = handler.obtainMessage(1, drawable);
                        handler.sendMessage(message);
                	}
                	catch (Throwable t) {
                		Debug.error(Debug.DOWNLOAD, "Interrupted t="+t);
                	}
                    // Two-argument remove drops the entry only if it still points to this thread,
                    // so a newer loader for the same view stays tracked.
                    imageThreads.remove(imageView, this);
                }
            };

            imageThreads.put(imageView, thread);
            thread.start();
        }
    }

    /**
     * Reads the whole body into a byte array and returns a stream over it. The body must have a
     * known length, and any content type starting with "text/" is rejected.
     */
    private InputStream fetch(String urlString) throws MalformedURLException, IOException, InterruptedException {
        URL u = new URL(urlString);
        URLConnection uc = u.openConnection();
        String contentType = uc.getContentType();
        int contentLength = uc.getContentLength();
        
        // A length of -1 means the server did not report one. The read loop needs it as its stop
        // condition.
        if (contentType == null || contentType.startsWith("text/") || contentLength == -1) {
          throw new IOException("This is not a binary file.");
        }
        
        InputStream raw = uc.getInputStream();
        InputStream in = new BufferedInputStream(raw, 1024);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        int offset = 0;
        try {
	        while (offset < contentLength) {
	        	
	        	Thread.yield();
	            if (Thread.currentThread().isInterrupted()) {
		            throw new InterruptedException("Stopped in fetch by ifInterruptedStop()");
		        }
	        	
	        	// Never asks for more than remains. For a length of 2500, the reads request 1024,
	        	// 1024 and then 452 bytes.
	        	bytesRead = in.read(buffer, 0, Math.min(buffer.length, contentLength - offset));
	        	if (bytesRead == -1)
	        	  break;
	        	out.write(buffer, 0, bytesRead);
	        	offset += bytesRead;
	        }
        } finally {
        	in.close();
        }
        
        // An early end of stream breaks the loop with fewer bytes than announced, and that is
        // reported here as an IOException.
        if (offset != contentLength) {
        	throw new IOException("Only read " + offset + " bytes; Expected " + contentLength + " bytes");
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
}

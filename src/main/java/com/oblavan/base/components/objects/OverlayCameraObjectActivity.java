/*
 * Runs a full-screen camera screen that stacks a live camera view, a captured still and an overlay
 * image loaded from the app's files, then saves or hands off a snapshot of that stack. launch
 * checks the camera and passes the overlay path, the button choice and the handoff choice as
 * extras. onCreate shows a wait message and posts initRunnable, which builds the views and opens
 * the camera. A shot goes through the jpeg callback to captureStack and the image viewer, and a
 * "confirm" result reaches confirmImage. The sensor listener keeps currentOrientation up to date
 * for the snapshot's rotation, and switchCamera restarts the screen with the next camera.
 */
package com.oblavan.base.components.objects;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.ImageViewerActivity;

import common.utils.CustomImageView;
import common.utils.CustomTextView;
import common.utils.MeasureUtils;
import common.utils.Misc;
import common.utils.animations.AnimationHelper;

import java.io.File;
import java.io.FileOutputStream;

public class OverlayCameraObjectActivity extends Activity implements SensorEventListener
{
	/**
	 * Holds the camera view, then picture, then the overlay, so later children draw on top;
	 * captureStack snapshots it and initRunnable makes it the content view.
	 */
	FrameLayout stack;
	/**
	 * Null until initRunnable builds it, and set back to null when setup fails so the next retry
	 * builds a new one.
	 */
	private Preview mPreview;
	/**
	 * Overlay drawn above the camera view and the captured still; it has no drawable when no image
	 * path was passed.
	 */
	ImageView imageView;
	/**
	 * Status text on its own full-screen layer above the stack; it is shown on each save attempt
	 * and faded out over ten seconds.
	 */
	TextView result;
	/**
	 * Shows the rotated still only while captureStack runs, then gets a 1x1 bitmap and is hidden
	 * again.
	 */
	CustomImageView picture;
	/**
	 * Last snapshot of the stack, kept between captureStack and the confirm result that
	 * confirmImage acts on.
	 */
	Bitmap _bitmap;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    /**
     * Last accelerometer and magnetometer readings; orientation is worked out only once both flags
     * are set, and onResume clears them so a stale reading is not paired with a fresh one.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    /**
     * Rotation matrix filled from both readings, and the azimuth, pitch and roll in radians taken
     * from it.
     */
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    /**
     * Stays null until the first pair of readings, and captureStack then applies no rotation.
     */
    private OverlayCameraObjectActivity.Orientation currentOrientation = null;
    Boolean takePicture;
    Boolean userParam;
    
    /**
     * Keeps the first size and replaces it only with a strictly smaller area, so ties keep the
     * earlier entry; e.g. 640x480 (307200) against 320x240 (76800) gives 320x240, and an empty
     * list gives null.
     */
    private Size getSmallestPictureSize(Camera.Parameters parameters) 
    {
        Size result = null;
        for (Size size : parameters.getSupportedPictureSizes()) 
        {
            if (result == null) 
            {
                result = size;
            } 
            else 
            {
            	int resultArea = result.width * result.height;
                int newArea = size.width * size.height;

                if (newArea < resultArea) result = size;
            }
        }

        return result;
    }

    /**
     * Opens the camera at cameraId on Gingerbread and later, or the default camera before that,
     * and asks for the smallest picture size. Camera.open throws when the camera is busy, and
     * initRunnable catches that and retries.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected Camera getCamera() 
    {
    	Log.d("DEBUGCAM", "cameraId=" + cameraId);
    	Camera camera = null;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
    		camera = Camera.open(cameraId);
    	else
    		camera = Camera.open();
    	
    	Camera.Parameters parameters = camera.getParameters();
        Camera.Size pictureSize = getSmallestPictureSize(parameters);
        if (pictureSize != null)
        {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            camera.setParameters(parameters);
	    }
	    
	    return camera;
    }

    /**
     * Opens a camera only when the preview exists and has none yet, so the calls from initRunnable
     * and onResume never open a second one; before initRunnable runs it does nothing.
     */
    protected void setCamera() 
    {
    	if (mPreview != null && mPreview.mCamera == null)
    	{
		    Camera camera = getCamera();
		    this.mPreview.setCamera(camera);
    	}
    }
    
	/**
	 * When the camera is unavailable it only warns and does not start the screen; otherwise the
	 * three values travel as extras that onCreate reads back.
	 */
	public static void launch(Context startFromActivity, String imageUrl, Boolean takePicture, Boolean userParam)
	{
		if (!AppManager.getInstance().isCameraAvailable())
		{
			AppManager.getInstance().warnCamera(startFromActivity);
			return;
		}
		Intent intent = new Intent();
		intent.setClass(startFromActivity, OverlayCameraObjectActivity.class);
		Bundle bund = new Bundle();
		bund.putString("imageUrl", imageUrl);
		bund.putBoolean("takePicture", takePicture);
		bund.putBoolean("userParam", userParam);
		intent.putExtras(bund);
		startFromActivity.startActivity(intent);
	}
	
	enum Orientation
	{
		PORTRAIT,
		PORTRAIT_UPSIDEDOWN,
		LANDSCAPE_LEFT,
		LANDSCAPE_RIGHT
	}

	/**
	 * cameraId comes back through the extras after a switch; camerasCount stays 0 before
	 * Gingerbread, so the swap button is never added there.
	 */
	int cameraId = 0;
	int camerasCount = 0;
		
	/**
	 * Steps to the next camera index, wrapping around, e.g. with two cameras 0 goes to 1 and 1
	 * goes back to 0. It then relaunches the same intent with the new index and no transition, and
	 * onCreate of the new instance opens that camera.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void switchCamera() 
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;
		cameraId++;
		if (cameraId >= camerasCount)
			cameraId = 0;
		Intent intent = getIntent();
		Bundle bund = intent.getExtras();
		if (bund == null)
			bund = new Bundle();
		bund.putInt("cameraId", cameraId);
		intent.putExtras(bund);
		overridePendingTransition(0,0);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0,0);
		startActivity(intent);
	}

	/**
	 * Removes any pending initRunnable so a retry cannot run after the screen is gone.
	 */
	@Override
	public void onDestroy()
	{
		if(mPreview!=null)
			mPreview.destroy();
		getWindow().getDecorView().removeCallbacks(initRunnable);
		super.onDestroy();
	}
	
	Camera.ShutterCallback shutter =
	new Camera.ShutterCallback()
	{
		public void onShutter()
		{
		    Log.d("Camera", "onShutter");
		}
	};
	
	/**
	 * Decodes the shot and copies it to a mutable RGB_565 bitmap, because a Canvas needs a mutable
	 * one. It draws the overlay at the origin and saves the result. Out-of-memory is caught and
	 * reported in the same way as a save error.
	 */
	Camera.PictureCallback raw =
	new Camera.PictureCallback()
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
		    if (data == null)
	    		Log.d("Camera", "onPictureTaken (raw) null");
		    else
		    {
		    	Log.d("Camera", "onPictureTaken (raw) " + data.length);
		    	Bitmap overlayBitmap = null;
		    	Throwable t = null;
		    	try
		    	{
		    		overlayBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
		    		BitmapFactory.Options bfOptions=new BitmapFactory.Options();
		    		Bitmap bitmap=BitmapFactory.decodeByteArray(data, 0, data.length, bfOptions);
		    		bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);

		    		Canvas bitmapCanvas = new Canvas(bitmap);

		    		Matrix matrix = new Matrix();
		    		bitmapCanvas.drawBitmap(overlayBitmap, matrix, null);
		    		
				    Object[] ret = Misc.savePictureToLibrary(OverlayCameraObjectActivity.this, bitmap, Settings.getInstance().playedCircuit.title, false);
				    t = (Throwable)ret[0];
		    	}
		    	catch (OutOfMemoryError e)
		    	{
					t = e;
				}
		    	result.clearAnimation();
		    	result.setVisibility(View.VISIBLE);
		    	if (t != null)
		    	{
		    		Log.d("DEBUG", "error=" + t);
		    		result.setText(Settings.getString("jdp_PictureNotSaved"));
		    	}
		    	else
		    	{
		    		result.setText(Settings.getString("jdp_PictureSaved"));
		    	}
				AnimationHelper.fadeOut(result, 10000);
				// Restarts the camera view, which stops after a picture is taken.
				mPreview.mCamera.startPreview();
		    }
		}
	};
	
	/**
	 * Decodes the JPEG, rotates it from its EXIF tag and mirrors it for a front camera. It shows
	 * the still in picture, hides the camera view and snapshots the stack through captureStack.
	 * Any failure, out-of-memory included, ends in the "not saved" message.
	 */
	Camera.PictureCallback jpeg =
	new Camera.PictureCallback()
	{
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		public void onPictureTaken(byte[] data, Camera camera)
		{
		    if (data == null)
	    		Log.d("Camera", "onPictureTaken (jpeg) null");
		    else
		    {
		    	Log.d("Camera", "onPictureTaken (jpeg) " + data.length);
		    	try 
		        {
		    		// The bytes go to a file in the cache because ExifInterface reads its tags
		    		// from a path.
		    		String fic = Settings.getInstance().applicationContext.getCacheDir().toString() + "/tmp.jpg";
		    		FileOutputStream outStream = new FileOutputStream(fic);
		    		try
		    		{
		        		outStream.write(data);
		    		}
		    		finally
		    		{
		        		outStream.close();
		    		}
		        	
		    		BitmapFactory.Options bfOptions=new BitmapFactory.Options();
		    		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bfOptions);
		    		
					// get exif orientation
					ExifInterface exif = new ExifInterface(fic);
					// The turn is the EXIF angle minus 90 degrees: NORMAL gives -90, ROTATE_90
					// gives 0, ROTATE_180 gives 90 and ROTATE_270 gives 180. Any other value
					// leaves the matrix unturned.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					Log.d("EXIF", "Exif: " + orientation);
					Matrix matrix = new Matrix();
					if (orientation == ExifInterface.ORIENTATION_NORMAL)
						matrix.postRotate(-90);
					else if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
						matrix.postRotate(0);
					else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
						matrix.postRotate(90);
					else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
						matrix.postRotate(180);
		    		Bitmap bitmap1 = BitmapFactory.decodeFile(fic);
				    Bitmap bitmap2 = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, true);
				    
				    // delete image on filesystem
				    File file = new File(fic);
				    // The temporary file is deleted only after it has been decoded again for the
				    // rotated copy.
				    file.delete();
				    
			    	picture.setImageBitmap(bitmap2);
			    	picture.setVisibility(View.VISIBLE);
			    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			    	{
			    		CameraInfo info = new CameraInfo();
			    		Camera.getCameraInfo(cameraId, info);

		    			// A front-facing camera's still is flipped horizontally with a scale of
		    			// -1; the back camera gets 1, so a flip left over from an earlier shot is
		    			// undone.
		    			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		    			{
							picture.mySetScaleX(-1);
				    		Log.d("DEBUG", "scaleY=-1");
		    			}
		    			else
		    			{
		    				picture.mySetScaleX(1);
				    		Log.d("DEBUG", "scaleY=1");
		    			}
				    	picture.invalidate();
			    	}
			    	// Hides the camera view so the snapshot shows the still under the overlay, and
			    	// shows it again once the capture is done.
			    	mPreview.setVisibility(View.INVISIBLE);
			    	captureStack();
			    	// The 1x1 bitmap replaces the large still, so the view no longer holds it
			    	// after the snapshot.
			    	picture.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565));
			    	picture.setVisibility(View.INVISIBLE);
			    	mPreview.setVisibility(View.VISIBLE);
		        } 
		        catch (Throwable t) 
		    	{
		        	t.printStackTrace();
		    		Log.d("DEBUG", "error=" + t);
		    	
			    	result.clearAnimation();
			    	result.setVisibility(View.VISIBLE);
			    	result.setText(Settings.getString("jdp_PictureNotSaved"));
					AnimationHelper.fadeOut(result, 10000);
		        }
				// Runs after both success and failure, so the camera view resumes either way.
				mPreview.mCamera.startPreview();
		    }
		}
	};
	
	/**
	 * Takes the stack's drawing cache and turns it for the device orientation: PORTRAIT_UPSIDEDOWN
	 * -90, PORTRAIT 90, LANDSCAPE_RIGHT 180, and LANDSCAPE_LEFT or null none. The turned bitmap is
	 * made before the cache is destroyed. The image viewer is then opened with request code 1.
	 */
	public void captureStack()
	{
	    stack.setDrawingCacheEnabled(true);
	    stack.buildDrawingCache(true);
	    _bitmap = stack.getDrawingCache();

	    Log.d("captureStack", "currentOrientation=" + currentOrientation);
		Matrix matrix = new Matrix();
	    if (currentOrientation == Orientation.PORTRAIT_UPSIDEDOWN)
			matrix.postRotate(-90);
	    else if (currentOrientation == Orientation.PORTRAIT)
			matrix.postRotate(90);
	    else if (currentOrientation == Orientation.LANDSCAPE_RIGHT)
			matrix.postRotate(180);

	    Log.d("captureStack", "before _bitmap=" + _bitmap);
	    _bitmap = Bitmap.createBitmap(_bitmap, 0, 0, _bitmap.getWidth(), _bitmap.getHeight(), matrix, true);
	    Log.d("captureStack", "after _bitmap=" + _bitmap);

	    stack.setDrawingCacheEnabled(false);
	    stack.destroyDrawingCache();

	    ImageViewerActivity.confirmImage(_bitmap, this, 1);
	}

	/**
	 * Acts only on request code 1 with RESULT_OK and a "confirm" result, compared ignoring case;
	 * anything else leaves _bitmap unused and the camera screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == 1)
	    {
			if (resultCode == RESULT_OK)
			{
		    	String res = data.getStringExtra("result");
		    	if (res.equalsIgnoreCase("confirm"))
		    	{
		    		confirmImage();
		    	}
			}
	    }
	}

	/**
	 * With userParam, hands the snapshot to the current answer's controller and closes. Otherwise
	 * it saves to the library, where the helper returns the error at index 0 and the saved Uri at
	 * index 1. On success the saved image is opened two seconds later, after the message has
	 * shown.
	 */
	protected void confirmImage() 
	{
		if (userParam == true)
		{
			Settings.getInstance().currentAnswer.controller.userParamImage(_bitmap);
			this.finish();
		}
		else
		{
		    Object[] ret = Misc.savePictureToLibrary(this, _bitmap, Settings.getInstance().playedCircuit.title, false);
		    Throwable t = (Throwable)ret[0];
		    final Uri uri = (Uri) ret[1];
	    	result.clearAnimation();
	    	result.setVisibility(View.VISIBLE);
	    	if (t != null)
	    	{
				t.printStackTrace();
	    		Log.d("DEBUG", "error=" + t);
	    		result.setText(Settings.getString("jdp_PictureNotSaved"));
	    	}
	    	else
	    	{
	    		result.setText(Settings.getString("jdp_PictureSaved"));
				picture.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
			    		ImageViewerActivity.showImage(uri, true);				
					}
				}, 2000);				
	    	}
			AnimationHelper.fadeOut(result, 10000);
		}
	}
	
	/**
	 * Only the JPEG callback is passed, so no shutter or raw callback runs.
	 */
	public void takePicture()
	{
		mPreview.mCamera.takePicture(null, null, jpeg);
	}
	
	/**
	 * Reads the extras, with cameraId falling back to 0, and shows the wait message as content
	 * until initRunnable replaces it.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate( savedInstanceState );

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			camerasCount = Camera.getNumberOfCameras();

		String imageUrl = null;
		takePicture = false;
		userParam = false;
		if (getIntent().getExtras() != null)
		{
			Bundle bund = getIntent().getExtras();
			imageUrl = bund.getString("imageUrl");
			takePicture = bund.getBoolean("takePicture");
			userParam = bund.getBoolean("userParam");
			cameraId = bund.getInt("cameraId", 0);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		TextView v = new CustomTextView(this, -90);
		v.setText(Settings.getString("jdp_Wait"));
		v.setGravity(Gravity.CENTER);
		setContentView(v);
		stack = new FrameLayout(this);
		LayoutParams stackLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER);
		stack.setLayoutParams(stackLayout);

		result = new CustomTextView(this, -90);
		result.setText("");
		result.setGravity(Gravity.CENTER);
		result.setBackgroundColor(0xEE000000);
		result.setVisibility(View.INVISIBLE);
		// Device size is refreshed before it is read. In portrait the status text is padded so it
		// stays centred over the square middle, e.g. 720x1280 gives diff 560 and 290 pixels of
		// padding on each side.
		MeasureUtils.refreshDeviceSize();
		if (MeasureUtils.getDeviceWidth() < MeasureUtils.getDeviceHeight())
		{
			float diff = MeasureUtils.getDeviceHeight() - MeasureUtils.getDeviceWidth();
			result.setPadding((int)((diff/2)+10), 0, (int)((diff/2)+10), 0);
		}
		
		imageView = new ImageView(this);
		if (imageUrl != null && imageUrl.length() > 0)
		{
			// The overlay file is decoded and turned -90 degrees before it becomes the overlay's
			// drawable.
			Bitmap bmp = BitmapFactory.decodeFile(Settings.getInstance().getFilesDirectory(imageUrl).getPath());
		    Matrix matrix = new Matrix();
		    matrix.postRotate(-90);
		    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			BitmapDrawable drawable = new BitmapDrawable(bmp);
			imageView.setImageDrawable(drawable);
		}
				    	
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        
        // The camera setup runs 1 second later while a wait message is shown. initRunnable retries
        // every second as long as the Preview or its camera (busy) could not be set up; a failure
        // after that point is not retried. It is posted on the window's view: imageView is not
        // attached yet, and a view that is not attached holds its posts until it is.
        getWindow().getDecorView().postDelayed(initRunnable, 1000);
	}
	
	/**
	 * Builds the preview and opens the camera before setting the stack as content, so a camera
	 * failure leaves the wait message up. The stack gets the camera view, picture and overlay in
	 * that order. The status layer goes above it, then the take button at top right when asked for
	 * and the swap button at bottom right when there is more than one camera.
	 */
	private Runnable initRunnable = new Runnable()
	{
		public void run()
		{
			try
			{
				mPreview = new Preview(OverlayCameraObjectActivity.this);
			    setCamera();
				setContentView(stack);
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER);
				
				stack.addView(mPreview, params);

				picture = new CustomImageView(OverlayCameraObjectActivity.this);
				picture.setVisibility(View.INVISIBLE);
				params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER);
				
				stack.addView(picture, params);
				
				params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER);
				stack.addView(imageView, params);
				
				addContentView(result, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				
				if (takePicture)
				{
					FrameLayout fl = new FrameLayout(OverlayCameraObjectActivity.this);
					ImageView take = new ImageView(OverlayCameraObjectActivity.this);
					take.setImageResource(Settings.getDrawableId("jdp_camera"));
					LayoutParams cur = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
					take.setLayoutParams(cur);
					fl.addView(take);
					take.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							takePicture();
						}
					});
					addContentView(fl, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				}
				if (camerasCount > 1)
				{
					FrameLayout fl = new FrameLayout(OverlayCameraObjectActivity.this);
					ImageView swap = new ImageView(OverlayCameraObjectActivity.this);
					swap.setImageResource(Settings.getDrawableId("jdp_cameraswap"));
					LayoutParams cur = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
					swap.setLayoutParams(cur);
					fl.addView(swap);
					swap.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							switchCamera();
						}
					});
					addContentView(fl, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				}
			}
			catch (Exception e)
			{
				// A failure after the camera has been set is not retried, and the views stay as
				// far as they were built.
				if (mPreview == null || mPreview.mCamera == null)
				{
					mPreview = null;
					getWindow().getDecorView().postDelayed(initRunnable, 1000);
				}
			}
		}
	};
	
    /**
     * Re-registers both sensors with cleared flags and reopens the camera when the preview has
     * none.
     */
    @Override
    protected void onResume() 
    {
        super.onResume();
        mLastAccelerometerSet = false;
        mLastMagnetometerSet = false;
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        this.setCamera();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}

	/**
	 * Stores each reading and, once both are set, converts pitch and roll to degrees, e.g. -1.2
	 * rad gives about -68.8°, inside (-135, -45), so PORTRAIT. Roll beyond ±45 picks a landscape
	 * value, and anything else falls back to PORTRAIT. The result is then shifted by the display
	 * rotation; ROTATION_90 leaves it as is.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
        if (event.sensor == mAccelerometer) 
        {
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
        } 
        else if (event.sensor == mMagnetometer) 
        {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
        }
        if (mLastAccelerometerSet && mLastMagnetometerSet) 
        {
            SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
            final WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            int rot = wm.getDefaultDisplay().getRotation();

            SensorManager.getOrientation(mR, mOrientation);
            float pitchInDegress = (float) (mOrientation[1] * 180.0F / Math.PI);
            float rollInDegress = (float) (mOrientation[2] * 180.0F / Math.PI);
			if (pitchInDegress < -45 && pitchInDegress > -135)
				currentOrientation = Orientation.PORTRAIT;
			else if (pitchInDegress > 45 && pitchInDegress < 135)
				currentOrientation = Orientation.PORTRAIT_UPSIDEDOWN;
			else if (rollInDegress > 45)
				currentOrientation = Orientation.LANDSCAPE_RIGHT;
			else if (rollInDegress < -45)
				currentOrientation = Orientation.LANDSCAPE_LEFT;
			else currentOrientation = Orientation.PORTRAIT;

			if (rot != Surface.ROTATION_90)
			{
				// With ROTATION_0 each value moves one step, e.g. PORTRAIT becomes LANDSCAPE_LEFT,
				// which captureStack does not turn; ROTATION_270 steps the other way, and
				// ROTATION_180 swaps each value for its opposite.
				if (rot == Surface.ROTATION_0)
				{
					if (currentOrientation == Orientation.PORTRAIT)
						currentOrientation = Orientation.LANDSCAPE_LEFT;
					else if (currentOrientation == Orientation.LANDSCAPE_RIGHT)
						currentOrientation = Orientation.PORTRAIT;
					else if (currentOrientation == Orientation.PORTRAIT_UPSIDEDOWN)
						currentOrientation = Orientation.LANDSCAPE_RIGHT;
					else if (currentOrientation == Orientation.LANDSCAPE_LEFT)
						currentOrientation = Orientation.PORTRAIT_UPSIDEDOWN;
				}
				else if (rot == Surface.ROTATION_270)
				{
					if (currentOrientation == Orientation.PORTRAIT)
						currentOrientation = Orientation.LANDSCAPE_RIGHT;
					else if (currentOrientation == Orientation.LANDSCAPE_RIGHT)
						currentOrientation = Orientation.PORTRAIT_UPSIDEDOWN;
					else if (currentOrientation == Orientation.PORTRAIT_UPSIDEDOWN)
						currentOrientation = Orientation.LANDSCAPE_LEFT;
					else if (currentOrientation == Orientation.LANDSCAPE_LEFT)
						currentOrientation = Orientation.PORTRAIT;
				}
				else if (rot == Surface.ROTATION_180)
				{
					if (currentOrientation == Orientation.PORTRAIT)
						currentOrientation = Orientation.PORTRAIT_UPSIDEDOWN;
					else if (currentOrientation == Orientation.LANDSCAPE_RIGHT)
						currentOrientation = Orientation.LANDSCAPE_LEFT;
					else if (currentOrientation == Orientation.PORTRAIT_UPSIDEDOWN)
						currentOrientation = Orientation.PORTRAIT;
					else if (currentOrientation == Orientation.LANDSCAPE_LEFT)
						currentOrientation = Orientation.LANDSCAPE_RIGHT;
				}
			}
        }
	}
}

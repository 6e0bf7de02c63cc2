/*
 * Drives a camera barcode scan from opening the camera to showing the result. onResume builds a
 * new CameraController, locks the screen orientation and then opens the camera at once if the
 * preview surface survived a pause, or waits for surfaceCreated. Either way, opening needs the
 * CAMERA permission; without it a request is made and the answer lands in
 * onRequestPermissionsResult. Once the camera is open, a CaptureHandler drives decoding and
 * reports through the DecodeCallback methods, and a decoded result is counted, stored in history
 * and passed to ResultActivity. onPause stops the handler and closes the camera, so every resume
 * starts a fresh session.
 */
package com.galsazo.anxinsao.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.galsazo.anxinsao.R;
import com.galsazo.anxinsao.CaptureAndDecodeUtil.CameraController;
import com.galsazo.anxinsao.model.CodeSettings;
import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.base.BaseActivity;
import com.galsazo.anxinsao.base.PreferencesHelper;
import com.galsazo.anxinsao.base.VibrationUtil;
import com.galsazo.anxinsao.history.HistoryDao;
import com.galsazo.anxinsao.zxing.BaseParams;
import com.galsazo.anxinsao.zxing.CaptureHandler;
import com.galsazo.anxinsao.zxing.PreviewFrame;
import com.galsazo.anxinsao.zxing.ViewfinderView;

import java.io.IOException;
import java.util.Collection;

/**
 * Opens the camera, scans barcodes through the viewfinder and opens the
 * result page when a scan is successful.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, CaptureHandler.DecodeCallback {

	private static final String TAG = "capture";

	private boolean hasSurface;//surface view is ready
	/**
	 * Checked before addCallback in onResume's surviving-surface path and before removeCallback in
	 * onPause, where it is reset to false.
	 */
	private boolean callbackAdded;
	/**
	 * Torch state as this screen tracks it, not read back from the camera; starts false on each
	 * creation and is flipped on every light click.
	 */
	private boolean lightOn;

	private SurfaceHolder surfaceHolder;
	private CameraController cameraController;
	/**
	 * Both this and characterSet are reset to null on every resume, then handed to the
	 * CaptureHandler constructor in initCamera.
	 */
	private Collection<BarcodeFormat> decodeFormats;
	private String characterSet;

	/**
	 * Created by initCamera only after the camera opens and set to null in onPause, so it exists
	 * only between a successful open and the next pause.
	 */
	private CaptureHandler handler;
	private ViewfinderView viewfinderView;
	private SurfaceView surfaceView;
	private ImageView lightView;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_capture);

		initFlags();
		initViews();		
		setClickListeners();
	
	}
	


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("ConfigurationChanged", newConfig.toString());
		Intent it = new Intent();
		it.setClass(this, WelcomeActivity.class);
		startActivity(it);
		finish();
	}

	private void initFlags() {
		hasSurface = false;
		callbackAdded = false;
		lightOn = false;
	}

	private void initViews() {
		viewfinderView = (ViewfinderView) findViewById(R.id.capture_viewfinder_view);
		surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
		lightView = (ImageView) findViewById(R.id.capture_light);
		updateLightIcon();
	}

	/**
	 * Needs lightView from initViews; called once at start and again after every torch toggle.
	 */
	private void updateLightIcon() {
		if (lightOn) {
			lightView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_capture_light_on));
		} else {
			lightView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_capture_light_off));
		}
	}


	private void setClickListeners() {
		findViewById(R.id.capture_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With startAtScan true, MainActivity is opened before this screen finishes;
				// otherwise finishing just returns to the previous screen.
				boolean launch =new PreferencesHelper(CaptureActivity.this).getBoolean("startAtScan", false);
				if(launch){
					Intent toMainActivity = new Intent(CaptureActivity.this, MainActivity.class);
					startActivity(toMainActivity);
				}				
				CaptureActivity.this.finish();
			}
		});
		
		findViewById(R.id.capture_light).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
					showToast("无闪光灯");
					finish();		
				}
				// The torch is set to the opposite of the tracked state before the flag flips, and
				// the icon then follows the flag.
				cameraController.setTorch(!lightOn);
				lightOn =lightOn?false:true;
				updateLightIcon();
			}
		});
	}


	@Override
	protected void onResume() {
		super.onResume();

		// A new controller each resume, because onPause closes the previous one; the viewfinder
		// gets the same instance to draw against.
		cameraController = new CameraController(getApplication());
		viewfinderView.setCameraController(cameraController);

		handler = null;

		// preferences_orientation defaults to true, locking the screen to its current orientation;
		// when false, either landscape is allowed by the sensor.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preferences_orientation", true)) {
			setRequestedOrientation(getScreenOrientation());//fixed orientation
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		decodeFormats = null;
		characterSet = null;

		surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			Log.i("capture onResume()", "initCamera");
			// The activity was paused but not stopped, so the surface still exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			if (!callbackAdded) {
				surfaceHolder.addCallback(this);
			}

			if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				//no permission of opening camera

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.CAMERA},
						AppConstants.REQUEST_CODE_CAMERA);

			} else {
				initCamera(surfaceHolder);
			}


		} else {
			Log.i("capture onResume()", "add callback");
			// Install the callback and wait for surfaceCreated() to init the camera
			surfaceHolder.addCallback(this);
		}
	}


	/**
	 * Opens the camera on the holder and creates the CaptureHandler only once that succeeds. A
	 * call while already open just logs and returns, so a late surface callback cannot reopen it.
	 * An IOException or RuntimeException shows an error dialog and leaves handler null.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}

		if (cameraController.isOpen()) {
			Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraController.open(surfaceHolder);

			if (handler == null) {
				handler = new CaptureHandler(this, viewfinderView,
						decodeFormats, null, characterSet, cameraController, this);
			}

		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			showConfirmDialog("error", "framework bug: IO Exception", "ok", null, null, null);

		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializing camera", e);
			showConfirmDialog("error", "framework bug: Runtime Exception", "ok", null, null, null);

		}
	}
	
	/**
	 * get screen orientation [portrait/landscape]
	 * @return the requested orientation matching the current rotation
	 */
    private int getScreenOrientation() {  
        // Turns display rotation into a fixed orientation request. In a landscape configuration,
        // ROTATION_0 or ROTATION_90 gives LANDSCAPE and ROTATION_270 falls to REVERSE_LANDSCAPE;
        // in portrait, ROTATION_90 falls to REVERSE_PORTRAIT.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();  
        int orientation;  
        if (getResources().getConfiguration().orientation  
                == Configuration.ORIENTATION_LANDSCAPE) {  
            switch (rotation) {  
                case Surface.ROTATION_0:  
                case Surface.ROTATION_90:  
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;  
                    break;  
                default:  
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;  
                    break;  
            }  
        }  
        else {  
            switch (rotation) {  
                case Surface.ROTATION_0:  
                case Surface.ROTATION_270:  
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;  
                    break;  
                default:  
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;  
                    break;  
            }  
        }  
  
        return orientation;  
    }  

	@Override
	protected void onPause() {
		Log.i("hasSurface", hasSurface + "+");

		// Decoding is stopped before the camera closes, and the handler is dropped so the next
		// initCamera builds a new one.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		cameraController.close();

		if (callbackAdded) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
			callbackAdded = false;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * when surface created, start initializing
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("surface callback", "surface created");

		if (holder == null) {
			Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// Only the first creation after hasSurface was cleared opens the camera; a repeated
		// callback is ignored.
		if (!hasSurface) {
			hasSurface = true;

			if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				//no permission of opening camera

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.CAMERA},
						AppConstants.REQUEST_CODE_CAMERA);

			} else {
				// Uses the holder saved in onResume, which is the one this callback was registered
				// on.
				initCamera(surfaceHolder);
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i("surface callback", "surface changed");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("surface callback", "surface destroyed");
		// Clearing the flag makes the next onResume register a callback and wait, instead of
		// opening the camera on a surface that is gone.
		hasSurface = false;
	}

	@Override
	public void onPreviewFrameReady(BaseParams.State state, PreviewFrame data) {
		if(state==BaseParams.State.SUCCESS){

			cameraController.requestPreviewFrame(data.getHandler(), CaptureHandler.DECODE);
			viewfinderView.drawViewfinder();

		}	
	}

	@Override
	public void handleDecodeResult(BaseParams.State state, Result result,
			Bitmap barcode, float scaleFactor) {

		Log.i("text", result.getText());
        Log.i("barcode format", result.getBarcodeFormat().toString());
        if(result.getRawBytes()!= null && result.getRawBytes().length != 0){
        	Log.i("raw bytes", result.getRawBytes().toString());        	
        }
        if(result.getResultMetadata()!=null){
        	Log.i("ResultMetadata", result.getResultMetadata().toString());
        }

		// Running scan count under scan_times; a missing key starts from 0, so the first scan
		// stores 1.
		PreferencesHelper ph = new PreferencesHelper(this);
		int times = ph.getInt("scan_times", 0);
		times++;
		ph.putInt("scan_times", times);

       
		String codeString = result.getText();	
		BarcodeFormat format=result.getBarcodeFormat();
        int urlState;
        // urlState is 3 when the trimmed text matches Patterns.WEB_URL and 6 otherwise, e.g. plain
        // text "hello world" gives 6; the untrimmed text is what gets saved and passed on.
        if (Patterns.WEB_URL.matcher(codeString.trim()).matches()){
            urlState=3;
        }else {
            urlState=6;
        }
        CodeSettings settings = new CodeSettings(null,codeString,result.getTimestamp(),urlState,format);

		HistoryDao dao = new HistoryDao(this);

		// The scan is written to history before the result page opens.
		dao.saveSimpleHistory(settings);

		// open scan result page
        Intent intent = new Intent(CaptureActivity.this, ResultActivity.class);
        
        intent.putExtra("content", codeString);
        intent.putExtra("timestamp", result.getTimestamp());
        intent.putExtra("format", result.getBarcodeFormat().toString());
        intent.putExtra("urlstate",urlState);
        intent.putExtra("isnewscan", true);
        startActivity(intent);

		VibrationUtil.vibrateShort(this);
        
        // Finishing takes the scanner off the back stack, so a later scan starts a new
        // CaptureActivity.
        CaptureActivity.this.finish();

	}

	/**
	 * Required by DecodeCallback; this state and the two below need no action here.
	 */
	@Override
	public void onPreviewStarted(BaseParams.State state) {
	}

	@Override
	public void onDecodeStarted(BaseParams.State state) {
	}

	@Override
	public void onDecodeFailed(BaseParams.State state) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		switch (requestCode){
			case AppConstants.REQUEST_CODE_CAMERA:
				// The answer arrives while the request's dialog pauses this activity, before the
				// onResume that follows it. That onResume opens the camera on its new controller once
				// access is granted, as the surface still exists.
				if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					Log.i(TAG, "camera permission granted");
				}else {
					showToast(getResources().getString(R.string.no_camera_permission));
					// Refused: the following onResume waits for a new surface instead of asking
					// again at once.
					hasSurface = false;
				}
				break;
			default:
				break;
		}
	}
}

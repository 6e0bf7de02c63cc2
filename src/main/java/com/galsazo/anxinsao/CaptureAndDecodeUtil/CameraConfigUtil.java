package com.galsazo.anxinsao.CaptureAndDecodeUtil;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.base.ScreenUtil;

import java.io.IOException;
import java.util.List;

/**
 * Pre-LOLLIPOP camera setup for CameraController: opening, preview size, focus and torch of an
 * android.hardware.Camera.
 */
public final class CameraConfigUtil {
	private static Point cameraResolution;

	private CameraConfigUtil() {
	}

	/**
	 * Returns the camera when it is open already, else opens camera cameraId, or the first
	 * back-facing camera for a negative id.
	 */
	public static Camera openCamera(int cameraId, Camera camera) throws IOException {
		if (camera != null) {
			return camera;
		}
		int id = cameraId;
		if (id < 0) {
			id = 0;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					id = i;
					break;
				}
			}
		}
		Camera opened = Camera.open(id);
		if (opened == null) {
			throw new IOException("camera " + id + " can not be opened");
		}
		return opened;
	}

	/**
	 * Picks the preview size closest in area to the screen, of at least
	 * AppConstants.MAX_PREVIEW_PIXELS, and sets the display orientation to portrait.
	 */
	public static void initFromCameraParameters(Context context, Camera camera, int cameraId) {
		camera.setDisplayOrientation(90);
		cameraResolution = findBestPreviewSize(camera.getParameters(), ScreenUtil.getScreenSize(context));
	}

	public static void setDesiredCameraParameters(Context context, Camera camera, boolean safeMode) {
		Camera.Parameters parameters = camera.getParameters();
		if (!safeMode) {
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			boolean torch = FrontLightMode.fromPreferences(PreferenceManager.getDefaultSharedPreferences(context)) == FrontLightMode.ON;
			setFlashMode(parameters, torch);
		}
		if (cameraResolution != null) {
			parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		}
		camera.setParameters(parameters);
	}

	public static boolean getTorchState(Camera camera) {
		String flashMode = camera.getParameters().getFlashMode();
		return Camera.Parameters.FLASH_MODE_ON.equals(flashMode) || Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode);
	}

	public static void setTorch(Context context, Camera camera, boolean on) {
		Camera.Parameters parameters = camera.getParameters();
		setFlashMode(parameters, on);
		camera.setParameters(parameters);
	}

	public static void releaseCamera(Camera camera) {
		if (camera != null) {
			camera.release();
		}
	}

	public static Point getCameraResolution(Context context, Camera.Parameters parameters) {
		if (cameraResolution == null) {
			cameraResolution = findBestPreviewSize(parameters, ScreenUtil.getScreenSize(context));
		}
		return cameraResolution;
	}

	private static void setFlashMode(Camera.Parameters parameters, boolean on) {
		String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		List<String> flashModes = parameters.getSupportedFlashModes();
		if (flashModes != null && flashModes.contains(mode)) {
			parameters.setFlashMode(mode);
		}
	}

	private static Point findBestPreviewSize(Camera.Parameters parameters, Point screen) {
		int screenArea = screen.x * screen.y;
		Camera.Size best = parameters.getPreviewSize();
		int bestDiff = Integer.MAX_VALUE;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			int diff = Math.abs(size.width * size.height - screenArea);
			if (diff < bestDiff && size.width * size.height >= AppConstants.MAX_PREVIEW_PIXELS) {
				best = size;
				bestDiff = diff;
			}
		}
		return new Point(best.width, best.height);
	}
}

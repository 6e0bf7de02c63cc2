/*
 * Static helpers for the camera2 path: they open a camera on its own background thread, set the
 * JPEG orientation and pick preview sizes from the camera's stream configuration map.
 * configureCameraOrientation fills the static fields bestPreviewSize, previewSizeOnScreen and
 * displayOrientation. findPreviewSizeForScreen falls back to previewSizeOnScreen, so that fallback
 * is null unless configureCameraOrientation ran first. findPreviewSizeForScreen also keeps its
 * first answer in cachedPreviewSize for every later call. All size choices compare candidates by
 * pixel area through CompareSizesByArea.
 */
package com.galsazo.anxinsao.CaptureAndDecodeUtil;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;

import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.base.ScreenUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Util {
	private static String TAG = "Camera2Util";
	/**
	 * Holds the first result of findPreviewSizeForScreen. No method here sets it back to null, so
	 * later calls return it even with other characteristics or screen sizes.
	 */
	private static Point cachedPreviewSize = null;
	private static Point bestPreviewSize;//available size
	private static Point previewSizeOnScreen;//size on screen
	/**
	 * Angle left between the JPEG orientation and the display rotation. At ROTATION_0 it is (90 +
	 * 360 - 0) % 360 = 90; at ROTATION_90 it is (0 + 360 - 90) % 360 = 270.
	 */
	private static int displayOrientation;//屏幕相对于初始的朝向

	/**
	 * Maps a Surface.ROTATION_* constant to the JPEG orientation in degrees. ROTATION_0 gives 90,
	 * and each quarter turn of the display takes 90 off, modulo 360.
	 */
	private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

	static {
		ORIENTATIONS.append(Surface.ROTATION_0, 90);
		ORIENTATIONS.append(Surface.ROTATION_90, 0);
		ORIENTATIONS.append(Surface.ROTATION_180, 270);
		ORIENTATIONS.append(Surface.ROTATION_270, 180);
	}

	/**
	 * 在后台线程上开启相机（id 为空时使用 "0"），并返回该线程的 Handler。
	 */
	public static Handler openCamera(Context context, String mCameraId, CameraDevice.StateCallback stateCallback) throws IOException {
		CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		if (mCameraId != null) {
			// The id is published through AppConstants.currentCameraId, and CameraController reads it
			// back right after this call. A null id is stored as "0".
			AppConstants.currentCameraId = mCameraId;
		} else {
			mCameraId = "0";
			AppConstants.currentCameraId = "0";
		}
		// Each call starts a new thread. The returned Handler is the caller's only link to that
		// thread's looper, and the camera callbacks run on it.
		HandlerThread mBackgroundThread = new HandlerThread("Camera2");
		mBackgroundThread.start();
		Handler mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

		try {
			Log.i(TAG, mCameraId);
			// Opening is asynchronous, so success or failure arrives through stateCallback. Access
			// and permission exceptions are thrown on, as no callback follows them.
			manager.openCamera(mCameraId, stateCallback, mBackgroundHandler);
		} catch (CameraAccessException e) {
			throw new IOException(e);
		} catch (SecurityException e) {
			throw new IOException(e);
		}

		return mBackgroundHandler;
	}

	/**
	 * 根据屏幕朝向设置 JPEG 方向，并计算预览尺寸（可用尺寸与屏幕上的尺寸）。
	 */
	public static void configureCameraOrientation(Context mContext,
			CaptureRequest.Builder mPreviewRequestBuilder, String id) {
		// 得到相机特性
		CameraCharacteristics characteristics = null;
		CameraManager manager = (CameraManager) mContext
				.getSystemService(Context.CAMERA_SERVICE);
		try {
			characteristics = manager.getCameraCharacteristics(id);
		} catch (Exception e) {
			e.printStackTrace();
			// without characteristics no size can be worked out: the request keeps its defaults
			return;
		}

		// 计算屏幕朝向
		int rotation = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getRotation();
		final int degrees;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		default:
			// Other multiples of 90 are normalized, so -90 becomes (360 - 90) % 360 = 270. Any
			// other value throws.
			if (rotation % 90 == 0) {
				degrees = (360 + rotation) % 360;
			} else {
				throw new IllegalArgumentException("Bad rotation: " + rotation);
			}
		}
		Log.i(TAG, "Display at: " + degrees);
		int screenOrientation = degrees;

		// 根据屏幕实际朝向计算 JPEG orientation
		int jpegOrientation = ORIENTATIONS.get(rotation);
		mPreviewRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION,
				jpegOrientation);

		// JPEG 方向与屏幕方向的差值
		displayOrientation = (jpegOrientation + 360 - screenOrientation) % 360;
		Log.i(TAG, "Final display orientation: " + displayOrientation);

		// 计算预览尺寸大小（可用和屏幕上）
		Point screenResolutionForCamera = ScreenUtil.getScreenSize(mContext);// 当前屏幕大小
		Log.i(TAG, "Screen resolution in current orientation: "
				+ screenResolutionForCamera);
		bestPreviewSize = getBestPreviewSize(characteristics,
				screenResolutionForCamera);
		Log.i(TAG, "Best available preview size: " + bestPreviewSize);
		// Whether the screen is portrait is judged in the current orientation, and the preview
		// size is then turned to match it.
		boolean isScreenPortrait = screenResolutionForCamera.x < screenResolutionForCamera.y;
		boolean isPreviewSizePortrait = bestPreviewSize.x < bestPreviewSize.y;

		if (isScreenPortrait == isPreviewSizePortrait) {
			previewSizeOnScreen = bestPreviewSize;
		} else {
			// The axes are swapped when the two orientations differ. For example, a 1080x1920
			// portrait screen with a 1920x1080 best size gives 1080x1920 on screen.
			previewSizeOnScreen = new Point(bestPreviewSize.y,
					bestPreviewSize.x);
		}
		Log.i(TAG, "Preview size on screen: " + previewSizeOnScreen);
	}

	public static Point getBestPreviewSize(
			CameraCharacteristics characteristics, Point mScreenResolution) {
		// 获取CaptureRequest.Builder能使用的像素大小
		StreamConfigurationMap map = characteristics
				.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

		// The largest JPEG size serves only as the aspect-ratio reference for choosing among
		// SurfaceTexture sizes.
		Size largest = Collections.max(
				Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
				new CompareSizesByArea());// jpg专用的size

		// 根据预览空间和预览尺寸计算最优选择
		Size mPreviewSize = getOptimalPreviewSize(
				map.getOutputSizes(SurfaceTexture.class),
				mScreenResolution.x, mScreenResolution.y, largest);
		return new Point(mPreviewSize.getWidth(), mPreviewSize.getHeight());
	}

	/**
	 * Returns the largest JPEG output size by area. CameraController sizes its ImageReader with
	 * it.
	 */
	public static Size getLargestPictureSize(CameraCharacteristics characteristics) {
		StreamConfigurationMap map = characteristics
				.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		return Collections.max(
				Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
				new CompareSizesByArea());// jpg专用的size
	}

	// 如果preview的尺寸与图片具有相同的宽高比，就不会出现变形的情况
	private static Size getOptimalPreviewSize(Size[] sizes, int width,
			int height, Size aspectRatio) {
		List<Size> bigEnough = new ArrayList<Size>();
		int w = aspectRatio.getWidth();
		int h = aspectRatio.getHeight();
		for (Size option : sizes) {
			int realH = option.getHeight();
			// Integer arithmetic needs an exact ratio match: against 4000x3000, 1440x1080 passes
			// because 1440 * 3000 / 4000 = 1080. Camera sizes are landscape, so the longer side
			// must reach the screen's longer side and the shorter its shorter, in either orientation.
			if (realH == option.getWidth() * h / w && option.getWidth() >= Math.max(width, height)
					&& option.getHeight() >= Math.min(width, height)) {
				bigEnough.add(option);
			}
		}

		// Among the matching sizes, the smallest by area wins, which keeps the stream as small as
		// the screen allows.
		if (bigEnough.size() > 0) {
			return Collections.min(bigEnough, new CompareSizesByArea());
		} else {
			Log.i(TAG, "no suitable preview size!");
			// When no size matches, the first size in the camera's own listing order is used,
			// whatever its ratio.
			return sizes[0];
		}
	}

	private static class CompareSizesByArea implements Comparator<Size> {
		@Override
		public int compare(Size lhs, Size rhs) {
			return compareSizes(lhs, rhs);
		}

		public int compareSizes(Size lhs, Size rhs) {
			// The products are taken as long so that large sizes cannot overflow int. Long.signum
			// keeps the result at -1, 0 or 1.
			long r = (long) lhs.getWidth() * lhs.getHeight();
			long l = (long) rhs.getWidth() * rhs.getHeight();
			return Long.signum(r - l);
		}
	}

	public static Point findPreviewSizeForScreen(Context context,
			CameraCharacteristics characteristics) {

		// Once cached, the screen and characteristics are not read again.
		if (cachedPreviewSize != null) {
			return cachedPreviewSize;
		}
		Point mScreenResolution = ScreenUtil.getScreenSize(context);

		// 获取摄像头支持的像素大小，按面积升序排列
		StreamConfigurationMap map = characteristics
				.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		// The list is copied into an ArrayList because the Arrays.asList view cannot remove
		// elements, and the loop below removes through its iterator.
		List<Size> rawSupportedSizes = new ArrayList<Size>(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)));
		Collections.sort(rawSupportedSizes, new CompareSizesByArea());
		if (rawSupportedSizes == null) {
			Log.w(TAG,
					"Device returned no supported preview sizes; using default");
			if (previewSizeOnScreen == null) {
				throw new IllegalStateException(
						"Parameters contained no preview size!");
			}
			return cachedPreviewSize = previewSizeOnScreen;
		}

		// The ratio uses the screen's current width over height. Each candidate is compared as its
		// shorter side over its longer side.
		double screenAspectRatio = (double) mScreenResolution.x
				/ (double) mScreenResolution.y;
		// Find a suitable size: drop sizes that are too small or too distorted
		for (Iterator<Size> it = rawSupportedSizes.iterator(); it.hasNext();) {
			Size size = it.next();
			int realWidth = size.getWidth();
			int realHeight = size.getHeight();
			// Sizes with fewer pixels than AppConstants.MAX_PREVIEW_PIXELS are dropped before
			// their ratio is checked.
			if (realWidth * realHeight < AppConstants.MAX_PREVIEW_PIXELS) {
				it.remove();
				continue;
			}

			boolean isCandidatePortrait = realWidth < realHeight;
			int maybeFlippedWidth = isCandidatePortrait ? realWidth
					: realHeight;
			int maybeFlippedHeight = isCandidatePortrait ? realHeight
					: realWidth;

			double aspectRatio = (double) maybeFlippedWidth
					/ (double) maybeFlippedHeight;
			// For a 1080x1920 screen (0.5625), a 1920x1080 candidate flips to 1080/1920 = 0.5625,
			// a distortion of 0. A 1600x1200 candidate gives 0.75, a distortion of 0.1875.
			double distortion = Math.abs(aspectRatio - screenAspectRatio);
			if (distortion > AppConstants.ASPECT_TOLERANCE) {
				it.remove();
				continue;
			}

			// An exact match returns the camera's unflipped size, so a 1080x1920 screen gets
			// 1920x1080.
			if (maybeFlippedWidth == mScreenResolution.x
					&& maybeFlippedHeight == mScreenResolution.y) {
				Point exactPoint = new Point(realWidth, realHeight);
				Log.i(TAG, "Found preview size exactly matching screen size: "
						+ exactPoint);
				return cachedPreviewSize = exactPoint;
			}
		}

		// No exact match: use the largest remaining size, else the size on screen
		if (!rawSupportedSizes.isEmpty()) {
			// The list is sorted by ascending area, so the last index is the largest size that
			// survived the filters.
			Size largestPreview = rawSupportedSizes.get(rawSupportedSizes.size() - 1);
			Point largestSize = new Point(largestPreview.getWidth(),
					largestPreview.getHeight());
			Log.i(TAG, "Using largest suitable preview size: " + largestSize);
			return cachedPreviewSize = largestSize;
		} else {
			// When every size was filtered out, the fallback is the size computed by
			// configureCameraOrientation, which is null if that never ran.
			return cachedPreviewSize = previewSizeOnScreen;
		}

	}
}

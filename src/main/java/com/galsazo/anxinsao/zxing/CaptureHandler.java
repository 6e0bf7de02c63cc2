package com.galsazo.anxinsao.zxing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galsazo.anxinsao.CaptureAndDecodeUtil.CameraController;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs the scan loop: once the camera is open it starts the preview and asks for frames, decodes
 * each frame (JPEG bytes in msg.obj, width and height in arg1 and arg2) on a thread of its own,
 * and hands a result to the main thread. A frame without a code asks for the next one.
 */
public final class CaptureHandler extends Handler {
	private static final String TAG = "CaptureHandler";
	public static final int DECODE = 10;
	private static final long CAMERA_CHECK_MS = 50;

	/**
	 * Callbacks of the scan loop. handleDecodeResult runs on the main thread, the others on the
	 * decode thread.
	 */
	public interface DecodeCallback {
		void onPreviewStarted(BaseParams.State state);

		void onPreviewFrameReady(BaseParams.State state, PreviewFrame frame);

		void onDecodeStarted(BaseParams.State state);

		void onDecodeFailed(BaseParams.State state);

		void handleDecodeResult(BaseParams.State state, Result result, Bitmap barcode, float scaleFactor);
	}

	private final CameraController cameraController;
	private final DecodeCallback callback;
	private final MultiFormatReader reader = new MultiFormatReader();
	private final HandlerThread decodeThread = new HandlerThread("decode");
	private final Handler decodeHandler;
	private final PreviewFrame frame;
	private volatile boolean running = true;

	public CaptureHandler(Activity activity, ViewfinderView viewfinderView,
			Collection<BarcodeFormat> decodeFormats, Map<DecodeHintType, ?> baseHints,
			String characterSet, CameraController cameraController, DecodeCallback callback) {
		super(Looper.getMainLooper());
		this.cameraController = cameraController;
		this.callback = callback;

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (baseHints != null) {
			hints.putAll(baseHints);
		}
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
			decodeFormats.addAll(BarcodeFormats.ONE_D_FORMATS);
			decodeFormats.addAll(BarcodeFormats.QR_CODE_FORMATS);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);

		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (running && msg.what == DECODE) {
					decode((byte[]) msg.obj, msg.arg1);
				}
			}
		};
		frame = new PreviewFrame(decodeHandler);
		decodeHandler.post(startPreview);
	}

	/**
	 * The camera opens asynchronously: until it is open, check again a little later.
	 */
	private final Runnable startPreview = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			if (!cameraController.isOpen()) {
				decodeHandler.postDelayed(this, CAMERA_CHECK_MS);
				return;
			}
			cameraController.startPreview();
			callback.onPreviewStarted(BaseParams.State.PREVIEW);
			callback.onPreviewFrameReady(BaseParams.State.SUCCESS, frame);
		}
	};

	private void decode(byte[] jpeg, int width) {
		callback.onDecodeStarted(BaseParams.State.PREVIEW);
		Result result = null;
		Bitmap bitmap = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (bitmap != null) {
			int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
			try {
				result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException re) {
				// no code in this frame
			} finally {
				reader.reset();
			}
		}
		if (result == null) {
			callback.onDecodeFailed(BaseParams.State.PREVIEW);
			callback.onPreviewFrameReady(BaseParams.State.SUCCESS, frame);
			return;
		}
		Log.i(TAG, "decoded " + result.getBarcodeFormat());
		final Result found = result;
		final Bitmap barcode = bitmap;
		final float scaleFactor = width > 0 ? (float) bitmap.getWidth() / width : 1f;
		post(new Runnable() {
			@Override
			public void run() {
				if (running) {
					callback.handleDecodeResult(BaseParams.State.SUCCESS, found, barcode, scaleFactor);
				}
			}
		});
	}

	/**
	 * Stops the preview and the decode thread, and drops what is still queued.
	 */
	public void quitSynchronously() {
		running = false;
		cameraController.stopPreview();
		decodeThread.quit();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		removeCallbacksAndMessages(null);
	}
}

package com.galsazo.anxinsao.CaptureAndDecodeUtil;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;

import java.io.ByteArrayOutputStream;

/**
 * Pre-LOLLIPOP preview callback: hands one frame to the handler set on it, as JPEG bytes in
 * msg.obj with width and height in arg1 and arg2, the form the camera2 path delivers.
 */
public final class PreviewFrameHandler implements Camera.PreviewCallback {
	private Handler handler;
	private int message;

	public PreviewFrameHandler(Context context) {
	}

	public void setHandler(Handler handler, int message) {
		this.handler = handler;
		this.message = message;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Handler target = handler;
		if (target == null) {
			return;
		}
		handler = null;
		Camera.Size size = camera.getParameters().getPreviewSize();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
				.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, jpeg);
		target.obtainMessage(message, size.width, size.height, jpeg.toByteArray()).sendToTarget();
	}
}

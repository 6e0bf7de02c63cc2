/*
 * Paints the overlay that sits over the camera preview. Each redraw asks the camera controller for
 * its framing rectangle and draws nothing until both a controller and a rectangle exist. It then
 * shades the area outside the rectangle and strokes the rectangle's edge. drawViewfinder only
 * queues an invalidate, so onDraw runs later on the UI thread.
 */
package com.galsazo.anxinsao.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.galsazo.anxinsao.CaptureAndDecodeUtil.CameraController;

/**
 * Drawn over the camera preview: darkens what lies outside the scan frame and outlines the frame,
 * when the camera gives one.
 */
public final class ViewfinderView extends View {
	/**
	 * ARGB value: alpha 0x60 (96 of 255) over black, so the preview stays visible through the
	 * shade.
	 */
	private static final int MASK_COLOR = 0x60000000;
	private static final int FRAME_COLOR = Color.GREEN;

	/**
	 * One Paint is reused for every draw, so style and colour are set again before each pass.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private CameraController cameraController;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCameraController(CameraController cameraController) {
		this.cameraController = cameraController;
	}

	/**
	 * Redraws the viewfinder; safe to call from any thread.
	 */
	public void drawViewfinder() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The controller and its framing rectangle can both be absent, for example before the
		// camera opens; then the view stays fully transparent.
		if (cameraController == null) {
			return;
		}
		Rect frame = cameraController.getFramingRect();
		if (frame == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		// Four bands tile the area outside the frame without overlap: full-width bands above and
		// below it, and side strips only between frame.top and frame.bottom, so no corner is
		// shaded twice.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(FRAME_COLOR);
		canvas.drawRect(frame, paint);
	}
}

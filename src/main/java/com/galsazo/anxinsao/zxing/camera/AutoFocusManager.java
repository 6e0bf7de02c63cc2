/*
 * Keeps a legacy android.hardware.Camera refocusing on a loop. The constructor decides once
 * whether focusing is allowed: the auto focus preference must be on and the current focus mode
 * must be auto or macro. It then calls start. Each focus request ends in onAutoFocus, which posts
 * the next request two seconds later on a main-looper handler. A failed request is retried after
 * the same delay. stop clears the started flag and any pending post, and all entry points
 * synchronize on the instance, so a callback that arrives after stop schedules nothing.
 */
package com.galsazo.anxinsao.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galsazo.anxinsao.base.AppConstants;

/**
 * Pre-LOLLIPOP auto focus: focuses again every two seconds while started, when the camera's
 * focus mode allows it and the auto focus preference is on.
 */
public final class AutoFocusManager implements Camera.AutoFocusCallback {
	private static final long INTERVAL_MS = 2000L;

	private final Camera camera;
	/**
	 * Fixed at construction, so a later change to the preference or focus mode has no effect on
	 * this instance.
	 */
	private final boolean useAutoFocus;
	/**
	 * Bound to the main looper, so delayed refocus requests run on the main thread whatever thread
	 * calls in.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	private final Runnable focusTask = new Runnable() {
		@Override
		public void run() {
			focus();
		}
	};

	public AutoFocusManager(Context context, Camera camera) {
		this.camera = camera;
		String mode = camera.getParameters().getFocusMode();
		useAutoFocus = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AppConstants.PREF_AUTO_FOCUS, true)
				&& (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode));
		// Focusing begins as soon as the manager is built. A later start call while already
		// started does nothing.
		start();
	}

	public synchronized void start() {
		if (!started) {
			started = true;
			focus();
		}
	}

	private synchronized void focus() {
		if (started && useAutoFocus) {
			try {
				// The result comes back through onAutoFocus, which keeps the loop going.
				camera.autoFocus(this);
			} catch (RuntimeException re) {
				// If the camera rejects the request, the loop does not end; the request is tried
				// again after the same interval.
				handler.postDelayed(focusTask, INTERVAL_MS);
			}
		}
	}

	@Override
	public synchronized void onAutoFocus(boolean success, Camera theCamera) {
		// Checking started here stops the loop when a focus callback finishes after stop.
		if (started) {
			handler.postDelayed(focusTask, INTERVAL_MS);
		}
	}

	public synchronized void stop() {
		started = false;
		handler.removeCallbacks(focusTask);
		// cancelAutoFocus is only sent when focus requests could have been made.
		if (useAutoFocus) {
			try {
				camera.cancelAutoFocus();
			} catch (RuntimeException re) {
				// the camera may already be released
			}
		}
	}
}

package com.galsazo.anxinsao.zxing;

import android.os.Handler;

/**
 * A request for the next preview frame: the frame goes to the decode handler it carries.
 */
public final class PreviewFrame {
	private final Handler handler;

	public PreviewFrame(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler() {
		return handler;
	}
}

package com.galsazo.anxinsao.zxing;

/**
 * Shared parameters of the scan loop
 */
public final class BaseParams {

	/**
	 * State handed to the decode callbacks: PREVIEW while waiting for a frame, SUCCESS when a
	 * frame or a result is ready.
	 */
	public enum State {
		PREVIEW,
		SUCCESS
	}
}

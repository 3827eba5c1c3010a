package com.belrinex.BioRes.interfaces;

/**
 * Completion callback that gets a request ID, a nullable Boolean success flag and an untyped
 * result.
 */
public interface OnFinishedListener {

	void onFinishedRequest(byte requestID, Boolean success, Object result);
}

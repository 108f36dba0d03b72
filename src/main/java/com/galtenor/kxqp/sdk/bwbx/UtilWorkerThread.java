/*
 * Runs BwbxUtil.fetchBaseUrl once, off the starting thread.
 */
package com.galtenor.kxqp.sdk.bwbx;

final class UtilWorkerThread extends Thread {
	@Override
	public final void run() {
		BwbxUtil.fetchBaseUrl();
	}
}

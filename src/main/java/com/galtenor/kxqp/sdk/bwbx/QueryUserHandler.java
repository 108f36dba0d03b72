/*
 * Runs on the given looper and maps message codes 1 to 3 to local BwbxUtil UI calls plus a
 * broadcast. Each broadcast's action is platformPackageName joined with ACTION_QUERY_USER, and its
 * ACTION_TYPE extra names the case. Any other code does nothing.
 */
package com.galtenor.kxqp.sdk.bwbx;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class QueryUserHandler extends Handler {
	/** constructor */
	QueryUserHandler(Looper looper) {
		super(looper);
	}
	
	/**
	 * 根据message隐藏下载进度、询问是否下载缺失资源或切换完整版，并发送查询用户的广播
	 */
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
			{
				Log.d("lbplatform BwbxUtil", "hide progress");
				BwbxUtil.hideProgress();
				Intent progressIntent = new Intent(BwbxUtil.platformPackageName + BwbxUtil.ACTION_QUERY_USER);
				progressIntent.putExtra(BwbxUtil.ACTION_TYPE, BwbxUtil.ACTION_TYPE_PROGRESS);
				// Progress -1 accompanies the hide, so receivers get a progress-type broadcast
				// with no real percentage.
				progressIntent.putExtra(BwbxUtil.ACTION_PROGRESS, -1);
				BwbxUtil.appContext.sendBroadcast(progressIntent);
				return;
			}
			case 2:
			{
				Log.d("lbplatform BwbxUtil", "download full?");
				BwbxUtil.showDownloadMissingFull();
				Intent showDownloadIntent = new Intent(BwbxUtil.platformPackageName + BwbxUtil.ACTION_QUERY_USER);
				// Only the type extra is set, and no progress value is sent.
				showDownloadIntent.putExtra(BwbxUtil.ACTION_TYPE, BwbxUtil.ACTION_TYPE_DOWNLOAD_MISSING);
				BwbxUtil.appContext.sendBroadcast(showDownloadIntent);
				return;
			}
			case 3:
			{
				Log.d("lbplatform BwbxUtil", "switch full");
				// Code 3 makes no local UI call and only broadcasts the switch request.
				Intent switchFullIntent = new Intent(BwbxUtil.platformPackageName + BwbxUtil.ACTION_QUERY_USER);
				switchFullIntent.putExtra(BwbxUtil.ACTION_TYPE, BwbxUtil.ACTION_TYPE_SWITCH_FULL);
				BwbxUtil.appContext.sendBroadcast(switchFullIntent);
				return;
			}
		}
	}
}

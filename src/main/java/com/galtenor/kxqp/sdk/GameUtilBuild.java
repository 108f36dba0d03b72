/*
 * Reads the SDK's build values: the running package's manifest meta-data through the
 * PackageManager, and a spare domain kept in the "excl_lb_domain" shared preferences. The static
 * getters take a context on every call. getClientChId instead reads through the context held by
 * the lazily created singleton, so setContext has to run before it.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The APK's build values: its channels, from the host app's manifest meta-data, and the spare
 * domain of the base-URL lookup.
 */
public class GameUtilBuild {
	/** 单例对象 */
	private static GameUtilBuild	instance	= null;
	/** the game's context */
	private Context		context		= null;

	/**
	 * 获取单例对象
	 * @return
	 */
	public static GameUtilBuild getIntance() {
		// Locking on the class for every call means two threads can never both see null and create
		// two instances.
		synchronized (GameUtilBuild.class) {
			if (instance == null) {
				instance = new GameUtilBuild();
			}
			return instance;
		}
	}

	/**
	 * @param context	the game's context
	 * @return	the APK's main channel
	 */
	public static String getApkMainCh(Context context) {
		return getMetaData(context, "apk_main_ch");
	}

	/**
	 * @param context	the game's context
	 * @return	the spare domain of the base-URL lookup, null when none is set
	 */
	public static String getSpareDomain(Context context) {
		// Another component can write these same preference file and key to change the domain;
		// when the key is missing the null default is returned.
		return context.getSharedPreferences("excl_lb_domain", Context.MODE_PRIVATE)
				.getString("spareDomain", null);
	}

	/**
	 * @return	the client channel id, read through the context held
	 */
	public String getClientChId() {
		// With no context set, getMetaData throws a NullPointerException inside its try, which is
		// caught there, so this returns null.
		return getMetaData(context, "client_chid");
	}

	/**
	 * aapt stores a value that looks like a number as an Integer: it is read as text whatever its
	 * type.
	 */
	private static String getMetaData(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Returns null both when the package has no meta-data bundle and when the key is
			// absent.
			if (info.metaData != null && info.metaData.get(name) != null) {
				// For example, an Integer 1001 stored under the key comes back as "1001".
				return String.valueOf(info.metaData.get(name));
			}
		} catch (Exception e) {
			// Any failure is only logged at debug level and ends in the null below, including an
			// unknown package name or a null context.
			Log.d("GameUtilBuild", "no meta-data " + name);
		}
		return null;
	}

	/**
	 * @return	the game's context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * @param context	the game's context
	 */
	public void setContext(Context context) {
		this.context = context;
	}
}

/*
 * Hooks for Cocos file lookups that run before a path check, after the check, and after data
 * loading. Each hook reads the record-mode flag on the shared singleton. In record mode, files are
 * reported through BwbxUtil.doRecord. Outside record mode, paths that BwbxUtil.missingHit matches
 * are redirected to, or answered from, BwbxUtil.getMissingFile. setRecordMode switches every hook
 * at once.
 */
package com.galtenor.kxqp.sdk.bwbx;

import android.util.Log;

/**
 * cocos plug
 */
public class BwbxCocos {
	/** tag  */
	public static final String TAG 		= "BwbxCocos";
	/** 单例对象 */
	private static BwbxCocos 	instance= null;
	/** 是否 record mode */
	private boolean		recordMode	= false;
	
	/**
	 * 获取单例对象
	 * @return
	 */
	public static BwbxCocos getInstance() {
		// Locking on the class ensures threads racing on first use still create only one instance;
		// every call takes the lock.
		synchronized (BwbxCocos.class) {
			if (instance == null) {
				instance = new BwbxCocos();
			}
			return instance;
		}
	}
	
	/**
	 * 绝对路径检查完毕之后要做的一些后续处理
	 * @param isFileExist	绝对路径检查是否存在（检查到了）的结果
	 * @param absFilePath	绝对路径
	 * @return
	 */
	public static boolean postCheckProcess(boolean isFileExist, String absFilePath) {
		Log.d(TAG, "postCheckProcess filename=" + absFilePath + ", old found=" + isFileExist);
		boolean fileExist = isFileExist;
		
		// A null path skips both branches, so the caller's original result comes back unchanged.
		if (null != absFilePath) {
			BwbxCocos bc = BwbxCocos.getInstance();
			// Example: "res/a.png" not found, not recording and matched by missingHit makes this
			// return true; paths starting with '/' are never overridden.
			if (!isFileExist && !bc.isRecordMode() && absFilePath.charAt(0) != '/'
					&& BwbxUtil.missingHit(absFilePath)) {
				//如果“绝对路径检查”不存在，并且不是录制模式，并且文件不是绝对路径，
				//并且命中了BwbxUtil中某个特征配置
				fileExist = true;
			} else if (isFileExist && bc.isRecordMode()) {
				//绝对路径检查是否存在，并且是录制模式
				Log.d(TAG, "postCheckProcess doRecord");
				BwbxUtil.doRecord(absFilePath);
			}
		}

		return fileExist;
	}
	
	/**
	 * 节点获取到绝对路径而且绝对路径检查存在之后加载资源的后续处理
	 * @param isFileExist				是否存在（已找到）
	 * @param absFileName				绝对路径
	 * @return
	 */
	public static byte[] postDataProcess(boolean isFileExist, String absFileName) {
		try {
			Log.d(TAG, "postDataProcess filename=" + absFileName + " found=" + isFileExist);
			BwbxCocos bc = BwbxCocos.getInstance();
			
			// On a relative missing hit the bytes come from the substitute path; any exception,
			// including a null name, is caught and ends in null.
			if (!isFileExist && !bc.isRecordMode() && absFileName.charAt(0) != '/'
					&& BwbxUtil.missingHit(absFileName)) {
				//如果“加载资源”不存在，并且不是录制模式，并且文件不是绝对路径，
				//并且命中了BwbxUtil中某个特征配置
				return BwbxUtil.toByteArray(BwbxUtil.getMissingFile(absFileName));
			} else if (isFileExist && bc.isRecordMode()) {
				//加载资源是存在的，并且是录制模式，报告录制
				Log.d(TAG, "postDataProcess doRecord");
				BwbxUtil.doRecord(absFileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A null result means no substitute data was produced.
		return null;
	}
	
	/**
	 * 根据绝对路径检查绝都路径检查是否存在之前的一些预检查处理
	 * @param absFileName	绝对路径
	 * @return 处理完毕之后的绝对路径
	 * 文件检查的时候要做的一些处理
	 */
	public static String preFileProcess(String absFileName) {
		Log.d(TAG, "preFileProcess filename=" + absFileName);
		BwbxCocos bc = BwbxCocos.getInstance();
		
		// Unlike the other hooks, there is no '/' test here, and record mode records every path
		// whether or not it exists.
		if (!bc.isRecordMode() && BwbxUtil.missingHit(absFileName)) {
			//如果不是录制模式，并且命中了BwbxUtil中某个特征配置，获取丢失的路径
			absFileName = BwbxUtil.getMissingFile(absFileName);
		} else if (bc.isRecordMode()) {
			//是绝对路径检查是是录制模式，报告录制
			Log.d(TAG, "preFileProcess doRecord");
			BwbxUtil.doRecord(absFileName);
		}
		
		return absFileName;
	}
	
	/**
	 * @return	是否 record mode
	 */
	public boolean isRecordMode() {
		return recordMode;
	}
	
	/**
	 * @param recordMode	是否 record mode
	 */
	public void setRecordMode(boolean recordMode) {
		this.recordMode = recordMode;
	}
}

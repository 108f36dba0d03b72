/*
 * Fetches game asset files that are missing from the local cache on demand. getMissingFile maps a
 * name to a path under the platform's obb cache directory and, if the file is absent, calls
 * downloadMissingFile. That method downloads into a ".dl" temporary file, checks it against the
 * MD5 list that init loads from origFiles.txt, and renames it into place. downloadFileHttp first
 * tries to extract the entry from a full resource zip registered by setFull, otherwise streams it
 * over HTTP, and returns the byte count or a negative error code. Requests for the same name share
 * one download through downloadingNames and downloadLock, and failed attempts broadcast a retry
 * query and block until userRetry is called. init must run first, because every path reads
 * appContext, platformPackageName and thirdPackageName.
 */
package com.galtenor.kxqp.sdk.bwbx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.util.Xml;

import com.galtenor.kxqp.sdk.GameUtilBuild;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class BwbxUtil {

	public static final String ACTION_PLAT_DO = "com.galtenor.open.action.PLAT_DO";
	/**
	 * Suffix appended to platformPackageName to form a broadcast action; downloadFileHttp sends it
	 * with type ACTION_TYPE_PROGRESS when the progress display should appear.
	 */
	public static final String ACTION_QUERY_USER = ".action.QUERY_USER";
	public static final String ACTION_FINISHED = ".action.FINISHED";
	public static final String ACTION_PRE_FETCH = ".action.PRE_FETCH";
	public static final String ACTION_USER_ACTION = ".action.USER_ACTION";
	public static final String ACTION_USER_RETRY = ".action.USER_RETRY";
	/**
	 * Suffix for the broadcast downloadMissingFile sends after a failed attempt, with the result
	 * code in the "errcode" extra; the download thread then blocks until userRetry is called.
	 */
	public static final String ACTION_QUERY_RETRY = ".action.QUERY_RETRY";

	/**
	 * Intent extra keys; ACTION_PROGRESS carries the progress value, which is 1 in the only shown
	 * sender.
	 */
	public static final String ACTION_TYPE = "type";
	public static final String ACTION_DATA = "data";
	public static final String ACTION_PROGRESS = "progress";

	/**
	 * Codes carried in the ACTION_TYPE extra and passed as userAction's type; userAction acts only
	 * on ACTION_TYPE_QUERY.
	 */
	public static int ACTION_TYPE_QUERY = 1;                //询问用户，进行博文无忧联网补下
	public static int ACTION_TYPE_PROGRESS = 2;              //下载进度
	public static int ACTION_TYPE_DOWNLOAD_FULL = 3;         //正在下载资源包全量
	public static int ACTION_TYPE_CHECK_FOREGROUND = 4;      //检查是否还在前台
	public static int ACTION_TYPE_CANCEL_CHECK_FOREGROUND = 5;   //取消检查前台
	public static int ACTION_TYPE_CLEAN_EXIT = 6;            //清除资源
	public static int ACTION_TYPE_DOWNLOAD_MISSING = 7;      //下载缺失文件(非资源包全量)
	public static int ACTION_TYPE_SWITCH_FULL = 8;

	/**
	 * Set by init and used for connectivity checks, broadcasts, preferences and asset reads, so
	 * every other entry point depends on init having run.
	 */
	static Context appContext;
	static String platformPackageName;
	private static String thirdPackageName;
	/**
	 * zipFile and fullVer are assigned together by setFull; a non-null fullVer makes
	 * downloadFileHttp try the zip before the network.
	 */
	private static ZipFile zipFile = null;
	private static String fullVer = null;
	/**
	 * Path of the file most recently requested; downloads whose path starts with it (its ".dl"
	 * temp file) are allowed to raise the progress display.
	 */
	private static String targetFilePath = null;
	/**
	 * Names currently being downloaded, guarded by downloadLock, so each name has at most one
	 * downloading thread.
	 */
	private static Set<String> downloadingNames = new HashSet<String>();
	private static String currentDownloadName = null;
	private static Object retryLock = new Object();
	private static Object downloadLock = new Object();

	/**
	 * Keys are asset paths from origFiles.txt and values are their MD5 hex strings, or null for
	 * lines without a hash; the key set also serves as the membership list for missingHit and
	 * doRecord.
	 */
	private static Map<String, String> fileMd5Map = new TreeMap<String, String>();
	private static boolean recordFlag = true;
	/**
	 * True while a thread waits on another thread's download of the same name; it lets any running
	 * download raise the progress display.
	 */
	private static boolean waitingForDownload = false;
	private static boolean debugEnabled = false;
	private static boolean pendingFlag = false;

	private static int versionCode = 0;
	private static String channelId = null;
	/**
	 * Cached download base ending in '/', resolved once by downloadMissingFile and not cleared
	 * afterwards.
	 */
	private static String baseUrl = null;

	private static int stateIdle = 0, stateRunning = 1, stateRetry = 2;
	/**
	 * maxRetryCount is the total number of attempts, progressDelayMs the wait after the batch
	 * start before progress is shown, and batchSizeThreshold the 2 MiB of non-WiFi traffic after
	 * which message 2 is posted.
	 */
	private static int maxRetryCount = 3, progressDelayMs = 2000, batchSizeThreshold = 2 * 1024 * 1024;
    /**
     * Bytes received over non-WiFi networks; showDownloadMissingFull resets it.
     */
    static long downloadedBytes = 0;

	/**
	 * startTime marks the start of a batch of downloads and lastTime the end of the most recent
	 * download; their gap decides whether a new download joins the current batch.
	 */
	private static long startTime = 0, lastTime = 0;
	static boolean progressShown = false;
    /**
     * progressPending lets message 3 be posted only once per batch in full-zip mode; it is
     * re-armed whenever a new batch starts.
     */
    private static boolean reservedFlag = true, progressPending = true;
	private static Object userActionLock = new Object();
	/**
	 * Holds the param of the last ACTION_TYPE_QUERY userAction call; guarded by userActionLock.
	 */
	private static int userActionValue = 0;
	/**
	 * Number of userRetry calls not yet consumed, so a reply that arrives before the download
	 * thread starts waiting is not lost.
	 */
	private static int retryAnswers = 0;

    /**
     * Negative results of downloadFileHttp, kept apart from -1 (bad status or other failure) and
     * from byte counts, which are zero or more.
     */
    private static int errNoNetwork = -2, errNoSpace = -3, errIo = -4;

	/**
	 * Handler on the main looper, so the delayed messages 1, 2 and 3 posted by download threads
	 * run on the UI thread; each post first removes pending messages with the same what, so only
	 * the latest one is kept.
	 */
	private static Handler progressHandler = new QueryUserHandler(Looper.getMainLooper());

	/**
	 * Reads a whole file into memory and throws FileNotFoundException if it is absent; read errors
	 * are logged and rethrown, and the input stream is closed in finally.
	 */
	public static byte[] toByteArray(String filePath) throws IOException {

		File file = new File(filePath);
		if (!file.exists()) {
			throw new FileNotFoundException(filePath);
		}
		// Pre-sizing the buffer to the file length means it does not need to grow while reading.
		ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			int buf_size = 1024;
			byte[] buffer = new byte[buf_size];
			int len = 0;
			while (-1 != (len = in.read(buffer, 0, buf_size))) {
				bos.write(buffer, 0 , len);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} 
		finally {
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			bos.close();
		}
	}
	
	/**
	 * Downloads one file to filePath and returns the bytes written or a negative code:
	 * errNoNetwork when there is no connection or the host does not resolve, errNoSpace when
	 * Content-Length exceeds free space, errIo on timeouts, and -1 for a non-200 status or any
	 * other exception. Every exit updates lastTime and, if progress is showing, reschedules
	 * message 1 for 500 ms later, so back-to-back downloads cancel it and keep the display up.
	 */
	private static long downloadFileHttp(String filePath, String url) {
		Log.d("lbplatform BwbxUtil", "downloadFileHttp begin "+filePath);
		long total = 0;
        boolean nonWifiFlag = false;  // 是否非WiFi网络
		try {
			ConnectivityManager conMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = conMgr.getActiveNetworkInfo();
			// The method returns before touching the file when no connection is active, so a
			// previously downloaded file is kept.
			if (null == activeNetInfo || !activeNetInfo.isConnected() || !activeNetInfo.isAvailable()) {
	            lastTime = System.currentTimeMillis();

	            if (progressShown) {
	            	progressHandler.removeMessages(1);
	            	Message emsg = progressHandler.obtainMessage(1);
	            	progressHandler.sendMessageDelayed(emsg, 500);
	            }

			    if (debugEnabled) {
			    	Log.d("lbplatform BwbxUtil", "full="+fullVer+", time="+(lastTime-startTime));
			    }

			    if (total < 0) {
			    	Log.d("lbplatform BwbxUtil", "url="+url);
			    }
            	Log.d("lbplatform BwbxUtil", "downloadFileHttp end "+filePath+", total="+total+", progress="+progressShown+", full="+fullVer);
			    return errNoNetwork;
			}

			// Only traffic on non-WiFi networks counts toward downloadedBytes and the
			// batchSizeThreshold message.
			if (activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI) {
				nonWifiFlag = true;
			}

			long curTime = System.currentTimeMillis();
			// A download starting more than 3000 ms after the last one ended opens a new batch.
			// For example, lastTime 10000 and curTime 14000 reset startTime and progressPending;
			// curTime 12000 stays in the batch and only removes the pending message 1.
			if (curTime-lastTime > 3000) {
				startTime = curTime;
				progressPending = true;
				Log.d("lbplatform BwbxUtil", "startTime="+startTime);
			}
			else {
				Log.d("lbplatform BwbxUtil", "remove hide progress");
				progressHandler.removeMessages(1);
			}
			// Within 500 ms of the previous download, pending messages 2 and 3 are dropped as
			// well, since this download continues the same run.
			if (curTime-lastTime < 500) {
				Log.d("lbplatform BwbxUtil", "remove dload full");
				progressHandler.removeMessages(2);
				progressHandler.removeMessages(3);
			}

			// Parent directories are created and a leftover file at this path is removed before
			// either source writes to it.
			File file = new File(filePath); 
        	file.getParentFile().mkdirs();
        	if (file.exists()) {
        		Log.d("lbplatform BwbxUtil", "delete existed "+filePath);
        		file.delete();
        	}

			if (fullVer != null) {  // 从全量包中读取
				try {
					// Derives the zip entry name from the temp path. For example,
					// ".../cacheFiles/g/assets/ui/a.png.dl" gives the index just past "/assets"
					// and strips the last extension, giving "assets/ui/a.png"; with no "/assets/"
					// the index becomes 0 and the whole path is used.
					int nPos = filePath.indexOf("/assets/")+1;
					String entryName = filePath.substring(nPos, filePath.lastIndexOf('.'));
					Log.d("lbplatform BwbxUtil", "entryName="+entryName);

					// If the entry is absent or unreadable, the read fails and the catch below
					// falls through to the HTTP download.
					ZipEntry zipEntry = zipFile.getEntry(entryName);
					file.getParentFile().mkdirs();
					OutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
					InputStream in = new BufferedInputStream(zipFile.getInputStream(zipEntry));
						
					byte[] buffer = new byte[1024];
					int len = 0;
					while (true) {
						len = in.read(buffer, 0, 1024);
						if (len == -1)
							break;
						bos.write(buffer, 0, len);
					}
					// The result is the entry's declared size, not a byte count; ZipEntry.getSize
					// may be -1 when the size is unknown.
					total = zipEntry.getSize();
					in.close();
					bos.flush();
					bos.close();

					// 校验md5
					if (checkMd5(entryName, filePath)) {
						// The file came from the zip and its hash matches, so the network is never
						// used for it.
						lastTime = System.currentTimeMillis();
						if (progressShown) {
							progressHandler.removeMessages(1);
							Message emsg = progressHandler.obtainMessage(1);
							progressHandler.sendMessageDelayed(emsg, 500);
						}

						if (debugEnabled) {
							Log.d("lbplatform BwbxUtil", "full="+fullVer+", time="+(lastTime-startTime));
						}

						if (total < 0) {
							Log.d("lbplatform BwbxUtil", "url="+url);
						}
						Log.d("lbplatform BwbxUtil", "downloadFileHttp end "+filePath+", total="+total+", progress="+progressShown+", full="+fullVer);
						return total;
					}
            		// A hash mismatch discards the extracted file and falls back to HTTP.
            		total = 0;
            		file.delete();
				}
				catch (Exception ex) {
					Log.d("lbplatform BwbxUtil", "extract failed:"+zipFile.getName());
					ex.printStackTrace();
				}
			}

			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setConnectTimeout(30*1000);
        	urlConnection.setReadTimeout(30*1000);
            // Asking for an uncompressed body keeps getContentLength equal to the bytes that will
            // be written, which the free-space check relies on.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");

            // getContentLength is -1 when the server sends no length, and that always passes the
            // free-space check.
            int len = urlConnection.getContentLength();
            // The target file was just deleted, so getFreeSpace measures its parent directory.
            if (len > getFreeSpace(filePath)) {
            	lastTime = System.currentTimeMillis();

            	if (progressShown) {
            		progressHandler.removeMessages(1);
            		Message emsg = progressHandler.obtainMessage(1);
            		progressHandler.sendMessageDelayed(emsg, 500);
            	}

            	// total is still 0 on this path, so the counter is unchanged, but a threshold that
            	// was already reached still reposts message 2.
            	if (nonWifiFlag && total > 0) downloadedBytes += total;
            	if (nonWifiFlag && downloadedBytes >= batchSizeThreshold) {
            		progressHandler.removeMessages(2);
            		Message emsg2 = progressHandler.obtainMessage(2);
            		progressHandler.sendMessageDelayed(emsg2, 3000);
            	}
 	            
            	if (debugEnabled) {
            		Log.d("lbplatform BwbxUtil", "full="+fullVer+", time="+(lastTime-startTime));
            	}

            	if (total < 0) {
            		Log.d("lbplatform BwbxUtil", "url="+url);
            	}
            	Log.d("lbplatform BwbxUtil", "downloadFileHttp end "+filePath+", total="+total+", progress="+progressShown+", full="+fullVer);
            	return errNoSpace;
            }

            int retCode = urlConnection.getResponseCode();
            if (retCode == HttpURLConnection.HTTP_OK) {
            	byte[] buffer = new byte[8192];
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());  
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file));  
		    	
				while (true) {  
					int count = in.read(buffer);  
					if (count == -1)
						break;
					// Progress is raised when this is the requested file, or another caller is
					// waiting, and at least progressDelayMs (2000 ms) has passed since startTime.
					// In full-zip mode message 3 is posted once per batch; otherwise one PROGRESS
					// broadcast is sent and progressShown blocks further broadcasts until
					// hideProgress.
					if ((waitingForDownload || filePath.startsWith(targetFilePath))
                            && !progressShown && (System.currentTimeMillis()-startTime >= progressDelayMs)) {
						if (fullVer != null) {
							if (progressPending) {
								progressPending = false;
							    progressHandler.removeMessages(3);
						    	Message emsg2 = progressHandler.obtainMessage(3);
					            progressHandler.sendMessageDelayed(emsg2, 0);
							}
						}
						else {
							// A pending message 2 is removed before the progress broadcast is
							// sent.
							progressHandler.removeMessages(2);
						    Intent intent = new Intent(platformPackageName+ACTION_QUERY_USER);
                		    intent.putExtra(ACTION_TYPE, ACTION_TYPE_PROGRESS);
                		    intent.putExtra(ACTION_PROGRESS, 1);
                		    appContext.sendBroadcast(intent);
                		    progressShown = true;
						}
					}
					total += count;
					out.write(buffer, 0, count);  
				}

				in.close();
				out.flush();
				out.close();
            }
            else {
            	Log.d("lbplatform BwbxUtil", "retCode="+retCode);
            	// A non-200 status writes nothing and reports -1, so the caller treats it as a
            	// failed attempt.
            	total = -1;
            }

			urlConnection.disconnect();
            // lastTime is stamped at the end so the next call can measure the 500 ms and 3000 ms
            // gaps from here.
            lastTime = System.currentTimeMillis();
            if (progressShown) {
            	progressHandler.removeMessages(1);
            	Message emsg = progressHandler.obtainMessage(1);
            	progressHandler.sendMessageDelayed(emsg, 500);
            }

			// Only successful non-WiFi byte counts are added; once the running total reaches 2
			// MiB, message 2 is posted 3000 ms later, replacing any earlier one.
			if (nonWifiFlag && total > 0) downloadedBytes += total;
			if (nonWifiFlag && downloadedBytes >= batchSizeThreshold) {
				progressHandler.removeMessages(2);
			    Message emsg2 = progressHandler.obtainMessage(2);
				progressHandler.sendMessageDelayed(emsg2, 3000);
			}

			if (debugEnabled) {
				Log.d("lbplatform BwbxUtil", "full="+fullVer+", time="+(lastTime-startTime));
			}
            
            if (total < 0) {
            	Log.d("lbplatform BwbxUtil", "url="+url);
            }
        }
        catch (ConnectTimeoutException ce) {
        	ce.printStackTrace();
        	// Timeouts are reported as errIo, which reaches the retry broadcast as the "errcode"
        	// extra.
        	total = errIo;

        	lastTime = System.currentTimeMillis();
        	if (progressShown) {
        		progressHandler.removeMessages(1);
        		Message emsg = progressHandler.obtainMessage(1);
        		progressHandler.sendMessageDelayed(emsg, 500);
        	}

        	if (nonWifiFlag && total > 0) downloadedBytes += total;
        	if (nonWifiFlag && downloadedBytes >= batchSizeThreshold) {
        		progressHandler.removeMessages(2);
        		Message emsg2 = progressHandler.obtainMessage(2);
        		progressHandler.sendMessageDelayed(emsg2, 3000);
        	}

        	if (debugEnabled) {
        		Log.d("lbplatform BwbxUtil", "full="+fullVer+", time="+(lastTime-startTime));
        	}

        	if (total < 0) {
        		Log.d("lbplatform BwbxUtil", "url="+url);
        	}
        }
        catch (SocketTimeoutException se) {
        	se.printStackTrace();
        	total = errIo;
            
        	lastTime = System.currentTimeMillis();
        	if (progressShown) {
        		progressHandler.removeMessages(1);
        		Message emsg = progressHandler.obtainMessage(1);
        		progressHandler.sendMessageDelayed(emsg, 500);
        	}

        	if (nonWifiFlag && total > 0) downloadedBytes += total;
			if (nonWifiFlag && downloadedBytes >= batchSizeThreshold) {
				progressHandler.removeMessages(2);
				Message emsg2 = progressHandler.obtainMessage(2);
			    progressHandler.sendMessageDelayed(emsg2, 3000);
			}

			if (debugEnabled) {
				Log.d("lbplatform BwbxUtil", "full="+fullVer+", time="+(lastTime-startTime));
			}
            
            if (total < 0) {
            	Log.d("lbplatform BwbxUtil", "url="+url);
            }
        }
        catch (UnknownHostException uhe) {
        	uhe.printStackTrace();
        	// An unresolvable host is reported the same way as a missing connection.
        	total = errNoNetwork;

        	lastTime = System.currentTimeMillis();
        	if (progressShown) {
        		progressHandler.removeMessages(1);
        		Message emsg = progressHandler.obtainMessage(1);
        		progressHandler.sendMessageDelayed(emsg, 500);
        	}

        	if (nonWifiFlag && total > 0) downloadedBytes += total;
        	if (nonWifiFlag && downloadedBytes >= batchSizeThreshold) {
        		progressHandler.removeMessages(2);
        		Message emsg2 = progressHandler.obtainMessage(2);
        		progressHandler.sendMessageDelayed(emsg2, 3000);
        	}

        	if (debugEnabled) {
        		Log.d("lbplatform BwbxUtil", "full="+fullVer+", time="+(lastTime-startTime));
        	}

        	if (total < 0) {
        		Log.d("lbplatform BwbxUtil", "url="+url);
        	}
        }
        catch (Exception e) {
        	e.printStackTrace();
        	// Any other failure, including one in the middle of the stream, reports -1; a partial
        	// file may remain at filePath, but the caller only renames after a positive result and
        	// a hash check.
        	total = -1;
            
        	lastTime = System.currentTimeMillis();
        	if (progressShown) {
        		progressHandler.removeMessages(1);
        		Message emsg = progressHandler.obtainMessage(1);
        		progressHandler.sendMessageDelayed(emsg, 500);
        	}

        	if (nonWifiFlag && total > 0) downloadedBytes += total;
			if (nonWifiFlag && downloadedBytes >= batchSizeThreshold) {
				progressHandler.removeMessages(2);
				Message emsg2 = progressHandler.obtainMessage(2);
				progressHandler.sendMessageDelayed(emsg2, 3000);
			}

			if (debugEnabled) {
				Log.d("lbplatform BwbxUtil", "full="+fullVer+", time="+(lastTime-startTime));
			}

			if (total < 0) {
				Log.d("lbplatform BwbxUtil", "url="+url);
			}
        }
        
    	Log.d("lbplatform BwbxUtil", "downloadFileHttp end "+filePath+", total="+total+", progress="+progressShown+", full="+fullVer);
		return total;
	}
	
	/**
	 * Makes sure fileName exists at its cache path and returns that path, or the empty string
	 * after maxRetryCount failed attempts. A caller that finds the name already being downloaded
	 * waits and gets the path back without any check of its own.
	 */
	private static String downloadMissingFile(String fileName) {
		long result = 0;
    	String targetFilePath = new StringBuffer(getSdPath()).append("/Android/obb/").append(platformPackageName)
				.append("/cacheFiles/").append(thirdPackageName).append('/').append(fileName).toString();
		BwbxUtil.targetFilePath = targetFilePath;  // the file asked for last, read by downloadFileHttp

    	// The base URL is resolved in order: the cached field, the "baseUrl" preference, the
    	// server through fetchBaseUrl, then a built default.
    	if (baseUrl == null) {
		    SharedPreferences spf = appContext.getSharedPreferences("excl_lb_domain",
				    Context.MODE_PRIVATE);
			baseUrl = spf.getString("baseUrl", null);
    	}
		if (baseUrl == null) {
			fetchBaseUrl();
        }
        if (baseUrl == null) {
            String baseUrlStr = "http://cdn.resource-host.example/gameres/";
            // The default base is a fixed host followed by the main channel, versionCode and
            // assets version, each ending in '/', so the encoded fileName can be appended
            // directly.
            baseUrl = new StringBuffer(baseUrlStr).append(GameUtilBuild.getApkMainCh(appContext)).append('/')
                    .append(versionCode).append('/').append(getAssetsVersion()).append('/').toString();
            Log.d("lbplatform BwbxUtil", "fallback to default baseUrl="+baseUrl);
        }

		// For example, "assets/ui/my icon.png" is appended as "assets/ui/my%20icon.png".
		String downloadUrl = new StringBuffer(baseUrl).append(encodeUrl(fileName)).toString();

		Log.d("lbplatform BwbxUtil", "before downloadMissing");
		// Checking and claiming the name under one lock ensures that exactly one thread downloads
		// each name while the others wait.
		synchronized (downloadLock) {
			if (downloadingNames.contains(fileName)) {
				Log.d("lbplatform BwbxUtil", "already downloading "+fileName);
				waitingForDownload = true;
				try {
					while (downloadingNames.contains(fileName)) downloadLock.wait();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				// The waiting thread returns as soon as the other thread removes the name, whether
				// that download succeeded or gave up.
				waitingForDownload = false;
				Log.d("lbplatform BwbxUtil", "download finished");
				return targetFilePath;
			}

			// The name is claimed before leaving the lock, so later callers see it and wait.
			downloadingNames.add(fileName);
		}

		int retryCount = maxRetryCount;
		// Downloading to a ".dl" temp file keeps partial data away from the target path, whose
		// existence getMissingFile uses as the success test.
		String tempFilePath = targetFilePath + ".dl";

		while (true) {
			result = BwbxUtil.downloadFileHttp(tempFilePath, downloadUrl);  // 文件下载到本地

			// A positive size and a matching hash are both required; names with no recorded hash
			// pass the hash check.
			if (result > 0 && checkMd5(fileName, tempFilePath)) {
				File file = new File(tempFilePath);
				// A failed rename counts as a failed attempt and goes on to the retry logic.
				if (file.renameTo(new File(targetFilePath))) {
					// 下载完成，返回结果
					break;
				}
			}

			// With maxRetryCount 3, the first failure leaves 2 and the second leaves 1, each
			// followed by a retry prompt, and the third failure reaches 0 and gives up, so there
			// are at most three attempts and two prompts.
			if (--retryCount <= 0) {
				Log.d("lbplatform BwbxUtil", "downloadMissing hit MAX_RETRY_COUNT, ignore");
				// The empty string goes only to this local variable and the return value; the
				// static targetFilePath keeps the requested path.
				targetFilePath="";
				break;
			}

			Intent intent = new Intent(platformPackageName+ACTION_QUERY_RETRY);  // 通知第三方
			intent.putExtra("errcode", result);
			appContext.sendBroadcast(intent);  // call userRetry when user chooses
			synchronized (retryLock) {
				try {
					Log.d("lbplatform BwbxUtil", "before retry...");
					while (retryAnswers == 0) retryLock.wait();
					// Each attempt consumes one userRetry reply, then pauses 3000 ms before
					// downloading again.
					retryAnswers--;
					Thread.sleep(3000);
					Log.d("lbplatform BwbxUtil", "after retry...");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Releasing the name and waking every waiter happens on both success and give-up, so
		// waiting callers never stay blocked on a finished name.
		synchronized (downloadLock) {
			downloadingNames.remove(fileName);
			downloadLock.notifyAll();
		}
		return targetFilePath;
	}
	
	/**
	 * URL-encodes each '/'-separated segment on its own so the slashes survive, then turns
	 * URLEncoder's '+' for a space into %20. For example, "a/my file+1.png" becomes
	 * "a/my%20file%2B1.png", since a literal '+' is already encoded as %2B. String.split drops
	 * trailing empty parts, so a trailing '/' is lost.
	 */
	private static String encodeUrl(String url) {
		String[] parts = url.split("/");  // split on / only
		StringBuffer buffer = new StringBuffer();
		if (parts.length > 0) {
			try {
				buffer.append(URLEncoder.encode(parts[0], "UTF-8"));
				for (int index=1; index < parts.length; index++) {
					buffer.append("/");
					buffer.append(URLEncoder.encode(parts[index], "UTF-8"));
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (debugEnabled) {
			Log.d("lbplatform BwbxUtil", "encodeURL="+buffer.toString());
		}
		
		return buffer.toString().replaceAll("\\+", "%20");
	}
    
    /**
     * Returns true when no hash is recorded for infile (unknown names or lines without a hash) or
     * when outfile's MD5 matches; a missing outfile computes to null and fails when a hash is
     * expected.
     */
    private static boolean checkMd5(String infile, String outfile) {
    	boolean isMatch = true;
    	String origMd5 = fileMd5Map.get(infile);
    	if (origMd5 != null) {
    		String realMd5 = computeMd5(outfile);
    		if (!origMd5.equals(realMd5)) {
    			isMatch = false;
    			Log.d("lbplatform BwbxUtil", "md5="+origMd5+", real="+realMd5);
    		}
    	}

    	return isMatch;
    }
    
    /**
     * Returns the lowercase 32-character MD5 hex of the file, or null when the name is empty, the
     * file does not exist or reading fails.
     */
    private static String computeMd5(String fileName) {
    	String result = null;
    	
        if (fileName != null && fileName.length() != 0) {
            File file = new File(fileName);
            if(file.exists()) {
                try {
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    byte[] buf = new byte[1024];
                    int len = 0;
                    FileInputStream fis = new FileInputStream(file);
                    while (-1 != (len = fis.read(buf, 0, 1024))) {
                        messageDigest.update(buf, 0, len);
                    }
                    fis.close();
                    byte[] bytes = messageDigest.digest();
                    StringBuffer strBuffer = new StringBuffer();
                    for (int i = 0; i < bytes.length; i++) {
                        // Adding 0x100 makes every byte three hex digits and substring(1) keeps
                        // the last two, so leading zeros survive: 0x0a becomes "10a" and then
                        // "0a".
                        strBuffer.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
                    }
                    result = strBuffer.toString();
                } 
                catch (Exception ex) {
                	ex.printStackTrace();
                }
            }
        }
        
        return result;
    }
	
	/**
	 * Appends a requested asset path to fileSet.txt at the external storage root when the MD5 list
	 * lacks it, adding the same "assets/" prefix to relative names as getMissingFile and
	 * missingHit.
	 */
	public static void doRecord(String missingFile) {
		Log.d("lbplatform BwbxUtil", "doRecord enter");
        if (missingFile.charAt(0) != '/' && !missingFile.startsWith("assets/"))
        	missingFile = "assets/"+missingFile;
		// Names are not deduplicated against the file, so repeated requests append repeated lines.
		if (!fileMd5Map.containsKey(missingFile)) {
			Log.d("lbplatform BwbxUtil", "doRecord 1s");
			try {
				BufferedWriter out = new BufferedWriter(new FileWriter(getSdPath()+"/fileSet.txt", true));
                out.write(missingFile);
                out.newLine();
				out.flush();
				out.close();
			}
			catch (Exception ex) {
				Log.d("lbplatform BwbxUtil", "doRecord exception");
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Asks the asset-URL service for a base URL, up to three times, while holding the class lock,
	 * so concurrent callers do not query in parallel and a later caller sees a value already
	 * found. A non-empty result is saved to the excl_lb_domain preferences, where
	 * downloadMissingFile looks first on later runs.
	 */
	static void fetchBaseUrl() {
		synchronized (BwbxUtil.class) {
			int reTry = 0;
			while (reTry++ < 3) {
				// The loop stops as soon as a base URL exists, including one set by an earlier
				// caller.
				if (baseUrl != null) break;

				try {
                    GameUtilBuild gMgr = GameUtilBuild.getIntance();
                    // A configured spare domain replaces the default host in the request.
                    String spareDomainStr = GameUtilBuild.getSpareDomain(gMgr.getContext());
                    String baseUrlStr = "http://sdk.resource-host.example/getsdkassetsurl.php";
                    if (spareDomainStr != null && spareDomainStr.length() > 0) {
                        baseUrlStr = new StringBuilder("http://sdk.").append(spareDomainStr)
                                .append("/getsdkassetsurl.php").toString();
                    }
					StringBuilder urlBuf = new StringBuilder(baseUrlStr).append("?")
							.append("chid=").append(GameUtilBuild.getApkMainCh(appContext))
							.append("&vercode=").append(versionCode)
                            .append("&cpmeta=").append(gMgr.getClientChId())
                            .append("&assetsver=").append(getAssetsVersion());
					String requrl = urlBuf.toString();
					HttpGet request = new HttpGet(requrl);
					Log.d("lbplatform BwbxUtil", "getResourceBase URL:"+requrl+", retry="+reTry);
					
					HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(request);
					int retCode = response.getStatusLine().getStatusCode();
					if (retCode == HttpStatus.SC_OK) {
						String xmlStr = EntityUtils.toString(response.getEntity());
						// An empty response body ends the method at once, with no further tries.
						if (xmlStr == null || xmlStr.length() == 0) return;
						
						XmlPullParser parser = Xml.newPullParser();
						parser.setInput(new StringReader(xmlStr));
						// Scans the XML reply for "uinfo" start tags; if several appear, the last
						// one's url attribute wins.
						for (int eventType=parser.getEventType(); eventType!=XmlPullParser.END_DOCUMENT; eventType=parser.next()) {
							switch (eventType) {
							case XmlPullParser.START_TAG:
								if (parser.getName().equalsIgnoreCase("uinfo")) {
									baseUrl = parser.getAttributeValue(null, "url");
								}
								break;
							}
						}
						
					}
					else {
						Log.d("lbplatform BwbxUtil", "retCode="+retCode);
					}
					
					Log.d("lbplatform BwbxUtil", "baseUrl="+baseUrl);
                    if (baseUrl != null && baseUrl.length() > 0) {
                        SharedPreferences spf = appContext.getSharedPreferences("excl_lb_domain",
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("baseUrl", baseUrl);
                        editor.commit();
                    }
				}
				catch (Exception ef) {
					// A failed request or parse counts as one of the three tries.
					ef.printStackTrace();
				}
			}
		}
	}
	
	private static String getAssetsVersion() {  // 获取asset_ver全量包版本
		// assets version
		AssetManager amgr = appContext.getAssets();
		// "0" is returned if origFilesVer.txt cannot be opened; an empty file makes readLine
		// return null, and that is returned.
		String assetsVersion = "0";
		try {
			InputStreamReader insr = new InputStreamReader(amgr.open("origFilesVer.txt"), "UTF-8");
			BufferedReader bfr = new BufferedReader(insr);
			assetsVersion = bfr.readLine();
			insr.close();
			Log.d("lbplatform BwbxUtil", "assetsVersion="+assetsVersion);
		}
		catch (IOException ixe) {
			ixe.printStackTrace();
		}
		return assetsVersion;
	}
	
	/**
	 * Returns free bytes on the volume holding filePath. On Froyo and older it multiplies StatFs
	 * counts, so 1000 free blocks of 4096 bytes give 4,096,000; on newer releases it asks the
	 * directory, using the parent when the path is not a directory.
	 */
	public static long getFreeSpace(String filePath) {
		long freeSpace = 0;
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			StatFs sf = new StatFs(filePath);
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			freeSpace = availCount*blockSize;
		}
		else {
			File file = new File(filePath);
			if (!file.isDirectory()) file = file.getParentFile();
			freeSpace = file.getFreeSpace();
		}
		
		return freeSpace;
	}

	static void hideProgress() {
		// Clearing the flag lets the next qualifying download send the progress broadcast again.
		progressShown = false;
	}

	static void showDownloadMissingFull() {
		// Restarts the non-WiFi byte count, so message 2 is not posted again until another 2 MiB
		// has been received.
		downloadedBytes = 0;
	}

	public static String getFullVer() {
		return fullVer;
	}
	
	/**
	 * Returns the cache path for fileName whether or not the download succeeded, so callers must
	 * check that the file exists. For example, "ui/a.png" maps to
	 * "<sd>/Android/obb/<platform>/cacheFiles/<third>/assets/ui/a.png".
	 */
	public static String getMissingFile(String fileName) {
		// Absolute names and names already starting with "assets/" are left as they are, matching
		// the keys in fileMd5Map.
		if (fileName.charAt(0) != '/' && !fileName.startsWith("assets/"))
			fileName = "assets/"+fileName;
		String retFile = new StringBuffer(getSdPath()).append("/Android/obb/").append(platformPackageName)
				.append("/cacheFiles/").append(thirdPackageName).append("/").append(fileName).toString();
		// The download runs only when the target is absent, so a file already in the cache is
		// never hashed again.
		if (!new File(retFile).exists()) {
			downloadMissingFile(fileName);
		}
		
		Log.d("lbplatform BwbxUtil", "getMissingFile="+retFile+", exists="+new File(retFile).exists());

		return retFile;
	}
	
	public static String getPlatfromPackageName() {
		return platformPackageName;
	}
	
    public static String getSdPath() {
        File sddir = Environment.getExternalStorageDirectory();
        return sddir.getPath();
    }
    
    public static String getThirdPackageName() {
    	return thirdPackageName;
    }
    
    /**
     * Stores the context and names, loads the MD5 list once, switches record mode on when the list
     * is empty, and starts the worker thread on every call.
     */
    public static void init(Context gameActivity, String pkgName, String gamePkgName, String gameCh, int verCode) {
    	Log.d("lbplatform BwbxUtil", "init entered");
    	appContext = gameActivity;
    	platformPackageName = pkgName;
    	thirdPackageName = gamePkgName;
    	channelId = gameCh;
    	versionCode = verCode;
    	
		// The list is loaded only while the map is empty, so later init calls keep the first list.
		if (fileMd5Map.isEmpty() && appContext != null) {
	        try {
	        	BufferedReader in = new BufferedReader(new InputStreamReader(appContext.getResources().getAssets().open("origFiles.txt")));
	        	
	    		String line = null; // MD5 file_name
	    		while ((line = in.readLine()) != null) {
	    			String md5 = null;
	    			String fileName = line;
	    			int index = 0;
	    			int length = line.length();
	    			// A line counts as "hash name" only when its first space is at index 32, the
	    			// length of an MD5 hex, and is not the last character; any other line is
	    			// stored whole as a name with no hash, which checkMd5 accepts unchecked.
	    			if ((index = line.indexOf(' ')) == 32 && index != length-1) {
	    				fileName = line.substring(index+1);
	    				md5 = line.substring(0, index);
	    			}
	    			fileMd5Map.put(fileName, md5);
	    		}
	    		in.close();
	        }
	        catch (Exception ef) {
	        	ef.printStackTrace();
	        }
		}
        // Record mode is on when origFiles.txt is missing or empty, since no file list is
        // available to compare against.
        final boolean recordMode = fileMd5Map.isEmpty();
        BwbxCocos.getInstance().setRecordMode(recordMode);
        // GameUtilBuild is given this context only if it has none yet, because fetchBaseUrl reads
        // its context.
        if (GameUtilBuild.getIntance().getContext() == null) {
            GameUtilBuild.getIntance().setContext(appContext);
        }
        (new UtilWorkerThread()).start();
    }
    
    /**
     * True for every listed name, including those recorded without a hash.
     */
    public static boolean missingHit(String fileName) {
    	if (fileName.charAt(0) != '/' && !fileName.startsWith("assets/"))
    		fileName = "assets/"+fileName;
    	
    	return fileMd5Map.containsKey(fileName);
    }
    
    /**
     * fullVer is assigned only after the zip opens, so a non-null fullVer always comes with an
     * opened zipFile; a failed open leaves both fields unchanged.
     */
    public static void setFull(String full, String fullPath) {
    	try {
			zipFile = new ZipFile(fullPath);
			fullVer = full;
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }

	/**
	 * Stores param and wakes one thread waiting on userActionLock; types other than
	 * ACTION_TYPE_QUERY are ignored.
	 */
	public static void userAction(int type, int param) {
		if (type == ACTION_TYPE_QUERY) {
			synchronized (userActionLock) {
				userActionValue = param;
				userActionLock.notify();
			}
		}
	}
	
	/**
	 * Counts a reply before notifying, so one userRetry call releases exactly one waiting retry,
	 * even if it arrives before the download thread starts waiting.
	 */
	public static void userRetry() {
		synchronized (retryLock) {
			retryAnswers++;
			retryLock.notify();
		}
	}

}

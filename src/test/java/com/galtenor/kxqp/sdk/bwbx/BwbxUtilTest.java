/*
 * Tests the SDK from the outside. Before each test, the SDK's static state is cleared, the spare
 * domain is pointed at a local HTTP server that is started once, and a receiver is registered that
 * records the platform broadcasts. Only then is init called. Tests call the engine hooks either
 * directly or on their own threads through runAsEngine, which idles the main looper so the SDK's
 * posted messages and broadcasts get delivered. Each test then checks the request lines the server
 * printed, the broadcasts received and the files written.
 */
package com.galtenor.kxqp.sdk.bwbx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.galtenor.kxqp.sdk.GameUtilBuild;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the SDK does for its callers, through init as the platform calls it and the hooks as the
 * engine calls them, against the resource-server stand-in (stubs/ResourceServer.java).
 */
@RunWith(RobolectricTestRunner.class)
public class BwbxUtilTest {
	/**
	 * Prefix of the broadcast actions the receiver listens for; it also appears in the cache path
	 * under Android/obb.
	 */
	static final String PLATFORM = "com.example.platform";
	/**
	 * Stays 0 until startServer has read the port, so setUp starts the server only while this
	 * static is unset.
	 */
	static int port;
	/** the requests the stand-in had, one line each */
	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	Application context;
	/**
	 * Filled by the receiver only while the main looper is idled, so it is read only after
	 * runAsEngine has returned.
	 */
	final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		if (port == 0) {
			startServer();
		}
		// BwbxUtil keeps its state in statics, which outlive a test
		for (String name : new String[] {"baseUrl", "fullVer", "zipFile"}) {
			// The names must match BwbxUtil's private statics; if one is renamed, getDeclaredField
			// throws and every test fails here in setUp.
			Field field = BwbxUtil.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		BwbxUtil.progressShown = false;
		// Clears any context an earlier test left in the shared singleton.
		GameUtilBuild.getIntance().setContext(null);
		requests.clear();

		context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the domain is in place before init runs its lookup.
		context.getSharedPreferences("excl_lb_domain", Context.MODE_PRIVATE).edit()
				.putString("spareDomain", "localhost:" + port).commit();
		IntentFilter filter = new IntentFilter(PLATFORM + BwbxUtil.ACTION_QUERY_USER);
		filter.addAction(PLATFORM + BwbxUtil.ACTION_QUERY_RETRY);
		// Answering QUERY_RETRY with userRetry is what lets a failing download go on to its next
		// attempt instead of waiting.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
				if (intent.getAction().endsWith(BwbxUtil.ACTION_QUERY_RETRY)) {
					BwbxUtil.userRetry();
				}
			}
		}, filter, Context.RECEIVER_EXPORTED);
		// The version code 5 and the "demo" argument show up in the lookup query as vercode=5 and
		// cpmeta=cp_demo.
		BwbxUtil.init(context, PLATFORM, context.getPackageName(), "demo", 5);
	}

	@Test
	public void initReadsTheListAndTurnsRecordModeOff() {
		// A listed name matches with or without the assets/ prefix, and names containing spaces
		// match too.
		assertTrue(BwbxUtil.missingHit("res/b c.png"));
		assertTrue(BwbxUtil.missingHit("assets/res/a.png"));
		assertFalse(BwbxUtil.missingHit("res/other.png"));
		assertFalse(BwbxCocos.getInstance().isRecordMode());
	}

	@Test
	public void lookupSendsTheBuildValuesAndKeepsTheUrl() throws Exception {
		SharedPreferences prefs = context.getSharedPreferences("excl_lb_domain", Context.MODE_PRIVATE);
		String lookup = "GET /getsdkassetsurl.php?chid=1001&vercode=5&cpmeta=cp_demo&assetsver=3";
		// The lookup runs asynchronously, so this polls for up to about 10 s; a timeout is
		// reported by the assertions below, not by await.
		await(() -> prefs.getString("baseUrl", null) != null && requests.contains(lookup));
		// The server builds the URL from the Host header, so this value shows the lookup was sent
		// to sdk.localhost plus the port.
		assertEquals("http://sdk.localhost:" + port + "/files/", prefs.getString("baseUrl", null));
		assertTrue(requests.contains(lookup));
	}

	@Test
	public void preFileProcessDownloadsAListedFileOnly() throws Exception {
		// A listed file is downloaded and its cache path is returned; an unlisted name comes back
		// unchanged.
		String path = BwbxCocos.preFileProcess("res/b c.png");
		assertEquals(BwbxUtil.getSdPath() + "/Android/obb/" + PLATFORM
				+ "/cacheFiles/com.example.cocosgame/assets/res/b c.png", path);
		assertArrayEquals(served("b c.png"), Files.readAllBytes(Paths.get(path)));
		assertEquals("res/other.png", BwbxCocos.preFileProcess("res/other.png"));
	}

	@Test
	public void postHooksAnswerForAListedRelativeFileOnly() throws Exception {
		// Only listed, relative names are answered; an absolute path is refused even though it
		// ends in a listed name, and a true first argument makes postDataProcess return null.
		assertTrue(BwbxCocos.postCheckProcess(false, "res/a.png"));
		assertFalse(BwbxCocos.postCheckProcess(false, "res/other.png"));
		assertFalse(BwbxCocos.postCheckProcess(false, "/data/assets/res/a.png"));
		assertArrayEquals(served("a.png"), BwbxCocos.postDataProcess(false, "res/a.png"));
		assertNull(BwbxCocos.postDataProcess(true, "res/a.png"));
		assertNull(BwbxCocos.postDataProcess(false, "/data/assets/res/a.png"));
	}

	@Test
	public void recordModeListsTheUnlistedFilesUsed() throws Exception {
		// In record mode, names come back unchanged and fileSet.txt gains each unlisted name used,
		// with the assets/ prefix, in order of use; the listed a.png is not added.
		BwbxCocos.getInstance().setRecordMode(true);
		assertEquals("res/new.png", BwbxCocos.preFileProcess("res/new.png"));
		assertTrue(BwbxCocos.postCheckProcess(true, "res/checked.png"));
		assertFalse(BwbxCocos.postCheckProcess(false, "res/a.png"));
		assertNull(BwbxCocos.postDataProcess(true, "assets/res/a.png"));
		assertEquals(List.of("assets/res/new.png", "assets/res/checked.png"),
				Files.readAllLines(Paths.get(BwbxUtil.getSdPath(), "fileSet.txt")));
	}

	@Test
	public void failedDownloadsAskForRetryThriceThenGiveUp() throws Exception {
		// The array carries results out of the lambdas, which can only capture effectively final
		// locals.
		String[] paths = new String[2];
		runAsEngine(() -> paths[0] = BwbxUtil.getMissingFile("res/bad.png"));
		runAsEngine(() -> paths[1] = BwbxUtil.getMissingFile("res/gone.png"));
		// A path is still returned after giving up, but no file is written there.
		assertFalse(new File(paths[0]).exists());
		assertFalse(new File(paths[1]).exists());
		// a wrong MD5 reports the byte count, a file the server lacks -1
		List<Long> errcodes = received.stream().filter(i -> i.getAction().endsWith(BwbxUtil.ACTION_QUERY_RETRY))
				.map(i -> i.getLongExtra("errcode", 0)).collect(Collectors.toList());
		// Each file gets two QUERY_RETRY broadcasts, both answered by userRetry, and the third
		// failure ends it: three requests, as checked below.
		assertEquals(List.of(74L, 74L, -1L, -1L), errcodes);
		assertEquals(3, Collections.frequency(requests, "GET /files/assets/res/bad.png"));
		assertEquals(3, Collections.frequency(requests, "GET /files/assets/res/gone.png"));
	}

	@Test
	public void fullPackageServesFilesWithoutHttp() throws Exception {
		File zip = new File(context.getCacheDir(), "full.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("assets/res/a.png"));
			out.write(served("a.png"));
		}
		// Once a full package is set, listed files are read from the zip entry assets/res/a.png,
		// and the next assertion shows no HTTP request was made.
		BwbxUtil.setFull("7", zip.getPath());
		assertEquals("7", BwbxUtil.getFullVer());
		assertArrayEquals(served("a.png"), BwbxCocos.postDataProcess(false, "res/a.png"));
		assertFalse(requests.contains("GET /files/assets/res/a.png"));

		// a file the package lacks still comes over HTTP; slowly, it asks to switch to the package
		runAsEngine(() -> BwbxUtil.getMissingFile("res/big.png"));
		assertTrue(requests.contains("GET /files/assets/res/big.png"));
		// With a full package set, a slow download asks only to switch to it and sends no progress
		// broadcasts.
		assertEquals(List.of(BwbxUtil.ACTION_TYPE_SWITCH_FULL), queryUserTypes());
	}

	@Test
	public void slowDownloadShowsProgressThenHidesIt() throws Exception {
		runAsEngine(() -> BwbxUtil.getMissingFile("res/big.png"));
		// The first broadcast shows progress at 1 and the second hides it with -1.
		assertEquals(List.of(BwbxUtil.ACTION_TYPE_PROGRESS, BwbxUtil.ACTION_TYPE_PROGRESS), queryUserTypes());
		assertEquals(1, received.get(0).getIntExtra(BwbxUtil.ACTION_PROGRESS, 0));
		assertEquals(-1, received.get(1).getIntExtra(BwbxUtil.ACTION_PROGRESS, 0));
		assertFalse(BwbxUtil.progressShown);
	}

	@Test
	public void twoMegabytesOffWifiAskToDownloadTheMissingFiles() throws Exception {
		// Sets the counter 10 bytes short of 2 MiB (2097142), so downloading any file crosses the
		// threshold; after the query the counter is back at 0.
		BwbxUtil.downloadedBytes = 2 * 1024 * 1024 - 10;
		runAsEngine(() -> BwbxUtil.getMissingFile("res/a.png"));
		assertEquals(List.of(BwbxUtil.ACTION_TYPE_DOWNLOAD_MISSING), queryUserTypes());
		assertEquals(0, BwbxUtil.downloadedBytes);
	}

	@Test
	public void secondCallerWaitsForTheSameDownload() throws Exception {
		String[] paths = new String[3];
		// a file fetched while another downloads keeps its own path, as does the other
		runAsEngine(() -> paths[0] = BwbxUtil.getMissingFile("res/big.png"), () -> {
			await(() -> requests.contains("GET /files/assets/res/big.png"));
			paths[1] = BwbxUtil.getMissingFile("res/a.png");
		});
		assertArrayEquals(served("big.png"), Files.readAllBytes(Paths.get(paths[0])));
		assertArrayEquals(served("a.png"), Files.readAllBytes(Paths.get(paths[1])));

		// the second caller waits for the first download, also when another file came in between
		new File(paths[0]).delete();
		new File(paths[1]).delete();
		requests.clear();
		runAsEngine(() -> paths[0] = BwbxUtil.getMissingFile("res/big.png"), () -> {
			await(() -> requests.contains("GET /files/assets/res/big.png"));
			BwbxUtil.getMissingFile("res/a.png");
			// This second call on big.png comes back with the first caller's path, and only one
			// request is made for the file.
			paths[2] = BwbxUtil.getMissingFile("res/big.png");
		});
		assertEquals(paths[0], paths[2]);
		assertArrayEquals(served("big.png"), Files.readAllBytes(Paths.get(paths[2])));
		assertEquals(1, Collections.frequency(requests, "GET /files/assets/res/big.png"));
	}

	/**
	 * Runs the jobs on threads of their own, as the engine does, while the main looper delivers
	 * the SDK's messages and broadcasts (the receiver answers QUERY_RETRY with userRetry).
	 */
	private void runAsEngine(Runnable... jobs) throws Exception {
		List<Thread> threads = new ArrayList<Thread>();
		for (Runnable job : jobs) {
			threads.add(new Thread(job));
			threads.get(threads.size() - 1).start();
		}
		// Fails the test after 60 s of wall time if a job never ends, for example when a retry is
		// never answered.
		long deadline = System.currentTimeMillis() + 60000;
		while (threads.stream().anyMatch(Thread::isAlive)) {
			assertTrue("the engine's threads are stuck", System.currentTimeMillis() < deadline);
			// idleFor runs the looper messages due within 100 ms of Robolectric's clock, and the
			// sleep gives the real threads time to progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// A final 4 s of looper time delivers messages posted at the end or posted with a delay,
		// such as hiding the progress display.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	private List<Integer> queryUserTypes() {
		return received.stream().filter(i -> i.getAction().endsWith(BwbxUtil.ACTION_QUERY_USER))
				.map(i -> i.getIntExtra(BwbxUtil.ACTION_TYPE, 0)).collect(Collectors.toList());
	}

	private static byte[] served(String name) throws Exception {
		// This is the folder the server reads for the request path /files/assets/res/NAME, since
		// it serves files under "stubs".
		return Files.readAllBytes(Paths.get("stubs/assets/res", name));
	}

	private static void await(BooleanSupplier condition) {
		try {
			// Tries up to 100 times at 100 ms, about 10 s, and returns quietly if the condition
			// never holds.
			for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the stand-in on a free port, pausing between chunks, for the whole run. */
	private static void startServer() throws Exception {
		// Launches the single-file source with port 0, folder "stubs" and a 300 ms pause; stderr
		// is merged into stdout so one reader sees everything.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/ResourceServer.java", "0", "stubs", "300").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// The first printed line is the port; every later line is one request.
		port = Integer.parseInt(out.readLine().trim());
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; ) {
					requests.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread, so the blocked reader never keeps the JVM from exiting.
		reader.setDaemon(true);
		reader.start();
	}
}

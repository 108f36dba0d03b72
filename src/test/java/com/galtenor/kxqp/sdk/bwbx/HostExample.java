/*
 * Runs the SDK the way a host would, printing what happens instead of asserting it. The platform
 * side sets the spare domain from a system property, registers a receiver that prints each
 * broadcast and answers retries, calls init, and optionally sets a full package or turns on record
 * mode. An engine thread then calls preFileProcess, postCheckProcess and postDataProcess for each
 * listed file, while the main thread idles the looper so the SDK's messages and broadcasts get
 * delivered.
 */
package com.galtenor.kxqp.sdk.bwbx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, for trying the SDK by hand: the platform app inits it and answers its
 * broadcasts, the Cocos engine calls the three hooks for each file from its own thread.
 *
 *     mvn -q test -Dtest=HostExample -Dspare=localhost:PORT -Dfiles="res/a.png,res/b c.png"
 *         [-Dfull=path/to/full.zip] [-Drecord=true]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	static final String PLATFORM = "com.example.platform";

	@Test
	public void run() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// This must be set before init, which reads the spare domain for its lookup.
		context.getSharedPreferences("excl_lb_domain", Context.MODE_PRIVATE).edit()
				.putString("spareDomain", System.getProperty("spare")).commit();

		IntentFilter filter = new IntentFilter(PLATFORM + BwbxUtil.ACTION_QUERY_USER);
		filter.addAction(PLATFORM + BwbxUtil.ACTION_QUERY_RETRY);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				System.out.println("platform got " + intent.getAction() + " " + intent.getExtras());
				if (intent.getAction().endsWith(BwbxUtil.ACTION_QUERY_RETRY)) {
					// Without this answer a failed download never goes on to its next attempt.
					BwbxUtil.userRetry();
				}
			}
		}, filter, Context.RECEIVER_EXPORTED);

		BwbxUtil.init(context, PLATFORM, context.getPackageName(), "demo", 1);
		if (System.getProperty("full") != null) {
			// Every package given is set with version "1", whatever is inside it.
			BwbxUtil.setFull("1", System.getProperty("full"));
			System.out.println("full package version " + BwbxUtil.getFullVer());
		}
		if (Boolean.getBoolean("record")) {
			BwbxCocos.getInstance().setRecordMode(true);
		}

		Thread engine = new Thread(() -> {
			// The names are split on commas only, so a name may contain spaces, as in "res/b
			// c.png".
			for (String name : System.getProperty("files", "").split(",")) {
				String path = BwbxCocos.preFileProcess(name);
				System.out.println("engine " + name + ": preFileProcess " + path + " exists=" + new File(path).exists());
				System.out.println("engine " + name + ": postCheckProcess " + BwbxCocos.postCheckProcess(false, name));
				byte[] data = BwbxCocos.postDataProcess(false, name);
				System.out.println("engine " + name + ": postDataProcess " + (data == null ? null : data.length + " bytes"));
			}
		});
		engine.start();
		// The engine thread can wait on the SDK's looper work, so the looper is pumped until the
		// thread ends.
		while (engine.isAlive()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// A last 4 s of looper time delivers broadcasts posted as the engine finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		File fileSet = new File(BwbxUtil.getSdPath(), "fileSet.txt");
		// fileSet.txt is printed only in record mode, and only when some unlisted file was used.
		if (BwbxCocos.getInstance().isRecordMode() && fileSet.exists()) {
			System.out.println("fileSet.txt:");
			Files.readAllLines(Paths.get(fileSet.getPath())).forEach(System.out::println);
		}
	}
}

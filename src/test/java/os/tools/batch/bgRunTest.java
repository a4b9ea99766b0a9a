/*
 * Drives the background launcher through its broadcast receivers in the Robolectric host and
 * checks the results in the log files it writes. Each test registers shell scripts with script(),
 * calls a receiver directly, then waits with logs() until enough logs end with a zero return code.
 * The waits poll with short sleeps and idle the main looper, so the launcher's posts to the main
 * thread run. waitRunsEnded is static so pkgBootTest can wait for runs it started.
 */
package os.tools.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import os.tools.broadcasts.OnBootUpReceiver;
import os.tools.broadcasts.OnNetworkChangeReceiver;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.scriptmanager.R;

/**
 * Job 18: boot, network and SMEvents broadcasts run the scripts flagged for them in the
 * background with their SM_* variables; each run leaves a log, announced by the background
 * notification, that "view logs" lists and opens. Job 17 (background side): a shortcut or widget
 * broadcast runs its script the same way, and a widget is told when it ended.
 */
@RunWith(RobolectricTestRunner.class)
public class bgRunTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private configScript script(String name, int flags) throws Exception {
		// The script prints the SM_* variables its run was given, so a log shows which launcher,
		// alias and extra values reached it.
		File f = new File(app.getFilesDir(), "bg/" + name + ".sh");
		f.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(f);
		o.write("echo out $SM_LAUNCHER $SM_ALIAS $SM_NET_TYPE $SM_X\n".getBytes());
		o.close();
		// Only the flags differ between the scripts these tests register.
		configScript c = new configScript(f.getPath(), name, flags, "", "/", Integer.MAX_VALUE, false);
		configScriptDB.putRecord(app, c);
		return c;
	}

	/** Waits (up to 20 s) until n logs are complete, newest first. */
	private String[] logs(int n) throws Exception {
		// A complete log ends with the return-code line for code 0, built from the ret_code
		// string.
		String end = "# " + app.getString(R.string.ret_code) + " 0\n";
		// Logs are listed again on each poll, so one written between polls is counted on the next.
		for (int t = 0; t < 2000; t++) {
			File[] logs = multiScriptsLauncher.getLogs(app);
			int done = 0;
			for (File l : logs)
				if (new String(Files.readAllBytes(l.toPath())).endsWith(end)) done++;
			// Once at least n are complete, every log is returned, not just n.
			if (done >= n) {
				String[] r = new String[logs.length];
				for (int i = 0; i < r.length; i++) r[i] = new String(Files.readAllBytes(logs[i].toPath()));
				return r;
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// On timeout the error carries every log's name and text, to show how far the runs got.
		StringBuilder seen = new StringBuilder();
		for (File l : multiScriptsLauncher.getLogs(app))
			seen.append(l.getName()).append(":\n").append(new String(Files.readAllBytes(l.toPath())));
		throw new AssertionError("logs not written; logs: " + seen);
	}

	/** Waits until the background runs started so far have ended (20 s at most). */
	public static void waitRunsEnded() throws Exception {
		// Joins the launcher's named threads first, then polls its private running counter by
		// reflection until it drops to zero.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("multiScriptsLauncher")) t.join();
		for (int t = 0; t < 2000 && (int) ReflectionHelpers.getStaticField(multiScriptsLauncher.class, "running") > 0; t++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	@Test
	public void events() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		script("onboot", 8);
		script("onnet", 2);
		script("onbt", 256);
		script("never", 0);

		new OnBootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		String[] l = logs(1);
		// Exactly one log after the boot broadcast: of the four scripts, only the one flagged for
		// boot ran.
		assertEquals(1, l.length);
		assertTrue(l[0], l[0].contains("# SM_LAUNCHER=ONBOOT\n"));
		assertTrue(l[0], l[0].contains("out ONBOOT onboot"));

		Intent net = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The broadcast carries a connected Wi-Fi NetworkInfo, which the log shows as
		// SM_NET_CONNECTED=1.
		net.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		new OnNetworkChangeReceiver().onReceive(app, net);
		l = logs(2);
		assertTrue(l[0], l[0].contains("out ONNETWORK onnet"));
		assertTrue(l[0], l[0].contains("# SM_NET_CONNECTED=1\n"));

		Intent bt = new Intent("os.devwom.smevents.ACTION_SMEVENT");
		bt.putExtra("sm_event", "BLUETOOTH");
		// The event's variables reach the script, which echoes SMEVENT and the value paired.
		bt.putExtra("sm_env_vars", new String[]{"SM_LAUNCHER=SMEVENT", "SM_X=paired"});
		new onBroadcastReceiver().onReceive(app, bt);
		l = logs(3);
		assertTrue(l[0], l[0].contains("out SMEVENT onbt paired"));

		// the notification tells of the ended runs until the console is seen
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits up to 500 × 10 ms for the notification to be posted.
		for (int t = 0; t < 500 && shadowOf(nm).getNotification(multiScriptsLauncher.NOTIFICATION_ID) == null; t++)
			Thread.sleep(10);
		assertNotNull(shadowOf(nm).getNotification(multiScriptsLauncher.NOTIFICATION_ID));
		multiScriptsLauncher.clearNotifyNewBgScript(app);
		assertEquals(null, shadowOf(nm).getNotification(multiScriptsLauncher.NOTIFICATION_ID));

		// view logs: the list, then one log
		batchListActivity.selectLog(app);
		Intent list = shadowOf(app).getNextStartedActivity();
		batchListActivity la = Robolectric.buildActivity(batchListActivity.class, list).setup().get();
		ListView rows = (ListView) la.findViewById(R.id.logs);
		assertEquals(3, rows.getAdapter().getCount());
		// With the three logs newest first, row 2 is the boot log.
		rows.performItemClick(null, 2, 0);
		batchListActivity one = Robolectric.buildActivity(batchListActivity.class,
				shadowOf(la).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) one.findViewById(R.id.logtext)).getText().toString().contains("out ONBOOT onboot"));

		// a log removed since the list was shown: its screen tells the error
		multiScriptsLauncher.getLogs(app)[0].delete();
		rows.performItemClick(null, 0, 0);
		batchListActivity gone = Robolectric.buildActivity(batchListActivity.class,
				shadowOf(la).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) gone.findViewById(R.id.logtext)).getText().toString().startsWith(app.getString(R.string.error) + ": "));
	}

	@Test
	public void widget() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		configScript c = script("short", 0);
		// A shortcut names its script by id in the data URI; the assertion below shows its run
		// gets SM_LAUNCHER WIDGET.
		Intent shortcut = new Intent(onBroadcastReceiver.ACTION_SHORTCUT_RUN, Uri.parse("scriptid://scriptid/id/" + c.getId()));
		shortcut.putExtra("hideOutput", true);
		new onBroadcastReceiver().onReceive(app, shortcut);
		String[] l = logs(1);
		assertTrue(l[0], l[0].contains("out WIDGET short"));

		// The widget URI ends in one more segment, 7 here; the executed broadcast must carry back
		// the same URI and return code 0.
		new onBroadcastReceiver().onReceive(app, new Intent("os.devwom.smwidgets.ACTION_WIDGET_RUN",
				Uri.parse("scriptid://widget/id/" + c.getId() + "/7")));
		logs(2);
		Intent done = null;
		// Up to 5 s for the executed broadcast, keeping the last one seen.
		for (int t = 0; t < 500 && done == null; t++) {
			for (Intent i : shadowOf(app).getBroadcastIntents())
				if (onBroadcastReceiver.ACTION_WIDGET_EXECUTED.equals(i.getAction())) done = i;
			Thread.sleep(10);
		}
		assertEquals("scriptid://widget/id/" + c.getId() + "/7", done.getDataString());
		assertEquals(0, done.getIntExtra("retcode", -1));
	}
}

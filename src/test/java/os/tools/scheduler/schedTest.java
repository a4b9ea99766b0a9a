/*
 * Drives the script scheduler end to end under Robolectric. A script that echoes "ran" plus
 * SM_LAUNCHER is stored as a configScript, schedulerActivity adds a schedule, and
 * ShadowAlarmManager shows which alarms are armed. An alarm is fired by delivering its saved
 * intent to scheduleBroadcastReceiver. OnBootUpReceiver re-arms alarms after they are cancelled,
 * and schedule.launchMissingSchedules handles missed runs. Runs happen in the background and are
 * counted from the log files, so scheduledRuns polls them.
 */
package os.tools.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import os.tools.broadcasts.OnBootUpReceiver;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.manager.Preferences;
import os.tools.scriptmanager.R;

/**
 * Job 19: a schedule is made in the scheduler screen, stored and armed; its alarm runs the script;
 * boot re-arms it; a schedule missed while off runs at boot when the preference asks.
 */
@RunWith(RobolectricTestRunner.class)
public class schedTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of the app's AlarmManager lets the test read and peek at the armed alarms.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/** Waits (up to 20 s) for the logs of SCHEDULER runs; returns how many there are. */
	private int scheduledRuns(int atLeast) throws Exception {
		int n = 0;
		StringBuilder seen = new StringBuilder();
		for (int t = 0; t < 2000; t++) {
			// Counts restart on every pass. A log file counts once, however many matching lines it
			// holds.
			n = 0;
			seen.setLength(0);
			File[] logs = new File(app.getFilesDir(), "logs").listFiles();
			if (logs != null)
				for (File l : logs) {
					String text = new String(Files.readAllBytes(l.toPath()));
					seen.append(text);
					if (text.contains("ran SCHEDULER")) n++;
				}
			// 2000 passes with 10 ms sleeps give the 20 s bound, and the looper is idled between
			// passes.
			if (n >= atLeast) break;
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// On a shortfall, the logs seen are printed before the low count is returned, so the
		// failing assertion has context.
		if (n < atLeast) System.err.println("scheduler logs: " + seen);
		return n;
	}

	@Test
	public void alarms() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		File f = new File(app.getFilesDir(), "sch.sh");
		FileOutputStream o = new FileOutputStream(f);
		o.write("echo ran $SM_LAUNCHER\n".getBytes());
		o.close();
		configScript c = new configScript(f.getPath(), "sch", 0, "", "/", Integer.MAX_VALUE, false);
		configScriptDB.putRecord(app, c);

		schedulerActivity a = Robolectric.buildActivity(schedulerActivity.class).setup().get();
		// The first trigger is one HOUR ahead, repeating every 24 HOURs.
		long at = System.currentTimeMillis() + schedulerActivity.HOUR;
		a.add(c.getId(), at, 24 * schedulerActivity.HOUR);
		ListView list = (ListView) a.findViewById(R.id.schedules);
		assertEquals(1, list.getAdapter().getCount());
		// A new schedule is enabled, which shows as a checked row. It also enables the boot
		// receiver component.
		assertTrue(list.isItemChecked(0));
		assertTrue(schedulerDB.hasActiveSchedule(app));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, OnBootUpReceiver.class)));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(at, alarm.triggerAtTime);

		// disabled: no alarm; enabled again: armed
		list.performItemClick(null, 0, 0);
		// Each row click toggles the schedule: turning it off clears its alarm, and turning it on
		// arms exactly one.
		assertFalse(schedulerDB.hasActiveSchedule(app));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		list.performItemClick(null, 0, 0);
		assertEquals(1, alarms.getScheduledAlarms().size());

		// the alarm runs the script and arms the next run
		alarm = alarms.peekNextScheduledAlarm();
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// The saved intent of the alarm's PendingIntent is delivered directly to the receiver to
		// act as the alarm firing.
		new scheduleBroadcastReceiver().onReceive(app, fired);
		assertEquals(1, scheduledRuns(1));
		assertTrue(schedulerDB.getAll(app).get(0).lastRun > 0);
		// The run records lastRun, and one alarm stays armed for the next period.
		assertEquals(1, alarms.getScheduledAlarms().size());

		// a reboot loses the alarms; the boot broadcast arms them again
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		// Cancelling the operation empties the shadow's alarm list, as a reboot would.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		new OnBootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, alarms.getScheduledAlarms().size());

		// missed while off: run once at boot when asked to
		long missedId = schedulerDB.add(app, c.getId(), System.currentTimeMillis() - 50 * schedulerActivity.HOUR,
				24 * schedulerActivity.HOUR);
		// The trigger 50 HOURs in the past with a 24-hour period was missed. Without the
		// preference, nothing runs, so the count stays 1.
		schedule.launchMissingSchedules(app);
		assertEquals(1, scheduledRuns(1));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Preferences.SMS_CHECKMISSINGSCHEDULES, true).commit();
		schedule.launchMissingSchedules(app);
		// With SMS_CHECKMISSINGSCHEDULES on, the missed schedule runs once.
		assertEquals(2, scheduledRuns(2));
		schedule.launchMissingSchedules(app);
		os.tools.batch.bgRunTest.waitRunsEnded();
		// A further call, after background runs have ended, adds no run, and the missed schedule
		// records its lastRun.
		assertEquals(2, scheduledRuns(2));
		assertTrue(schedulerDB.get(app, missedId).lastRun > 0);

		// a long press deletes a schedule and its alarm
		a.refresh();
		List<schedule> all = schedulerDB.getAll(app);
		// getAll's order is not fixed, so the missed schedule's row is found by its id.
		int pos = all.get(0).id == missedId ? 0 : 1;
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, 0);
		// The positive button confirms the delete, leaving one row and one alarm.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, alarms.getScheduledAlarms().size());

		// the schedule of a deleted script: its row and its alarm say so
		configScriptDB.removeRecord(app, f.getPath(), "sch");
		a.refresh();
		// The expected row text and toast are scriptconfigdeleted formatted with the script's id.
		String gone = app.getString(R.string.scriptconfigdeleted, Long.toString(c.getId()));
		assertTrue(list.getAdapter().getItem(0).toString().startsWith(gone + "\n"));
		new scheduleBroadcastReceiver().onReceive(app, fired);
		assertEquals(gone, ShadowToast.getTextOfLatestToast());
	}
}

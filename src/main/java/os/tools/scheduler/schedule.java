package os.tools.scheduler;

import android.content.Context;

import java.util.List;

import os.tools.batch.multiScriptsLauncher;
import os.tools.manager.Preferences;

/**
 * A stored schedule: run script scriptId at time (ms) and then every interval ms (0: once),
 * while enabled. lastRun is the time of its last run.
 */
public class schedule {
	static final String[] ENV={"SM_LAUNCHER=SCHEDULER"};
	final long id;
	final long scriptId;
	final long time;
	final long interval;
	final boolean enabled;
	final long lastRun;

	schedule(long id,long scriptId,long time,long interval,boolean enabled,long lastRun) {
		this.id=id;
		this.scriptId=scriptId;
		this.time=time;
		this.interval=interval;
		this.enabled=enabled;
		this.lastRun=lastRun;
	}

	/** The first run after now, -1 when a single run is past. */
	long getNextRun(long now) {
		if (time>now) return time;
		if (interval<=0) return -1;
		return time+((now-time)/interval+1)*interval;
	}

	/** The last run due at or before now, -1 when none is. */
	long getLastDue(long now) {
		if (time>now) return -1;
		if (interval<=0) return time;
		return time+((now-time)/interval)*interval;
	}

	/** Runs the script in the background and records the run; a single run is then disabled. */
	void run(Context context,long now) {
		multiScriptsLauncher.addWidgetEvent(context, true, ENV, -1, scriptId, null);
		schedulerDB.setLastRun(context, id, now);
		if (interval<=0) schedulerDB.setEnabled(context, id, false);
	}

	/**
	 * At boot, when the preference asks for it: runs once each enabled schedule that came due
	 * since its last run while the device was off.
	 */
	public static void launchMissingSchedules(Context context) {
		if (!Preferences.checkMissingSchedules()) return;
		long now=System.currentTimeMillis();
		List<schedule> all=schedulerDB.getAll(context);
		for (schedule s:all) {
			long due=s.getLastDue(now);
			if (s.enabled && due>=0 && due>s.lastRun) s.run(context, now);
		}
	}
}

/*
 * scheduleTasks cancels each stored schedule's alarm and sets a wake-up alarm at its next run.
 * onReceive reads the id from the intent data, runs that schedule if it is still enabled, then
 * re-arms all alarms, so each firing arms the next run.
 */
package os.tools.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Arms one alarm per enabled schedule, at its next run; the alarm (data schedule://id/<id>) runs
 * the schedule's script and arms the next one.
 */
public class scheduleBroadcastReceiver extends BroadcastReceiver {
	private static final String PREFIX="schedule://id/";

	/**
	 * Intents differ by their data URI, so alarms for different ids never replace each other. The
	 * same id yields a matching PendingIntent, which cancel relies on.
	 */
	private static PendingIntent getPendingIntent(Context context,long id) {
		Intent intent=new Intent(context, scheduleBroadcastReceiver.class);
		intent.setData(Uri.parse(PREFIX+id));
		int flags=PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) flags|=PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.getBroadcast(context, (int) id, intent, flags);
	}

	/** (Re)arms the alarms of every schedule. */
	public static void scheduleTasks(Context context) {
		AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long now=System.currentTimeMillis();
		for (schedule s:schedulerDB.getAll(context)) {
			PendingIntent pi=getPendingIntent(context, s.id);
			am.cancel(pi);
			// Disabled schedules and single runs already past get -1, so they stay cancelled.
			long next=s.enabled?s.getNextRun(now):-1;
			if (next>0) am.set(AlarmManager.RTC_WAKEUP, next, pi);
		}
	}

	static void cancelTask(Context context,long id) {
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(context, id));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String data=intent.getDataString();
		if (data==null || !data.startsWith(PREFIX)) return;
		schedule s=schedulerDB.get(context, Long.parseLong(data.substring(PREFIX.length())));
		if (s!=null && s.enabled) s.run(context, System.currentTimeMillis());
		// After a run, getNextRun(now) is strictly later: time 1000, interval 3600000 and now 1000
		// give 3601000.
		scheduleTasks(context);
	}
}

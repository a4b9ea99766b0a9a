package os.tools.batch;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import os.tools.console.ConsoleActivity;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.main.launcherActivityReal.TypeFragment;
import os.tools.manager.Preferences;
import os.tools.manager.androidShellPty;
import os.tools.manager.androidShellPty$dataEjecutando;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.Misc;

/**
 * Runs scripts in the background for events (boot, network, SMEvents, schedules), widgets and
 * shortcuts. Each run is a script shell of its own, listed among the console's background scripts;
 * the daemon writes its output to a log file in getFilesDir()/logs, and the run's lines (script,
 * start, variables, exit code) follow it when it ends. One notification tells how many run and how
 * many ended since the console was last seen.
 */
public class multiScriptsLauncher {
	static final String LOG_DIR="logs";
	static final int NOTIFICATION_ID=-2;
	private static final int ROWS=24;
	private static final int COLS=80;

	/** What a running background script must do when it ends. */
	private static class bgRun {
		File log;
		/** the run's lines (script, start, variables), put after the output the daemon writes */
		String header;
		boolean showLog;
		Uri widgetData;
	}
	private static final HashMap<androidShellPty,bgRun> runs=new HashMap<androidShellPty,bgRun>();
	private static int running=0;
	private static int finished=0;
	private static String lastFinished=null;

	/**
	 * Runs every script with any bit of flagMask, each with env (SM_LAUNCHER and the event's
	 * variables) added. eventId tags the event (negative: -1 boot, -2 network, -3 SMEvents);
	 * showLog opens each log when its script ends.
	 */
	public static void addEvent(Context context,int flagMask,boolean ordered,final String[] env,long eventId,final boolean showLog) {
		final Context app=context.getApplicationContext();
		final List<configScript> scripts=configScriptDB.getAll(app, flagMask, ordered);
		if (scripts.isEmpty()) return;
		new Thread("multiScriptsLauncher "+eventId) {
			@Override
			public void run() {
				for (configScript script:scripts)
					launch(app, script, env, showLog, null);
			}
		}.start();
	}

	/**
	 * A widget run gives (scriptId, widgetId), a shortcut run (-1, scriptId) and its intent, whose
	 * "hideOutput" keeps the log closed at the end. A widget is told when its script ended.
	 */
	public static void addWidgetEvent(Context context,boolean inBackground,final String[] env,long widgetScriptId,long widgetOrScriptId,Intent intent) {
		final Context app=context.getApplicationContext();
		final long scriptId=(widgetScriptId<0)?widgetOrScriptId:widgetScriptId;
		final configScript script=configScriptDB.getRecord(app, scriptId);
		if (script==null) {
			Toast.makeText(app, app.getString(R.string.scriptconfigdeleted, Long.toString(scriptId)), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!inBackground) {
			app.startActivity(ConsoleActivity.getLaunchIntent(app, script).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return;
		}
		final boolean showLog=intent!=null && !intent.getBooleanExtra("hideOutput", false);
		final Uri widgetData=(widgetScriptId<0)?null:Uri.parse("scriptid://widget/id/"+widgetScriptId+"/"+widgetOrScriptId);
		new Thread("multiScriptsLauncher widget") {
			@Override
			public void run() {
				launch(app, script, env, showLog, widgetData);
			}
		}.start();
	}

	/** Runs one script in the background; the scheduler's runs come here too. */
	static void launch(Context context,configScript script,String[] env,boolean showLog,Uri widgetData) {
		File log=newLog(context, script, env);
		StringBuilder header=new StringBuilder();
		header.append("# ").append(script.getAlias()).append(" (").append(script.getRealpath()).append(") ")
			.append(new Date().toString()).append('\n');
		if (env!=null)
			for (String var:env) header.append("# ").append(var).append('\n');
		try {
			androidShellPty shell=script.runAsync(ConsoleActivity.staticGUIController, ROWS, COLS, false, env, log.getAbsolutePath());
			bgRun run=new bgRun();
			run.log=log;
			run.header=header.toString();
			run.showLog=showLog;
			run.widgetData=widgetData;
			synchronized (runs) {
				runs.put(shell, run);
			}
			androidShellPty$dataEjecutando data=androidShellPty.addInBG(shell, script.getAlias());
			notifyNewBgScript(context, data, true, script.getFlag(1024));
		} catch (Exception e) {
			append(log, header+"# "+context.getString(R.string.error)+": "+e.getMessage()+"\n");
		}
	}

	/**
	 * A background script started (started=true) or ended. An ended one gets its exit code in its
	 * log, its widget told, its log opened if asked, and is counted in the notification unless it
	 * has a running notification of its own (ownNotification, flag 1024).
	 */
	public static void notifyNewBgScript(Context context,androidShellPty$dataEjecutando data,boolean started,boolean ownNotification) {
		synchronized (runs) {
			if (started) {
				running++;
			} else {
				androidShellPty shell=data.getShell();
				bgRun run=runs.remove(shell);
				int retCode=shell.getRetCode();
				if (run!=null) {
					running--;
					appendEnd(context, run, retCode);
					if (run.widgetData!=null) {
						Intent executed=new Intent(onBroadcastReceiver.ACTION_WIDGET_EXECUTED, run.widgetData);
						executed.putExtra("retcode", retCode);
						context.sendBroadcast(executed);
					}
					if (run.showLog)
						context.startActivity(batchListActivity.getLogIntent(context, run.log));
				}
				if (!ownNotification) {
					finished++;
					lastFinished=data.getName()+": "+retCode;
				}
			}
			updateNotification(context);
		}
	}

	/** The console is seen: the ended scripts are no longer announced. */
	public static void clearNotifyNewBgScript(Context context) {
		synchronized (runs) {
			// a run brought to the console ends there, without notifyNewBgScript
			Iterator<Map.Entry<androidShellPty,bgRun>> it=runs.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<androidShellPty,bgRun> entry=it.next();
				if (!entry.getKey().isRunning()) {
					appendEnd(context, entry.getValue(), entry.getKey().getRetCode());
					it.remove();
					running--;
				}
			}
			finished=0;
			lastFinished=null;
			updateNotification(context);
		}
	}

	private static void updateNotification(Context context) {
		int flags=PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) flags|=PendingIntent.FLAG_IMMUTABLE;
		if (running>0 && Preferences.enableRunningBgNotification()) {
			String text=context.getString(R.string.bgscriptsrunning, running);
			Intent intent=launcherActivity.getSwitchToIntent(context, TypeFragment.CONSOLE, false);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Misc.addNotification(context, R.drawable.sb_terminalrunning, R.drawable.icon, text, text, false,
					System.currentTimeMillis(), PendingIntent.getActivity(context, 0, intent, flags), NOTIFICATION_ID, true);
		} else if (finished>0) {
			String text=context.getString(R.string.bgscriptsfinished, finished, lastFinished);
			Intent intent=new Intent(context, batchListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Misc.addNotification(context, R.drawable.sb_icon, R.drawable.icon, text, text, true,
					System.currentTimeMillis(), PendingIntent.getActivity(context, 0, intent, flags), NOTIFICATION_ID, false);
		} else {
			Misc.cancelNotification(context, NOTIFICATION_ID);
		}
	}

	static File getLogDir(Context context) {
		return new File(context.getFilesDir(), LOG_DIR);
	}

	/** The logs, newest first. */
	static File[] getLogs(Context context) {
		File[] logs=getLogDir(context).listFiles();
		if (logs==null) return new File[0];
		Arrays.sort(logs, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return f2.getName().compareTo(f1.getName());
			}
		});
		return logs;
	}

	/** yyyyMMdd_HHmmss_SSS_LAUNCHER_alias.log */
	private static synchronized File newLog(Context context,configScript script,String[] env) {
		String launcher="EVENT";
		if (env!=null)
			for (String var:env)
				if (var.startsWith("SM_LAUNCHER=")) launcher=var.substring(12);
		File dir=getLogDir(context);
		dir.mkdirs();
		String base=new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())+"_"+launcher+"_"
				+script.getAlias().replaceAll("[^A-Za-z0-9._-]", "_");
		File log=new File(dir, base+".log");
		for (int i=1;log.exists();i++) log=new File(dir, base+"_"+i+".log");
		return log;
	}

	/** The run's last log line: its return code. */
	private static void appendEnd(Context context,bgRun run,int retCode) {
		append(run.log, run.header+"# "+context.getString(R.string.ret_code)+" "+retCode+"\n");
	}

	private static void append(File log,String text) {
		try {
			FileWriter w=new FileWriter(log, true);
			try {
				w.write(text);
			} finally {
				w.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

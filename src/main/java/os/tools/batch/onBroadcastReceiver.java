/*
 * Routes the app's broadcasts by action. Boot and external-app-ready broadcasts start schedules
 * and queue boot scripts, connectivity and Bluetooth events queue scripts with an environment
 * describing the event, package changes refresh MIME types and add-ons, widget and shortcut taps
 * queue the script whose ids are parsed from the intent data, and GUI requests show a dialog on a
 * worker thread and broadcast the answer back. Scripts are queued through multiScriptsLauncher.
 */
package os.tools.batch;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;

import os.tools.browser.MimeType;
import os.tools.fileroottypes.FilerootFile;
import os.tools.main.SManagerApp;
import os.tools.manager.Preferences;
import os.tools.plugins.PluginManager;
import os.tools.scheduler.schedule;
import os.tools.scheduler.scheduleBroadcastReceiver;
import os.tools.utils.Misc;
import os.tools.utils.SMsg;

public class onBroadcastReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = onBroadcastReceiver.class.getName() ;
	private static final String ACTION_SMEVENT = "os.devwom.smevents.ACTION_SMEVENT";
	private static final String ACTION_WIDGET_RUN = "os.devwom.smwidgets.ACTION_WIDGET_RUN";
	private static final String ACTION_GUI_REQUEST = "os.devwom.smdgui.ACTION_GUI_REQUEST";
	public final static String ACTION_WIDGET_EXECUTED = "os.devwom.smwidgets.ACTION_WIDGET_EXECUTED";
	public final static String ACTION_SHORTCUT_RUN = "os.devwom.smwidgets.ACTION_SHORTCUT_RUN";
	
	public onBroadcastReceiver() {
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		
		final boolean isBootCompleted = action.equals(Intent.ACTION_BOOT_COMPLETED);
		
		// The || chain short-circuits, so at most one of these flags becomes true, and both stay
		// false for BOOT_COMPLETED.
		boolean afterbootExtApps = false;
		boolean rebootOnlyExtApps = false;
		if(isBootCompleted || 
		   (afterbootExtApps = "sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE_AFTER_BOOT".equals(action)) ||
		   (rebootOnlyExtApps = "sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE".equals(action))) {
			// This broadcast alone only re-arms scheduled tasks, and only when the app sits on the
			// external SD card; boot counting and boot scripts are skipped.
			if(rebootOnlyExtApps) {
				FilerootFile.initFilerrot(context);
				if(FilerootFile.isInstalledOnExternalSDCARD()) {
					scheduleBroadcastReceiver.scheduleTasks(context);
				}
			} else {
				// Boots less than ten minutes apart are counted; too many in a row open the quick reboot screen
				final long now = System.currentTimeMillis() ;
				// Example: after a reset at boot T, boots at T+3 and T+6 minutes store 1 and 2,
				// and one at T+8 reaches 3 and opens the quick reboot screen. The last-boot time
				// is written only on reset, so the window runs from that boot; a stored time in
				// the future changes nothing.
				if(now < Preferences.getLastBoot() + (60 * 10) * 1000 &&
				   Preferences.getLastBoot() < now) {
					final int consecutiveBoots = Preferences.getConsecutiveBoots() + 1 ;
					if(consecutiveBoots >= 3) {
						final Intent quickreboot = new Intent("os.devwom.smanager.QUICK_REBOOT") ;
						// Starting an activity from a receiver needs NEW_TASK; returning skips all
						// scheduling for this boot.
						quickreboot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
						context.startActivity(quickreboot) ;
						return ;
					} else {
						Preferences.setConsecutiveBoots(consecutiveBoots) ;
					}
				} else if(Preferences.getLastBoot() < now) {
					Preferences.setConsecutiveBoots(0) ;
					Preferences.updateLastBoot() ;
				}
				// With the external SD package installed, BOOT_COMPLETED stops here and the work
				// waits for that package's after-boot broadcast.
				if(afterbootExtApps || !Misc.isInstalled(context, SManagerApp.SMEXTERNALSD_APP_PKG)) {
					FilerootFile.initFilerrot(context);
					schedule.launchMissingSchedules(context);
					scheduleBroadcastReceiver.scheduleTasks(context);
					multiScriptsLauncher.addEvent(context, 8, true, getEnviromentBoot(intent), -1, Preferences.getShowOnBootLog(context));
				}
			}
		} else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			multiScriptsLauncher.addEvent(context, 2, true, getEnviromentNetwork(intent), -2, Preferences.getShowOnNetworkLog(context));
		} else if(action.equals(ACTION_SMEVENT)) {
			final String type = intent.getStringExtra("sm_event") ;
			intent.setAction(action) ;
			
			// The sender supplies the whole environment in sm_env_vars; types other than BLUETOOTH
			// are only logged.
			final String[] senv = intent.getStringArrayExtra("sm_env_vars");
			if("BLUETOOTH".equals(type)) {
				multiScriptsLauncher.addEvent(context, 256, true, senv, -3, false);
			} else {
				SMsg.e(LOG_TAG, "unexpected " + type + " event received") ;
			}
		} else if(action.equals(Intent.ACTION_PACKAGE_ADDED) || 
				  action.equals(Intent.ACTION_PACKAGE_CHANGED) || 
				  action.equals(Intent.ACTION_PACKAGE_REPLACED) || 
				  action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			MimeType.updateMimes();
			PluginManager.registerAddOns(context);
			
			// The data URI's scheme-specific part is the package name, used to activate the
			// matching companion package.
			if(SManagerApp.SMEXTERNALSD_APP_PKG.equals(intent.getData().getEncodedSchemeSpecificPart())) {
				SManagerApp.activateSMEXTERNAL(context);
			} else if(SManagerApp.SMEVENTS_APP_PKG.equals(intent.getData().getEncodedSchemeSpecificPart())) {
				SManagerApp.activateSMEvents(context);
			}
		} else if(action.equals(ACTION_WIDGET_RUN)) {
			final String[] senv = new String[]{"SM_LAUNCHER=WIDGET"};
			final String data = intent.getDataString().replace("scriptid://widget/id/", "");
			final String[] s = data.split("/");
			final long scriptid = Long.valueOf(s[0]);
			final long widgetid = Long.valueOf(s[1]);
			multiScriptsLauncher.addWidgetEvent(context, true, senv, scriptid, widgetid, null);
		} else if(action.equals(ACTION_SHORTCUT_RUN)) {
			final String[] senv = new String[]{"SM_LAUNCHER=WIDGET"};
			final String data = intent.getDataString().replace(
					"scriptid://scriptid/id/", "");
			final long id = Long.valueOf(data);
			if(Preferences.getVibrateOnBgShortcut(context))
			((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
			multiScriptsLauncher.addWidgetEvent(context, true, senv, -1, id, intent);
		} else if(action.equals(ACTION_GUI_REQUEST)) {
			// The reply is a broadcast whose action is the request's data string, carrying the
			// dialog's answer in the boolean extra return.
			new Thread() {
				@SuppressLint("InlinedApi")
				public void run() {
					// dtype is only read on KitKat and newer, else CONFIRM is used; valueOf throws
					// IllegalArgumentException for a name that is not a constant.
					final DialogType type =
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && intent.hasExtra("dtype") ?
							DialogType.valueOf(
									intent.getStringExtra("dtype")) :
									DialogType.CONFIRM;
					final boolean response = type.showDialog(context,
							intent.getBundleExtra("dstore"), intent.getStringExtra("dmsg"));
					final Intent dataIntent = new Intent(intent.getDataString());
					dataIntent.putExtra("return", response);
					context.sendBroadcast(dataIntent);
				}
			}.start();
		} else
			SMsg.e(LOG_TAG, "unexpected " + action + " action received") ;
	}
	
	private String[] getEnviromentBoot(final Intent intent) {
		return new String[]{"SM_LAUNCHER=ONBOOT"};
	}
	
	/**
	 * Booleans become 1 or 0 and a null reason an empty string, e.g. SM_NET_CONNECTED=1 when
	 * connected.
	 */
	private String[] getEnviromentNetwork(final Intent intent) {
		final NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		
		final String reason = info.getReason() ;

		return new String[]{	"SM_LAUNCHER=ONNETWORK",
				"SM_NET_TYPE=" + info.getTypeName(), 
				"SM_NET_SUBTYPE=" + info.getSubtypeName(), 
				"SM_NET_REASON=" + (reason == null ? "" : reason), 
				"SM_NET_CONNECTED=" + (info.isConnected() ? "1" : "0"),
				"SM_NET_FAILOVER=" + (info.isFailover() ? "1" : "0"), 
				"SM_NET_ROAMING=" + (info.isRoaming() ? "1" : "0"),
				"SM_NET_AVAILABLE=" + (info.isAvailable() ? "1" : "0")
		};
		
	}
}

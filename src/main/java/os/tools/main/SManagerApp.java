/*
 * Application subclass that holds process-wide static state: the application context, a
 * main-thread Handler, a traffic baseline and a fresh-install flag. onCreate fills these in, so
 * getContext, post and the component checks depend on it having run first. It also forces the
 * English locale when the preference asks for it, and reapplies that locale on configuration
 * changes. The static notify and check methods turn manifest receivers and activity aliases on or
 * off from database and preference state. Two further helpers send an explicit broadcast to
 * companion packages when they are not reachable through normal broadcasts.
 */
package os.tools.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import os.tools.broadcasts.OnBootUpReceiver;
import os.tools.broadcasts.OnExternalAppsAvailableReceiver;
import os.tools.broadcasts.OnNetworkChangeReceiver;
import os.tools.filterscript.configScriptDB;
import os.tools.manager.Preferences;
import os.tools.scheduler.schedulerDB;
import os.tools.scriptmanager.R;
import os.tools.utils.Misc;
import os.tools.utils.SystemTools;
import os.tools.utils.floatingDialog;

@TargetApi(Build.VERSION_CODES.FROYO)
public class SManagerApp extends Application{
	private static Context context;
	private static Handler mHandler;
	private static long usedData;
	private static boolean isFresInstalation;
	public static final String SMEVENTS_APP_PKG="os.devwom.smanager.smevents";
	public static final String SMEVENTS_ACTIVATE_ACTION="os.devwom.smevents.ACTIVATE_APP";
	public static final String SMEXTERNALSD_APP_PKG="os.sdexternalapps";
	private Locale locale = null; 
	String EN_LANG="en";
	
	/**
	 * Returns bytes sent plus received by this app's uid since the class was loaded: with a
	 * baseline of 1000 and a current total of 1500 it returns 500. On API levels up to ECLAIR_MR1
	 * it returns usedData, which is 0 there.
	 */
	public synchronized static long getSesionData(){
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1)
			return TrafficStats.getUidTxBytes(android.os.Process.myUid()) + TrafficStats.getUidRxBytes(android.os.Process.myUid())-usedData;
		else
			return usedData;
	}
	
	static{
		// Captures the traffic baseline once per process when the class loads; getSesionData
		// subtracts it.
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1)
			usedData=TrafficStats.getUidTxBytes(android.os.Process.myUid()) + TrafficStats.getUidRxBytes(android.os.Process.myUid());
		else
			usedData=0;
		// Provisional value; onCreate replaces it with the result of the preferences-file check.
		isFresInstalation=true;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)  
    {  
        // The forced locale is reapplied before the superclass handles the change, since a
        // configuration change can bring back the system language.
        checkLanguaje();
        super.onConfigurationChanged(newConfig);  
    }
	
	public static Context getContext(){ 	
		return context;
	}
	
	public static boolean isFreshInstalation(){
		return isFresInstalation;
	}
	
	public static void setUnfreshInstalation(){
		isFresInstalation=false;
	}
	
	/**
	 * mHandler is created in onCreate, so posting before then fails; runnables run on the thread
	 * that ran onCreate.
	 */
	public static void post(Runnable runnable){
		mHandler.post(runnable);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		mHandler=new Handler();
		// A missing default shared-preferences file marks a fresh install; it is checked before
		// any preference below is written.
		File data=new File(context.getFilesDir().getParentFile(),"shared_prefs");
		isFresInstalation=!(new File(data,context.getPackageName()+"_preferences.xml").exists());
		// The stored old version is read before setSMVersion runs, so the HTTP confirmation is
		// cleared for installs coming from a version below 97.
		if (Preferences.getSMOldVersion(context)<97){
			Preferences.unsetConfirmedFlag(Preferences.ConfirmationFlag.HTTP);
		}
		Preferences.setSMVersion(context);
		checkComponents();

		// When the language is changed here, locale is saved so checkLanguaje can restore it
		// later; if English was already active, locale stays null.
		if (Preferences.getUseEnglish(this)) {  
	       Configuration config = getBaseContext().getResources().getConfiguration();  
	       if (!config.locale.getLanguage().equals(EN_LANG)) {  
	           locale = new Locale(EN_LANG);  
	           Locale.setDefault(locale);  
	           config.locale = locale;  
	           getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());  
	       }  
	    } 
	}
	
	private void checkComponents(){
		SManagerApp.notifyUpdatedShedules(this);
		SManagerApp.notifyUpdatedBootUpScripts(this);
		SManagerApp.notifyUpdatedNetworkChangeScripts(this);
		SManagerApp.checkHttpZip();
	}
	
	/**
	 * The browser alias is enabled only on GINGERBREAD or later with the "don't catch" preference
	 * off. The current state is compared first so the package manager is written only on a change,
	 * and DONT_KILL_APP keeps the process alive.
	 */
	public static void checkHttpZip(){
		int enabled=PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		ComponentName compName=new ComponentName(getContext().getPackageName(), getContext().getPackageName()+".launcherActivityAliasSMBrowser");
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD && !Preferences.getDontCatchHttpZip())
			enabled=PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		int curstatus=getContext().getPackageManager().getComponentEnabledSetting(compName);
		if (curstatus!=enabled)
			getContext().getPackageManager().
			setComponentEnabledSetting(compName, 
					enabled, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * The open-file alias is enabled unless the user opted out in preferences.
	 */
	public static void checkOpenFiles(){
		ComponentName compName=new ComponentName(getContext().getPackageName(), getContext().getPackageName()+".launcherActivityOpenFile");
		int enabled=PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		if (Preferences.getDontCatchOpenFiles()) 
			enabled=PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		int curstatus=getContext().getPackageManager().getComponentEnabledSetting(compName);
		if (curstatus!=enabled)
			getContext().getPackageManager().
			setComponentEnabledSetting(compName, 
					enabled, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Writes the component state only when it differs from the current one.
	 */
	private static void enableComponent(Context context, Class componentClass, boolean enable){
		int enabled=PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		if (enable) enabled=PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		ComponentName compName=new ComponentName(context, componentClass);
		int curstatus=context.getPackageManager().getComponentEnabledSetting(compName);
		if (curstatus!=enabled)
			context.getPackageManager().
			setComponentEnabledSetting(compName, 
					enabled, PackageManager.DONT_KILL_APP);
		
	}

	/**
	 * The external-apps receiver follows active schedules alone, while the boot receiver stays on
	 * for either schedules or bootable scripts, the same rule notifyUpdatedBootUpScripts applies.
	 */
	public static void notifyUpdatedShedules(Context context){
		boolean active=schedulerDB.hasActiveSchedule(context);
		enableComponent(context, OnExternalAppsAvailableReceiver.class, active);
		if (!active) active=configScriptDB.getAllBootable(context,false).size()>0;
		enableComponent(context, OnBootUpReceiver.class, active);
	}

	public static void notifyUpdatedBootUpScripts(Context context){
		boolean active=configScriptDB.getAllBootable(context,false).size()>0 
				|| schedulerDB.hasActiveSchedule(context);
		enableComponent(context, OnBootUpReceiver.class, active);
	}

	public static void notifyUpdatedNetworkChangeScripts(Context context){
		// The network-change receiver is enabled only when this getAll query returns at least one
		// record.
		boolean active=configScriptDB.getAll(context, 2, false).size()>0;
		enableComponent(context, OnNetworkChangeReceiver.class, active);
	}

	public static void notifyUpdatedEventsScripts(Context context){
		if (configScriptDB.hasSMEvents(context))
			activateSMEvents(context);
	}
	
	private void checkLanguaje(){
		if (Preferences.getUseEnglish(this)) {  
	       Configuration config = getBaseContext().getResources().getConfiguration();
	       // Does nothing unless onCreate stored a locale, so it only reapplies a change made at
	       // startup.
	       if (!config.locale.getLanguage().equals(EN_LANG) && locale!=null) {  
	           config.locale = locale;
	           Locale.setDefault(locale);  
	           getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());  
	       }  
	    } 
	}
	
	@SuppressLint("InlinedApi")
	public static void activateSMEXTERNAL(Context context){
		// Lists receivers of BOOT_COMPLETED that skip stopped packages, stopping at the first one
		// from the external-SD package. If none matches, an explicit broadcast goes straight to
		// that package's receiver. Below HONEYCOMB_MR1 the method returns at once.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB_MR1) return;
		Intent testIntent = new Intent(Intent.ACTION_BOOT_COMPLETED);
		testIntent.setFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
		PackageManager pkgManager = context.getPackageManager(); 
		List<ResolveInfo> broadcastReceivers = pkgManager.queryBroadcastReceivers(testIntent, 0);
		boolean appAvailable=false; 
		Iterator<ResolveInfo> it = broadcastReceivers.iterator(); 
		 while (it.hasNext() && !appAvailable) { 
			 ResolveInfo resolveInfo = it.next(); 
			 ActivityInfo activityInfo = resolveInfo.activityInfo; 
			 if (activityInfo == null) continue; 

			 if (SMEXTERNALSD_APP_PKG.equals(activityInfo.packageName)) 
				 appAvailable = true; 
		 }
		 if (!appAvailable) {
	         Intent smexternalIntent = new Intent("sdexternalapps.ACTIVATE_APP");
	         smexternalIntent.setComponent(new ComponentName(SMEXTERNALSD_APP_PKG, SMEXTERNALSD_APP_PKG + ".OnBroadcastReceiver"));            
	         context.sendBroadcast(smexternalIntent);
	     }
	}
	
	@SuppressLint("InlinedApi")
	public static void activateSMEvents(Context context){
		// Same check as activateSMEXTERNAL, but using the events app's own action, and only when
		// that package is installed.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB_MR1) return;
		if (!Misc.isInstalled(context, SMEVENTS_APP_PKG)) return;
		Intent testIntent = new Intent(SMEVENTS_ACTIVATE_ACTION);
		testIntent.setFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
		PackageManager pkgManager = context.getPackageManager(); 
		List<ResolveInfo> broadcastReceivers = pkgManager.queryBroadcastReceivers(testIntent, 0);
		boolean appAvailable=false; 
		Iterator<ResolveInfo> it = broadcastReceivers.iterator(); 
		 while (it.hasNext() && !appAvailable) { 
			 ResolveInfo resolveInfo = it.next(); 
			 ActivityInfo activityInfo = resolveInfo.activityInfo; 
			 if (activityInfo == null) continue; 

			 if (SMEVENTS_APP_PKG.equals(activityInfo.packageName)) 
				 appAvailable = true; 
		 }
		 if (!appAvailable) {
	         Intent smEventsIntent = new Intent(SMEVENTS_ACTIVATE_ACTION);
	         smEventsIntent.setComponent(new ComponentName(SMEVENTS_APP_PKG, SMEVENTS_APP_PKG + ".OnEvents"));            
	         context.sendBroadcast(smEventsIntent);
	     }
	}
	
	/**
	 * An interrupt is printed and swallowed, so the call may return before the full time has
	 * passed.
	 */
	public static void sleep(long time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dialog whose install button opens the market page for the events package; cancel has no
	 * listener.
	 */
	public static void showInstallSMEvents(final Context context) {
		floatingDialog adb = new floatingDialog(context);
		adb.setTitle(R.string.smeventsinstall);
		adb.setMessage(R.string.smeventsinstalledneeded);
		adb.setPositiveButton(R.string.install,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SystemTools.launchMarket(context, SManagerApp.SMEVENTS_APP_PKG);
					}
				});
		adb.setNegativeButton(R.string.cancel,null);
		adb.show();
	}
	
}

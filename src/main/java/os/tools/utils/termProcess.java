/*
 * Wraps SMDaemon$ScriptCtl, started fresh in a pty with the shell from androidSH or adopted from a
 * zombie process, and holds an SMWakeLock while the script runs. Both constructors take the wake
 * lock, start a GuiThread when the superclass supplies gui, and call startWaiter last. startWaiter
 * can post an ongoing notification keyed by the pid, then starts a thread that blocks in
 * waitProcess and flushes GUI data. That thread may then broadcast a finish message and release
 * the lock. The first getRetCode call, under the object lock, drops the GUI thread reference and
 * replaces or cancels that notification according to the flags.
 */
package os.tools.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import os.tools.filterscript.configScriptFlags;
import os.tools.main.launcherActivityReal.TypeFragment;
import os.tools.manager.Preferences;
import os.tools.manager.androidSH;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

public class termProcess extends SMDaemon$ScriptCtl {

	/**
	 * Acquired in both constructors and released by the waiter thread once the script ends.
	 */
	final SMWakeLock wakeLock;
	/**
	 * Guarded by the object lock so the result notification work in getRetCode happens only once.
	 */
	private boolean notifSent=false;
	private final String notifiScriptName;
	private final configScriptFlags flags;
	private final Context mContext;
	/**
	 * Volatile because the waiter thread reads it while getRetCode may set it to null.
	 */
	private volatile GuiThread guiDataThread;
	/** Intent that shows the script's GUI; when set, the finish broadcast carries a "launchGUI" intent. */
	volatile Intent launchGUI = null;
	
	public termProcess(termProcess$GUIHandlerControler mActivity,int row,int col,boolean asRoot,boolean runOnTty,String[] env,boolean useWakeLock,String notifyScriptName,configScriptFlags flags,long scriptId,String launcher,String outFile) throws SMDaemon$ScriptCtl$ScriptCtlException {
		super(mActivity.getContext(),asRoot,runOnTty,androidSH.getShellName(),env,scriptId,launcher,outFile);
		this.notifiScriptName=notifyScriptName;
		this.flags=flags;
		this.mContext=mActivity.getContext();
		// Pty size and UTF-8 mode are set here, after the superclass is built.
		setPtyWindowSize(row, col);
		setPtyUTF8Mode(Preferences.getConsoleUtf8());
		wakeLock=new SMWakeLock(this.mContext,useWakeLock);
		this.wakeLock.acquire();
		if(this.gui!=null)
			this.guiDataThread=GuiThread.getNewRunningThread(mActivity,this.gui,launcher);
		else
			this.guiDataThread=null;
		// Started last so the waiter thread sees every field already assigned.
		startWaiter();
	}


	public termProcess(termProcess$GUIHandlerControler mActivity,SMDaemon$ZombieProcess zombie,boolean useWakeLock,String notifyScriptName,configScriptFlags flags) {
		// The adopted process skips the pty setup and uses the zombie's launcher for its
		// GuiThread.
		super(zombie);
		this.notifiScriptName=notifyScriptName;
		this.flags=flags;
		this.mContext=mActivity.getContext();
		this.wakeLock=new SMWakeLock(this.mContext,useWakeLock);
		this.wakeLock.acquire();
		if(this.gui!=null)
			this.guiDataThread=GuiThread.getNewRunningThread(mActivity, this.gui,zombie.launcher);
		else
			this.guiDataThread=null;
		startWaiter();
	}

	private void startWaiter() {
		// With flag 1024 and a script name, an ongoing notification keyed by the pid opens the
		// console view; getRetCode may later cancel it by the same pid.
		if(this.flags.getFlag(1024) && this.notifiScriptName!=null){
			long tStamp=System.currentTimeMillis();
			String title=this.notifiScriptName+": "+this.mContext.getString(R.string.running);
			Intent intent = launcherActivity.getSwitchToIntent(this.mContext, TypeFragment.CONSOLE,false);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(this.mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			Misc.addNotification(this.mContext, R.drawable.sb_terminalrunning,R.drawable.icon, title, title, false ,tStamp,pendingIntent,this.getPid(),true);
		}
		new Thread(new Runnable(){
			public void run(){
				try {
					int retcode = SMDaemon$ScriptCtl.waitProcess(termProcess.this);
					Context ctx=termProcess.this.mContext;
					String rcString=ctx.getString(R.string.ret_code);
					// Integer.MIN_VALUE selects the killed text, PTRACE_SIGNAL the ptraced text,
					// and any other code keeps the ret_code text.
					if(retcode==Integer.MIN_VALUE)
						rcString=ctx.getString(R.string.killed);
					else if(retcode==SMDaemon$ZombieProcess.PTRACE_SIGNAL)
						rcString=ctx.getString(R.string.ptraced);
                    // read once: getRetCode on another thread may clear the field meanwhile
                    GuiThread guiThread=termProcess.this.guiDataThread;
                    if(guiThread!=null)
                        guiThread.flush(retcode);
					// The finish broadcast is sent only when this object holds a wake lock and
					// KEEP_TERMINAL is unset; a nonzero code is formatted into exit_ok_code, while
					// zero sends the plain text.
					if(termProcess.this.wakeLock.isWakeLocker() && !termProcess.this.flags.getFlag(configScriptFlags.KEEP_TERMINAL) ){
						String msg=retcode!=0?ctx.getString(R.string.exit_ok_code, rcString):rcString;
						// When launchGUI is set, a "launchGUI" intent is attached whose extra
						// tells whether the script has GUI data.
						Intent data=termProcess.this.launchGUI!=null?new Intent("launchGUI"):null;
						if(data!=null){
							data.putExtra(Intents.extra_GUI, termProcess.this.gui!=null);
						}
						Intents.broadcast(ctx, msg,msg,Intents.Action.Finished,data);
					}
					// The script has ended, so the wake lock taken at construction is let go
					termProcess.this.wakeLock.release();
				} catch (SMDaemon$ScriptCtl$ScriptCtlException e) {
					/* Noting Todo*/
				}

			}
		},"Script end waiter").start();
	}



	@Override
	public int getRetCode() {
		// With flag 64 set, a result notification is posted for a nonzero code, or for any code
		// when flag 128 is unset. For example, code 0 with flags 64 and 128 posts nothing. In that
		// case the running notification is cancelled if flag 1024 is set.
		int retcode=super.getRetCode();
		synchronized (this) {
			if(!this.notifSent){
				this.guiDataThread=null;
				this.notifSent=true;
				if(this.notifiScriptName!=null){
					if(this.flags.getFlag(64) && ( retcode!=0 || !this.flags.getFlag(128))  ){
						long when=System.currentTimeMillis();
						String rcMsg=this.notifiScriptName+":"+retcode;
						Intent faker=new Intent(this.mContext,launcherActivity.class);
						faker.setAction(Intent.ACTION_MAIN);
						faker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PendingIntent pendingIntent = PendingIntent.getActivity(this.mContext, 0, faker, PendingIntent.FLAG_ONE_SHOT);
						Misc.addNotification(this.mContext, R.drawable.sb_icon,R.drawable.icon, rcMsg, rcMsg, true,when,pendingIntent,this.getPid(),false);
					} else if(this.flags.getFlag(1024))
						Misc.cancelNotification(this.mContext, this.getPid());
				}
			}
		}
		return retcode;
	}


	public boolean isWakeLocker() {
		return this.wakeLock.isWakeLocker();
	}
	
	/**
	 * False when there is no GUI thread or after getRetCode has cleared it.
	 */
	public boolean hasGuiData() {
		synchronized (this) {
			return this.guiDataThread!=null?this.guiDataThread.hasGuiData():false;			
		}		
	}
	
	public void  hideGui(){
		synchronized (this) {
			if(this.guiDataThread!=null)
				this.guiDataThread.hideGUI();
		}		
	}
}

/*
 * Wraps one script's terminal process: it builds the shell command line, starts or attaches to a
 * termProcess, and forwards reads, writes, window size and status to it. Static members keep the
 * shared list of running script entries and the registered button listeners. They also switch
 * which entry is in foreground, find entries by process id, remove them and offer them in a
 * reattach dialog. Launching takes two steps: run creates the process and arms a flag, and
 * execScript later writes the exec line once. Processes the daemon reports as orphaned are
 * recreated from zombie records and attached without being relaunched.
 */
package os.tools.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.IOException;
import java.util.Vector;

import os.tools.console.ConsoleActivity;
import os.tools.console.GUIFragmentControler;
import os.tools.console.ScriptStatusHandler;
import os.tools.console.directCommand;
import os.tools.fileroottypes.FilerootFile;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.filterscript.configScriptFlags;
import os.tools.scriptmanager.R;
import os.tools.utils.SMDaemon;
import os.tools.utils.SMDaemon$ScriptCtl$ScriptCtlException;
import os.tools.utils.SMDaemon$ScriptCtl$ScriptNewBuffException;
import os.tools.utils.SMDaemon$ZombieProcess;
import os.tools.utils.floatingDialog;
import os.tools.utils.termProcess;
import os.tools.utils.termProcess$GUIHandlerControler;

public class androidShellPty extends termProcess$GUIHandlerControler {
	private final static String LOG_TAG=androidShellPty.class.getName();
	// scripts currently running, in foreground or background
	static Vector <androidShellPty$dataEjecutando>ejecutando=new Vector<androidShellPty$dataEjecutando>();
	private boolean mustRunOnCreateThread;
	private int row,col;
	private final String scriptCmdLine;
	private final String scriptAlias;
	private final long scriptId;
	private String [] env;
	private final String scriptShellLine;
	private final String scriptShellLineError;
	private final configScriptFlags scriptFlags;
	final boolean runOnTty;
	termProcess term=null;
	private final String outFile;
	public String getScriptAlias() {
		return scriptAlias;
	}
	@Override
	public Context getContext() {
		return getParentContext();
	}
	@Override
	public GUIFragmentControler getGuiActivity() {
		return getParentGuiActivity();
	}
	@Override
	public void guiDataShown() {
		updateButtons();
	}

	@Override
	public void guiDataRequest() {
		updateButtons();
	}
	/**
	 * Each orphaned process the daemon reports gets a new shell bound to that existing process and
	 * is listed in background; a null result from the daemon does nothing.
	 */
	public static void captureZombies() {
		Vector zombies=SMDaemon.removeZombies();
		if (zombies!=null) {
			for (SMDaemon$ZombieProcess zombie:(Vector<SMDaemon$ZombieProcess>)zombies) {
				androidShellPty shell=new androidShellPty(ConsoleActivity.staticGUIController,zombie);
				addInBG(shell,shell.getScriptAlias());
			}
		}
	}
	/**
	 * Guarded by its own monitor; updateButtons calls every listener while holding it.
	 */
	private static Vector listeners=new Vector();
	public static void registerAsRuningListener(androidShellPty$scriptsButtons c) {
		synchronized(listeners) {
			listeners.add(c);
		}
	}
	public static void unregisterAsRuningListener(androidShellPty$scriptsButtons c) {
		synchronized(listeners) {
			listeners.remove(c);
		}
	}
	public static void addBGButtons(ViewGroup parent) {
		Context con=parent.getContext();
		int color=con.getResources().getColor(R.color.button_flat_text);
		synchronized(ejecutando) {
			for (int i=0;i<ejecutando.size();i++) {
				androidShellPty$dataEjecutando elem=ejecutando.get(i);
				Button button= new Button(con);
				button.setText(elem.getName());
				button.setBackgroundResource(elem.hasGuiData()?R.drawable.button_toolbar2:R.drawable.button_toolbar);
				button.setPadding(0, 0, 0, 0);
				button.setTextColor(color);
				// The tag carries the process id that the click handler passes to reatach, and the
				// button of the current foreground script is disabled.
				button.setTag(new Integer (elem.getShell().term.getPid()));
				button.setEnabled(!elem.getIsFG());
				button.setOnClickListener (new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						Context thiscon=v.getContext();
						ConsoleActivity.reatach(thiscon,(Integer)v.getTag(),false);
					} 
				});
				parent.addView(button);
			}
		}
	}
	public static androidShellPty$dataEjecutando getScript(int pid) {
		synchronized(ejecutando) {
			for (androidShellPty$dataEjecutando elem:ejecutando) {
				if (pid==elem.getShell().term.getPid()) {
					return elem;
				}
			}
		}
		return null;
	}
	/**
	 * Every entry is first put in background, remembering the last one that was foreground, and
	 * the entry with the matching pid is brought to foreground; two matches throw. With no match,
	 * the previous foreground entry is restored, or else the first entry, and null is returned.
	 * Example: pids [10,20] with 20 in foreground and pid 30 requested puts 20 back in foreground
	 * and returns null.
	 */
	public static androidShellPty$dataEjecutando setInFG(int pid,boolean visible,int row,int col,int maxHistoryRows,ScriptStatusHandler onThreadEnd) {
		androidShellPty$dataEjecutando elem2set=null;
		androidShellPty$dataEjecutando lastOne=null;
		synchronized(ejecutando) {
			for (androidShellPty$dataEjecutando elem:ejecutando) {
				if (elem.getIsFG()) lastOne=elem;
				elem.setInBG();
				if (pid==elem.getShell().term.getPid()) {
					if (elem2set!=null) throw new RuntimeException("UX");
					elem2set=elem;
				}
			}
			if (elem2set!=null) 
				elem2set.setInFG(row,col,maxHistoryRows,onThreadEnd);				
		}
		if (elem2set==null) {
			if (lastOne!=null) {
				lastOne.setInFG(row,col,maxHistoryRows,onThreadEnd);
			} else {
				ejecutando.get(0).setInFG(row,col,maxHistoryRows,onThreadEnd);
				if (visible) ejecutando.get(0).notifyIsVisible();
			}
		} else
			if (visible) elem2set.notifyIsVisible();
		return elem2set;
	}
	/**
	 * Returns the pid of the entry that now occupies the removed slot, clamped to the new last
	 * one, or -1 when the list becomes empty. Example: removing B from [A,B,C] yields C's pid,
	 * removing C yields B's, and removing the only entry yields -1. A null or absent entry throws.
	 */
	public static int removeFromFGBG(androidShellPty$dataEjecutando elem) {
		int ret=-1;
		synchronized(ejecutando) {
			if (elem==null) throw new RuntimeException("null data passed");
			int pos=0;
			for (pos=0;pos<ejecutando.size();pos++)
				if (ejecutando.get(pos)==elem) break;
			if (pos>=ejecutando.size()) throw new RuntimeException("data not found");
			ejecutando.remove(pos);
			if (pos>=ejecutando.size()-1) pos=ejecutando.size()-1;
			if (pos<ejecutando.size() && pos>=0) ret= ejecutando.get(pos).getShell().term.getPid();
		}
		return ret;
	}
	
	public static void updateButtons() {
		synchronized(listeners) {
			for(androidShellPty$scriptsButtons parent:(Vector<androidShellPty$scriptsButtons>)listeners) {
				parent.updatedScripts();
			}			
		}			
	}
	/**
	 * The new entry is made foreground before the others are sent to background and before it
	 * joins the list, so the loop below never demotes it.
	 */
	public static androidShellPty$dataEjecutando addInFG(androidShellPty shell,String name,int fontSize,boolean visible,int row,int col,int maxHistoryRows,ScriptStatusHandler ssh) {
		androidShellPty$dataEjecutando ret=new androidShellPty$dataEjecutando();
		ret.shell=shell;
		ret.name=name;
		ret.setInFG(row,col,maxHistoryRows,ssh);
		
		ret.FontSize=fontSize;
		synchronized(ejecutando) {
			for (androidShellPty$dataEjecutando elem:ejecutando) {
				elem.setInBG();
			}
			ejecutando.add(ret);
		}
		if (visible) {
			ret.shell.notifyIsVisible();
		}
		updateButtons();
		return ret;
	}
	public static androidShellPty$dataEjecutando addInBG(androidShellPty shell,String name) {
		androidShellPty$dataEjecutando ret=new androidShellPty$dataEjecutando();
		ret.shell=shell;
		ret.name=name;
		// No font size is passed for background entries, so the preference value is used.
		ret.FontSize=Preferences.getFontSize(shell.getContext());
		ret.setInBG();
		synchronized(ejecutando) {
			ejecutando.add(ret);
		}
		updateButtons();
		return ret;
	}
	
/**
 * Dialog item 0 starts a new shell. Item i maps to ptrs[i-1], a pid snapshot taken under the list
 * lock when the dialog was built.
 */
static public void reatachToScript(final Context context,final String pwd) {
	synchronized(ejecutando) {
		String [] content=new String[ejecutando.size()+1];
		boolean [] checkedContent=new boolean[ejecutando.size()+1];
		content[0]=context.getString(R.string.runshell);
		checkedContent[0]=true;
		final int [] ptrs=new int [ejecutando.size()];
		for (int i=0;i<ejecutando.size();i++) {
			content[i+1]=ejecutando.get(i).name;
			checkedContent[i+1]=true;
			ptrs[i]=ejecutando.get(i).getShell().term.getPid();
		}

		floatingDialog dlgAlert=new floatingDialog(context);

		dlgAlert.setItemsLarge (content, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which==0) {
					ConsoleActivity.runShell(context,pwd);
					return;
				}
				ConsoleActivity.reatach(context,ptrs[which-1],false);

			}

		},checkedContent);
		dlgAlert.show();
	}
}
/**
 * Prefers the first foreground entry, then the first listed one, and returns -1 when nothing runs.
 */
public static int getPreferredToReatach() {
	synchronized (ejecutando) {
		for (int i=0;i<ejecutando.size();i++) {
			if ( ejecutando.get(i).getIsFG() ) 
				return ejecutando.get(i).getShell().term.getPid();
		}
		if (ejecutando.size()>0) return ejecutando.get(0).getShell().term.getPid();
		return -1;
	}
}
/**
 * Returns true only when visibility is asked for this shell and its entry is in foreground.
 * Otherwise it refreshes the buttons and, for the WIDGET caller, reattaches to this shell's
 * process.
 */
@Override
public boolean askVisible (boolean isVisible,String whoIam ) {
	androidShellPty$dataEjecutando elem=null;
	synchronized (ejecutando) {
		for (int i=0;i<ejecutando.size();i++) {
			androidShellPty$dataEjecutando current=ejecutando.get(i);
			if (current.shell==this) {
				if (isVisible) if (current.getIsFG()) return true;
				elem=current;
			}
		}	
	}
	updateButtons();
	if (elem!=null && "WIDGET".equals(whoIam)) 
		ConsoleActivity.reatach(this.getContext(), elem.getShell().term.getPid(),true);
	return false;
}	
	private int errorShownStatus=0;
	int errorSentPtr;
	public String getCommand() {
		return scriptCmdLine;
	}
	/**
	 * Resets the interpreter-error display and takes the launcher from the last SM_LAUNCHER= entry
	 * in env (12 skips that prefix; UNKNOWN if absent) before creating the process. The command
	 * itself is not sent here; mustRunOnCreateThread arms execScript to send it once.
	 */
	private void run() throws SMDaemon$ScriptCtl$ScriptCtlException {
		errorShownStatus=0;
		String launcher="UNKNOWN"; 
		if (env!=null) {
			for (int i=0;i<env.length;i++) {
				if (env[i].startsWith("SM_LAUNCHER=")) {
					launcher=env[i].substring(12);
				}
			}
		}
		term=new termProcess(this,row,col,scriptFlags.getFlag(1),
				runOnTty,env,scriptFlags.getFlag(32),scriptFlags.getFlag(1088)?scriptAlias:null,scriptFlags,scriptId,launcher,outFile);
		mustRunOnCreateThread=true;
		
	}
	final void execScript() throws java.io.IOException {
		if (!mustRunOnCreateThread) return;
		String shellLine=scriptShellLine;
		if (shellLine==null || shellLine.length()<=0) shellLine=androidSH.getShellName();
		// Flag 16 sends the command line alone; otherwise it follows the script's interpreter or
		// the default shell. Example: shell sh and command "ls;" without a tty give "exec
		// 0>&-;exec sh ls" once trailing semicolons are dropped.
		String line=scriptFlags.getFlag(16)?"exec "+scriptCmdLine:"exec "+shellLine +" "+scriptCmdLine;
		if (!runOnTty) line="exec 0>&-;"+line; // without a tty, stdin is closed first
		while (line.substring(line.length()-1).equals(";")) line=line.substring(0,line.length()-1); // drop trailing semicolons
		write (line+"\n");
		// Cleared only after a successful write, so an IOException leaves the launch armed for a
		// later call.
		mustRunOnCreateThread=false;
	}
	public boolean kill() {
		return term.kill();
	}
	public int getRetCode() {
		return term.getRetCode();
	}
	/**
	 * Asks the process for its buffer, then reads and discards output until a read fails or a
	 * buffer switch is signalled; interrupted reads are retried.
	 */
	private void moveToConsoleDependant () {
		try {
			term.requestFromBuffer();
		} catch (java.io.IOException e) {
            return;
		}
        byte[] buffer = new byte[1024];
        while (true) {
            try {
				int bytesread=term.read(buffer);
            } catch (IOException e) {
        		e.printStackTrace();
            	break;
            } catch (SMDaemon$ScriptCtl$ScriptNewBuffException e) {
            	break;
            } catch (InterruptedException e) {
			}
        }        
		
	}
	public boolean isRunning() {
		return term.isRunning();
	}
	public boolean isWakeLocker() {
		return term.isWakeLocker();
	}
	public boolean isRunningAsRoot() {
		return term.isRunningAsRoot();
	}
	/**
	 * Before any process output, shows the interpreter error once and then pauses. State 0 sends
	 * the first chunk, 1 sends the rest, 2 sleeps, and 3 is done. Example: a 60-byte message with
	 * a 32-byte buffer comes out as 32 bytes, then 28.
	 */
	final int read(byte[] buffer) throws IOException,InterruptedException, SMDaemon$ScriptCtl$ScriptNewBuffException{
		// errLine is rebuilt on every call; state 2 sleeps three seconds and then falls through to
		// the normal process read in the same call.
		synchronized (this) {
		if (scriptShellLineError!=null && errorShownStatus<3) {
			byte[] errLine=("Error resolving interpreter:"+(scriptShellLineError)+"\r\nUsing default shell\r\n").getBytes();
			switch (errorShownStatus) {
				case 0:
					errorSentPtr=Math.min(buffer.length,errLine.length);
					if (errorSentPtr==errLine.length) errorShownStatus=2;
					else errorShownStatus=1;
					System.arraycopy(errLine,0, buffer, 0, errorSentPtr);
					return errorSentPtr;
				case 1:
					int diff=Math.min(buffer.length,errLine.length-errorSentPtr);
					if (errorSentPtr+diff==errLine.length) errorShownStatus=2;
					System.arraycopy(errLine,errorSentPtr, buffer, 0, diff);
					errorSentPtr+=diff;
					return diff;
				case 2:
					Thread.sleep(3000);
					errorShownStatus=3;
			}
		}
		return term.read(buffer);
		}
	}
	public void write (byte[] buffer) throws IOException {
		term.write(buffer);
	}
	public void write (int key)  throws IOException{
		term.write(key);
	}
	public void write (String data)  throws IOException{
		term.write(data);
	}
	public void setPtyWindowSize(int row,int col) {
		// Unchanged or non-positive sizes are ignored; the zombie constructor starts at 0 by 0, so
		// the first real size always reaches the pty.
		if ((this.row==row && this.col==col)||(row<=0 || col<=0)) return;
		this.row=row;this.col=col;
		
			term.setPtyWindowSize(row, col);
		
	}
	/**
	 * Creates a fresh process for the same script at the last window size, turning a
	 * script-control failure into an unchecked exception.
	 */
	final void reRun() {
		try {
			run();
		} catch (SMDaemon$ScriptCtl$ScriptCtlException e) {
			throw new RuntimeException("UX",e);
		}
	}
		protected boolean getScriptFlag(int flag) {
			return scriptFlags.getFlag(flag);
		}
	@Override
	public void hideGui() {
		term.hideGui();
	}
	public boolean hasGuiData() {
		return term.hasGuiData();
	}


	/**
	 * A failed interpreter lookup is kept rather than thrown: its message, or UNDEFINED when it
	 * has none, is shown by read before any output, and execScript falls back to the default
	 * shell. run() starts the process last, once every field is set.
	 */
	public androidShellPty(termProcess$GUIHandlerControler pare,configScript script,int row,int col,boolean runOnTty,String [] env,String outFile) throws SMDaemon$ScriptCtl$ScriptCtlException,IOException{
		super(pare);
		FilerootFile.initFilerrot(pare.getContext());
		this.mustRunOnCreateThread=false;
		this.scriptFlags=new configScriptFlags(script);
		this.scriptId=script.getId();
		this.scriptAlias=script.getAlias();
		this.scriptCmdLine=script.getCmdLine();
		this.row=row;
		this.col=col;
		this.env=env;
		this.runOnTty=runOnTty;
		this.outFile=outFile;
		String errorShellLine=null;
		String shellLine;
		try {
			shellLine=script.getScriptShellLine();
		} catch (java.io.IOException e) {
			errorShellLine=e.getMessage();
			if (errorShellLine==null) errorShellLine="UNDEFINED";
			shellLine=null;
		}
		this.scriptShellLine=shellLine;
		this.scriptShellLineError=errorShellLine;
		run();
	}
	

	/**
	 * Rebuilds a shell around a process the daemon already runs. Id 0 means a direct shell command
	 * with the root flag taken from the zombie, and a missing database record gives a placeholder
	 * that prints a message and exits with 111. run() is never called here, so
	 * mustRunOnCreateThread stays false and execScript never resends the command.
	 */
	public androidShellPty(termProcess$GUIHandlerControler pare,SMDaemon$ZombieProcess zombie) {
		super(pare);
		this.runOnTty=zombie.runningOnTTY;
		this.mustRunOnCreateThread=false;
		configScript ptr;
		if (zombie.scriptId!=0) 
			ptr=configScriptDB.getRecord(pare.getContext(),zombie.scriptId);
		else {
			configScript csptr=new directCommand(ConsoleActivity.getShellCommand(pare.getContext(),null));
			csptr.setFlag(zombie.asRoot, 1);
			ptr=csptr;
		}
		this.outFile=null;
		this.row=0;
		this.col=0;
		if (ptr!=null) {
			this.scriptFlags=new configScriptFlags(ptr);
			this.scriptId=ptr.getId();
			this.scriptAlias=ptr.getAlias();
			this.scriptCmdLine=ptr.getCmdLine();
			String errorShellLine=null;
			String shellLine;
			try {
				shellLine=ptr.getScriptShellLine();
			} catch (java.io.IOException e) {
				errorShellLine=e.getMessage();
				if (errorShellLine==null) errorShellLine="UNDEFINED";
				shellLine=null;
			}
			this.scriptShellLine=shellLine;
			this.scriptShellLineError=errorShellLine;
		} else {
			this.scriptId=zombie.scriptId;
			this.scriptFlags=new configScriptFlags(0);
			this.scriptAlias="<UNK>";
			this.scriptCmdLine="-c \"echo SCRIPT REMOVED;exit 111\"";
			this.scriptShellLineError=null;
			this.scriptShellLine=androidSH.getShellName();
		}
		this.env=new String[] {"SM_LAUNCHER="+zombie.launcher};
		this.term=new termProcess(this,zombie,scriptFlags.getFlag(32),scriptFlags.getFlag(1088)?scriptAlias:null,scriptFlags);
	}
}

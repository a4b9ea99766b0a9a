/*
 * Runs a tabbed file browser: each open directory is a PwdButton in a horizontal strip, and the
 * one disabled button marks the selected tab whose listing fills the shared Files view. A status
 * field (browsing, multiselect, copying, moving, linking) decides the title, the menu, the visible
 * bars and what a long press does. Multiselect collects files in selectedFiles; choosing a
 * destination then hands them to modifyFiles, which shows the progress dialogs through this class.
 * Incoming VIEW, OPEN_URI, SEND and QUICK_REBOOT intents become new tabs, selections or a reboot
 * prompt. Across a configuration change, the tabs, selection, dialogs and file modifier travel in
 * a status object, and the old instance forwards later callbacks to activeActivity.
 */
package os.tools.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import os.tools.browser.AutoRW_RO_Manager;
import os.tools.browser.FileBrowserActivityInterface;
import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;
import os.tools.browser.MimeType;
import os.tools.browser.MyProgressBar;
import os.tools.browser.filerootAdapter;
import os.tools.fileroottypes.FilerootFile;
import os.tools.fileroottypes.FilerootPacked;
import os.tools.fileroottypes.FilerootYaffs2;
import os.tools.fileroottypes.FilerootZip;
import os.tools.filterscript.configScriptDB;
import os.tools.main.SMFragment;
import os.tools.main.SMFragment.Toast;
import os.tools.main.launcherActivityReal;
import os.tools.main.launcherActivityReal.TypeFragment;
import os.tools.manager.fileops.modifyFiles;
import os.tools.manager.fileops.modifyFiles$Parent;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.FileBrowserExecutor$onActivityResultListener;
import os.tools.plugins.PluginInterface;
import os.tools.plugins.PluginInterface$MalformedUri;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;
import os.tools.utils.Help;
import os.tools.utils.InputDialog;
import os.tools.utils.Misc;
import os.tools.utils.Misc$Environment;
import os.tools.utils.RootInfo;
import os.tools.utils.SMsg;
import os.tools.utils.SystemTools;
import os.tools.utils.floatingDialog;

/**
 * Implements the dismiss listener to re-allow leaving after its own dialogs, PwdButton's listener
 * to learn of tab clicks and finished reads, and modifyFiles' parent interface so the shared file
 * modifier can open its progress and read-only dialogs here.
 */
public class scriptManagerActivity extends FileBrowserActivityInterface
	implements DialogInterface.OnDismissListener,PwdButton.pwdButtonListener,modifyFiles$Parent{
	/**
	 * Bundle key for a string array that holds each tab's encoded path, followed by the selected
	 * tab's index written as a decimal string.
	 */
	private static final String SM_LAST_DIRS="SM_LAST_DIR";
	private static final String LOG_TAG =
	    scriptManagerActivity.class.getName();
	/**
	 * Dialog ids handled in onCreateDialog and onPrepareDialog; any other id goes to the parent
	 * class.
	 */
	private static final int DLG_NEW_SCRIPT = 2;
	private static final int DLG_NEW_FROMURL = 3;
	private static final int DLG_PROGRESS = 4;
	private static final int DLG_PLUGIN = 5;
	private static final int DLG_PROGRESS_RO_ALERT = 6;
	/**
	 * Request codes told apart in onActivityResultParent, together with InputDialog.RQ_BARCODE.
	 */
	private static final int RQ_ACTIVITY_PLUGIN = 1;
	private static final int RQ_ACTIVITY_PREFERENCES = 3;
	/**
	 * Captures the quoted name in a header such as attachment; filename="run.sh", giving run.sh;
	 * unquoted names do not match.
	 */
	private static final Pattern CONTENT_DISPOSITION_PATTERN=
	    Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");
	
	/**
	 * Preset text for the new-script or save-as input dialog, applied in onPrepareDialog; null
	 * there means an empty field.
	 */
	private String dialogInputText=null;
	/**
	 * URL waiting to be saved once the save-as dialog is confirmed; it is carried across
	 * configuration changes.
	 */
	URL dialogUrlToSave=null;
	/**
	 * Null while plainly browsing; it holds the chosen Fileroot entries during multiselect and
	 * while a copy, move or link destination is being picked.
	 */
	ArrayList selectedFiles=null;
	/**
	 * File to scroll to the next time the selected tab's content arrives in onUpdateContent;
	 * cleared right after that use.
	 */
	private Fileroot forceShow=null;
	/**
	 * Current mode; it changes through setStatus or setMultiselect, and updateTitle and
	 * onPrepareOptionsMenu read it.
	 */
	scriptManagerActivity$thisStatus status;
	/**
	 * Instance now on screen; after a recreation the old instance's field points to the new one,
	 * so background callbacks still holding the old one are redirected.
	 */
	scriptManagerActivity activeActivity=null;
	
	/**
	 * Tab strip; it also serves as the lock guarding the tab list and selectedPwdButton.
	 */
	LinearLayout openedPwdButtons;
	HorizontalScrollView openedpwd_scroll;
	PwdButton selectedPwdButton=null;
	modifyFiles filesModifier=null;
	
	/**
	 * Dialog shown under DLG_PLUGIN; onCreateDialog returns it, and it is forgotten on dismissal.
	 */
	private Dialog dialogPlugin;
	/**
	 * Callback for the single pending plugin activity result; it is non-null only while such a
	 * request is out.
	 */
	FileBrowserExecutor$onActivityResultListener pluginOnActivityResultListener;
	
	private int inflatedMenu=-1;  //Menu being inflated
	private InputDialog newFileDir;

	/**
	 * Packs this instance's state for the instance that replaces it; the PwdButton views
	 * themselves go across and are rebuilt there with appendButton(PwdButton).
	 */
	@Override
	public Object onRetainNonConfigurationInstanceChild() {
		scriptManagerActivity$smaStatus ret=new scriptManagerActivity$smaStatus(this,this);
		// The typed text is kept only while the new-script or save-as dialog is on screen.
		if(newFileDir!=null &&newFileDir.isShowing()){
			ret.inputBoxText=newFileDir.getText();
		}
		ret.UrlToSave=dialogUrlToSave;
		ret.filesModifier=filesModifier;
		ret.openedPWD=new ArrayList();
		// Stores the list position of the selected tab now, so that restoreContent in the new
		// instance reopens at the same row.
		selectedPwdButton.saveFilesPosition(Files);
		for(int i=0;i<openedPwdButtons.getChildCount();i++){
			ret.openedPWD.add(openedPwdButtons.getChildAt(i));
		}
		ret.status=status;
		ret.dialogPlugin=dialogPlugin;
		ret.pluginOnActivityResultListener=pluginOnActivityResultListener;
		// Lets the new instance point this instance's activeActivity at itself.
		ret.commingActivity=this;
		ret.selectedFiles=selectedFiles;
		return ret;
	}
	
	/** 
	 * Asks whether an http/https VIEW intent should be handled here, unless
	 * this was already confirmed or the intent asks not to recheck.
	 *
	 * @return true if the dialog was shown
	 */
	private boolean chekHttpZip(Intent i,boolean delayIfConfigurationChanges){
		// getAction() must not be null. The data uri is only read once the action is VIEW, the
		// http confirmation is still pending and the intent has data.
		if((i.getAction().equals(Intent.ACTION_VIEW)) &&
				!Preferences.getConfirmedFlag(Preferences.ConfirmationFlag.HTTP) &&
				i.getData()!=null &&
				("http".equals(i.getData().getScheme()) ||
						"https".equals(i.getData().getScheme())) &&
						!i.getBooleanExtra("DO_NOT_RECHECK_HTTP_ZIP",false)
						){
			// Yes and No share one listener, which receives the "don't ask" checkbox, the delay
			// flag and the intent.
			floatingDialog dialog = new floatingDialog(getActivity());
			dialog.setMessage(R.string.letsmanagerhandlehttp);
			final CheckBox cb=new CheckBox(getActivity());
			cb.setChecked(false);
			cb.setText(R.string.dontask);
			dialog.setView(cb);
			DialogInterface.OnClickListener dcl=new scriptManagerActivity$1(this,cb,delayIfConfigurationChanges,i);
			dialog.setPositiveButton(R.string.yes,  dcl);
			dialog.setNegativeButton(R.string.no,  dcl);
			dialog.show();
			// True tells callers not to open the intent themselves; the dialog's buttons take
			// over.
			return true;
		}
		return false;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		String action=intent.getAction();
		if(action!=null){
			if(action.equals(Intent.ACTION_VIEW) || action.equals("os.devwom.smanager.OPEN_URI")){
				boolean dlgshown=chekHttpZip(intent,false);
				if(!dlgshown){
					setIntent(intent);
					if(getIntent().getData()!=null){
						// A file uri's path is rewritten into the shell's form of external storage
						// before the tab is opened.
						if(getIntent().getData().getScheme().equals("file")){
							String convert=Misc$Environment.convertExternalStorageToShell(getIntent().getData().getPath());
							getIntent().setData(Uri.parse("file://" + convert));
						}
						// Opens the intent in a new tab, or in the current one once the tab limit
						// applies.
						addPwdToList(getIntent());
					}else{
						Toast.makeText(this, "Ignored intent", android.widget.Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
		}
		// Null means the intent was not a share; an empty list means a share without any existing
		// file.
		ArrayList files=pharseShareFiles(intent);
		if(files!=null){
			if(files.size()<=0){
				Toast.makeText(this,R.string.nothingselected, android.widget.Toast.LENGTH_LONG).show();
			}else{
				// Opens the first shared file's parent directory and starts multiselect with all
				// shared files already chosen.
				addPwdToList(((Fileroot)files.get(0)).getParentFile());
				setMultiselect(files);
			}
			return;
		}
		if("os.devwom.smanager.QUICK_REBOOT".equals(action)){
			showQuickReboot(false);
		}
	}
	
	/**
	 * Only when browsing as root and the file is a local FilerootFile is a shell-form path built;
	 * if the conversion leaves the path unchanged, the same object is returned.
	 */
	private static Fileroot unemulate(boolean browseAsRoot,Fileroot file){
		if(browseAsRoot && file instanceof FilerootFile){
			String oldName=file.getRealPath();
			String newPathShell=Misc$Environment.convertExternalStorageToShell(oldName);
			if(!oldName.equals(newPathShell)){
				file=new FilerootFile(newPathShell);
			}
		}
		return file;
	}
	
	//Returns null if nothing was shared.
	private ArrayList pharseShareFiles(Intent i){
		// Each stream uri is wrapped in a new intent with the same action and parsed by
		// PluginManager against the selected tab; files that do not exist are dropped.
		String action = i.getAction();
		if(action!=null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE))){
			ArrayList files=new ArrayList();
			boolean isroot=Preferences.getBrowseAsRoot();
			try {
				if (i.getAction().equals(Intent.ACTION_SEND)) {
					Uri fileUri=i.getParcelableExtra(Intent.EXTRA_STREAM);
					// No stream attached: nothing to share
					if(fileUri==null){
						return new ArrayList();
					}
					Intent j=new Intent(action).setData(fileUri);
						
					Fileroot file=PluginManager.parseIntent(selectedPwdButton, j, null);
					file=unemulate(isroot,file);
					if(file.exists()){
						files.add(file);
					}
				} else if (i.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
					ArrayList<Uri> fileUris=i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					// No stream list attached: nothing to share
					if(fileUris==null){
						return new ArrayList();
					}
					for(Uri fileUri:fileUris){
						Intent j=new Intent(action).setData(fileUri);
						Fileroot file=PluginManager.parseIntent(selectedPwdButton, j, null);
						file=unemulate(isroot,file);
						if(file.exists()){
							files.add(file);
						}
					}
				}
			} catch (PluginInterface$MalformedUri e) {
				// Both malformed uris and I/O failures surface as unchecked exceptions.
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException("Unexpected IOException",e);
			}
			return files;
		}
		return null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String[] opened=new String[openedPwdButtons.getChildCount()+1];
		int selected=0;
		int i;
		for(i=0;i<openedPwdButtons.getChildCount();i++){
			PwdButton p=(PwdButton)openedPwdButtons.getChildAt(i);
			opened[i]=p.getEncodedPath();
			if(p==selectedPwdButton){
				selected=i;
			}
		}
		// After the loop i equals the tab count, which is the extra last slot.
		opened[i]=""+selected;
		outState.putStringArray(SM_LAST_DIRS,opened);
	}
	
	/**
	 * Sets activeActivity and the root setup before super builds the views, then rebuilds the tabs
	 * from a retained instance or, for a new start, from the intent, the saved bundle or the base
	 * directory, and only then applies the status.
	 */
	@Override
	public void onCreateViewSMFragment2(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		activeActivity=this;
		FilerootFile.initFilerrot(getBaseContext(),true);
		dialogInputText=null;
		scriptManagerActivity$thisStatus initialStatus=scriptManagerActivity$thisStatus.BROWSING;
		// status starts as BROWSING while initialStatus records the target; setStatus at the end
		// applies the target and does nothing when the two already match.
		status=initialStatus;
		super.onCreateViewSMFragment2(inflater, container, savedInstanceState);
		
		setTitleBgColor(Color.BLACK);
		setHasOptionsMenu(true);
		this.dialogPlugin=null;
		
		createMultiselectMenu();
		
		openedPwdButtons=(LinearLayout)findViewById(R.id.openedpwd);
		// Retained path: the previous instance's tabs, dialogs, modifier and selection are taken
		// over as they are.
		if(this.getLastNonConfigurationInstance()!=null){
			scriptManagerActivity$smaStatus status=(scriptManagerActivity$smaStatus)this.getLastNonConfigurationInstance();
			this.dialogInputText=status.inputBoxText;
			this.dialogUrlToSave=status.UrlToSave;
			this.filesModifier=status.filesModifier;
			initialStatus=status.status;
			this.dialogPlugin=status.dialogPlugin;
			this.pluginOnActivityResultListener=status.pluginOnActivityResultListener;
			if(status.openedPWD.size()<=0){
				throw new RuntimeException("Unexpected");
			}
			selectedPwdButton=null;
			this.selectedFiles=status.selectedFiles;
			// Redirects the old instance, whose background readers may still call it.
			status.commingActivity.activeActivity=this;
			
			// The carrier drops its references, so this instance alone holds the selection and the
			// modifier from here on.
			status.selectedFiles=null;
			status.filesModifier=null;
			
			// Tabs are re-added in their old order; the one whose button is disabled was selected,
			// and more than one or none of these throws.
			while(status.openedPWD.size()>0){
				PwdButton p=(PwdButton)status.openedPWD.remove(0);
				p=appendButton(p);
				// The selected tab is the disabled one
				if(!p.isEnabled()){
					if(selectedPwdButton!=null){
						throw new RuntimeException("Unexpected");	
					}
	    			selectedPwdButton=p;
	    		}
			}
			if(selectedPwdButton==null){
				throw new RuntimeException("Unexpected");	
			}
		}else{//No non-configuration instance exists
			// Fresh start, checked in this order: share intent, quick reboot, a handled VIEW or
			// OPEN_URI intent, the saved bundle, and finally the base directory.
			ArrayList s=pharseShareFiles(getIntent());
			Fileroot initialDir=new FilerootFile(Preferences.getBaseDir(this));
			if(s!=null){
				if(s.size()<=0){
					Toast.makeText(this,R.string.nothingselected, android.widget.Toast.LENGTH_LONG).show();
				}else{
					initialDir=((Fileroot)s.get(0)).getParentFile();
					setMultiselect(s);
					// setMultiselect above already switched to multiselect, so status is set to
					// match and the later setStatus call does nothing.
					initialStatus=scriptManagerActivity$thisStatus.BROWSING_MULTISELECT;
					status=initialStatus;
				}
				this.selectedPwdButton=appendButton(initialDir);
			}else if("os.devwom.smanager.QUICK_REBOOT".equals(getIntent().getAction())){
				showQuickReboot(true);				
			}else if(getIntent().getData()!=null && isParsedIntent()){
				// When the http confirmation dialog is shown, no tab is opened for the intent here
				// and the base directory is opened below instead; so too for an intent this page
				// does not claim (the console's scriptid: run).
				if(getIntent().getAction()!=null && !chekHttpZip(getIntent(),true)){
					if(getIntent().getData().getScheme().equals("file")){
						String convert=Misc$Environment.convertExternalStorageToShell(getIntent().getData().getPath());
						getIntent().setData(Uri.parse("file://" + convert));
					}
					this.selectedPwdButton=appendButton(getIntent());
				}
			}else if(savedInstanceState!=null && savedInstanceState.getStringArray(SM_LAST_DIRS)!=null){
				String[] encodedDirs=savedInstanceState.getStringArray(SM_LAST_DIRS);
				// The final element is the selected index; for {a, b, c, "2"} the loop opens a, b
				// and c, and c ends up selected.
				int selected=Integer.parseInt(encodedDirs[encodedDirs.length-1]);
				
				for(int i=0;i<encodedDirs.length-1;i++){
					String encDir=encodedDirs[i];
					
					if(encDir.length()>0){
						// Index 0 is always assigned first, so if the selected entry is empty the
						// first tab stays selected.
						if(i==selected || i==0){
							selectedPwdButton=appendButton(new Intent().setData(Uri.parse(encDir)));
						}else{
							appendButton(new Intent().setData(Uri.parse(encDir)));
						}
					}
				}
			}
			// Base directory fallback for quick reboot, a pending http dialog, an unhandled intent
			// or an empty bundle.
			if(selectedPwdButton==null){
				this.selectedPwdButton=appendButton(initialDir);
			}
		}
		
		//Initializes the class that handles file transfer
		if(filesModifier==null){
			// A retained modifier is reused, so a transfer already under way keeps its state.
			filesModifier=new modifyFiles(false);
		}

		openedpwd_scroll=(HorizontalScrollView)findViewById(R.id.openedpwd_scroll);		
		findViewById(R.id.close_pwd).setOnClickListener(new scriptManagerActivity$2(this));
		// Points the modifier at this instance so its dialogs open on the live screen.
		filesModifier.setParent(this);
		
		// The disabled look marks the selected tab; restoreContent shows its listing.
		selectedPwdButton.setEnabled(false);
		selectedPwdButton.restoreContent();
		
		onErrorClickListener=new scriptManagerActivity$3(this);

		setStatus(initialStatus);
	}
	
	private void showQuickReboot(boolean initializing){
		final floatingDialog dialog = new  floatingDialog(getActivity());
		dialog.setTitle(R.string.warning);
		dialog.setMessage(R.string.fastreboot);
		final CheckBox cb=new CheckBox(getActivity());
		cb.setChecked(false);
		cb.setText(R.string.dontaskfornexthour);
		dialog.setView(cb);
		// Both buttons share one listener, which receives the "don't ask for an hour" checkbox and
		// whether this happens during view creation.
		DialogInterface.OnClickListener dcl=new scriptManagerActivity$4(this,cb,initializing);
		dialog.setNegativeButton(R.string.no, dcl);
		dialog.setPositiveButton(R.string.yes, dcl);
		dialog.show();
	}
	
	/**
	 * Checks if the intent is one this browser handles: local or zip VIEW
	 * intents, uris parsed by a plugin, shares and quick reboot.
	 */
	@Override
	protected boolean parseIntent(Intent i){
		// The action must be non-null; no null check is made before equals.
		String action = i.getAction();
		String scheme=null;
		Uri data=i.getData();
		if(data!=null)
			scheme = data.getScheme();
		// VIEW with no data or a file scheme is always accepted; other schemes only when
		// FilerootZip recognizes the target as a zip.
		if(action.equals(Intent.ACTION_VIEW)){
			if(scheme==null || scheme.equals("file"))
				return true;
			if(data==null){
				return false;
			}
			
			//Open fileroot probably remote or packed
			return FilerootZip.isZip(i);
		}else if(action.equals("os.devwom.smanager.OPEN_URI") && data!=null){
			// OPEN_URI is accepted as soon as any registered plugin says it parses the uri.
			Iterator<PluginInterface> itplugins=PluginManager.getPlugins().iterator();
			while(itplugins.hasNext()){
				PluginInterface it=itplugins.next();
				if(it.parsesUri(data)){
					return true;
				}
			}
			return false;
		}else if(action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE)){
			return true;
		}
		return action.equals("os.devwom.smanager.QUICK_REBOOT");
	}
	/**
	 * Closes a tab. The previous tab gets selected.  If there's only one PwdButton
	 * it finishes() the scriptManager 
	 * @param p
	 */
	public void close(PwdButton p){
		synchronized(openedPwdButtons){
			int childcount=openedPwdButtons.getChildCount();
			// With a single tab, closing means leaving; finish only does that while BROWSING and
			// otherwise just returns to BROWSING.
			if(childcount==1){
				finish();
				return;
			}
			for(int i=0;i<childcount;i++){
				PwdButton o=(PwdButton)openedPwdButtons.getChildAt(i);
				if(o.equals(p)){
					openedPwdButtons.removeView(o);
					// Stops the closed tab's reader so it no longer reports into the strip.
					o.stopReading();
					// Selects the tab to the left: closing index 2 selects index 1, and closing
					// index 0 selects the new index 0, which was index 1.
					i=Math.max(0, i-1);
					selectedPwdButton.setEnabled(true);
					selectedPwdButton=(PwdButton)openedPwdButtons.getChildAt(i);
					selectedPwdButton.setEnabled(false);
					selectedPwdButton.restoreContent();
					return;
				}
			}
			// Reached only when p is not one of the strip's tabs.
			throw new IndexOutOfBoundsException("unexpected");
		}
	}
	
	final void closeCurrentPwd(){
		synchronized(openedPwdButtons){
			close(selectedPwdButton);
		}
	}
	
	private void addPwdToList(Fileroot dir){
		synchronized(openedPwdButtons){
			// Without isInited, at most three tabs are allowed: with three already open (count 3 >
			// 2), the directory loads into the current tab instead.
			if(!isInited(getActivity()) && openedPwdButtons.getChildCount()>2){
				Toast.makeText(this, R.string.maxopenedtabsinads, android.widget.Toast.LENGTH_LONG).show();
				selectedPwdButton.readDirectory(dir,Files);
				return;
			}
			
			selectedPwdButton.setEnabled(true);
			// Saves the old tab's list position before switching, so returning to it restores the
			// scroll.
			selectedPwdButton.saveFilesPosition(Files);
			selectedPwdButton=appendButton(dir);
			selectedPwdButton.setEnabled(false);
			selectedPwdButton.resumeFileWatcher(false);
			openedpwd_scroll.post(new scriptManagerActivity$5(this));
			selectedPwdButton.readDirectory(Files);
		}
	}
	
	private void addPwdToList(Intent intent){
		synchronized(openedPwdButtons){
			// Same tab limit as the Fileroot version; over it, the intent is read into the current
			// tab.
			if(!isInited(getActivity()) && openedPwdButtons.getChildCount()>2){
				Toast.makeText(this, R.string.maxopenedtabsinads, android.widget.Toast.LENGTH_LONG).show();
				selectedPwdButton.readDirectory(intent,Files);
				return;
			}
			selectedPwdButton.setEnabled(true);
			selectedPwdButton.saveFilesPosition(Files);
			selectedPwdButton=appendButton(intent);
			selectedPwdButton.setEnabled(false);
			selectedPwdButton.resumeFileWatcher(false);
			openedpwd_scroll.post(new scriptManagerActivity$6(this));
			selectedPwdButton.readDirectory((AbsListView)null);
		}
	}
	
	/**
	 * Starts the loading bar without a file.
	 */
	private void showLoadingPopUp(){
		MyProgressBar waiting=(MyProgressBar)findViewById(R.id.loading);
		waiting.start(this, null);
	}
	private void showLoadingPopUp(Fileroot f){
		// Null stops the loading bar; a file starts it for that file.
		if(f==null){
			MyProgressBar waiting=(MyProgressBar)findViewById(R.id.loading);
			waiting.stop();
		}else{
			MyProgressBar waiting=(MyProgressBar)findViewById(R.id.loading);
			waiting.start(this, f);
		}
	}
	
	//Forwards to the active instance; from the UI thread the work runs on a new thread
	@Override
	public void readDirectory(final Fileroot f,final FileBrowserExecutor p){
		// A stale instance forwards the call to the live one before building anything.
		if(!this.equals(activeActivity)){
			activeActivity.readDirectory(f, p);
			return;
		}
		Runnable runnable=new scriptManagerActivity$7(this,p,f);
		Looper mainLoop=Looper.getMainLooper();
		// From the UI thread the runnable is wrapped in a new thread; from any other thread it is
		// posted to the UI thread.
		if(mainLoop.getThread().equals(Thread.currentThread())){
			Thread t=new scriptManagerActivity$8(this,runnable);
			t.start();
		}else{
			runOnUiThread(runnable);
		}
	}

	/**
	 * Appends a tab for a directory; the strip is visible only with two or more tabs, so a lone
	 * tab hides it.
	 */
	private PwdButton appendButton(Fileroot f){
		PwdButton ret=new PwdButton(this,f);
		openedPwdButtons.addView(ret);
		findViewById(R.id.openedpwd_view).setVisibility(
			openedPwdButtons.getChildCount()>1?View.VISIBLE : View.GONE); 
		return ret;
	}
	
	/**
	 * Appends a tab for an intent's data, with the same strip visibility rule.
	 */
	private PwdButton appendButton(Intent i){
		PwdButton ret=new PwdButton(this,i);
		openedPwdButtons.addView(ret);
		findViewById(R.id.openedpwd_view).setVisibility(
			openedPwdButtons.getChildCount()>1?View.VISIBLE : View.GONE); 
		return ret;
	}
	
	/**
	 * Rebuilds a tab from a button carried over a configuration change, with the same visibility
	 * rule.
	 */
	private PwdButton appendButton(PwdButton b){
		PwdButton ret=new PwdButton(this,b);
		openedPwdButtons.addView(ret);
		findViewById(R.id.openedpwd_view).setVisibility(
			openedPwdButtons.getChildCount()>1?View.VISIBLE : View.GONE); 
		return ret;
	}

	private void createMultiselectMenu(){
		// One listener serves all seven buttons of the multiselect bar and tells them apart
		// itself.
		View.OnClickListener e=new scriptManagerActivity$9(this);
		findViewById(R.id.copy).setOnClickListener(e);
		findViewById(R.id.move).setOnClickListener(e);
		findViewById(R.id.delete).setOnClickListener(e);
		findViewById(R.id.cancel).setOnClickListener(e);
		findViewById(R.id.selectall).setOnClickListener(e);
		findViewById(R.id.share).setOnClickListener(e);
		findViewById(R.id.link).setOnClickListener(e);
	}
	/**
	 * Sets the title and its color from the mount info and the current status
	 */
	public void updateTitle(){
		// The title is the mount info (followed by ": " when non-empty) plus a mode-specific
		// label, and the progress bar shows usage per thousand.
		RootInfo rootInfo=selectedPwdButton.getMountInfo();
		String info=rootInfo.getInfo();
		if(info.length()>0)
			info+=": ";
		int titleColor;
		String trueTitle;
		setProgressValue(rootInfo.getUsedPerThousand());
		switch(status){
			case BROWSING_MULTISELECT:
			case BROWSING:
				trueTitle=info+getString(R.string.zt_app_name);
				titleColor=Color.WHITE;
				break;
			case COPYNG:
				trueTitle=info+getString(R.string.copyto);
				titleColor=getResources().getColor(R.color.copyto);
				break;
			case MOVING:
				trueTitle=info+getString(R.string.moveto);
				titleColor=getResources().getColor(R.color.moveto);
				break;
			case LINKING:
				trueTitle=info+getString(R.string.linkto);
				titleColor=getResources().getColor(R.color.linkto);
				break;
			default:
				// Any status without a title mapping is rejected.
				throw new RuntimeException("Unexpected");
		}
		findViewById(R.id.openedpwd_view).setVisibility(
			openedPwdButtons.getChildCount()>1?View.VISIBLE : View.GONE); 
		// Forces full opacity: a resource color of 0x00ff0000 is shown as 0xffff0000.
		setTitleColor(0xff000000 | titleColor);
		setTitle(trueTitle);
	}
	
	@Override
	public void finish(){
		// Outside BROWSING, finishing only cancels the current mode; the screen is left only from
		// plain browsing, after each tab's reader is stopped.
		if(status==scriptManagerActivity$thisStatus.BROWSING){
			synchronized(openedPwdButtons){
				for(int i=0;i<openedPwdButtons.getChildCount();i++){
					((PwdButton)openedPwdButtons.getChildAt(i)).stopReading();
				}
			}
			super.finish();
		}else{
			setStatus(scriptManagerActivity$thisStatus.BROWSING);
		}
	}
	
	/**
	 * Switches to the given status and updates the title
	 * @param s
	 */
	private void setStatus(scriptManagerActivity$thisStatus s){
		// Setting the current status is a no-op, including its title update.
		if(s==this.status){
			return;
		}
		switch(s){
			case BROWSING:
				// setMultiselect sets status itself; the assignment below then repeats it before
				// updateTitle.
				setMultiselect(false,null);
				break;
			case BROWSING_MULTISELECT:
				setMultiselect(true,selectedFiles);
				break;
			case COPYNG:
			case MOVING:
			case LINKING:
				// Destination modes keep selectedFiles and only reveal the "select this" button.
				findViewById(R.id.selectthis).setVisibility(View.VISIBLE);
				break;
			default:
				throw new RuntimeException("Unexpected");
		}
		this.status=s;
		updateTitle();
	}
	
	@Override
	protected void onSelectThisPressed(){
		// Only valid while picking a destination; the current directory becomes the destination.
		if(status==scriptManagerActivity$thisStatus.COPYNG || status==scriptManagerActivity$thisStatus.LINKING || status==scriptManagerActivity$thisStatus.MOVING){
			OnCurrentSelected();
		}else{
			throw new RuntimeException("Unexpected");
		}
	}
	
	@Override
	protected void onLongSelected(Fileroot f){
		// In a destination mode a long press picks the target; while browsing with no selection it
		// opens the edit menu; during multiselect it descends into a directory that is not itself
		// selected.
		if(status!=scriptManagerActivity$thisStatus.BROWSING && status!=scriptManagerActivity$thisStatus.BROWSING_MULTISELECT){
			continueSelectAction(f);
		}else{
			if(selectedFiles==null){
				proposeEditArchive(f);
			}else{
				if(f.isDirectory()){
					if(!isSelected(f)){
						selectedPwdButton.readDirectory(f,Files);
					}
				}
			}
		}
	}
	
	final void openScriptDialog(Fileroot f){
		// Remote files are refused; local ones open the script dialog and block leaving until
		// onDismiss.
		if(f.isNetworkFile()){
			Toast.makeText(this, R.string.readremotefilesnotimplemented, android.widget.Toast.LENGTH_LONG).show();
			return;
		}
		scriptDialog d=new scriptDialog(this,f.getRealPath());
		d.setOnDismissListener(this);

		setAllowLeave(false);

		f.setIcon(null);
		d.show();
	}
	
	private Bitmap decodeFile(String filePath,int maxWidth,int maxHeight){
	    // Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    // The first pass reads only the dimensions; per BitmapFactory, outWidth is -1 when the
	    // file cannot be decoded, so the loop is skipped and the full decode returns null.
	    o.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath,o);

	    // Find the smallest scale that fits
	    
	    int scale=1;
	    // Raises the divisor by one until both sides fit: 4000x3000 into 1080x720 needs 5, giving
	    // 800x600.
	    while(o.outWidth/scale > maxWidth || o.outHeight/scale > maxHeight){
	        scale++;
	    }

	    // Decode with inSampleSize
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    // BitmapFactory rounds inSampleSize down to a power of two, so the bitmap may exceed the
	    // bounds; previewMediaDialog scales it again.
	    o2.inSampleSize = scale;
	    return BitmapFactory.decodeFile(filePath, o2);
	}
	private void previewMediaDialog(final Fileroot dir){
		// Only images get a preview; other types do nothing here.
		MimeType.TiposMime tipo=dir.getTipoMime();
		if(tipo==MimeType.TiposMime.T_IMAGE){
            int dispW=Misc.getDisplayWidth();
            int dispH=Misc.getDisplayHeight();
            int maxW,maxH;
            // Landscape bounds are full width by a third of the height; portrait bounds are three
            // quarters of the width by half the height, so 1080x1920 gives 810x960.
            if(dispW>dispH){
                maxW=dispW;
                maxH=dispH/3;
            }else{
                maxW=dispW*3/4;
                maxH=dispH/2;
            }

            Bitmap bmp=decodeFile(dir.getRealPath(),maxW,maxH);

            if(bmp==null){
				// An image that BitmapFactory cannot decode is handed to an external image viewer.
				launchExternalActivity(dir, "image/*");
			}else{
				floatingDialog dialog = new floatingDialog(getActivity());

				ImageView image=new ImageView(getActivity());
			    float ratio=(float)bmp.getWidth()/bmp.getHeight();
                float ideal=(float)maxW/maxH;
			    // Fits while keeping the aspect ratio: a 1000x500 image (ratio 2) in 810x960
			    // (ideal ~0.84) is width-bound and becomes 810x405.
			    if(ratio>ideal){
                    bmp=Bitmap.createScaledBitmap(bmp,maxW, (int)(maxW/ratio), false);
                }else{
                    bmp=Bitmap.createScaledBitmap(bmp,(int)(maxH*ratio), maxH, false);
                }

				image.setLayoutParams(new ViewGroup.LayoutParams(bmp.getWidth(),bmp.getHeight()));
				image.setPadding(5, 5, 5, 5);
				image.setImageBitmap(bmp);
				dialog.setTitle(dir.getName());
				dialog.setView(image);
				// Open's listener receives the file; cancel just closes the dialog.
				dialog.setPositiveButton(R.string.open, new scriptManagerActivity$10(this,dir));
				dialog.setNegativeButton(R.string.cancel, null);
				dialog.show();
			}
		}
	}
	
	@Override
	protected void onSelectedFile(Fileroot f){
		// In multiselect a tap toggles selection instead of opening the file.
		if(selectedFiles!=null){
			onSelectedFileMultiselect(f);
			return;
		}
		if(f.isDirectory()){
			SMsg.e(LOG_TAG, "Error selected file");
			return;
		}
		// A file with stored script configuration always opens the script dialog, whatever its
		// type.
		if(configScriptDB.hasConfiguration(getBaseContext(), f)){
			openScriptDialog(f);
			return;
		}
		switch(f.getTipoMime()){
			case T_AUDIO:
				launchExternalActivity(f,"audio/*");
				break;
			case T_IMAGE:
				previewMediaDialog(f);
				break;
			case T_VIDEO:
				launchExternalActivity(f,"video/*");
				break;
			case T_APK:
				launchActionApk(f);
				break;
			case T_SCRIPT:
				openScriptDialog(f);
				break;
			case T_COMPRESS:
			case T_YAFFS2:
				launchExternalApplicationMimeActivity(f);
				break;
			case T_ELF:
				openScriptDialog(f);
				break;
			default:
				// Untyped files are tried in turn as a yaffs2 image, then with a default app for
				// their Android mime type, and otherwise an "open as" chooser is offered.
				if(FilerootYaffs2.catchFilerootStatic(selectedPwdButton,f)){
					break;
				}
				if(MimeType.hasDefaultApp(getBaseContext(),f)){
					String strb=MimeType.getAndroidMimetype(f);
					if(strb!=null){
						launchExternalActivity(f, strb);
						break; 
					}
				}
				proposeOpenAsArchive(f);
		}
	}

	private boolean isSelected(Fileroot f){
		for(Fileroot sel:(ArrayList<Fileroot>)selectedFiles){
			if(sel.equals(f))
				return true;
		}
		return false;
	}
	
	private boolean hasIncluded(Fileroot f){
		// True when f contains any selected file, i.e. f is a directory above a selected entry.
		for(Fileroot sel:(ArrayList<Fileroot>)selectedFiles){
			if(f.contains(sel))
				return true;
		}
		return false;
	}
	
	private void onSelectedFileMultiselect(final Fileroot f){
		doSelection(f,false);
		invalidateViews();
	}

	final boolean doSelection(final Fileroot f, final boolean select){
		// Choosing a directory that holds selected files asks for confirmation first, and the
		// dialog's listener finishes the selection; true means the tap was handled.
		if(f.isDirectory() && !isSelected(f) && hasIncluded(f)){
			AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext());
			builder.setMessage(getString(R.string.filesincluded,f.getName()));
			builder.setPositiveButton(R.string.ok,  new scriptManagerActivity$11(this,f,select));
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
			return true;
		}
		// False only when the selection limit refuses the file.
		if(!testProSelectable(f)){
			return false;
		}
		if(select){
			forceSelected(f);
			updateSelected(f, true, false);
			return true;
		}
		// select forces the file on; otherwise its state is toggled.
		updateSelected(f, toggleSelection(f), false);
		return true;
	}

	private boolean testProSelectable(final Fileroot f){
		// Without isInited, once seven or more files are selected, another one may be added only
		// if every selected file lies in the current tab's directory; one file from elsewhere
		// makes the toast show and refuses the addition.
		if(!isInited(getActivity()) && !isSelected(f)){
			if(selectedFiles.size()>6){
				Iterator<Fileroot> i=selectedFiles.iterator();
				while(i.hasNext()){
					if(!i.next().getParentFile().equals(selectedPwdButton.dir)){
						Toast.makeText(this, R.string.unablemorethan7, android.widget.Toast.LENGTH_LONG).show();
						return false;
					}
				}
				return true;
			}
		}
		return true;
	}
	
	final void updateSelected(Fileroot f,boolean selected,boolean multiselecting){
		// multiselecting starts a fresh list and requires that no selection exists yet.
		if(multiselecting){
			if(selectedFiles!=null){
				throw new RuntimeException("Existe selected archive ");
			}
			selectedFiles=new ArrayList();
		}
		// Removes every copy of f, stepping back after each removal so the shifted element is
		// checked; f is then appended once if selected, so the list never holds duplicates.
		for(int i=0;i<selectedFiles.size();i++){
			if(selectedFiles.get(i).equals(f)){
				selectedFiles.remove(i);
				i--;
			}
		}
		if(selected){
			selectedFiles.add(f);
		}
	}
	
	private void launchActionApk(final Fileroot f){
		AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext());
		builder.setTitle(R.string.action);
		builder.setMessage(R.string.whatwantdowithapk);
		// Open and Install share one listener, which tells the two buttons apart.
		DialogInterface.OnClickListener d=new scriptManagerActivity$12(this,f);
		builder.setPositiveButton(R.string.open, d);
		builder.setNeutralButton(R.string.install, d);
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	/**
	 * Opens a compressed file with an external app, mapping its extension
	 * to an application mime type.
	 */
	final void launchExternalApplicationMimeActivity(Fileroot f){
		String strb="application/";
		// Pairs of extension and mime subtype, read two at a time.
		String [] mimematch=new String[]{
			"rar","x-rar-compressed",
			"gz","x-compressed",
			"tgz","x-compressed",
			"tar","x-tar",
			"gtar","x-gtar",
			"gzip","x-gzip",
			"bz2","x-bzip2",
			"tbz","x-compressed-tar",
			"tbz2","x-compressed-tar",
			"tb2","x-compressed-tar",
			"apk","zip"
		};
		launchExternalMimeActivity(f,strb,mimematch);
	}
	
	final private void launchExternalMimeActivity(Fileroot dir,String strb,String[] mimematch){
		String ext=dir.getExtension().toLowerCase();
		int i=0;
		// Scans the pairs; with no match i ends at or past the array length and the extension
		// itself becomes the subtype, so "tgz" gives application/x-compressed and "7z" gives
		// application/7z.
		for(;i<mimematch.length;i+=2){
			if(ext.equals(mimematch[i])){
				strb+=mimematch[i+1];
				break;
			}
		}
		if(i>=mimematch.length){
			strb+=ext;
		}
		// Archives that FilerootPacked can browse open inside the selected tab; all others go to
		// an external app.
		if(!FilerootPacked.catchFileroot(selectedPwdButton, dir)){
			launchExternalActivity(dir,strb);
		}
	}
	private boolean onCreateOptionsMenu(Menu menu,int menuToInflate,MenuInflater mi){
		// Records which menu is inflated, so onPrepareOptionsMenu reinflates only when the mode
		// needs the other one.
		inflatedMenu=menuToInflate;
		mi.inflate(inflatedMenu, menu);
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
		menu.clear();
		onCreateOptionsMenu(menu,R.menu.menumain,mi);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu){
		// Plain browsing uses the main menu and every other mode uses the selecting menu; an
		// inflation happens only on a mismatch.
		if(status==scriptManagerActivity$thisStatus.BROWSING){
			if(inflatedMenu!=R.menu.menumain){
				menu.clear();
				onCreateOptionsMenu(menu,R.menu.menumain,getActivity().getMenuInflater());
			}
		}else{
			if(inflatedMenu==R.menu.menumain){
				menu.clear();
				onCreateOptionsMenu(menu,R.menu.menumain_selecting,getActivity().getMenuInflater());
			}
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.home:
				newpwd();
				return true;
			case R.id.scripts:
				launcherActivityReal.switchTo(getActivity(),TypeFragment.FAVORITES,true);
				return true;
			case R.id.close:
				finish();
				return true;
			case R.id.help:
				Help.showHelp(getBaseContext(),Help.ht.BROWSER);
				return true;
			case R.id.console:
				// The console starts in the current directory only for local files; otherwise it
				// starts in the base directory.
				String initialPath=(selectedPwdButton.dir instanceof FilerootFile) ?
						selectedPwdButton.dir.getRealPath() :
						Preferences.getBaseDir(this);
				androidShellPty.reatachToScript(getBaseContext(),initialPath);
				return true;
			case R.id.advanced:
				advancedOptionsDialog advDlg = new advancedOptionsDialog(this);
				advDlg.show();
				return true;
			case R.id.about:
				About.show(getBaseContext());
				return true;
			case R.id.newscript:
				CreateScript();
				return true;
			case R.id.swbar:
				this.toggleVisibleToolBar();
				return true;
			case R.id.gridlist:
				this.toggleGridMode();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void newpwd(){
		scriptManagerActivity$13 dialog=new scriptManagerActivity$13(this,selectedPwdButton);
		dialog.show();
	}
	
	void setMultiselect(boolean multi){
		setMultiselect(multi, null);
	}
	
	final void enableMultiSelection(boolean on){
		// Goes through setStatus, so the title updates and nothing happens if the mode already
		// matches.
		setStatus(on?scriptManagerActivity$thisStatus.BROWSING_MULTISELECT:scriptManagerActivity$thisStatus.BROWSING);
	}
	
	final void openInNewTab(Fileroot dir){
		addPwdToList(dir);
	}
	
	final void onOpenUriSelection(Intent i){
		addPwdToList(i);
	}
	
	/**
	 * Enables multiselect with the given files selected
	 * @param selected
	 */
	private void setMultiselect(ArrayList selected){
		setMultiselect(true, selected);
	}
	
	final void setMultiselect(boolean multi,ArrayList selected) {
		scriptManagerActivity$thisStatus scripManagerStatus;
		boolean browsable;
		int selectMenuVisibility;
		boolean allowLeave;
		if(multi){
			// A null list starts an empty selection; a non-empty one also marks its first file to
			// be scrolled into view on the next content update.
			if(selected==null){
				selected=new ArrayList();
			}else{
				if(selected.size()>0)
					forceShow=(Fileroot)selected.get(0);
			}
			Toast.makeText(this, R.string.longpresstodescenddir, android.widget.Toast.LENGTH_SHORT).show();
			scripManagerStatus=scriptManagerActivity$thisStatus.BROWSING_MULTISELECT;
			browsable=false;
			selectMenuVisibility=View.VISIBLE;
			allowLeave=false;
		}else{
			selected=null;
			scripManagerStatus=scriptManagerActivity$thisStatus.BROWSING;
			browsable=true;
			selectMenuVisibility=View.GONE;
			allowLeave=true;
		}
		// The status is set directly here, with no title update; setStatus calls updateTitle
		// afterwards.
		status=scripManagerStatus;
		findViewById(R.id.selectmenu).setVisibility(selectMenuVisibility);
		findViewById(R.id.selectthis).setVisibility(View.GONE);
		setAllowLeave(allowLeave);
		setBrowsable(browsable);
		// Existing marks are cleared before the new list is installed; turning multiselect off
		// leaves selectedFiles null.
		clearSelections();
		selectedFiles=selected;
		invalidateViews();
	}
	
	final boolean downloadAndSave(final URL url,String saveName){
		// testValidDest yields null for an unusable name, in which case nothing is downloaded.
		final Fileroot intendedFile=testValidDest(selectedPwdButton.dir, saveName);
		if(intendedFile!=null){
			// The download runs on a thread of its own, as the UI thread may not use the network;
			// the name dialog stays open until it ends, and on an error.
			class Download extends Thread {
				public void run() {
					IOException error=null;
					try {
						SystemTools.downloadAndSave(getBaseContext(),url,intendedFile);
					} catch (IOException e) {
						error=e;
					}
					final IOException e=error;
					runOnUiThread(new Runnable() {
						public void run() {
							if(e!=null){
								Toast.makeText(scriptManagerActivity.this, e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
								return;
							}
							newFileDir.dismiss();
							// On success, tabs showing the file's directory are marked for reload,
							// the current tab is reread and the file is opened as plain text.
							notifyUpdatedFile(intendedFile);
							selectedPwdButton.readDirectory(Files);
							launchExternalActivity(intendedFile, "text/plain");
						}
					});
				}
			}
			new Download().start();
		}
		// Always false; the save-as dialog is closed by the download's own callback.
		return false;
	}
	/**
	 * Proposes a file name for the url and shows the save dialog
	 * @param url
	 */
	final boolean createFromURL(final URL url){
		// The request runs on a thread of its own, as the UI thread may not use the network; the
		// save dialog follows on the UI thread.
		class NameRequest extends Thread {
			public void run() {
				String title = null;
				try {
					// An IOException only loses the suggested name.
					HttpURLConnection urlConnection=(HttpURLConnection)url.openConnection();
					String contentDisposition=
							urlConnection.getHeaderField("Content-Disposition");
					title = parseContentDisposition(contentDisposition);
					urlConnection.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if(title==null){
					title = url.toString();
					title = title.substring(title.lastIndexOf('/') + 1);
				}
				final String name=title;
				runOnUiThread(new Runnable() {
					public void run() {
						dialogUrlToSave=url;
						dialogInputText=name;
						// The stored name fills the dialog in onPrepareDialog.
						showDialog(DLG_NEW_FROMURL);
					}
				});
			}
		}
		new NameRequest().start();
		return true;
	}
	
	private static String parseContentDisposition(String contentDisposition) {
		// A null header or a header that does not match gives null.
		if(contentDisposition!=null){
			try {
				Matcher m = CONTENT_DISPOSITION_PATTERN
						.matcher(contentDisposition);
				if (m.find()) {
					return m.group(1);
				}
			} catch (IllegalStateException ex) {
				// This function is defined as returning null
				// when it can't parse the header
			}
		}
		return null;
	}
	
	private void CreateScript(){
		// Scripts cannot be created inside packed directories; otherwise the dialog opens empty.
		if(selectedPwdButton.dir instanceof FilerootPacked){
			Toast.makeText(this, R.string.unablnewscriptsonfilerootpacked, android.widget.Toast.LENGTH_SHORT).show();
			return;
		}
		this.dialogInputText=null;
		showDialog(DLG_NEW_SCRIPT);
	}
	
	private void optionsDialog(int title,CharSequence[] options,
			DialogInterface.OnClickListener selected,boolean showMessage,boolean[]enabled){
		floatingDialog dialog = new floatingDialog(getBaseContext());
		// The title is set only when showMessage is true; dismissal calls onDismiss, which
		// re-allows leaving.
		if(showMessage){
			dialog.setTitle(title);
		}
		dialog.setItems(options,selected);
		dialog.setOnDismissListener(this);
		setAllowLeave(false);
		if(enabled!=null){
			// The enabled flags must match the options one to one.
			if(enabled.length!=options.length){
				throw new RuntimeException("Unexpected");
			}
			for(int i=0;i<enabled.length;i++){
				dialog.setItemEnabled(i, enabled[i]);
			}
		}
		dialog.show();
	}
	
	private void proposeEditArchive(Fileroot f){
		CharSequence[] options;
		// Directories get an extra "open in new tab" entry after the standard edit options.
		if(f.isDirectory()){
			CharSequence[] optionsdir=
				getResources().getTextArray(R.array.editoptions);
			options=new CharSequence[optionsdir.length+1];
			System.arraycopy(optionsdir, 0, options, 0, optionsdir.length);
			options[optionsdir.length]=getString(R.string.openinnewtab);
		}else{
			options=getResources().getTextArray(R.array.editoptions);
		}
		CharSequence [] pluginsexec=f.getPluginInstance().getOnLongPressOptions(getBaseContext(), f);
		CharSequence[] allOptions=options;
		// Plugin options follow the built-in ones; the listener gets both arrays, so it can tell a
		// plugin item by its position.
		if(pluginsexec!=null){
			CharSequence[] tempopt=new CharSequence[options.length+pluginsexec.length];
			System.arraycopy(options, 0, tempopt, 0, options.length);
			System.arraycopy(pluginsexec, 0, tempopt, options.length, pluginsexec.length);
			allOptions=tempopt;
		}
		DialogInterface.OnClickListener listener=new scriptManagerActivity$14(this,options,f,allOptions);
		boolean[] isEnabled=null;
		// In packed files, rename, delete and move are disabled, found by comparing each label
		// with its localized string.
		if(f instanceof FilerootPacked){
			isEnabled=new boolean[allOptions.length];
			for(int i=0;i<isEnabled.length;i++){
				if(allOptions[i].equals(getString(R.string.rename)) || 
				   allOptions[i].equals(getString(R.string.delete)) || 
				   allOptions[i].equals(getString(R.string.move))){
					isEnabled[i]=false;
				}else{
					isEnabled[i]=true;
				}
			}
		}
		optionsDialog(-1, allOptions, listener,false,isEnabled);
	}
	
	public void linkTo(Fileroot f){
		// Starts a new one-file selection and goes straight to link destination mode;
		// updateSelected throws if a selection already exists.
		forceSelected(f);
		updateSelected(f, true, true);
		startSelectActionDirectory(R.id.link);
	}
	
	final void shareFiles(final ArrayList files){
		int n=files.size();
		// An empty list does nothing; otherwise readable copies are fetched and the listener
		// receives the count.
		if(n>0){
			getReadableFiles(files,new scriptManagerActivity$15(this,n));
		}
	}

	final void propertiesArchive(Fileroot f){
		propertiesDialog dialog=new propertiesDialog(getActivity(),f);
		dialog.setOnDismissListener(this);
		dialog.show();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		startNetTrack(true);
	}
	
	@Override 
	protected synchronized void setAllowLeave(boolean a){
		// Forbidding leaving always passes; allowing it is ignored while the multiselect bar is
		// visible, so closing a dialog mid-selection keeps the screen locked.
		if(!a || findViewById(R.id.selectmenu).getVisibility()!=View.VISIBLE){
			super.setAllowLeave(a);
		}
	}
	
	protected void proposeOpenAsArchive(Fileroot f){
		 CharSequence[] options=getResources().getTextArray(R.array.openasoptions);
		 if(f.isNetworkFile()){
			 // For network files the executable option is removed, and for links a "directory"
			 // entry is added: four options and a link give 4 - 1 + 1 = 4 slots.
			 CharSequence[] noexecutables=new CharSequence[options.length-1+(f.isLink()?1:0)];
			 int j=0;
			 for(int i=0;i<options.length;i++){
				 if(!options[i].equals(getString(R.string.scriptexecutable))){
					 noexecutables[j++]=options[i];
				 }
			 }
			 if(f.isLink()){
				 noexecutables[j++]=getString(R.string.directory);
			 }
			 options=noexecutables;
		 }
		 // The listener receives the options as shown, so it matches the filtered list.
		 DialogInterface.OnClickListener d=new scriptManagerActivity$16(this,options,f);
		 optionsDialog(R.string.openas, options, d, true,null);
	}
	
	/**
	 * Fired when the user presses COPY, MOVE or LINK and starts
	 * browsing trough the directories to choose the destination.
	 */
	final void startSelectActionDirectory(final int action){
		switch(action){
			case R.id.copy:
				setStatus(scriptManagerActivity$thisStatus.COPYNG);
				break;
			case R.id.move:
				setStatus(scriptManagerActivity$thisStatus.MOVING);
				break;
			case R.id.link:
				setStatus(scriptManagerActivity$thisStatus.LINKING);
				break;
			default:
				throw new RuntimeException("Unexpected action="+action);
		}
		// Lets taps enter directories while the destination is chosen.
		setBrowsable(true);
	}
	
	private void continueSelectAction(Fileroot f){
		switch(status){
			case COPYNG:
			case MOVING:
			case LINKING:
				// A destination must be a directory outside packed file systems.
				if(!f.isDirectory()){
					Toast.makeText(this, R.string.filesarenotselectable, android.widget.Toast.LENGTH_SHORT).show();
					return;
				}
				if(f instanceof FilerootPacked){
					Toast.makeText(this, R.string.unableselectpackedfilesasdestination, android.widget.Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			default:
				throw new RuntimeException("Unexpected "+status);
		}
		// The list is captured before setMultiselect(false) nulls selectedFiles, and prevstatus
		// before setStatus resets the mode.
		ArrayList files=selectedFiles;
		if(selectedFiles==null){
			throw new RuntimeException("Unexpected");
		}
		scriptManagerActivity$thisStatus prevstatus=this.status;
		setStatus(scriptManagerActivity$thisStatus.BROWSING);
		setMultiselect(false);
		if(prevstatus==scriptManagerActivity$thisStatus.COPYNG){
			filesModifier.setCopy(files, f);
		}else if(prevstatus==scriptManagerActivity$thisStatus.MOVING){
			filesModifier.setMove(files, f);
		}else if(prevstatus==scriptManagerActivity$thisStatus.LINKING){
			filesModifier.setLink(files, f);
		}else{
			throw new RuntimeException("Unexpected "+this.status);
		}
		// The modifier receives the files and destination, then opens its own dialog.
		filesModifier.show();
	}

	protected void renameDialog(Fileroot f){
		// The input dialog starts with the current name and receives the file it renames.
		InputDialog name=new scriptManagerActivity$17(
				this,this,R.string.rename,R.string.enternewname,f.getName(),f);
		name.show();
	}

	protected void deleteDialogReal(final ArrayList files){
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(getBaseContext());
		builder.setTitle(R.string.delete);
		String names=new String();
		// Sorts the caller's list in place, so the paths appear in order, one per line.
		Collections.sort(files);
		for(int i=0;i<files.size();i++){
			names+="\n"+((Fileroot)files.get(i)).getRealPath();
		}
		builder.setMessage(getResources().getString(R.string.aresuredelete,names));
		final CheckBox cb=new CheckBox(getBaseContext());
		cb.setChecked(false);
		cb.setText(R.string.removeconfig);
		builder.setView(cb);
		// The checkbox says whether stored script configuration is removed together with the
		// files.
		builder.setPositiveButton(R.string.ok, new scriptManagerActivity$18(this,files,cb));
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	protected void deleteDialog(Fileroot f){
		ArrayList a=new ArrayList();
		a.add(f);
		deleteDialogReal(a);
	}
	
	final boolean executeRenameFull(Fileroot fromFile, Fileroot toFile, Object fromName, Object toName){
		try {
			// On success the target is reloaded and the stored script configuration follows the
			// file, or the whole directory tree.
			if(fromFile.renameTo(toFile)){
				toFile.reload();
				Toast.makeText(this, getString(R.string.filerenamedto, fromName,toName), android.widget.Toast.LENGTH_LONG).show();
				if(!toFile.isDirectory()){
					configScriptDB.rename(getBaseContext(), fromFile.getRealPath(), toFile.getRealPath());
				}else{
					configScriptDB.renameDirectory(getBaseContext(), fromFile.getRealPath(), toFile.getRealPath());
				}
				// Renaming the open directory reopens it under its new name; otherwise the
				// target's parent is reread.
				if(fromFile.equals(selectedPwdButton.dir)){
					selectedPwdButton.readDirectory(toFile,Files);
				}else{
					selectedPwdButton.readDirectory(toFile.getParentFile(),Files);
				}
				return true;
			}else{
				Toast.makeText(this, getString(R.string.couldnotrename, fromName), android.widget.Toast.LENGTH_SHORT).show();
				return false;
			}
		} catch (FilerootException e) {
			// FilerootException surfaces unchecked.
			throw new RuntimeException(e);
		}
	}
	
	public boolean renameFull(Fileroot fromFile, Fileroot toFile,boolean showingName){
		boolean asyncdlgWillHandle=false;
		String fromName;
		String toName;
		// The toast shows either plain names or full paths.
		if(showingName){
			toName=toFile.getName();
			fromName=fromFile.getName();
		}else{
			toName=toFile.getRealPath();
			fromName=fromFile.getRealPath();
		}
		// An invalid name only shows a toast and returns false.
		if(!validName(toFile.getName())){
			Toast.makeText(this, getString(R.string.invalidchars, getInvalidChars()), android.widget.Toast.LENGTH_SHORT).show();
		}else{
			AutoRW_RO_Manager ro=new AutoRW_RO_Manager(null,fromFile,toFile);
			// When a remount is needed, a dialog performs it and the rename, and the method
			// returns true at once.
			if(ro.needsRemounting()){
				new scriptManagerActivity$19(this,getBaseContext(),ro,fromFile,toFile,fromName,toName).show();
				asyncdlgWillHandle=true;
			}else{
				return executeRenameFull(fromFile, toFile,fromName,toName);
			}
		}
		return asyncdlgWillHandle;
	}

	/**
	 * Dispatches results of plugin and preferences activities
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResultParent(int requestCode, int resultCode,
			Intent data) {
		switch(requestCode){
			case RQ_ACTIVITY_PLUGIN:
				// The listener is cleared before it runs, so it may start another plugin activity
				// without tripping the one-pending check.
				FileBrowserExecutor$onActivityResultListener temp=pluginOnActivityResultListener;
				pluginOnActivityResultListener=null;
				temp.onActivityResult(resultCode, data);
				break;
			case scriptManagerActivity.RQ_ACTIVITY_PREFERENCES:
				// Reapplies root mode from preferences and rereads the current tab.
				FilerootFile.setRootMode(Preferences.getBrowseAsRoot());
				selectedPwdButton.readDirectory(Files);
				break;
			case InputDialog.RQ_BARCODE:
				if (resultCode == Activity.RESULT_OK) {  
					// A scan result fills the input dialog, and the parent still sees the result.
					String contents = data.getStringExtra("SCAN_RESULT");  
					newFileDir.setText(contents);  
				}  
				// falls through
			default: super.onActivityResultParent(requestCode, resultCode, data); 
		}
	}
	
	@Override
	protected void stopReadingCurrent(){
		selectedPwdButton.stopReading();
	}
	
	/**
	 * If the current fileroot is packed then go back to the top packed
	 * dir (the dir that is in the host file system which represents 
	 * the current packed dir), if there's more than one dir open then
	 * close it
	 */
	@Override
	public boolean onBackPressed() {
		// Back first cancels any mode; then it leaves a packed root for the directory that holds
		// the archive, closes a tab at a root, or goes up one directory.
		if(status!=scriptManagerActivity$thisStatus.BROWSING){
			setStatus(scriptManagerActivity$thisStatus.BROWSING);
		}else{
			if(selectedPwdButton.dir.isRoot()){
				if(selectedPwdButton.dir instanceof FilerootPacked ){
					FilerootPacked p=(FilerootPacked)selectedPwdButton.dir;
					Fileroot top=p.getRootFile();
					if(top!=null){
						stopReadingCurrent();
						selectedPwdButton.readDirectory(
								top.getParentFile(),Files);
						return true;
					}
				}
				synchronized(openedPwdButtons){
					if(openedPwdButtons.getChildCount()>1){
						closeCurrentPwd();
						return true;
					}
				}
				// Only with a single tab at a plain root is the back press passed on; false tells
				// the caller it was not consumed.
				super.onBackPressed();
				return false;
			}else{
				Fileroot newCurrent=selectedPwdButton.dir.getParentFile();
				stopReadingCurrent();
				selectedPwdButton.readDirectory(newCurrent,Files);
				return true;
			}
		}
		return true;
	}

	@Override
	protected void OnCurrentSelected() {
		onLongSelected(selectedPwdButton.dir);
	}
	@Override
	public void onDismisedDialog(DialogInterface dialog) {
		super.onDismisedDialog(dialog);
		// Drops the plugin dialog once dismissed, so the next one is created anew.
		if(dialog.equals(dialogPlugin)){
			dialogPlugin=null;
		}
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Re-allows leaving after the script, properties and options dialogs, and redraws the
		// list.
		setAllowLeave(true);
		invalidateViews();
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id){
			case DLG_NEW_SCRIPT:
			case DLG_NEW_FROMURL:
				newFileDir=(InputDialog)dialog;
			    // Android reuses created dialogs, so the text is reapplied each time the dialog is
			    // shown.
			    if(dialogInputText!=null){
			    	newFileDir.setText(dialogInputText);
				}else{
					newFileDir.setText("");
				}
				break;
			case DLG_PROGRESS:
				// The modifier's work starts when its progress dialog is shown.
				filesModifier.start();
				break;
			case DLG_PLUGIN:
				if(dialogPlugin==null){
					throw new RuntimeException("Unexpected");
				}
				break;
			default:
				super.onPrepareDialog(id, dialog);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id){
			case DLG_NEW_SCRIPT:
				// Both input dialogs are stored in newFileDir, where the barcode result and the
				// download callback find them.
				newFileDir=new scriptManagerActivity$20(
						this,this,R.string.newscript,R.string.enterscriptorurl,true);
				newFileDir.setHint(R.string.scriptorurl);
				dialog=newFileDir;
				break;
			case DLG_NEW_FROMURL:
				newFileDir=new scriptManagerActivity$21(
						this,this,R.string.newscript,R.string.savedownloadedscriptas);
				dialog=newFileDir;
				break;
			case DLG_PROGRESS:
				dialog=filesModifier.onCreate();
				break;
			case DLG_PLUGIN: 
				dialog=dialogPlugin;
				break;
			case DLG_PROGRESS_RO_ALERT:
				dialog=filesModifier.onCreateRoAlert();
				break;
			default:
				dialog=super.onCreateDialog(id);
				break;
		}
		return dialog;
	}


	/**
	 * Gets the "other" package (pro or ads) or null if none is installed
	 */
	public static PackageInfo getOtherPackageProAds(Context context){
		String scriptmanagerPackage=context.getPackageName();
		String other;
	    // A package name ending in "pro" maps to the name without it and any other maps to
	    // name+"pro": x.ypro and x.y map to each other; null if not installed.
	    if(scriptmanagerPackage.endsWith("pro")){
	    	other=scriptmanagerPackage.substring(0,scriptmanagerPackage.length()-3);
	    }else{
	    	other=scriptmanagerPackage+"pro";
	    }
	    PackageManager pm=context.getPackageManager();
		PackageInfo pi=null;
		try {
			pi=pm.getPackageInfo(other, 0);
		} catch (PackageManager.NameNotFoundException e) {}
	    return pi;
	}

	private static String nemonic=null; // ads or pro;
	public static String getOtherPackageNemonic(Context context){
		// Cached statically after the first call.
		if(nemonic!=null){
			return nemonic;
		}
		String scriptmanagerPackage=context.getPackageName();
	    if(scriptmanagerPackage.endsWith("pro")){
	    	nemonic="ads";
	    }else{
	    	nemonic="pro";
	    }
	    return nemonic;
	}
	
	//PRO-ADS methods
	public static boolean isInited(Activity a){
		return launcherActivityReal.isInited(a);
	}

	public static boolean isInstalled(Context context,String packagename){
	    boolean installed=false;
        try {
        	// Creating a package context fails with NameNotFoundException for a package that is
        	// not installed.
        	context.createPackageContext(packagename, 0);
        	installed=true;
        } catch (PackageManager.NameNotFoundException e) {
            installed =false;
        }
	    return installed;
	}	

	public static int installedVersion(Context context,String packagename){
		// -1 when the package is not installed.
		int versionCode=-1;
		try {
			versionCode=context.getPackageManager().getPackageInfo(packagename, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	@Override
	protected ArrayList getSelectedFiles() {
		return selectedFiles;
	}

	
	protected void showDialog(Dialog dialog){
		// Discards the cached DLG_PLUGIN instance so that onCreateDialog returns the new dialog;
		// the live instance stores and shows it.
		if(dialogPlugin!=null) 
			//The previous dialog must have been dissmissed
			removeDialog(DLG_PLUGIN);
		activeActivity.dialogPlugin=dialog;
		activeActivity.showDialog(DLG_PLUGIN);
	}
	
	/**
	 * Marks for reload every tab whose directory is a parent
	 * of the updated file.
	 * @param f
	 */
	@Override
	synchronized public void notifyUpdatedFile(Fileroot f) {
		// Marks tabs for reload instead of rereading them; tabs without a directory are skipped.
		for(int i=0;i<openedPwdButtons.getChildCount();i++){
			PwdButton child=(PwdButton)openedPwdButtons.getChildAt(i);
			if(child.dir!=null){
				if(child.dir.isParent(f)){
					child.setNeedReload();
				}
			}
		}
	}
	
	public void notifyUpdatedPwdButton(final PwdButton p,final String baseName) {
		// Runs on the UI thread with the tab and name it receives.
		Runnable runnable=new scriptManagerActivity$22(this,p,baseName);
		runOnUiThread(runnable);
	}

	@Override
	protected void resumeFileWatcher(){
		for(int i=0;i<openedPwdButtons.getChildCount();i++){
			PwdButton b=(PwdButton)openedPwdButtons.getChildAt(i);
			if(b.equals(selectedPwdButton)){
				// The selected tab's watcher gets false while the modifier is working; every other
				// tab gets true.
				b.resumeFileWatcher(!filesModifier.isModifing());
			}else{
				b.resumeFileWatcher(true);
			}
		}
	}

	@Override
	protected void pauseFileWatcher(){
		for(int i=0;i<openedPwdButtons.getChildCount();i++){
			PwdButton b=(PwdButton)openedPwdButtons.getChildAt(i);
			b.pauseFileWatcher();
		}
	}
	
	@Override
	public void onSelected(PwdButton newButton) {
		synchronized(openedPwdButtons){
			// Saves the old tab's position and re-enables it, then hides its loading bar before
			// switching.
			selectedPwdButton.saveFilesPosition(Files);
			selectedPwdButton.setEnabled(true);
		
			// Hides the loading bar of the previously selected tab
			showLoadingPopUp(null);
			selectedPwdButton=newButton;
			selectedPwdButton.setEnabled(false);
			selectedPwdButton.restoreContent();
		}
	}
	
	@Override
	public void onUpdateContent(final PwdButton p) {
		// Off the UI thread the work is posted with a lock object, and the caller waits on it; the
		// lock is held from before posting until wait releases it.
		if(!Thread.currentThread().equals(Looper.getMainLooper().getThread())){
			Object breaker=new Object();
			synchronized(breaker){
				Runnable runnable=new scriptManagerActivity$23(this,breaker,p);
				runOnUiThread(runnable);
				try {
					breaker.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException("Unexpected",e);
				}
				return;
			}
		}
		// A stale instance forwards to the live one.
		if(!this.equals(activeActivity)){
			activeActivity.onUpdateContent(p);
			return;
		}
		synchronized(openedPwdButtons){
			if(p.equals(selectedPwdButton)){
				showLoadingPopUp(null);
				fillDirectoryContent(p);
				// After refilling, the list jumps to forceShow if one is set, else to the tab's
				// saved position.
				if(forceShow!=null){
					filerootAdapter fadapter=(filerootAdapter)Files.getAdapter();
					for(int i=0;i<fadapter.getCount();i++){
						Fileroot f=(Fileroot)fadapter.getItem(i);
						boolean same;
						// the mime thread reloads rows under their lock, and a reload clears the name first
						synchronized(f){
							same=f.equals(forceShow);
						}
						if(same){
							Files.setSelection(i);
							p.saveFilesPosition(i);
							break;
						}
					}
					forceShow=null;
				}else{
					p.restoreFilesPosition(Files);
				}
				updateTitle();
			}else{
				// A tab that is not selected is only tinted green to show it has new content.
				for(int i=0;i<openedPwdButtons.getChildCount();i++){
					PwdButton b=(PwdButton)openedPwdButtons.getChildAt(i);
					if(b.equals(p))
						b.setTextColor(Color.GREEN);
				}
			}
		}
	}

	public void startActivityForResult(Intent intent,
			FileBrowserExecutor$onActivityResultListener listener) {
		// Only one plugin request may be pending at a time.
		if(pluginOnActivityResultListener!=null)
			throw new RuntimeException("Unexpected");
		pluginOnActivityResultListener=listener;
		startActivityForResult(intent,RQ_ACTIVITY_PLUGIN);
	}

	@Override
	protected void copyTo(ArrayList files, FilerootFile dir,
			externalROModifierIface.onReadableFile onReadable) {
		// Copies the files into the local directory through the modifier and shows its dialog.
		filesModifier.setCopyRestore(files, dir, onReadable);
		filesModifier.show();
	}
	
	public void showWaiting(final Fileroot fileWait,final PwdButton exectr) {
		// Same posting and waiting as onUpdateContent.
		if(!Thread.currentThread().equals(Looper.getMainLooper().getThread())){
			Object breaker=new Object();
			synchronized(breaker){
				Runnable runnable=new scriptManagerActivity$24(this,breaker,fileWait,exectr);
				runOnUiThread(runnable);
				try {
					breaker.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException("Unexpected",e);
				}
				return;
			}
		}
		synchronized(openedPwdButtons){
			if(exectr.equals(selectedPwdButton)){
				// A null file means loading ended: the list is refilled with its scroll position
				// kept and the loading bar stops; otherwise the bar starts for that file.
				if(fileWait==null){
					selectedPwdButton.saveFilesPosition(Files);
				}
				fillDirectoryContent(selectedPwdButton);
				if(fileWait==null){
					selectedPwdButton.restoreFilesPosition(Files);
				}
				showLoadingPopUp(fileWait);
			}
		}
	}
	
	/**
	 * Refills the selected tab and starts the loading bar without a file, posting from other
	 * threads as above.
	 */
	public void showWaiting(final PwdButton exectr) {
		if(!Thread.currentThread().equals(Looper.getMainLooper().getThread())){
			Object breaker=new Object();
			synchronized(breaker){
				Runnable runnable=new scriptManagerActivity$25(this,breaker,exectr);
				runOnUiThread(runnable);
				try {
					breaker.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException("Unexpected",e);
				}
				return;
			}
		}
		synchronized(openedPwdButtons){
			if(exectr.equals(selectedPwdButton)){
				fillDirectoryContent(selectedPwdButton);
				showLoadingPopUp();
			}
		}
	}

	//Landing pads
	@Override
	public FileBrowserExecutor getCurrentExecutor() {
		// Reads the selected tab under the strip lock.
		synchronized(openedPwdButtons){
			return selectedPwdButton;
		}
	}
	
	@Override
	public SMFragment getSMFragment() {	return this; }
	@Override
	public void showDialogProgress(){ showDialog(DLG_PROGRESS); }
	/**
	 * Shows the modifier's read-only alert.
	 */
	@Override
	public void showDialogRO(){ showDialog(DLG_PROGRESS_RO_ALERT); }
	@Override
	public void removeDialogProgress() { removeDialog(DLG_PROGRESS); }
	@Override
	public modifyFiles getModifyFiles() {
		// smc cp/mv/rm of a script while the browser is in front: show() on their thread waits
		filesModifier.setParent(this);
		return filesModifier;
	}
}

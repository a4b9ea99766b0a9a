/*
 * Hosts a terminal console page: an EmulatorView bound to one shell or script process, a status
 * bar showing exit code, root and wake-lock state, and an optional split on-screen keyboard for
 * layouts that provide left and right key containers. An incoming intent is first claimed by
 * parseIntent; when the page is shown after its first layout, onSMShow calls invoqueRestaurar, and
 * restaurar then picks a branch from the intent action, starts or finds a process through
 * androidShellPty, and attaches the view to the resulting entry. The fields restaurada and salvado
 * make that restore run once per view, and they carry a snapshot across configuration changes. All
 * of this runs under the fragment's own lock. The static shownConsole and staticGUIController let
 * running processes reach whichever console page is currently alive.
 */
package os.tools.console;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import os.tools.batch.multiScriptsLauncher;
import os.tools.browser.Fileroot;
import os.tools.console.smemulatorview.TermKeyListener;
import os.tools.console.smemulatorview.TermKeyListener.kStatusListener;
import os.tools.console.smemulatorview.TermKeyListener.kStatusListener.kStatus;
import os.tools.console.smemulatorview.fontSizeCols;
import os.tools.fileroottypes.FilerootFile;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.main.SMFragment;
import os.tools.main.SManagerApp;
import os.tools.main.launcherActivityReal;
import os.tools.manager.Preferences;
import os.tools.manager.androidShellPty;
import os.tools.manager.androidShellPty$dataEjecutando;
import os.tools.manager.androidShellPty$scriptsButtons;
import os.tools.manager.fileops.modifyFiles;
import os.tools.manager.fileops.modifyFiles$Parent;
import os.tools.manager.scriptManagerActivity;
import os.tools.manager.scriptOption;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.FileBrowserExecutor$onActivityResultListener;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.Bitmaps;
import os.tools.utils.Misc;
import os.tools.utils.SMDaemon;
import os.tools.utils.SMDaemon$ScriptCtl$ScriptCtlException;
import os.tools.utils.termProcess$GUIHandlerControler;
import os.tools.widgets.Keyboard;
import os.tools.widgets.Keyboard.Key;

/**
 * Besides being a console page, the class is its own preference listener, the click handler for
 * the kill/close image, the receiver of script-list updates through updatedScripts, and the parent
 * that modifyFiles reports progress dialogs to.
 */
public class ConsoleActivity extends GUIFragmentControler implements
		OnSharedPreferenceChangeListener, OnClickListener,
		androidShellPty$scriptsButtons, modifyFiles$Parent {
	private static final String LOG_TAG = ConsoleActivity.class.getName();
    /**
     * Set when the view is created and cleared in onDestroyView; the static GUI controller reads
     * it, so process code with no fragment reference can reach the live console or see null.
     */
    static ConsoleActivity shownConsole = null;
    
    /**
     * Passed to every runAsync call in restaurar, so all launched shells report GUI needs through
     * this one object rather than through a particular fragment instance.
     */
    public static final termProcess$GUIHandlerControler staticGUIController = createStaticGUIControler();


	/**
	 * ACTION_REATACH and ACTION_SCRIPT carry a numeric id after the prefix; for example
	 * "reatach:3" gives id 3 through Integer.valueOf(action.replace(prefix, "")). ACTION_SHELL is
	 * used as a URI prefix in runShell, so its data has the scheme SCHEME_SHELL.
	 */
	private static final String ACTION_SHELL = "shell:";
	private static final String SCHEME_SHELL = "shell";
	private static final String ACTION_REATACH = "reatach:";
	private static final String ACTION_SCRIPT = "script:";
	


	/**
	 * showing follows onSMShow/onSMHide and isInFront follows onResume/onPause; both must be true
	 * before notifyPosibleVisible and askVisible treat the console as visible.
	 */
	boolean showing = false;
    boolean isInFront = false;

	/**
	 * Created on demand in getModifyFiles and carried across configuration changes inside
	 * saveStatus.
	 */
	modifyFiles filesModifier = null;
	// Progress dialog ID
	private static final int DLG_PROGRESS = 1;
	private static final int DLG_PLUGIN = 3;

	/**
	 * External launch actions; RUN_ARGS_EXTRA is read both as numbered extras (RUN_ARGS_EXTRA1,
	 * RUN_ARGS_EXTRA2, ...) and as a whole string array.
	 */
	private static final String LAUNCH_SCRIPT = "os.tools.devwom.action.LAUNCH_SCRIPT";
	private static final String LAUNCH_SCRIPT2 = "os.tools.scriptmanager.action.LAUNCH_SCRIPT";
	private static final String RUN_ARGS_EXTRA = "RUN_ARGS_EXTRA";
	private static final String RUN_AS_ROOT_EXTRA = "RUN_AS_ROOT_EXTRA";
	// Read-only alert dialog ID
	private static final int DLG_PROGRESS_RO_ALERT = 2;
	/**
	 * The dialog shown under DLG_PLUGIN; showDialog(Dialog) stores it and onDismisedDialog clears
	 * it.
	 */
	Dialog dialogPlugin;

	/**
	 * Current foreground entry; it is null before the first restore and after putInBG.
	 * setExitCode, onPrepareOptionsMenu, doEnd and onClick dereference it directly, so they expect
	 * a restore to have happened.
	 */
	androidShellPty$dataEjecutando ejecutando = null;
	private TextView exitcode;
	private ImageView imgkill_close;


	/**
	 * Snapshot handed over a configuration change: onRetainNonConfigurationInstance builds it and
	 * onCreateViewSMFragment reads it back into salvado. The constructor also calls
	 * emulatorView.free(), so building one has a side effect on the current view.
	 */
	class saveStatus {
		final androidShellPty$dataEjecutando ejecutando;
		modifyFiles filesModifier = null;
		Dialog dialogPlugin = null;
		boolean statusBarInvisible;
		
		saveStatus() {
			ejecutando = ConsoleActivity.this.ejecutando;
			filesModifier = ConsoleActivity.this.filesModifier;
			dialogPlugin = ConsoleActivity.this.dialogPlugin;
	    	// Remembered so restaurar can reapply the hidden status bar through
	    	// setVisibleStatusBar.
	    	statusBarInvisible=statusBar.getVisibility()==View.GONE;
	    	emulatorView.free();
		}
	}

	/**
	 * While restaurada is false a restore is pending; invoqueRestaurar then runs
	 * restaurar(salvado) once, drops salvado and sets restaurada.
	 */
	private saveStatus salvado = null;
	private boolean restaurada = false;
	View statusBar;

	EmulatorView emulatorView;
	/**
	 * Built in setBarsHiddeners and fed only from dispatchTouchEvent.
	 */
	private GestureDetector statusGestureDetector;

	View separators;
	Keyboard keyboard;
	/**
	 * KeyboardRowHeight is the measured height of one key row; topMargin is 1/25 of the longer
	 * screen side, for example 1920 / 25 = 76 pixels, and onFling uses it as its tolerance below
	 * the top of the layout.
	 */
	int KeyboardRowHeight;
	int topMargin;

    public static final String ACTION_SCRIPTID_RUN = "os.devwom.smanager.ACTION_SCRIPTID_RUN";


	static {
        // Runs once, when the class is loaded, before any console instance exists.
        androidShellPty.captureZombies();
	}

	/**
	 * If this instance already restored, a fresh snapshot of the live state is returned. If not,
	 * the earlier snapshot in salvado is passed on unchanged, so a second rotation before the page
	 * was ever shown keeps the pending state. restaurada is then set so that a later
	 * invoqueRestaurar in this instance does nothing.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		synchronized (ConsoleActivity.this) {
			if (restaurada) {
				super.onRetainNonConfigurationInstance();
				return new saveStatus();
			} else {
				restaurada = true;
				return salvado;
			}
		}
	}

	/** Called when the fragment view is created. */
	@Override
	public void onCreateViewSMFragment(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflates the consoledialog layout; every findViewById below looks up views in it.
		super.onCreateViewSMFragment(inflater, container, savedInstanceState, R.layout.consoledialog);

        shownConsole = this;
        
        setTitleVisibility(View.GONE);
        setHasOptionsMenu(true);

		separators = findViewById(R.id.separators);

        statusBar =findViewById(R.id.statusbar);
		
		emulatorView = (EmulatorView) findViewById(R.id.out);
		emulatorView.setParent(this);
		registerForContextMenu(emulatorView);
		

		// The emulator receives the screen density from the default display's metrics.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		emulatorView.setDensity(metrics);

		emulatorView.setFocusable(true);
		emulatorView.setFocusableInTouchMode(true);
		// Focus goes to the emulator so hardware key events reach it.
		emulatorView.requestFocus();
		
		emulatorView.setExtraGestures(Preferences.getExtraGestures(this));
		
		emulatorView.register(new TermKeyListener());
		emulatorView.setExtaKeysLayout((LinearLayout) findViewById(R.id.extrakeys));			
		
		setLandscapeExtraKeys();
		
		// One listener handles touches on the scroll area that holds the extra keys.
		extraKeysTouchListener scrollViewTouchListener = new extraKeysTouchListener(this);
		findViewById(R.id.extrakeysscroll).setOnTouchListener(
				scrollViewTouchListener );
		
		// The Ctrl and Alt separators show modifier state by colour: red when locked, green when
		// pressed, white when released. Any other status throws.
		final int colorWhite = getResources().getColor(R.color.white);
		final int colorRed = getResources().getColor(R.color.red);
		final int colorGreen = getResources().getColor(R.color.green);
		final View ctlSeparator = findViewById(R.id.sep_ctl);
		emulatorView.registerControlListener(new kStatusListener() {
			
			@Override
			public void onChange(kStatus status) {
				switch(status){
				case LOCKED:
					ctlSeparator.setBackgroundColor(colorRed);
					break;
				case PRESSED:
					ctlSeparator.setBackgroundColor(colorGreen);
					break;
				case UNPRESSED:
					ctlSeparator.setBackgroundColor(colorWhite);
					break;
				default:
					throw new RuntimeException("Unexpected");				
				}
			}
		});
		
		final View altSeparator = findViewById(R.id.sep_alt);
		emulatorView.registerAltListener(new kStatusListener() {
			
			@Override
			public void onChange(kStatus status) {
				switch(status){
				case LOCKED:
					altSeparator.setBackgroundColor(colorRed);
					break;
				case PRESSED:
					altSeparator.setBackgroundColor(colorGreen);
					break;
				case UNPRESSED:
					altSeparator.setBackgroundColor(colorWhite);
					break;
				default:
					throw new RuntimeException("Unexpected");				
				}
			}
		});


		exitcode = (TextView) findViewById(R.id.exitcode);

		imgkill_close = (ImageView) findViewById(R.id.imgkill_close);
		imgkill_close.setOnClickListener(this);

		
		// Null on a fresh creation; when set, it is consumed later by invoqueRestaurar, not here.
		salvado = (saveStatus) getLastNonConfigurationInstance();
		
		// onSMShow does nothing until this is true. The listener below calls onSMShow itself if
		// the page was already shown, so the restore runs after the first layout whichever event
		// comes first.
		globalLayoutDone = false;
		
		ViewTreeObserver treeObserver = emulatorView.getViewTreeObserver();
		
		treeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			

			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself so it runs only once; removeOnGlobalLayoutListener
				// exists from API 16, and older systems use the deprecated name.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
					emulatorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					emulatorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);				
				}
				globalLayoutDone = true;
				// a page shown before its layout (a SWITCH intent too) does its show work now
				if(showing)	{
					onSMShow();
				}
			}
		});
		
		// Only updateStatus acts, refreshing the exit code and the kill/close icon; getHandler
		// returns null. The handler is passed to setInFG and addInFG in restaurar.
		statusHandler = new ScriptStatusHandler() {
			
			@Override
			public void updateStatus(int newStatus) {
				ConsoleActivity.this.setExitCode();
			}
			
			@Override
			public void updatePriority() {}
			
			@Override
			public Handler getHandler() {
				return null;
			}
		};
		
		
		// A new view always starts with a restore pending.
		restaurada = false;

		setBarsHiddeners();
		Preferences.addPreferencesChangeListener(this, this);
	}
	
	/**
	 * True only for layouts that contain both key containers; every split-keyboard method checks
	 * it first.
	 */
	private boolean canDisplayLandscapeExtraKeys(){
		return findViewById(R.id.left_keys)!=null && findViewById(R.id.right_keys)!=null;
	}
	final void removeLandscapeExtraKeys(){
		if(canDisplayLandscapeExtraKeys()){
			LinearLayout leftKeys = (LinearLayout)findViewById(R.id.left_keys);
			LinearLayout rightKeys = (LinearLayout)findViewById(R.id.right_keys);
			leftKeys.removeAllViews();
			rightKeys.removeAllViews();
		}
	}
	/**
	 * Builds the split keyboard. rowWidths gives the keys per side for each row. Each row string
	 * is cut to at most twice its width and padded with "x" up to its width. The left half takes
	 * the first rowWidths[i] characters and the right half the last ones. For example "1234567890"
	 * with width 5 gives 12345 and 67890, and "asdfghjkl" gives asdfg on the left and, starting at
	 * 9-5=4, ghjkl on the right, so g appears twice until the right copy is removed below.
	 */
	final void setLandscapeExtraKeys() {
		if(! canDisplayLandscapeExtraKeys() ) return;
		if(Preferences.dontShowLandscapeExtraKeys(getBaseContext())) return;
			
		Context context = getBaseContext();
		int[] rowWidths = { 5, 5, 5, 4 };
		String[] rows = { 
				"1234567890", 
				"qwertyuiop",
				"asdfghjkl",
				"zxcvbnm;" };
		String[] rowsCapitals = { 
				"!@#$%^&*()",
				"QWERTYUIOP",
				"ASDFGHJKL",
				"ZXCVBNM:" };
		// One slot beyond the letter rows holds the bottom function row, at index
		// rowWidths.length, which is 4.
		LinearLayout[] linearRows = new LinearLayout[rowWidths.length + 1];
		LinearLayout[] linearRowsCapitals = new LinearLayout[rowsCapitals.length + 1];
		
		LinearLayout leftLayout = (LinearLayout)findViewById(R.id.left_keys);
		LinearLayout rightLayout = (LinearLayout)findViewById(R.id.right_keys);
		
		// A new Keyboard is made on each call; the keyboard field is reused later when key sizes
		// change.
		keyboard = new Keyboard(emulatorView);
		int i=0,j;
		for(; i < rowWidths.length ; i++){
			rows[i] = rows[i].substring(0, Math.min(rows[i].length(),rowWidths[i]*2));
			rowsCapitals[i] = rowsCapitals[i].substring(0, Math.min(rowsCapitals[i].length(), rowWidths[i]*2));
			while(rows[i].length()<rowWidths[i]){
				rows[i] = rows[i]+"x";
			}
			while(rowsCapitals[i].length()<rowWidths[i]){
				rowsCapitals[i] = rowsCapitals[i]+"x";
			}
			linearRows[i] = new LinearLayout(context);
			linearRows[i].setOrientation(LinearLayout.HORIZONTAL);
			for(j=0; j < rowWidths[i]; j++){
				Key key = keyboard.instantiateKey(rows[i].charAt(j), rowsCapitals[i].charAt(j));
				linearRows[i].addView(key);
			}
			leftLayout.addView(linearRows[i]);
			
			linearRowsCapitals[i] = new LinearLayout(context);
			linearRowsCapitals[i].setOrientation(LinearLayout.HORIZONTAL);
			// Each key pairs the lower-row and capital-row characters at the same index, for
			// example '6' with '^'.
			for(j=rowsCapitals[i].length()-rowWidths[i]; j < rowsCapitals[i].length(); j++){
				Key key = keyboard.instantiateKey(rows[i].charAt(j), rowsCapitals[i].charAt(j));
				linearRowsCapitals[i].addView(key);
			}			
			rightLayout.addView(linearRowsCapitals[i]);
		}
		
		// After the loop i is 4, so linearRows[i] is the bottom row on each side.
		linearRows[i] = new LinearLayout(context);
		linearRows[i].setOrientation(LinearLayout.HORIZONTAL);
		linearRowsCapitals[i] = new LinearLayout(context);
		linearRows[i].setOrientation(LinearLayout.HORIZONTAL);
		
		leftLayout.addView(linearRows[i]);
		rightLayout.addView(linearRowsCapitals[i]);
		
		//remove letter from ASDFGHJKL
		linearRowsCapitals[i-2].removeViewAt(0);
		
		//Add special keys
		linearRows[i-1].addView( keyboard.instantiateKeyCodeKey(R.drawable.keyboard_tab_holo, KeyEvent.KEYCODE_TAB), 0); //insert before
		// With i at 4, row i-2 is the asdf row and row i-1 the zxcv row: Delete ends the former
		// and Enter the latter on the right side, and both repeat while held.
		linearRowsCapitals[i-2].addView( keyboard.instantiateKeyCodeKey(R.drawable.keyboard_delete_holo, KeyEvent.KEYCODE_DEL).setRepetable(true));
		linearRowsCapitals[i-1].addView( keyboard.instantiateKeyCodeKey(R.drawable.keyboard_return_holo, KeyEvent.KEYCODE_ENTER).setRepetable(true));

		
		// The left bottom row holds Shift, Ctl, Alt and a space key of double width.
		Key fnc = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_shift, R.drawable.keyboard_shift_enabled, R.drawable.keyboard_shift_locked, KeyEvent.KEYCODE_SHIFT_LEFT);
		linearRows[i+0].addView(fnc);
		linearRows[i+0].addView(keyboard.instantiateKeyCodeKey("Ctl", KeyEvent.KEYCODE_CTRL_LEFT));
		linearRows[i+0].addView(keyboard.instantiateKeyCodeKey("Alt",KeyEvent.KEYCODE_ALT_LEFT));
		
		Key fncLow = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_space_holo, KeyEvent.KEYCODE_SPACE).setRepetable(true);
		fncLow.setWidthRatio(2);
		linearRows[i+0].addView(fncLow);

		
		// The right side gets its own double-width space, then ',' / '<', '.' / '>' and the right
		// Shift.
		fncLow = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_space_holo, KeyEvent.KEYCODE_SPACE).setRepetable(true);
		fncLow.setWidthRatio(2);
		linearRowsCapitals[i+0].addView(fncLow);

		linearRowsCapitals[i+0].addView(keyboard.instantiateKey(',', '<'));
		linearRowsCapitals[i+0].addView(keyboard.instantiateKey('.', '>'));
		
		fnc = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_shift, R.drawable.keyboard_shift_enabled, R.drawable.keyboard_shift_locked, KeyEvent.KEYCODE_SHIFT_RIGHT);
		linearRowsCapitals[i+0].addView(fnc);
		
		// Each function row is inserted at index 0, so fncRow1 ends up above fncRow0 on the left,
		// and on the right fncRow3, with the up arrow, ends up above fncRow2 with left, down and
		// right.
		LinearLayout fncRow0 = new LinearLayout(context);
		fncRow0.setOrientation(LinearLayout.HORIZONTAL);
		fncRow0.addView(keyboard.instantiateKeyCodeKey("Esc", KeyEvent.KEYCODE_ESCAPE).setRepetable(true));
		fncRow0.addView(keyboard.instantiateKey('-','_'));
		fncRow0.addView(keyboard.instantiateKey('=','+'));
		fncRow0.addView(keyboard.instantiateKey('[','{'));
		fncRow0.addView(keyboard.instantiateKey(']','}'));
		leftLayout.addView(fncRow0,0);
		
		LinearLayout fncRow1 = new LinearLayout(context);
		fncRow1.setOrientation(LinearLayout.HORIZONTAL);
		fncRow1.addView(keyboard.instantiateKey('`', '~'));
		fncRow1.addView(keyboard.instantiateKey('\\','|'));
		fncRow1.addView(keyboard.instantiateKey('\'','"'));
		fncRow1.addView(keyboard.instantiateKey('/','?'));
		leftLayout.addView(fncRow1,0);
		
		LinearLayout fncRow2 = new LinearLayout(context);
		fncRow2.setOrientation(LinearLayout.HORIZONTAL);
		Key fKey = keyboard.instantiateKeyCodeKey("Sup", KeyEvent.KEYCODE_FORWARD_DEL);
		fncRow2.addView(fKey.setRepetable(true));
		Key arrowsKey = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_left, KeyEvent.KEYCODE_DPAD_LEFT).setRepetable(true);
		fncRow2.addView(arrowsKey);
		arrowsKey = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_down, KeyEvent.KEYCODE_DPAD_DOWN).setRepetable(true);
		fncRow2.addView(arrowsKey);
		arrowsKey = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_right, KeyEvent.KEYCODE_DPAD_RIGHT).setRepetable(true);
		fncRow2.addView(arrowsKey);
		fKey = keyboard.instantiateKeyCodeKey("Pdw", KeyEvent.KEYCODE_PAGE_DOWN);
		fncRow2.addView(fKey);

		rightLayout.addView(fncRow2,0);

		LinearLayout fncRow3 = new LinearLayout(context);
		fncRow3.setOrientation(LinearLayout.HORIZONTAL);
		fKey = keyboard.instantiateKeyCodeKey("Ins", KeyEvent.KEYCODE_INSERT);
		fncRow3.addView(fKey);
		fKey = keyboard.instantiateKeyCodeKey("Home", KeyEvent.KEYCODE_MOVE_HOME);
		fncRow3.addView(fKey);
		arrowsKey = keyboard.instantiateKeyCodeKey(R.drawable.keyboard_up, KeyEvent.KEYCODE_DPAD_UP);
		fncRow3.addView(arrowsKey);
		fKey = keyboard.instantiateKeyCodeKey("End", KeyEvent.KEYCODE_MOVE_END);
		fncRow3.addView(fKey);
		fKey = keyboard.instantiateKeyCodeKey("Pup", KeyEvent.KEYCODE_PAGE_UP);
		fncRow3.addView(fKey);
		rightLayout.addView(fncRow3,0);
		
		
		// measure(0, 0) uses unspecified specs, so the row reports its natural height;
		// onSharedPreferenceChanged measures it again after a size change.
		fncRow3.measure(0, 0);
		KeyboardRowHeight = fncRow3.getMeasuredHeight();
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// Half the screen width, for example 1280 >> 1 = 640, is given to the landscape key
		// listener together with both halves.
		int widthCenter = metrics.widthPixels >> 1;
		
		final landscapeKeyEventListener landscapeListener = 
				new landscapeKeyEventListener(ConsoleActivity.this, widthCenter, leftLayout, rightLayout);
		landscapeScrollTouchListener scrollListener =
				new landscapeScrollTouchListener(ConsoleActivity.this, rightLayout, landscapeListener);
		
		rightLayout.setOnTouchListener(landscapeListener);
		leftLayout.setOnTouchListener(landscapeListener);
		findViewById(R.id.right_scroll).setOnTouchListener(scrollListener);
		findViewById(R.id.left_scroll).setOnTouchListener(scrollListener);
	};
	

	
	/**
	 * Removes the current entry through removeFromFGBG. A non-negative result is another shell to
	 * switch to: a reatach intent for it is installed and, since restaurada was just cleared,
	 * invoqueRestaurar attaches it at once. Otherwise the restore is marked done and the activity
	 * is asked to leave the console.
	 */
	final void closeAndOpenNext(){

		Intent i = new Intent(getBaseContext(), launcherActivity.class);
		salvado = null;
		restaurada = false;
		int nextId = androidShellPty.removeFromFGBG(ejecutando);
		if(nextId>=0) {
			i.setAction(ACTION_REATACH + nextId);
			setIntent(i);
			invoqueRestaurar();
		} else {
			restaurada = true;
			if(!((launcherActivityReal)getActivity()).exitConsole()){
				
			}
		}
	}
	
	private ScriptStatusHandler statusHandler;
	/**
	 * Exit code colour: 0 green, negative red, positive blue, so exit 1 shows a blue "1". While
	 * the shell runs the text is blank and the icon is the stop image; afterwards it is the close
	 * image.
	 */
	final void setExitCode(){
		
		if(!ejecutando.getShell().isRunning()){
			int retCode = ejecutando.getShell().getRetCode();
			
			if(retCode==0)
				exitcode.setTextColor(Color.GREEN);
			else if(retCode<0)	
				exitcode.setTextColor(Color.RED);
			else
				exitcode.setTextColor(Color.BLUE);
			exitcode.setText(""+retCode);
		} else {
			exitcode.setText("");
		}

		imgkill_close.setImageResource(ejecutando.getShell().isRunning()?
				R.drawable.process_stop:
				R.drawable.ic_menu_close_clear_cancel);
	}

	

	/**
	 * Runs restaurar at most once per pending restore; it shares the fragment lock with
	 * onRetainNonConfigurationInstance, restaurar and onNewIntent.
	 */
	final void invoqueRestaurar(){
		synchronized (ConsoleActivity.this) {
			if(!restaurada){
				restaurar(salvado);
				salvado=null;
				restaurada=true;
			}
		}
	}

	@Override
	public void onSMShow() {
		if(emulatorView!=null) {
			emulatorView.requestFocus();
			emulatorView.setExtraGestures(Preferences.getExtraGestures(this));
		}
		Intent pending = getIntent();
		if(globalLayoutDone && !restaurada && pending!=null && !Intent.ACTION_MAIN.equals(pending.getAction()) && isParsedIntent()){
			// a claimed launch intent (script:, shell:, reatach:...) waits for this page
			invoqueRestaurar();
		} else if(globalLayoutDone){
			restaurada = true;
            int reatachId = androidShellPty.getPreferredToReatach();
            if(reatachId<0) {
                Intent i = new Intent();
                i.setAction(FAKE_ACTION);
                setIntent(i);
                restaurar(null);
            } else {
                Intent i = new Intent();
                i.setAction(ACTION_REATACH + reatachId);
                setIntent(i);
                restaurar(null);
            }
		}
		showing=true;
        notifyPosibleVisible();
	}
	
	
	/* Has many responsabilities */
	private void notifyPosibleVisible(){
		if(showing && isInFront){
			synchronized (ConsoleActivity.this) {
				multiScriptsLauncher.clearNotifyNewBgScript(getBaseContext());
                Misc.cancelNotification(getBaseContext(), NOTIFICATION_ID);

				if(ejecutando!=null) {
					ejecutando.notifyIsVisible();
					addBGButtons();
				}
				
			}
		}
	}
	
	@Override
	public void onSMHide() {
		super.onSMHide();
		showing=false;
	}


	/**
	 * A null intent, which finish() sets, ends the console at once. With no snapshot the action
	 * picks a branch; each launching branch builds a configScript, starts it with runAsync using
	 * the emulator's rows and columns and SM_LAUNCHER=MANUAL, registers it with addInFG and
	 * attaches the view. A ScriptCtlException shows a toast, switches the intent to ACTION_MAIN
	 * and recurses, which reattaches or opens a plain shell.
	 */
	private void restaurar(final Object salv) {
		synchronized (ConsoleActivity.this) {
			if (getIntent() == null) {
				finish();
				return;
			}
			
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			topMargin = Math.max(display.getWidth(), display.getHeight())/25;
			
			
			if (salv==null){
				
				String action = getIntent().getAction();
				// The id after the prefix selects an existing entry; setInFG returns null for an
				// unknown id, and the console then closes.
				if( action.startsWith(ACTION_REATACH)) {
					ejecutando = androidShellPty.setInFG(
							Integer.valueOf(action.replace(ACTION_REATACH, "")),
							showing && isInFront, emulatorView.getRows(), emulatorView.getCols(), emulatorView.getMaxRows(),
							statusHandler);
					if(ejecutando==null){
						finish();
						return;
					}
					emulatorView.attachTo(ejecutando, 
							emulatorView.getRows(), 
							emulatorView.getCols(), ejecutando.getFontSize());
					
				}else if(action.startsWith(ACTION_SCRIPT)) {
					// An id with no database record shows a toast with the action and closes the
					// console.
					int scriptId = Integer.valueOf(action.replace(ACTION_SCRIPT, ""));
					configScript cScript = configScriptDB.getRecord(getBaseContext(), scriptId);
					if(cScript==null) {
						SMFragment.Toast.makeText(this, getString(R.string.scriptnotexists)+"("+action+")", Toast.LENGTH_LONG).show();
						finish();
						return;
					}
					androidShellPty shell;
					try{
						shell = cScript.runAsync(
                                ConsoleActivity.staticGUIController,
                                emulatorView.getRows(),
                                emulatorView.getCols(),
                                true,
                                new String[]{"SM_LAUNCHER=MANUAL"},
                                null
                        );
					}catch(SMDaemon$ScriptCtl$ScriptCtlException e){
						SMFragment.Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
						setIntent(new Intent(Intent.ACTION_MAIN));
						restaurar(null);
						return;						
					}

					ejecutando = androidShellPty.addInFG(
							shell, 
							cScript.getAlias(), 
							Preferences.getFontSize(this),
							showing && isInFront, emulatorView.getRows(), emulatorView.getCols(), emulatorView.getMaxRows(),
							statusHandler);
					emulatorView.attachTo(ejecutando, 
							emulatorView.getRows(), 
							emulatorView.getCols(), ejecutando.getFontSize());
					
				}else if (action.equals(Intent.ACTION_MAIN)) {
					// MAIN prefers reattaching. With nothing to reattach the intent is rewritten
					// to FAKE_ACTION and the next branch opens a shell; an entry already present
					// here counts as an unexpected state and throws.
					int reatachTo =  androidShellPty.getPreferredToReatach();
                    if(reatachTo>=0) {
                        Intent i = new Intent();
                        i.setAction(ACTION_REATACH + reatachTo);
                        setIntent(i);
                        restaurar(null);
                        return;
                    } else if(ejecutando!=null){
                        throw new RuntimeException("Unexpected");
                    }
                    // nothing to reattach: a shell, as a page shown with no intent gets
                    Intent i = new Intent();
                    i.setAction(FAKE_ACTION);
                    setIntent(i);
                    restaurar(null);
                    return;

                } else if(action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_MAIN) || action.equals(FAKE_ACTION)){
					
					// Reached here with ACTION_VIEW or FAKE_ACTION; a VIEW intent must carry the
					// shell scheme, otherwise a toast names the scheme and the console closes.
					Uri data= getIntent().getData();
					String scheme = data!=null?data.getScheme():null;
					
					if( !action.equals(Intent.ACTION_MAIN) && (scheme==null || !scheme.equals(SCHEME_SHELL)) && !action.equals(FAKE_ACTION)){
						SMFragment.Toast.makeText(this, "Unrecogniced scheme "+scheme, Toast.LENGTH_LONG).show();
						finish();
						return;
					}
					FilerootFile.initFilerrot(getBaseContext());
					
					// A shell: URI always opens a new shell (-1). Without that scheme, as with
					// FAKE_ACTION, an existing shell is reattached when one is preferred.
					int preferredToReatach = ((scheme==null) || !scheme.equals(SCHEME_SHELL))?
							androidShellPty.getPreferredToReatach():-1;
					if(preferredToReatach>=0) {
						Intent i = new Intent();
						i.setAction(ACTION_REATACH + preferredToReatach);
						setIntent(i);
						restaurar(null);
						return;
					}
					
					String startFolder = null;
					if(scriptManagerActivity.isInited(getActivity()) && getIntent().getData()!=null)
						startFolder = getIntent().getData().getPath();
					
					// The command comes from getShellCommand, starting in the URI path when the
					// script manager is initialised. Flag 1 takes the daemon's root mode here, the
					// same flag RUN_AS_ROOT_EXTRA sets for LAUNCH_SCRIPT.
					configScript cScript = new directCommand(getShellCommand(getBaseContext(), startFolder));
					cScript.setFlag(SMDaemon.getRootMode(), 1);
					
					androidShellPty shell;
					try{
						shell = cScript.runAsync(
                                ConsoleActivity.staticGUIController,
                                emulatorView.getRows(),
                                emulatorView.getCols(),
                                true, new String[]{"SM_LAUNCHER=MANUAL"}, null);
					} catch(SMDaemon$ScriptCtl$ScriptCtlException e){
						SMFragment.Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
						setIntent(new Intent(Intent.ACTION_MAIN));
						restaurar(null);
						return;
					}
					
					ejecutando = androidShellPty.addInFG(
							shell,
							cScript.getAlias(),
							Preferences.getFontSize(this),
							showing && isInFront,
							emulatorView.getRows(), emulatorView.getCols(), emulatorView.getMaxRows(), 
							statusHandler);
					emulatorView.attachTo(ejecutando, 
							emulatorView.getRows(), 
							emulatorView.getCols(), ejecutando.getFontSize());
					
				} else if (action.equals(LAUNCH_SCRIPT) || action.equals(LAUNCH_SCRIPT2)) {
					FilerootFile.initFilerrot(getBaseContext());

					// The intent data path names the script file, and the alias is that file's
					// name.
					String scriptName = getIntent().getData().getPath();
					Fileroot scriptRoot = new FilerootFile(scriptName);
					boolean asRoot = getIntent().getBooleanExtra(RUN_AS_ROOT_EXTRA, false);
					configScript cScript = new configScript(scriptName);
					cScript.setAlias(scriptRoot.getName());
					List <String> args = new ArrayList<String>();
					// Numbered extras are read from 1 and stop at the first missing one:
					// RUN_ARGS_EXTRA1="a" and RUN_ARGS_EXTRA2="b" with no third give {"a","b"}.
					// With none, the whole RUN_ARGS_EXTRA array is used, which getStringArrayExtra
					// returns as null when absent.
					int i = 1;
					// At most 256 numbered arguments are read
					for(String argVal =null; i<=256 && (argVal = getIntent().getStringExtra(RUN_ARGS_EXTRA +i) )!=null;i++){
						args.add(argVal);
					}
					if(args.size()>0){
						String []argsArray = new String[args.size()];
						for(i=0;i<argsArray.length; i++){
							argsArray[i]=args.get(i);
						}
						cScript.setArgs(argsArray);
					} else {
						cScript.setArgs(getIntent().getStringArrayExtra(RUN_ARGS_EXTRA));
					}
					cScript.setFlag(asRoot, 1);
					
					androidShellPty shell;
					try{
						shell = cScript.runAsync(
                                ConsoleActivity.staticGUIController,
                                emulatorView.getRows(),
                                emulatorView.getCols(),
                                true, new String[]{"SM_LAUNCHER=MANUAL"}, null);
					} catch(SMDaemon$ScriptCtl$ScriptCtlException e){
						SMFragment.Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
						setIntent(new Intent(Intent.ACTION_MAIN));
						restaurar(null);
						return;
					}

					ejecutando = androidShellPty.addInFG(
							shell, 
							cScript.getAlias(), 
							Preferences.getFontSize(this),
							showing && isInFront, emulatorView.getRows(), emulatorView.getCols(), emulatorView.getMaxRows(), statusHandler);
					emulatorView.attachTo(ejecutando, 
							emulatorView.getRows(), 
							emulatorView.getCols(), ejecutando.getFontSize());

				} else if (ACTION_SCRIPTID_RUN.equals(action) ){
					FilerootFile.initFilerrot(getBaseContext());

					long scriptId = Long.valueOf(getIntent().getDataString().replace("scriptid://scriptid/id/", ""));
					configScript cScript = configScriptDB.getRecord(getBaseContext(), scriptId);
					if(cScript==null) {
						SMFragment.Toast.makeText(this, getString(R.string.scriptconfigdeleted, scriptId),
								Toast.LENGTH_SHORT).show();
						setIntent(new Intent(Intent.ACTION_MAIN));
						restaurar(null);
						return;
					}
					

					cScript.setAlias(cScript.getBaseName());
					cScript.setFlag(cScript.getFlag(1), 1);
					
					androidShellPty shell;
					try{
						shell = cScript.runAsync(
                                ConsoleActivity.staticGUIController,
                                emulatorView.getRows(),
                                emulatorView.getCols(),
                                true, new String[]{"SM_LAUNCHER=MANUAL"}, null);
					} catch(SMDaemon$ScriptCtl$ScriptCtlException e){
						SMFragment.Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
						setIntent(new Intent(Intent.ACTION_MAIN));
						restaurar(null);
						return;
					}
					ejecutando = androidShellPty.addInFG(
							shell, 
							cScript.getAlias(), 
							Preferences.getFontSize(this),
							showing && isInFront, emulatorView.getRows(), emulatorView.getCols(), emulatorView.getMaxRows(), statusHandler);
					emulatorView.attachTo(ejecutando, 
							emulatorView.getRows(), 
							emulatorView.getCols(), ejecutando.getFontSize());

				} else {
					// Any action not handled above throws; parseIntent decides which intents reach
					// this page.
					throw new RuntimeException("Unexpected action "+action.toString());
				}
				// Only a newly bound entry refreshes the bar and the shell buttons here; the
				// snapshot path refreshes the bar itself.
				setBarValues();
				addBGButtons();
			} else {
				/* Restauracion de lo salvao anteriormente */
				saveStatus aRestaurar = (saveStatus)salv;
				ejecutando = aRestaurar.ejecutando;
				filesModifier = aRestaurar.filesModifier;
				dialogPlugin = aRestaurar.dialogPlugin;

				if(filesModifier!=null)
					filesModifier.setParent(this);
				
				if(ejecutando!=null) {
					emulatorView.attachTo(ejecutando, 
							emulatorView.getRows(), 
							emulatorView.getCols(), ejecutando.getFontSize());
					setBarValues();
				}

				setVisibleStatusBar(!aRestaurar.statusBarInvisible);
			}
		}
	}
	
	/**
	 * The list is emptied first, then androidShellPty fills it with one button per open shell.
	 */
	final void addBGButtons(){
		LinearLayout openedShells =(LinearLayout)findViewById(R.id.openedshells_list);
		openedShells.removeAllViewsInLayout();
		androidShellPty.addBGButtons(openedShells);
	}


	/**
	 * The root icon is set through setImageViewIcon and then replaced by the full image when
	 * running as root or by a grayed copy otherwise. The wake-lock icon is visible when the shell
	 * holds a wake lock or the preference enables wake locks; else INVISIBLE, which keeps its
	 * space.
	 */
	private void setBarValues(){
		boolean asRoot = ejecutando.getShell().isRunningAsRoot();
		setExitCode();
		ImageView wakeLockIcon = (ImageView)findViewById(R.id.wakelock);
		scriptOption.setImageViewIcon((ImageView)findViewById(R.id.imgrunasroot), R.drawable.runasroot, asRoot);
		if(asRoot){
			ImageView runasrootImg = (ImageView)findViewById(R.id.imgrunasroot);
			runasrootImg.setImageResource(R.drawable.runasroot);
		} else {
			ImageView runasrootImg = (ImageView)findViewById(R.id.imgrunasroot);
			runasrootImg.setImageBitmap(Bitmaps.getBitmapGrayedResource(R.drawable.runasroot));
		}
		if(ejecutando.getShell().isWakeLocker()){
			wakeLockIcon.setVisibility(View.VISIBLE);
			scriptOption.setImageViewIcon(wakeLockIcon, R.drawable.runwakelock, true);
		} else {
			scriptOption.setImageViewIcon(wakeLockIcon, R.drawable.runwakelock,false);
			if(Preferences.getWakeLockEnabled(this)){
				wakeLockIcon.setVisibility(View.VISIBLE);
			} else {
				wakeLockIcon.setVisibility(View.INVISIBLE);
			}
		}
	}
	


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menuconsole, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.rerun).setVisible(false);
		menu.findItem(R.id.sharelog).setVisible(false);
		menu.findItem(R.id.showkeyboard).setVisible(false);
		menu.findItem(R.id.configkeyboard).setVisible(false);
		if(ejecutando.getShell().isRunning()){
			
			if(canDisplayLandscapeExtraKeys()){
				menu.findItem(R.id.showkeyboard).setVisible(true);
				if(!Preferences.dontShowLandscapeExtraKeys(getBaseContext())){
					menu.findItem(R.id.configkeyboard).setVisible(true);
				}
			}
		} else {	
			menu.findItem(R.id.rerun).setVisible(true);
			menu.findItem(R.id.sharelog).setVisible(true);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.scripts:
			launcherActivityReal.switchTo(getActivity(), launcherActivityReal.TypeFragment.FAVORITES, true);
			break;
		case R.id.exit:
			doEnd();
			break;
		case R.id.help:
			showHelp();
			break;
		case R.id.showkeyboard:
			Preferences.switchDontShowLandscapeExtraKeys(getBaseContext());
			break;
		case R.id.configkeyboard:
			Preferences.updateConsoleKeySize(getBaseContext(), new Runnable(){
				@Override
				public void run(){
					removeLandscapeExtraKeys();
					setLandscapeExtraKeys();
				}			
			});
			break;
		// Rerun clears the screen, restarts the same entry, attaches the view again and refreshes
		// the bar, since the shell state has changed.
		case R.id.rerun:
			emulatorView.reset();
			ejecutando.reRun();
			emulatorView.attachTo(ejecutando, 
					emulatorView.getRows(), 
					emulatorView.getCols(), ejecutando.getFontSize());
			setBarValues();
			break;
		case R.id.sharelog:
			share();
			break;
		case R.id.swstatus:
			setVisibleStatusBar(statusBar.getVisibility()==View.GONE );
			break;
		case R.id.console:
			androidShellPty.reatachToScript(getBaseContext(), 
					Preferences.getBaseDir(this));
			break;
		case R.id.font:
			// The chosen size is stored on the entry and then read back from it for the view.
			FontSizeSelector fontSelector = new FontSizeSelector(getBaseContext(), ejecutando.getFontSize()){

				@Override
				protected void onClick(fontSizeCols cols) {
					ejecutando.setFontSize(cols.fontSize);
					emulatorView.setTextSize(ejecutando.getFontSize());
				}
				
			};
			fontSelector.setDefaultSize(ejecutando.getFontSize());
			fontSelector.show();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The help text is formatted with the label of the close string and rendered from HTML.
	 */
	private void showHelp(){
		String message = getString(R.string.help_console,getString(R.string.close));

        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext());
        builder.setTitle(R.string.help_console_title).setMessage(
        		Html.fromHtml(message));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            }
        });
		builder.show();
	}
	
	// Share the command and its current output
	private void share() {

		Intent intent = new Intent(Intent.ACTION_SEND);
		String shareBody = "";

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, ejecutando.getName()+ " script output");
		shareBody += "Command:\n"+ejecutando.getShell().getCommand()+"\n";
		shareBody+= "-------------\n";
		shareBody+= "Out:\n"+emulatorView.getTranscriptText()+"\n";
		intent.putExtra(Intent.EXTRA_TEXT,shareBody);
		startActivity(Intent.createChooser(intent, "Send mail to..."));

	}

	@Override
	public void finish() {
		setIntent(null);
		((launcherActivityReal)(getActivity())).exitConsole();
	}

	/**
	 * While the shell runs, a dialog offers kill, which kills, moves to the next shell and closes;
	 * leave, which closes and keeps the shell running; or cancel. A finished shell is closed
	 * directly.
	 */
	private void doEnd() {
		if(ejecutando.getShell().isRunning()){
			AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext());
			builder.setTitle(R.string.script_is_running);
			builder.setMessage(R.string.watdoyouwhanttodo);
			builder.setPositiveButton(R.string.kill, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					ejecutando.getShell().kill();
					closeAndOpenNext();
					finish();
				}
			});
			builder.setNeutralButton(R.string.leavebg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					finish();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		} else {
			closeAndOpenNext();
			finish();
		}
	}

	/**
	 * Detaches without closing: the entry goes to the background and a restore is marked pending
	 * for the next intent.
	 */
	private void putInBG(){
		if(ejecutando!=null)
			ejecutando.putInBG();
		ejecutando = null;
		salvado=null;
		restaurada = false;
	}
	
	@Override
	public boolean onBackPressed() {
		doEnd();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		isInFront = true;
		addBGButtons();
		androidShellPty.registerAsRuningListener(this);
		emulatorView.requestFocus();
		emulatorView.setExtraGestures(Preferences.getExtraGestures(this));
		notifyPosibleVisible();
	}
	@Override
	public void onPause() {
		super.onPause();
		isInFront = false;
		androidShellPty.unregisterAsRuningListener(this);
	}
	
	@Override
	public void onDestroyView () {
		super.onDestroyView();
        shownConsole = null;
		Preferences.removePreferencesChangeListener(getBaseContext(), this);
	}

	/**
	 * The first readable path in the list wins, and no readable one throws. An empty or null
	 * folder falls back to the base directory, so the result is -c "cd 'X' ; exec
	 * /system/bin/bash", with X in its validNameForShell form, when the first path is readable.
	 */
	public static String getShellCommand(Context context, String startFolder) {
		String []shellsOpts = new String[]{
				"/system/bin/bash",
				"/system/xbin/bash",
				"/system/bin/sh",
				"/bin/sh" // a host without /system (as androidSH also looks in /bin/)
		};
		int i=0;
		for(; i<shellsOpts.length; i++) {
			if((new File(shellsOpts[i])).canRead()){
				break;
			}
		}
		if(i>=shellsOpts.length)
			throw new RuntimeException("No shell executable detected");
		
		if(startFolder==null || startFolder.length()<=0)
			startFolder = Preferences.getBaseDir(context);
		return "-c \"cd '"+FilerootFile.validNameForShell(startFolder)+"' ; exec "+shellsOpts[i]+"\"";
	}
	
	/**
	 * A null argument becomes empty, so the URI is still "shell:" with the shell scheme that
	 * parseIntent accepts.
	 */
	public static void runShell(Context baseContext, String data) {
		if(data==null) data = "";
		Intent intent = new Intent(baseContext, launcherActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(ACTION_SHELL+data));
		baseContext.startActivity(intent);
	}

	public static Intent getLaunchIntent(Context context, configScript cScript){
		Intent intent = new Intent(context, launcherActivity.class);
		// Produces "script:<id>", which restaurar looks up in the script database.
		intent.setAction(ACTION_SCRIPT + cScript.getId());
		return intent;
	}

	public static void launch(Context context, configScript cScript){
		context.startActivity(getLaunchIntent(context,cScript));
	}

    public static void launch(Context context, long cScriptId){
        Intent intent = new Intent(context, launcherActivity.class);
        intent.setData(Uri.parse("scriptid://scriptid/id/"+cScriptId));
        intent.setAction(ACTION_SCRIPTID_RUN);
        // SINGLE_TOP with CLEAR_TOP lets an existing launcher instance receive this intent as a
        // new intent instead of starting another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }


	/**
	 * NEW_TASK is added only on request, for callers starting it from a context outside an
	 * activity.
	 */
	public static Intent getReatachIntent(Context context, int id, boolean newActivitiToo){
		Intent intent = new Intent(context, launcherActivity.class);
		intent.setAction(ACTION_REATACH + id);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if(newActivitiToo)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}


	public static void reatach(Context context, int id, boolean newActivitiToo){
		context.startActivity(getReatachIntent(context, id, newActivitiToo));
	}


	@Override
	protected void onNewIntent(Intent intent) {
		synchronized (ConsoleActivity.this) {
			if(!restaurada) {
				if(salvado!=null && salvado.ejecutando!=null)
					salvado.ejecutando.putInBG();
				ejecutando = null;
				salvado=null;
				restaurada = false;
				setIntent(intent);
				super.onNewIntent(intent);
			} else {
				putInBG();
				setIntent(intent);
				super.onNewIntent(intent);
				// without the page's view (the pager dropped it) the intent waits for its recreation
				if(getView()!=null)
					invoqueRestaurar();
			}
		}
	}


	@Override
	public void updatedScripts() {
		runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				addBGButtons();
			}
		});
	}
	
	/**
	 * With the bar hidden, a downward fling starting within topMargin of LinearLayout01's top
	 * shows it. With the bar shown, an upward fling starting at or above the bottom of the
	 * separators hides it.
	 */
	private void setBarsHiddeners(){
		statusGestureDetector = new GestureDetector(new OnGestureListener(){
	
			@Override
			public boolean onDown(MotionEvent e) {return false;}
	
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if(e1!=null && e2!=null){
					boolean statusBarVisible = statusBar.getVisibility()!=View.GONE;
					int positExt[] = new int[2];
					if(!statusBarVisible){
						if(velocityY>0){
							findViewById(R.id.LinearLayout01).getLocationOnScreen(positExt);
							if(e1.getRawY()<=positExt[1]+topMargin){
								setVisibleStatusBar(true);
								return true;
							}
						}
					} else if(velocityY<0){
						separators.getLocationOnScreen(positExt);
						if(e1.getRawY()<=positExt[1]+separators.getHeight()){
							setVisibleStatusBar(false);
							return false;
						}
					}
				}
				return false;
			}
	
			@Override
			public void onLongPress(MotionEvent e) {}
	
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) {return false;}
	
			@Override
			public void onShowPress(MotionEvent e){}
	
			@Override
			public boolean onSingleTapUp(MotionEvent e){return false;}
		});
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(scriptManagerActivity.isInited(getActivity())){
			int positExt[] = new int[2];
			boolean statusBarVisible = statusBar.getVisibility()!=View.GONE;
			separators.getLocationOnScreen(positExt);
			if(!statusBarVisible || ev.getRawY()<=positExt[1]+separators.getHeight()){
				if(statusGestureDetector.onTouchEvent(ev))
					return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	
	
	final void setVisibleStatusBar(boolean visible){
		statusBar.setVisibility(visible?View.VISIBLE:View.GONE );
		// The shell buttons are rebuilt each time the bar becomes visible, since the list may have
		// changed while it was hidden.
		if(visible)
			addBGButtons();
	}
	
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.imgkill_close:
			if(ejecutando.getShell().isRunning()){
				ejecutando.getShell().kill();
			} else {
				closeAndOpenNext();
			}
			break;
		}
	}
	
	
	 /*
	  * This launcher will parse this intents
	  */
	@Override
	protected boolean parseIntent(Intent intent) {
		String action = intent.getAction();
		Uri data= intent.getData();
		String scheme = data!=null?data.getScheme():null;
		
		return action.startsWith(ACTION_REATACH) ||
			action.startsWith(ACTION_SCRIPT) ||
			action.equals(Intent.ACTION_MAIN) ||
			
			(action.startsWith(Intent.ACTION_VIEW) && SCHEME_SHELL.equals(scheme)) || 
				
			action.equals(LAUNCH_SCRIPT) || action.equals(LAUNCH_SCRIPT2) ||
            action.equals(ACTION_SCRIPTID_RUN);
	}



	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPwf, String key) {
		// Toggling the hide preference removes the split keyboard or builds it again.
		if(key.equals("con_hidelandkeyboard")){
			
			if(Preferences.dontShowLandscapeExtraKeys(getBaseContext())){
				removeLandscapeExtraKeys();
			} else {
				setLandscapeExtraKeys();
			}
			
		} else if(key.equals("consoletextkeysize") || key.equals("con_keysize") ){
			// only the split keyboard (landscape, shown) has keys to resize
			if(keyboard==null || !canDisplayLandscapeExtraKeys() || Preferences.dontShowLandscapeExtraKeys(getBaseContext())) return;
			LinearLayout []board = new LinearLayout[]{
					(LinearLayout)findViewById(R.id.left_keys),
					(LinearLayout)findViewById(R.id.right_keys)
			};
			for(int j=0; j<board.length; j++){
				for(int i=0; i<board[j].getChildCount(); i++){
					for(int k=0; k<((LinearLayout)board[j].getChildAt(i)).getChildCount(); k++){
						((Key)((LinearLayout)board[j].getChildAt(i)).getChildAt(k)).updateSize();
					}
				}
			}
			LinearLayout row = (LinearLayout)(board[0].getChildAt(0));
			row.measure(0, 0);
			KeyboardRowHeight = row.getMeasuredHeight();
			keyboard.updateFloatingKey();
		} else if(key.equals("con_utf8") ){
			// A UTF-8 change is passed straight to the emulator view.
			emulatorView.updatedUtf8();
		}
		
	}
	/**
	 * Progress, directory and file callbacks for modifyFiles do nothing on the console.
	 */
	@Override
	public void setProgressValue(int value) {
	}
	

	@Override
	public void readDirectory(Fileroot newDirectory,
			FileBrowserExecutor rootBrowser) {
		
	}
	@Override
	public FileBrowserExecutor getCurrentExecutor() {
		// A new FakeFileBrowserExecutor is returned on every call.
		return new FakeFileBrowserExecutor(this);
	}
	@Override
	public void notifyUpdatedFile(Fileroot file) {
	}
	@Override
	public SMFragment getSMFragment() {
		return this;
	}
	@Override
	public void showDialogProgress() {
		showDialog(DLG_PROGRESS);
	}
	@Override
	public void showDialogRO() {
		showDialog(DLG_PROGRESS_RO_ALERT);
	}
	@Override
	public void removeDialogProgress() {
		removeDialog(DLG_PROGRESS);
	}
	@Override
	public modifyFiles getModifyFiles() {
		if(filesModifier==null){
			filesModifier = new modifyFiles(true);
		}
		filesModifier.setParent(this);
		return filesModifier;
	}

	@Override
	public void onDismisedDialog(DialogInterface dialog){
		super.onDismisedDialog(dialog);
		if(dialog.equals(dialogPlugin)){
			dialogPlugin = null;
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DLG_PLUGIN:
			if(dialogPlugin==null) throw new RuntimeException("Unexpected");
			break;
		case DLG_PROGRESS:
			if(filesModifier==null) throw new RuntimeException("UX");
			filesModifier.start();
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
		case DLG_PLUGIN:
			dlg = dialogPlugin;
			break;
		case DLG_PROGRESS:
			dlg = filesModifier.onCreate();
			break;
		case DLG_PROGRESS_RO_ALERT:
			dlg = filesModifier.onCreateRoAlert();
			break;
		default:
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}
	
	/**
	 * Any earlier plugin dialog is removed under DLG_PLUGIN before the new one is stored and shown
	 * through onCreateDialog, which returns dialogPlugin for that id.
	 */
	protected void showDialog(Dialog dlg){
		if(dialogPlugin!=null){
			removeDialog(DLG_PLUGIN);
		}
		dialogPlugin = dlg;
		showDialog(DLG_PLUGIN);
	}

	boolean globalLayoutDone;

    /**
     * A tap is consumed only when the entry has GUI data waiting, which it is then told is
     * visible.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        if(ejecutando.hasGuiData()){
            ejecutando.notifyIsVisible();
            return true;
        }
        return false;
    }

	/**
	 * Shared by notifyGUIData and the cancel in notifyPosibleVisible.
	 */
	private static final int NOTIFICATION_ID = 1;

    /**
     * getGuiActivity may return null when no console is alive, and getContext then falls back to
     * the application context. askVisible is true only when the console is both shown and in
     * front; otherwise it posts the GUI notification and, for the "WIDGET" origin, also opens the
     * console directly.
     */
    private static termProcess$GUIHandlerControler createStaticGUIControler() {
        return new termProcess$GUIHandlerControler() {

            @Override
            public final GUIFragmentControler getGuiActivity() {
                return shownConsole;
            }

            @Override
            public final Context getContext() {
                return (shownConsole==null)?
                        SManagerApp.getContext():
                        shownConsole.getBaseContext();
            }

            @Override
            public final boolean askVisible(boolean moveToFront, String intentOrigin) {
                if (shownConsole!=null && shownConsole.isInFront && shownConsole.showing) {
                    return true;
                } else {
                    notifyGUIData();
                    if ("WIDGET".equals(intentOrigin)) {
                        Intent intent = launcherActivityReal.getSwitchToIntent(SManagerApp.getContext(), launcherActivityReal.TypeFragment.CONSOLE, false);
                        // The start comes from the application context, which is outside any
                        // activity, so NEW_TASK is added.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        SManagerApp.getContext().startActivity(intent);
                    }
                    return false;
                }
            }

            @Override
            public final void guiDataShown() {
                androidShellPty.updateButtons();
            }

            @Override
            public final void guiDataRequest() {
                androidShellPty.updateButtons();
            }

            @Override
            public final void hideGui() {
                if (shownConsole!=null) {
                    shownConsole.hideGui();
                }
                androidShellPty.updateButtons();
            }
        };
    }


    /**
     * Posts a notification that opens the console page; FLAG_ONE_SHOT makes its pending intent
     * usable only once.
     */
    static void notifyGUIData(){
		final long when = System.currentTimeMillis();

		Context context = SManagerApp.getContext();
		String noticeText = "GUI";
		String scriptName = "GUI data";
		
		Intent intent = launcherActivityReal.getSwitchToIntent(context, launcherActivityReal.TypeFragment.CONSOLE, false);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		Misc.addNotification(context, R.drawable.sb_icon, R.drawable.icon, noticeText, scriptName,
				true, when,
				contentIntent, NOTIFICATION_ID, true);
	}

	private static final int REQCODE_ACTIVITY_GUI = 1;
	/**
	 * Only one request is tracked at a time: onActivityResult clears it before calling the
	 * listener, so the listener can start another, and startActivityForResult throws while one is
	 * still waiting.
	 */
	private FileBrowserExecutor$onActivityResultListener guiOnActivityResultListener;

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		switch(requestCode){
			case REQCODE_ACTIVITY_GUI:
				FileBrowserExecutor$onActivityResultListener tmp = guiOnActivityResultListener;
				guiOnActivityResultListener = null;
				tmp.onActivityResult(resultCode, data);				
				break;
		}
	}
	
	public void startActivityForResult(Intent intent, FileBrowserExecutor$onActivityResultListener listener){
		if(guiOnActivityResultListener!=null)
			throw new RuntimeException("Unexpected"); 
		guiOnActivityResultListener = listener;
		startActivityForResult(intent, REQCODE_ACTIVITY_GUI);
	}
}

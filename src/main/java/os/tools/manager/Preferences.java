/*
 * Provides the app's settings screen and a set of static getters and setters over the app's
 * default SharedPreferences. The activity loads the preference XML and wires click and change
 * listeners that open pickers and dialogs, check typed input and refresh titles. It also adds
 * checkbox entries built at runtime for the console extra keys and alias keys. The static
 * accessors read and write the same store, keeping integers and longs as decimal strings that
 * getConfig parses, with the default used when parsing fails. Thumbnail display and browser zoom
 * are also cached in static fields when the class loads, and the screen's change listener keeps
 * those fields current.
 */
package os.tools.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.io.File;
import java.util.Vector;

import os.tools.console.FontSizeSelector;
import os.tools.console.consoleExtraButtons;
import os.tools.console.consoleExtraButtons$PreferencesAliasKeys;
import os.tools.console.consoleExtraButtons$extraButton;
import os.tools.console.smemulatorview.SMTextSizes;
import os.tools.console.smemulatorview.fontSizeCols;
import os.tools.main.SMFragment;
import os.tools.main.SManagerApp;
import os.tools.scriptmanager.R;
import os.tools.utils.Misc;
import os.tools.utils.Misc$Environment;
import os.tools.utils.floatingDialog;
import os.tools.utils.packageSelector;

/**
 * The activity registers itself as the click listener of six entries (base dir, default editor,
 * language, font size, key size and add alias). onPreferenceClick then dispatches on the
 * preference key.
 */
@SuppressWarnings({ "deprecation"})
public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	
	// Equals ConfirmationFlag.HTTP.ordinal() as long as the enum keeps its present order, since
	// the flag methods shift by ordinal().
	private static int HTTP_CONF_POS = 1;
	
	// Each constant owns bit 1<<ordinal() of CONFIRMATION_FLAGS; HTTP is at HTTP_CONF_POS.
	public enum ConfirmationFlag { UNNAMED, HTTP }
	
	// Key of the file browser PreferenceScreen; onCreate removes the HTTP zip entry from it on old
	// API levels.
	private static String CAT_FILEBROWSER="fileBrowser_category";
    // Keys passed to findPreference here must match the keys in the preference XML, so the screen
    // and the static accessors share one stored value.
    private static final String BASE_DIR = "baseDirPref";
    private static final String MOD_DEFAULTEDITOR = "defaulteditor";
    private static final String MOD_SHOWRUNNINGBGNOTIFICATION = "runningbgnotification";
    private static final String MOD_VIBRATEONBGSHORTCUT = "vibrate_bg_shortcut";
    public static final String CON_DONTSHOWKEYBOARD="con_hidelandkeyboard";
    private static final String CON_VIBRATEONKEYPRESS="con_vibrateonlandkeyboard";
    private static final String MOD_HIDESCRIPTOPTIONS = "hidescriptoptions";
    private static final String MOD_OPENBOOKMARKSONNEWBROWSE = "openbookmarksonnewbrowse";
    private static final String MOD_SINGLETOUCHFAVLIST="singletouchfav";
    private static final String SHOW_ONBOOT_LOG="showonbootlog";
    private static final String SHOW_ONNETWORK_LOG="showonnetworklog";
    private static final String CONSECUTIVE_BOOTS="conboots";
    private static final String EXT_ASKWIDGETS="askwidgets";
    private static final String BROWSE_AS_ROOT="browseasroot";
    
    
    public static final String SMS_CHECKMISSINGSCHEDULES="checkmissingschedulesboot";

    
    public static final String SMB_SHOWTOOLBAR="smb_showtoolbar";
    public static final String SMB_GRIDLIST="gridlist";
    public static final String SMB_CASESENSITIVESORT="smb_casesensitiveorder";
    public static final String SMB_HIDEUPDIR2="hideupdir2";
    public static final String SMB_HIDELSINFO="hidelsinfo";
    public static final String SMB_SHOWUSEBAR="showusebar";

    public static final String SMB_NEVERASKFORWIFI="neveraskforwifi";
    public static final String SMB_SHOWCLOSE="showclose";
    public static final String SMB_SHOWTHUMBNAIL="showthumbnail";
    public static final String SMB_DONTINTERCEPTHHTPZIP="dontcatchhttpzip";
    public static final String SMB_DONTINTERCEPFILES="dontcatchfiles";

	private static final String USE_ENGLISH = "useenglish";

	private static final String SM_VERSION="smversion";

	// The stored zoom is accepted only from MIN_BROWSER_SIZE to 99. Both the change listener and
	// getBrowserZoom(Context) enforce this range.
	public static final String BROWSER_ZOOM="browser_zoom";
	public static final int MIN_BROWSER_SIZE=-20;
    private static final String BUG_YIELD_HACK="icsyieldhack";
    private static final String BUG_FORKTIMEOUT="forkTimeout";

    // Stored as a decimal string; getFontSize falls back to 11 when it is absent or unparsable.
    public static final String CON_FONTSIZE="con_fontsize";
    private static final String CON_FONTSIZE_CUSTOM="con_fontsize_custom";
    public static final String CON_UTF8="con_utf8";
    // Stored as a "WxH" string, for example "34x34", which getConsoleKeyWidthOrHeigth splits on
    // 'x'.
    public static final String CON_KEYSIZE="con_keysize";
	// Caches the computed key text size in sp as a string. Values outside
	// KEY_MIN_TEXT_SIZE_SP..KEY_MAX_TEXT_SIZE_SP make getConsoleKeyTextSizeSp recompute it.
	public static final String MOD_CONSOLETEXTKEYSIZE = "consoletextkeysize";
    private static final String CON_MAXLINES="con_maxlines";
    
	// Read once when the class loads, so SManagerApp.getContext() must already be usable. After
	// that, only the ocZoom listener updates it.
	public static boolean smb_showthumbnail=getConfig(SManagerApp.getContext(), Preferences.SMB_SHOWTHUMBNAIL,true);
	// Loaded at class load through getBrowserZoom(Context), which also rewrites an out-of-range
	// stored value as 0.
	static int browserZoom=getBrowserZoom(SManagerApp.getContext());

    
    private static final String CON_SHOW_GUIDES = "showconsoleguides";
	private static final String WAKELOCKENABLED = "wakelockenabled";
	private static final String OVERRIDE_PATH = "overridepath";
	private static final String SHOPUSHPIN = "showpushpin";
	private static final String SHOCONSOLEALIASKEYS = "showconsolealiaskeys";
	private static final String SHOCONSOLEEXTRAKEYS = "showconsoleextrakeys";
	private static final String CON_EXTRAGESTURES = "extragestures";
	// An int bit mask stored as a string; each ConfirmationFlag owns the bit 1<<ordinal().
	private static final String CONFIRMATION_FLAGS= "confirmationflags";
    private static final String ADD_ALIAS_KEY="add_alias_key";
    private static final String PATH_VAR = "pathvar";
    
    
    

	// Keys of the two PreferenceScreens whose children addExtraKeys and updateAliasKeys create at
	// runtime.
	private static final CharSequence KEYS_PREFERENCE_SCREEN="keys_preference_screen";
	private static final CharSequence KEYS_ALIAS_SCREEN="keys_alias_screen";

	
    public static final String TITLE_BIG_CLOSE="title_big_close";
	private static final String VIEW_FAVORITES="favorites";
	private static final String EXPORTHOME="exporthome";
	// Epoch milliseconds kept as a long string; getLastBoot returns 0 when nothing is stored.
	private static final String LAST_BOOT = "lastboot";


	// Set to this in onCreate so the anonymous listeners can pass the activity as a Context.
	Activity parent;
    // Default base directory computed in onCreate. onPreferenceClick uses it as the fallback when
    // reading BASE_DIR.
    private String defValue;

	// Key width and height limits. KKEY_MIN_SIZE bounds both reads and increments, while
	// KKEY_MAX_SIZE bounds only the increments; reads are capped by getMaxSizes instead.
	static final int KKEY_MIN_SIZE=24;
    static final int KKEY_MAX_SIZE=90;
    // A stored text size in sp outside 8..37 is treated as unset; 14 is the fallback when no size
    // fits a key.
    static final int KEY_MIN_TEXT_SIZE_SP=8;
	static final int KEY_STD_TEXT_SIZE_SP=14;
	static final int KEY_MAX_TEXT_SIZE_SP=37;
	static final int KKEY_STD_SIZE = 34;

	@Override
	protected void onPause() {
		super.onPause();
		// setNOHandleHttp makes this same call after writing the HTTP zip flag. Calling it on
		// pause covers changes made on this screen, as does checkOpenFiles for the file intercept
		// flag.
		SManagerApp.checkHttpZip();
		SManagerApp.checkOpenFiles();
	}
    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // The XML must be loaded before any findPreference call below, or those lookups find
        // nothing.
        addPreferencesFromResource(R.xml.preferences);
        
        parent=this;
        
        // getForkTimeout reads BUG_YIELD_HACK and BUG_FORKTIMEOUT only on this same API level.
        if(Build.VERSION.SDK_INT==Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
        	// add specific bug hacks
        	addPreferencesFromResource(R.xml.preferencesapi15);
        }
         
        Preference basedir=findPreference(BASE_DIR);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        defValue=getDefBase();
        String dir=mPrefs.getString(BASE_DIR,defValue);
        

        // A stored directory that differs from the default is shown as the summary. Otherwise the
        // summary is a descriptive text naming the default path.
        if(!dir.equals(defValue))
        	basedir.setSummary(dir);
        else
        	basedir.setSummary("Default directory to open (default "+dir+")");
        
        basedir.setOnPreferenceClickListener(this);
        
        Preference defaulteditor=findPreference(MOD_DEFAULTEDITOR);
        defaulteditor.setOnPreferenceClickListener(this);
        
        
        Preference uEnglish=findPreference(USE_ENGLISH);
        uEnglish.setOnPreferenceClickListener(this);
        
        // Below Gingerbread the HTTP zip intercept entry is removed from its screen, so it is not
        // offered there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
        	PreferenceScreen fileBrowser=(PreferenceScreen)findPreference(CAT_FILEBROWSER);
        	Preference httpComp=findPreference(SMB_DONTINTERCEPTHHTPZIP);
        	fileBrowser.removePreference(httpComp);
        }

        
        
        
        Preference cfont=findPreference(CON_FONTSIZE);
        int sSizeInfo=getFontSize(this);
        // The title shows the current size together with the column count SMTextSizes computes for
        // it.
        cfont.setTitle(composeFSTitle(sSizeInfo,SMTextSizes.getColsForFont(this, sSizeInfo)));
        cfont.setOnPreferenceClickListener(this);
        findPreference(CON_KEYSIZE).setOnPreferenceClickListener(this);
        
        
        final Preference editConLines=findPreference(CON_MAXLINES);
        editConLines.setTitle(composeConMaxLines(getConMaxLines(this)));
        editConLines.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// An empty or unparsable value is stored too; getConMaxLines reads it as 0, that is
				// 10000 lines, and so does the title.
				int i=0;
				try{
					i=Integer.parseInt((String)newValue);
				}catch(NumberFormatException e){
				}
				preference.setTitle(composeConMaxLines(i));
				return true;
			}
		});
        
        // When scriptManagerActivity.isInited returns false, this entry is disabled and the
        // onlyproversion text is added to its summary. The cast needs the summary to be a String.
        if(!scriptManagerActivity.isInited(this)){
        	Preference pvbgsc=(Preference)findPreference(MOD_VIBRATEONBGSHORTCUT);
        	pvbgsc.setEnabled(false);
        	pvbgsc.setSummary((String)pvbgsc.getSummary()+"\n"+getString(R.string.onlyproversion));
        }

        
        // A single listener is shared by the push pin, alias toggle, extra-keys toggle and each
        // generated extra-key checkbox. It must be assigned before addExtraKeys and
        // updateAliasKeys run, because they hand it to setOnPreferenceChangeListener.
        onPreferenceChangeListenerExtraAliasKeys=new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning false rejects the change, so the checkbox keeps its old state. Only
				// the push pin and alias toggles are blocked here.
				if(!scriptManagerActivity.isInited(parent)){
					String key=preference.getKey();
					if(key.equals(SHOPUSHPIN)){
						Toast.makeText(getBaseContext(), R.string.onlyproversion, Toast.LENGTH_SHORT).show();
						return false;
					}else if(key.equals(SHOCONSOLEALIASKEYS)){
						Toast.makeText(getBaseContext(), R.string.onlyproversion, Toast.LENGTH_SHORT).show();
						return false;
					}
				}
				// Every accepted change reaches this call, which refreshes the console buttons.
				consoleExtraButtons.updateButtons();
				return true;
			}
		};
		
		
        

		// Handles the thumbnail checkbox and the zoom text entry, keeping the static caches in
		// step with what gets stored. It is attached only to those two keys, so the final else is
		// reached by no other preference.
		Preference.OnPreferenceChangeListener ocZoom=new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String key=preference.getKey();
				if(SMB_SHOWTHUMBNAIL.equals(key)){
					Preferences.smb_showthumbnail=(Boolean)newValue;
				}else if(BROWSER_ZOOM.equals(key)){			
					try{
						// Example: "-5" is accepted and cached, "-21" is rejected as below
						// MIN_BROWSER_SIZE, and "100" is rejected as too large. In each rejected
						// case the stored value stays as it was.
						int i=Integer.parseInt((String)newValue);
						if(i<MIN_BROWSER_SIZE || i>=100)
							return false;
						browserZoom= i;
					}catch(NumberFormatException e){
						// An empty entry is stored as "". getBrowserZoom(Context) then reads it
						// through getConfig's failed parse as the default 0, which matches the
						// cache set here.
						if(((String)newValue).equalsIgnoreCase("")){
							// empty value resets the zoom
							browserZoom=0;
							return true;
						}else{
							Toast.makeText(preference.getContext(), "Invalid value " + newValue, Toast.LENGTH_SHORT).show();
						}
						return false;
					}
				}else{
					throw new RuntimeException("Unexpected");
				}
				return true;
			}
		};
		findPreference(SMB_SHOWTHUMBNAIL).setOnPreferenceChangeListener(ocZoom);
		findPreference(BROWSER_ZOOM).setOnPreferenceChangeListener(ocZoom);
		
		// Limits the zoom field to an optional leading '-' followed by digits. Returning "" drops
		// the typed text, while null keeps it as typed.
		EditText editText=((EditTextPreference)findPreference(BROWSER_ZOOM)).getEditText();
		editText.setFilters(new InputFilter[]{
			new InputFilter(){
				private final static String OK="0123456789-";
				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned target, int dstart, int dend) {
					
					// Any character outside OK discards the whole insertion, so a paste such as
					// "1a" adds nothing.
					if(!TextUtils.isEmpty(source)){
						for(int i=0;i<source.length();i++){
							char c=source.charAt(i);
							if(OK.indexOf(c)==-1){
								return "";
							}
						}
					}
					
					// A '-' goes only in front.
					if(dstart>0 && TextUtils.indexOf(source,'-')>=0)
						return "";
					
					// Example: with "-5" in the field, typing "3" at position 0 would make "3-5",
					// so it is dropped. Typing "-" at position 0 is let through.
					if(dstart==0 && source.length()>0 && target.length()>0 && source.charAt(source.length()-1)!='-' &&  target.charAt(0)=='-')
						return "";
						
					
					// Nothing may go before a '-': the text kept after the replaced range is checked.
					for(int i=dend;i<target.length();i++){
						// Example: for "5-" the '-' in the kept text after dend rejects the edit.
						if(target.charAt(i)=='-')
							return "";
					}
					
					return null;
				}
				
			}
		});
		
		// Both rebuild steps run only after onPreferenceChangeListenerExtraAliasKeys has been
		// assigned above.
		addExtraKeys();
		updateAliasKeys();

	}
	
	private void addExtraKeys(){
        PreferenceScreen ps=(PreferenceScreen)findPreference(KEYS_PREFERENCE_SCREEN);
        Preference genExtrabuttons=findPreference(SHOCONSOLEEXTRAKEYS);
        genExtrabuttons.setOnPreferenceChangeListener(onPreferenceChangeListenerExtraAliasKeys);
        
        Preference oPush=(Preference)findPreference(SHOPUSHPIN);
        // While scriptManagerActivity.isInited returns false, the push pin is forced off on
        // screen. getShowPushPin returns false in that case whatever is stored.
        if(!scriptManagerActivity.isInited(this)){
        	((CheckBoxPreference)oPush).setChecked(false);
        }
		oPush.setOnPreferenceChangeListener(onPreferenceChangeListenerExtraAliasKeys);
        
        
		
		
        // Adds one checkbox per extra button under the keys screen. Each checkbox defaults to
        // true, matching the default getShowKey uses when it reads the same key.
        consoleExtraButtons$extraButton extraButtons[]=consoleExtraButtons.getExtraButtons(this);
        for(consoleExtraButtons$extraButton b:extraButtons){
        	CheckBoxPreference p=new CheckBoxPreference(parent);
        	p.setDefaultValue(true);
        	
        	// The key is the resolved name string of the button, which is also the title;
        	// getShowKey is queried with this key.
        	p.setKey(getString(b.resNameId));
        	p.setTitle(getString(b.resNameId));
        	// A helpId of -1 marks a button with no help text, so no summary is set.
        	if(b.helpId!=-1)
        		p.setSummary(b.helpId);
        	p.setOnPreferenceChangeListener(onPreferenceChangeListenerExtraAliasKeys);
        	ps.addPreference(p);
        	// The dependency is set after addPreference, once the item is attached and
        	// SHOCONSOLEEXTRAKEYS can be found in the hierarchy; unchecking that toggle then
        	// disables every generated key.
        	p.setDependency(SHOCONSOLEEXTRAKEYS);
        }

	}
	
    /*
     *  after adding/editing/... an alias key...
     */
    public void updateAliasKeys(){
      PreferenceScreen ps=(PreferenceScreen)findPreference(KEYS_ALIAS_SCREEN);
      // Rebuilds the alias screen from scratch, so repeated calls leave no duplicate entries
      // behind.
      ps.removeAll();

      
      Preference p=new CheckBoxPreference(parent);
      p.setTitle(R.string.showconsolealiaskeys);
      p.setKey(SHOCONSOLEALIASKEYS);
      // The toggle's default follows scriptManagerActivity.isInited, in line with getShowAliasKeys
      // returning false when it is not inited.
      p.setDefaultValue(scriptManagerActivity.isInited(this));
      p.setOnPreferenceChangeListener(onPreferenceChangeListenerExtraAliasKeys);
      ps.addPreference(p);
      
      Preference pAdd=new Preference(parent);
      pAdd.setTitle(R.string.addkey);
      pAdd.setKey(ADD_ALIAS_KEY);
      pAdd.setOnPreferenceClickListener(this);
      ps.addPreference(pAdd);
      pAdd.setDependency(SHOCONSOLEALIASKEYS);

      
      Vector<consoleExtraButtons$extraButton> buttons=consoleExtraButtons$PreferencesAliasKeys.getButtons(this);
      
      // Identifies the alias to edit by the clicked item's title, which is the alias text set
      // below.
      Preference.OnPreferenceClickListener onPreferenceClickListenerEditButton=new Preference.OnPreferenceClickListener() {
      	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if(scriptManagerActivity.isInited(parent))
	                consoleExtraButtons$PreferencesAliasKeys.editAliasDialog(parent, 
						preference.getTitle().toString());
				else
					Toast.makeText(getBaseContext(), R.string.onlyproversion, Toast.LENGTH_SHORT).show();
				
				return false;
			}
	    };
      
      // One clickable item per stored alias button, with the alias as title and its press command
      // as summary, each disabled while the alias toggle is off.
      for(consoleExtraButtons$extraButton button:buttons){
    	p=new Preference(parent);
        p.setTitle(button.getAlias());
        p.setSummary(button.pressCommand);
        p.setOnPreferenceClickListener(onPreferenceClickListenerEditButton);
        ps.addPreference(p);
        p.setDependency(SHOCONSOLEALIASKEYS);
      }
	}
    
	private Preference.OnPreferenceChangeListener onPreferenceChangeListenerExtraAliasKeys;

	// Example: 500 gives the history label followed by "500"; 0 or a negative value gives "10000".
	final String composeConMaxLines(int i) {
        return getResources().getString(R.string.con_historysize)+" "+(i>0 && i<9999?Integer.toString(i):"10000");
	}
	
	// The bracketed part comes from SMTextSizes.composeFSInfo, which also receives the custom font
	// size.
	final  String composeFSTitle(int i,int cols){
    	return getResources().getString(R.string.con_fontsize)+" ( "+SMTextSizes.composeFSInfo(i,cols,getFontSizeCustom(getBaseContext()))+" )";
	}
    
    private void setBaseDir(String dir){
    	
    	// A null or relative path is replaced by the default base directory, so BASE_DIR is
    	// written only with an absolute path.
    	String writitem= dir == null || !dir.startsWith("/")? getDefBase():dir;
    	
	    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
	    editor.putString(BASE_DIR, writitem);
	    // commit writes synchronously, so readers see the new value as soon as this returns.
	    editor.commit();
    }

    // An empty string stands for "always ask", the same value getDefaultEditor returns when
    // nothing is stored.
    final void setDefaultEditor(String pkg){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(MOD_DEFAULTEDITOR, pkg);
        editor.commit();
    	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
      switch (requestCode){
    	// Request code 1 is the one passed to FileBrowser.launch when the base dir entry is
    	// clicked.
    	case 1:
			if (resultCode == Activity.RESULT_OK) {
				// Uses the path of the returned URI; the summary is updated with the same text
				// that setBaseDir receives.
				String dir=data.getData().getPath();
				if(dir==null){
					throw new RuntimeException("Unexpected "+data.getData().toString());
				}
				setBaseDir(dir);
		        Preference basedir=findPreference(BASE_DIR);
		        basedir.setSummary(dir);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
      }
    
    }

	// Recomputed on every call, so the default switches to the scripts folder once that folder
	// exists on external storage.
	private static String getDefBase() {

		File f=new File(Environment.getExternalStorageDirectory()+
				"/scriptmanager/scripts/");
		if(f.isDirectory()){
			return Misc$Environment.convertExternalStorageToShell(f.getAbsolutePath());
		}else{
			return Misc$Environment.getExternalStorageDirectory();
		}
	}
    
    public static String getBaseDir(Context baseContext){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
        String defValue=getDefBase();
        return mPrefs.getString(BASE_DIR,defValue);
    }
    
	// Four overloads read the same store. The boolean and String versions return the stored value
	// or the default.
	private static boolean getConfig(Context baseContext,String setting,boolean def){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
        return mPrefs.getBoolean(setting,def);
	}
	private static String getConfig(Context baseContext,String setting,String def){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
        return mPrefs.getString(setting,def);
	}
	// The value must be stored as a string, as the int setConfig does it. Example: "42" gives 42,
	// while "abc" or "" gives def.
	private static int getConfig(Context baseContext,String setting,int def){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
        String sdef="" + def;
        String value=mPrefs.getString(setting,sdef);
        try{
        	def=Integer.parseInt(value);
        }catch(NumberFormatException e){
        }
        return def;
	}
	// Same parsing as the int overload, with Long.parseLong; a bad string yields def.
	private static long getConfig(Context baseContext,String setting,long def){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
        String sdef=""+ def;
        String value=mPrefs.getString(setting,sdef);
        try{
        	def=Long.parseLong(value);
        }catch(NumberFormatException e){
        }
        return def;
	}
	public static boolean getShowOnBootLog(Context baseContext){
		return getConfig(baseContext, SHOW_ONBOOT_LOG, false);
	}
	
	public static boolean getShowOnNetworkLog(Context baseContext){
		return getConfig(baseContext, SHOW_ONNETWORK_LOG, false);
	}
	public static boolean getBrowseAsRoot(){
		return getConfig(SManagerApp.getContext(), BROWSE_AS_ROOT, false);
	}
	public static boolean getBigCloseButton(Context baseContext){
		return getConfig(baseContext, TITLE_BIG_CLOSE , false);
	}
	public static boolean getViewFavorites(Context baseContext){
		return getConfig(baseContext, VIEW_FAVORITES, false);
	}

	public static boolean getExportHome(Context baseContext){
		return getConfig(baseContext, EXPORTHOME, true);
	}
	public static boolean getExtraGestures(Context baseContext) {
		return getConfig(baseContext, CON_EXTRAGESTURES, false);
	}

	public static boolean getHideScriptOptions(Context baseContext) {
		return getConfig(baseContext, MOD_HIDESCRIPTOPTIONS, false);
	}
	public static boolean getModSingleTouchFavListViewFavorites(Context baseContext) {
		return getConfig(baseContext, MOD_SINGLETOUCHFAVLIST, false);
	}
	
	public static boolean getAskWidgets(Context baseContext) {
		return getConfig(baseContext, EXT_ASKWIDGETS, true);
	}
	
	private static void setConfig(Context baseContext,String setting,boolean value){
	    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(baseContext).edit();
	    editor.putBoolean(setting,value);
	    editor.commit();
	}
	
	// Integers and longs are written as strings so the matching getConfig overloads can parse them
	// back.
	private static void setConfig(Context baseContext, String string, int def) {
		setConfig(baseContext, string,""+def);
	}
	
	private static void setConfig(Context baseContext, String string, long def) {
		setConfig(baseContext, string,""+def);
	}
	
	private static void setConfig(Context baseContext, String string, String def) {
	    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(baseContext).edit();
	    editor.putString(string,def);
	    editor.commit();
	}
	
	public static void setAskWidgets(Context baseContext, boolean value) {
		setConfig(baseContext, EXT_ASKWIDGETS, value);
	}
	
	public static void setBrowseAsRoot(Context baseContext, boolean value) {
		setConfig(baseContext, BROWSE_AS_ROOT, value);
	}
	
	


	// Dispatches on the clicked key. It returns false in every case, which leaves the framework's
	// own handling of the click in place.
	@Override
	public boolean onPreferenceClick(Preference preference) {

    	if(preference.getKey().equals(BASE_DIR)){
    		 
    		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    		
    		String dir=mPrefs.getString(BASE_DIR,defValue);
    		
            // Request code 1 brings the chosen directory back through onActivityResult.
            FileBrowser.launch(parent,1,dir,false,false,true,getResources().getString(R.string.selecthomedir),Color.rgb(0,0,255));    		
    	}else if(preference.getKey().equals(CON_MAXLINES)){
    		// handled by its change listener
    	}else if(preference.getKey().equals(Preferences.CON_KEYSIZE)){
    		// With a null Runnable the key size dialog shows only its close button.
    		updateConsoleKeySize(this,null);
    	}else if(preference.getKey().equals(Preferences.CON_FONTSIZE)){
    		// The chosen size is saved as a string so getFontSize can parse it, and the title is
    		// rebuilt with the column count for that size.
    		new FontSizeSelector(this, getFontSize(this)){
    			@Override
    			protected void onClick(fontSizeCols fsC){
				     SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Preferences.this).edit();
				     editor.putString(Preferences.CON_FONTSIZE, Integer.toString(fsC.fontSize));
				     editor.commit();
				     findPreference(Preferences.CON_FONTSIZE).setTitle(
				    		 composeFSTitle(fsC.fontSize,fsC.nColsPor)
				     );
    			}
    		}.show();
    	}else if(preference.getKey().equals(ADD_ALIAS_KEY)){
    		consoleExtraButtons$PreferencesAliasKeys.addAliasDialog(this);
    	}else if(preference.getKey().equals(MOD_DEFAULTEDITOR)){
    		// packageSelector receives a view intent for a plain text file. The package of the
    		// picked activity is stored as the default editor.
    		Intent intent=new Intent(Intent.ACTION_VIEW);
    		intent.setDataAndType(Uri.parse("file://blaa.txt"), "text/plain");
            packageSelector b=new packageSelector(this,
      		   intent){
      		    @Override
      		    public void onClick(ActivityInfo ai){
      		        setDefaultEditor(ai.packageName);
      		    }
      		 };
      		 b.setTitle(R.string.texteditor);
      		 b.setNegativeButton(R.string.cancel, null);
      		 b.setPositiveButton(R.string.alwaysask,new DialogInterface.OnClickListener() {
     		    public void onClick(DialogInterface dialog, int id){
     		        // The "always ask" button stores the empty string that getDefaultEditor
     		        // reports as unset.
     		        setDefaultEditor("");
     		    }
     		 });

     	     b.show();

    	}else if(preference.getKey().equals(USE_ENGLISH)){
    		final AlertDialog.Builder b = new AlertDialog.Builder(parent);
    		b.setTitle(R.string.kill);
    		b.setMessage("You need reopen "+getString(R.string.zt_app_name)+
    				" in order to activate new languaje\nDo you want kill SManager?");
    		b.setNegativeButton(R.string.cancel, null);
    		// The positive button ends this process with killProcess; cancel leaves it running.
    		b.setPositiveButton(R.string.kill,new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				android.os.Process.killProcess(android.os.Process.myPid());
    			}
    		});
    		b.show();
	    }
    	return false;
	}


	// Opens a dialog with a sample key drawn at the stored width, height and text size. Its zoom
	// controls change the width (ancho) or height (alto) by 1 and save each step at once. When
	// runOnClose is given, a refresh button that starts disabled is added; any size change enables
	// it, and pressing it runs runOnClose and disables it again without closing the dialog. The
	// close button also runs runOnClose.
	public static void updateConsoleKeySize(final Context baseContext,final Runnable runOnClose) {
		
		final floatingDialog popup=new floatingDialog(baseContext);

		LayoutInflater inflater = (LayoutInflater) baseContext
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		final LinearLayout keySelectorLayout=(LinearLayout)inflater.inflate(R.layout.consolekeyselector, null);
		final FrameLayout fullKey=(FrameLayout)keySelectorLayout.findViewById(R.id.fullkey3);
		ZoomControls ancho=(ZoomControls)keySelectorLayout.findViewById(R.id.ancho);
		ZoomControls alto=(ZoomControls)keySelectorLayout.findViewById(R.id.alto);
		CheckBox vibrateOn=((CheckBox)keySelectorLayout.findViewById(R.id.vibrateonlandkeyboard));
		vibrateOn.setChecked(getVibrateOnKeyboardKeyPress(baseContext));
		
		vibrateOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The vibrate checkbox is saved on each toggle, not when the dialog closes.
				setConfig(baseContext, CON_VIBRATEONKEYPRESS, isChecked);
			}
		});
        
		popup.setCancelable(false);
		
		DialogInterface.OnClickListener onClickListener=new DialogInterface.OnClickListener() {
	    	@Override
	     	public void onClick(DialogInterface dialog, int which) {
	    		if(runOnClose!=null)
	    			runOnClose.run();
	     	}
	    };

	    popup.setPositiveButton(R.string.close, onClickListener);
	    if(runOnClose!=null){
	    	popup.setNegativeButtonNoDismiss(R.string.refresh,new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popup.setButtonEnabled(DialogInterface.BUTTON_NEGATIVE, false);
					runOnClose.run();
				}
			});
	    	popup.setButtonEnabled(DialogInterface.BUTTON_NEGATIVE, false);
	    }
		ancho.setZoomSpeed(100);
		alto.setZoomSpeed(100);
		

	    fullKey.setPadding(1, 0, 1, 0);
	    
	    int width=getConsoleKeyWidth(baseContext);
	    int heigth=getConsoleKeyHeigth(baseContext);
	    
	    fullKey.setLayoutParams(new LinearLayout.LayoutParams(width,heigth));
        
	    int tSizeSP=getConsoleKeyTextSizeSp(baseContext); 
	    final TextView key = (TextView)fullKey.findViewById(R.id.key);
        key.setText("5");
        key.setTextSize(tSizeSP);
        
        final TextView maysKey = (TextView)fullKey.findViewById(R.id.mayskey);
        maysKey.setText("%");
        // The shifted label uses half the key text size with integer division, so 11 sp gives 5
        // sp.
        maysKey.setTextSize(tSizeSP/2);
        

	    
	    
	    final View.OnClickListener onClickChangeKeySize=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The clicked view is a button inside a ZoomControls, so its parent's id tells
				// whether width (ancho) or height (alto) changes.
				boolean act=((View)v.getParent()).getId()==R.id.ancho;
				if(act){
					incConsoleKeyWidth(baseContext,1);
				}else{
					incConsoleKeyHeight(baseContext,1);
				}
				fullKey.setLayoutParams(new LinearLayout.LayoutParams(
						getConsoleKeyWidth(baseContext),
						getConsoleKeyHeigth(baseContext))
				);
				keySelectorLayout.requestLayout();
				// The increment has already saved a freshly computed text size, so this read
				// returns that new value scaled by 8/10.
				int tSizeSP=getConsoleKeyTextSizeSp(baseContext);
				key.setTextSize(tSizeSP);
		        maysKey.setTextSize(tSizeSP/2);
		        popup.setButtonEnabled(DialogInterface.BUTTON_NEGATIVE, true);
			}
	    };

	    
	    final View.OnClickListener onClickChangeKeySizeM=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean act=((View)v.getParent()).getId()==R.id.ancho;
				if(act){
					incConsoleKeyWidth(baseContext,-1);
				}else{
					incConsoleKeyHeight(baseContext,-1);
				}
				fullKey.setLayoutParams(new LinearLayout.LayoutParams(
						getConsoleKeyWidth(baseContext),
						getConsoleKeyHeigth(baseContext))
				);
				keySelectorLayout.requestLayout();
				int tSizeSP=getConsoleKeyTextSizeSp(baseContext);
				key.setTextSize(tSizeSP);
		        maysKey.setTextSize(tSizeSP/2);
		        popup.setButtonEnabled(DialogInterface.BUTTON_NEGATIVE, true);
			}
	    };

		ancho.setOnZoomInClickListener(onClickChangeKeySize);
		ancho.setOnZoomOutClickListener(onClickChangeKeySizeM);
		alto.setOnZoomInClickListener(onClickChangeKeySize);
		alto.setOnZoomOutClickListener(onClickChangeKeySizeM);
		
	    popup.setView(keySelectorLayout);
        popup.show();
	}


	public static int getFontSize(Context baseContext) {
		return getConfig(baseContext, CON_FONTSIZE, 11);
	}

	public static int getFontSizeCustom(Context baseContext) {
		return getConfig(baseContext, CON_FONTSIZE_CUSTOM, 0);
	}


	// Example: 0 or unset gives 10000, 500 gives 500, and 20000 gives 10000.
	public static int getConMaxLines(Context baseContext) {
		final int standardMaxLines=10000;
		int ret=getConfig(baseContext, CON_MAXLINES, 0);
		if(	ret<=0 || ret >=standardMaxLines  ){
			ret=standardMaxLines;
		}
		return ret;
	}

	public static boolean getConsoleUtf8() {
		return getConfig(SManagerApp.getContext(), CON_UTF8, true);
	}
	
	// Returns the cache filled at class load and by ocZoom, without reading storage.
	public static int getBrowserZoom() {
		return browserZoom;
	}
	private static int getBrowserZoom(Context baseContext){
		int ret=getConfig(baseContext, BROWSER_ZOOM,0);
		// Example: a stored 150 is out of range, so 0 is returned and also written back.
		if(ret<MIN_BROWSER_SIZE ||  ret>99){
			ret=0;
			setConfig(baseContext,BROWSER_ZOOM,0);
		}
		return ret;
	}

	public static int getBrowserZoom(SMFragment smFragment) {
		return getBrowserZoom(smFragment.getBaseContext());
	}
	
	// Returns -1 when no version has been stored yet.
	public static int getSMOldVersion(Context baseContext){
		return getConfig(baseContext, SM_VERSION,-1);
	}
	
	public static void setSMVersion(Context baseContext){
		// -2 is stored if the app's own package lookup fails, which keeps it distinct from the -1
		// meaning nothing was stored.
		int sVersion=-2;
		try {
			sVersion= baseContext.getPackageManager().getPackageInfo(
					baseContext.getPackageName(), 
					PackageManager.GET_META_DATA).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		setConfig(baseContext, SM_VERSION,sVersion);
	}
	
	// Defaults to true, the same default the generated extra-key checkboxes declare.
	public static boolean getShowKey(Context baseContext,String key) {
		return getConfig(baseContext,key,true);
	}
	
	public static boolean getShowExtraKeys(Context baseContext){
		return getConfig(baseContext, SHOCONSOLEEXTRAKEYS, true);
	}

	public static boolean getOveridePath(Context baseContext) {
		return getConfig(baseContext, OVERRIDE_PATH, true);
	}

	public static boolean getWakeLockEnabled(Context baseContext) {
		return getConfig(baseContext, WAKELOCKENABLED, false);
	}

	public static boolean getShowUseBar(Context baseContext) {
		return getConfig(baseContext, SMB_SHOWUSEBAR, true);
	}

	public static boolean getShowClose(Context baseContext) {
		return getConfig(baseContext, SMB_SHOWCLOSE, true);
	}

	public static boolean getHideUpDir2(Context baseContext) {
		return getConfig(baseContext, SMB_HIDEUPDIR2, false);
	}
	public static boolean getHideLsInfo(Context baseContext) {
		return getConfig(baseContext, SMB_HIDELSINFO, false);
	}
	public static boolean getNeverAskForWifi() {
		return getConfig(SManagerApp.getContext(), SMB_NEVERASKFORWIFI, false);
	}

	public static void setNeverAskForWifi(boolean value) {
		setConfig(SManagerApp.getContext(), SMB_NEVERASKFORWIFI, value);
	}
	
	public static boolean getGridMode() {
		return getConfig(SManagerApp.getContext(), SMB_GRIDLIST, false);
	}
	public static boolean getDontCatchHttpZip() {
		return getConfig(SManagerApp.getContext(), SMB_DONTINTERCEPTHHTPZIP, false);
	}
	public static boolean getDontCatchOpenFiles() {
		return getConfig(SManagerApp.getContext(), SMB_DONTINTERCEPFILES, false);
	}
	public static void toggleGridMode() {
		setConfig(SManagerApp.getContext(), SMB_GRIDLIST, !getGridMode());
	}

	// Order of precedence: the stored PATH_VAR, then the process PATH, then the fixed list when
	// PATH is unset or empty.
	public static String getPathVar(Context baseContext) {
		String path=System.getenv("PATH");
		if(path==null || path.length()<=0){
			path="/system/sbin:/system/bin:/system/xbin";
		}
    	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
    	return mPrefs.getString(PATH_VAR, path);
	}	
	
	public static String getDefaultEditor(Context baseContext) {
    	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
    	return mPrefs.getString(MOD_DEFAULTEDITOR, "");
	}
	
	// Returns false whenever scriptManagerActivity.isInited(null) does, regardless of the stored
	// value; getShowPushPin follows the same rule.
	public static boolean getShowAliasKeys() {
		
		if(scriptManagerActivity.isInited(null)){
			return getConfig(SManagerApp.getContext(), SHOCONSOLEALIASKEYS, true);
		}else{
			return false;
		}
		
	}

	public static boolean getShowPushPin() {
		if(scriptManagerActivity.isInited(null)){
			return getConfig(SManagerApp.getContext(), SHOPUSHPIN, true);
		}else{
			return false;
		}
	}

	public static void addPreferencesChangeListener(Context context,
			SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListene) {
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Callers must keep their own reference to the listener, since SharedPreferences holds
		// registered listeners only weakly.
		preferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListene);
	}
	
	public static void removePreferencesChangeListener(Context context,
			SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListene) {
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		preferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListene);
	}
	
	public static boolean getBookmarksOnNewBrowse(Context baseContext) {
		return getConfig(baseContext, MOD_OPENBOOKMARKSONNEWBROWSE, true);
	}
	public static void setBookmarksOnNewBrowse(Context baseContext,boolean browse) {
		 setConfig(baseContext, MOD_OPENBOOKMARKSONNEWBROWSE, browse);
	}
	
	public static boolean getVibrateOnBgShortcut(Context baseContext) {
		 return getConfig(baseContext, MOD_VIBRATEONBGSHORTCUT, false);
	}
	
	// Returns 0 on every API level except ICE_CREAM_SANDWICH_MR1. There, the yield hack (default
	// on) gives 999999; otherwise the stored seconds, clamped to 0..999, are converted to
	// milliseconds, so 30 gives 30000 and 5000 or -1 gives 999000.
	public static int getForkTimeout(Context baseContext) {
		int vcode=Build.VERSION.SDK_INT;
		int ret=0;
		if(vcode==Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			boolean yieldHack=getConfig(baseContext, Preferences.BUG_YIELD_HACK, true);
			if(yieldHack){
				ret=999999;
			}else{
				int timeout=getConfig(baseContext, Preferences.BUG_FORKTIMEOUT, 999);
				if(timeout<0 || timeout>999)
					timeout=999;
				ret=timeout*1000;
			}
		}
		return ret;
	}
	
	
	public static void addPreferencesChangeListener(SMFragment smFragment,
			SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
		addPreferencesChangeListener(smFragment.getBaseContext(),onSharedPreferenceChangeListener);
	}
	
	
	public static boolean getShowUseBar(SMFragment smFragment) {
		return Preferences.getShowUseBar(smFragment.getBaseContext());
	}
	
	public static boolean getShowClose(SMFragment smFragment) {
		return Preferences.getShowClose(smFragment.getBaseContext());
	}
	public static boolean getModSingleTouchFavListViewFavorites(SMFragment smFragment) {
		return Preferences.getModSingleTouchFavListViewFavorites(smFragment.getBaseContext());
	}
	
	public static String getBaseDir(SMFragment smFragment) {
		return Preferences.getBaseDir(smFragment.getBaseContext());
	}
	
	public static boolean getBigCloseButton(SMFragment smFragment){
		return Preferences.getBigCloseButton(smFragment.getBaseContext());
	}

	public static boolean getExtraGestures(SMFragment smFragment) {
		return Preferences.getExtraGestures(smFragment.getBaseContext());
	}
	
	public static int getFontSize(SMFragment smFragment){
		return Preferences.getFontSize(smFragment.getBaseContext());
	}

	public static boolean getWakeLockEnabled(SMFragment smFragment) {
		return Preferences.getWakeLockEnabled(smFragment.getBaseContext());
	}
	
	
	/**
	 * Calculates the textsize in sp's that can fit inside that 'dp' sizes... 
	 */
	private static int getComputedConsoleTextSizeSp(Context baseContext,int dpw,int dpt){
		 // Starts one above KEY_MAX_TEXT_SIZE_SP; the loop decrements before measuring, so 37 is
		 // the first size tried.
		 int result=38;
		 Paint tPaint=new Paint();
		 tPaint.setTypeface(Typeface.DEFAULT);
		 
		 Rect bounds=new Rect();
		 do{
			 result--;
			 tPaint.setTextSize(Misc.getSpToPixel(baseContext, result));
			 // Each pass measures "W" and needs a 2 pixel margin for its width and height within
			 // the key, along with the full text height.
			 tPaint.getTextBounds("W", 0, 1, bounds);
		 }while(((bounds.width()+2)>Misc.getPixelToSp(baseContext,dpw) ||
				(bounds.height()+2)>dpt || 	
				(Misc.getSpToPixel(baseContext, result))+2>dpt) && result>1);
		 // Reaching 1 means nothing fitted, so the standard size is used instead.
		 if(result>1){
			 return result ;
		 }
		 else return KEY_STD_TEXT_SIZE_SP;
	}

	// Example: on a 1920x1080 display, maxs[0] is 1920*3/40=144 and maxs[1] is 1080/4=270.
	// Orientation does not matter because the larger and smaller sides are used.
	private static void getMaxSizes(Context baseContext, int[] maxs) {

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager service=(WindowManager)baseContext.getSystemService(WINDOW_SERVICE);
		service.getDefaultDisplay().getMetrics(metrics);
		int max=Math.max(metrics.widthPixels, metrics.heightPixels);
		int min=Math.min(metrics.widthPixels, metrics.heightPixels);
		maxs[0]=max*3/40; // Wth=max*75%/10
		maxs[1]=min/4;
		
	}

	/**
	 * @return the optimal text size for the console keys
	 */
	static public int getConsoleKeyTextSizeSp(Context baseContext) {
		int ret=getConfig(baseContext, Preferences.MOD_CONSOLETEXTKEYSIZE, -1);
		if(ret<KEY_MIN_TEXT_SIZE_SP || ret>KEY_MAX_TEXT_SIZE_SP){
			// A missing or out-of-range cached size is computed from the current key size and
			// stored, so later calls skip the measuring loop.
			ret=getComputedConsoleTextSizeSp(baseContext, 
					getConsoleKeyWidth(baseContext),
					getConsoleKeyHeigth(baseContext)
			);
			// Example: a computed 14 returns 14*8/10=11 after integer division.
			setConfig(baseContext,Preferences.MOD_CONSOLETEXTKEYSIZE,""+ret);
		}
		// using 80% standard size
		return ret*8/10;
	}

	// Reads the stored "WxH" string. If it does not split into two parts, the result is 34 dp
	// converted to pixels; otherwise the chosen part is clamped between KKEY_MIN_SIZE and the
	// screen-based limit from getMaxSizes. Example: "50x40" on 1920x1080 gives width 50 and height
	// 40. A part that is not a number makes Integer.parseInt throw.
	private static int getConsoleKeyWidthOrHeigth(Context baseContext,boolean onWidth){
		String str=getConfig(baseContext,CON_KEYSIZE ,KKEY_STD_SIZE +"x"+KKEY_STD_SIZE);
		String[] parts=str.split("x");
		int ret=KKEY_STD_SIZE;
		if(parts.length!=2 ){
			ret=Misc.getDipToPixel(baseContext,KKEY_STD_SIZE);
		}else{
			int maxs[]=new int[2];
			getMaxSizes(baseContext,maxs);
			ret=Math.max(KKEY_MIN_SIZE, Integer.parseInt(parts[onWidth?0:1]));
			ret=Math.min(ret, maxs[onWidth?0:1]);
		}
		return ret;
	}

	public static int getConsoleKeyWidth(Context baseContext){
		return getConsoleKeyWidthOrHeigth(baseContext,true);
	}

	public static int getConsoleKeyHeigth(Context baseContext){
		return getConsoleKeyWidthOrHeigth(baseContext,false);
	}
	
	static  void incConsoleKeyWidth(Context baseContext,int aum){
		
		int width=getConsoleKeyWidth(baseContext);
		int height=getConsoleKeyHeigth(baseContext);
		
		// Clamped to KKEY_MIN_SIZE..KKEY_MAX_SIZE, so at 90 another +1 leaves 90. Reads still cap
		// by screen size: on 800x480, maxs[0] is 60, so a stored 70 reads back as 60.
		width=Math.min(KKEY_MAX_SIZE, Math.max(width+aum,KKEY_MIN_SIZE));
		
		int textSize=getComputedConsoleTextSizeSp(baseContext,width,height);
		
		// The text size is recomputed for the new width and saved together with the new "WxH"
		// string; incConsoleKeyHeight does the same for the height.
		setConfig(baseContext,Preferences.MOD_CONSOLETEXTKEYSIZE,""+textSize);
		setConfig(baseContext,Preferences.CON_KEYSIZE,""+width+"x"+height);
	}
	
	static void incConsoleKeyHeight(Context baseContext,int aum){
		
		int width=getConsoleKeyWidth(baseContext);
		int height=getConsoleKeyHeigth(baseContext);
		
		height=Math.min(KKEY_MAX_SIZE, Math.max(height+aum,KKEY_MIN_SIZE));
		
		int textSize=getComputedConsoleTextSizeSp(baseContext,width,height);
		
		setConfig(baseContext,Preferences.MOD_CONSOLETEXTKEYSIZE,""+textSize);
		setConfig(baseContext,Preferences.CON_KEYSIZE,""+width+"x"+height);
	}
	public static boolean dontShowLandscapeExtraKeys(Context baseContext) {
		return getConfig(baseContext, CON_DONTSHOWKEYBOARD, false);
	}
	
	public static void switchDontShowLandscapeExtraKeys(Context baseContext) {
		setConfig(baseContext,CON_DONTSHOWKEYBOARD, !dontShowLandscapeExtraKeys(baseContext));
	}

	public static boolean getVibrateOnKeyboardKeyPress(Context baseContext) {
		return getConfig(baseContext, CON_VIBRATEONKEYPRESS, true);
	}

	public static boolean getUseEnglish(Context baseContext) {
		return getConfig(baseContext, USE_ENGLISH, false);
	}

	public static boolean showConsoleGuides() {
		Context baseContext=SManagerApp.getContext();
		// Guides show only when both their own setting and extra gestures are enabled.
		return getConfig(baseContext, CON_SHOW_GUIDES, true) && 
			getExtraGestures(baseContext);
	}

	public static boolean enableRunningBgNotification() {
		return getConfig(SManagerApp.getContext(),MOD_SHOWRUNNINGBGNOTIFICATION, true);
		
	}
	public static boolean checkMissingSchedules() {
		return getConfig(SManagerApp.getContext(),SMS_CHECKMISSINGSCHEDULES, false);
		
	}

	public static boolean getCaseSensitiveOrder() {
		return getConfig(SManagerApp.getContext(),SMB_CASESENSITIVESORT, true);
		
	}

	// Example: stored flags 2 mean HTTP (ordinal 1, mask 2) is set and UNNAMED (mask 1) is not.
	public static boolean getConfirmedFlag(ConfirmationFlag bit) {
		return (getConfig(SManagerApp.getContext(),CONFIRMATION_FLAGS, 0) &
				(1<<bit.ordinal()))!=0;
	}
	
	public static void setNOHandleHttp(){
		// The flag is written before checkHttpZip runs, so that check sees the new value.
		setConfig(SManagerApp.getContext(),Preferences.SMB_DONTINTERCEPTHHTPZIP,true);
		SManagerApp.checkHttpZip();
	}
	
	public static void setConfirmedFlag(ConfirmationFlag bit) {
		// Read, OR, then write back. Example: 0 | (1<<1) stores 2.
		setConfig(SManagerApp.getContext(), CONFIRMATION_FLAGS , 
				getConfig(SManagerApp.getContext(),CONFIRMATION_FLAGS, 0) | 
				(1<<bit.ordinal()));
	}	
	
	public static void unsetConfirmedFlag(ConfirmationFlag bit) {
		// Clears only the given bit. Example: 3 & ~2 stores 1, leaving UNNAMED set.
		setConfig(SManagerApp.getContext(), CONFIRMATION_FLAGS , 
				getConfig(SManagerApp.getContext(),CONFIRMATION_FLAGS, 0) & 
				~(1<<bit.ordinal()));
	}
	
	// Forces the toolbar on, then marks the installation as no longer fresh through SManagerApp.
	private static void updateFreshVars(Context context) {
		setConfig(context, SMB_SHOWTOOLBAR, true);
		SManagerApp.setUnfreshInstalation();
	}
	
	public static boolean getShowToolBar(Context context) {
		// On a fresh installation the toolbar setting is reset to true before it is read.
		if(SManagerApp.isFreshInstalation()){
			updateFreshVars(context);
		}
		return getConfig(context, SMB_SHOWTOOLBAR, true);
	}

	public static void setShowToolBar(Context context,boolean value) {
		setConfig(context, SMB_SHOWTOOLBAR, value);
	}
	
	public static void updateLastBoot() {
		// Stores the current epoch milliseconds as a long string through the long overload of
		// setConfig.
		setConfig(SManagerApp.getContext(), LAST_BOOT, System.currentTimeMillis());
	}
	public static void forceLastBoot(long time) {
		setConfig(SManagerApp.getContext(), LAST_BOOT, time);
	}
	public static long getLastBoot() {
		return getConfig(SManagerApp.getContext(), LAST_BOOT, 0L);
	}
	
	public static void setConsecutiveBoots(int pdays) {
		setConfig(SManagerApp.getContext(),CONSECUTIVE_BOOTS, pdays);
	}
	
	public static int getConsecutiveBoots() {
		// Returns 0 when the count was never stored or cannot be parsed.
		return getConfig(SManagerApp.getContext(),CONSECUTIVE_BOOTS, 0);
	}
}

/*
 * Hosts three pages (script manager, favorites and console) in a looping pager and routes incoming
 * intents to the right page. onCreate builds an adapter that caches the pages, then picks the
 * start page from the intent action. A main action shows favorites or script manager according to
 * a preference; SWITCH names a page by class string; INSTALL_LICENSE opens a file picker; any
 * other intent is offered to each page's parseIntent. onNewIntent repeats this routing for a
 * running instance, and both record through setLaunchedConsoleFrom which page led to the console,
 * so exitConsole can return there. forceToShow, set when restoring from saved state, suspends page
 * notifications and that record until onPostCreate shows the stored page.
 */
package os.tools.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import os.tools.browser.AutoRW_RO_Manager;
import os.tools.console.ConsoleActivity;
import os.tools.fileroottypes.FilerootFile;
import os.tools.filterscript.configScriptDB;
import os.tools.filterscript.favoritesActivity;
import os.tools.manager.FileBrowser;
import os.tools.manager.Preferences;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.scriptmanager.LicenseManager;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.Exec;
import os.tools.utils.SystemTools;
import os.tools.utils.Unpacker;

public class launcherActivityReal extends AuxFragmentActivity {
	/** The pages, in pager order. */
	public static enum TypeFragment { SCRIPT_MANAGER, FAVORITES, CONSOLE }

	static {
		// Runs once when the class is first loaded, before any instance exists.
		Exec.version();
	}
	
	private static final String LOG_TAG = launcherActivityReal.class.getName();
	/**
	 * Action for intents that name a target page in the "clazz" extra; getSwitchToIntent builds
	 * them and both onCreate and onNewIntent decode them.
	 */
	private static String SWITCH="os.tools.main.SWITCH";
	private static final String INSTALL_LICENSE="INSTALL_LICENSE";

    private FragmentPagerAdapter adapter;
    private InfiniteViewPager viewPager;
    /**
     * Page the console was reached from: exitConsole switches back to it, or finishes the activity
     * when it is CONSOLE or null.
     */
    private TypeFragment consoleLaunchedFrom=null;

    /**
     * Page index to show once creation finishes, or -1 when none is pending; while it is set,
     * notifyShowingFragment and setLaunchedConsoleFrom do nothing.
     */
    int forceToShow=-1;
    
    @Override
    protected void onCreate(Bundle bundle) {
    	AuxFragmentActivity.init(this);
        
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

    	// A saved bundle with no retained instance takes the restore path: the page is forced
    	// later in onPostCreate, and the intent is replaced so the old command is not processed
    	// again.
    	if (bundle!=null && (getLastNonConfigurationInstance()==null)) {
        	// restored from a saved state: show the default page and ignore the old intent
        	forceToShow=Preferences.getViewFavorites(this) ? 1 : 0;
        	setIntent(new Intent(Intent.ACTION_MAIN));
        }
        
        AutoRW_RO_Manager.checkUncompleteRemount(this);
    	// Replacing the intent with a plain main action makes the routing below show the default
    	// page instead of re-running a command from history.
    	if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)!=0)
    		// if this is launched from the history
    		setIntent(new Intent(Intent.ACTION_MAIN));
    		
        super.onCreate(bundle);
        
        setContentView(R.layout.launcheractivity);
        
        configScriptDB.checkMigrateDB(this);
        
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            // Each page is created once and cached by index, so repeated getItem calls return the
            // same fragment; only positions 0 to 2 are valid.
            Fragment []pos=new Fragment[3];
            @Override
            public int getCount() {
                return 3;
            }
           
            @Override
            public Fragment getItem(int position) {
            	if (pos[position]==null) {
	            	Fragment ret=null;
	                 if (position == 0)
	                  ret = Fragment.instantiate(launcherActivityReal.this, scriptManagerActivity.class.getName(), null);
	                 else if (position == 1)
	                  ret = Fragment.instantiate(launcherActivityReal.this, favoritesActivity.class.getName(), null);
	                 else if (position == 2)
	                  ret = Fragment.instantiate(launcherActivityReal.this, ConsoleActivity.class.getName(), null);
	                 pos[position]=ret;
            	}
                return pos[position];
            }
        };
 
        viewPager = (InfiniteViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// When the pager reports the position as its first or last, that position is
				// stored in pageSel; getRealPos then maps the pager position to a page index 0 to
				// 2 before notifying.
				if (viewPager.isFirstLast(position)) {
					viewPager.pageSel=position;
				}
				notifyShowingFragment(viewPager.getRealPos(position));
			}
			
			@Override
			public void onPageScrolled(int currentPage, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int currentState) {
			}
		});  
        
        Intent in=getIntent();

        boolean smoothScroll=true;
    	// -1 means no page chosen yet; anything left outside 0 to 2 falls back to the script
    	// manager page.
    	int pos=-1;
    	if (in.getAction().equals(Intent.ACTION_MAIN)) {
    		pos=Preferences.getViewFavorites(this) ? 1 : 0;
    	}
    	else if (in.getAction().equals(SWITCH)) {
    		String clazz=in.getStringExtra("clazz");
			// Any class string other than favorites or console, including the script manager's,
			// selects page 0.
			if (clazz.equals(favoritesActivity.class.toString()))
				pos=1;
			else 
				if (clazz.equals(ConsoleActivity.class.toString())) {
					pos=2;					
				} else
					pos=0;
    		smoothScroll=in.getBooleanExtra("smoothScroll", true);
    	}
    	else if (in.getAction().equals(INSTALL_LICENSE)) {
    		installLicense();
    	}
    	else {
	    	// Every page is offered the intent, and a second page accepting it raises a
	    	// RuntimeException, so at most one page may claim a given intent.
	    	for (int i=0; i<3; i++) {
	    		SMFragment browser=(SMFragment)adapter.instantiateItem(viewPager, i);
	    		if (browser.parseIntent(in)) {
	    			if (pos!=-1)
	    				throw new RuntimeException("unexpected "+pos+" "+in);
	    			pos=i;
	    		}
	    	}
    	}
    	if (pos<0 || pos>=3)
    		pos=0;
    	// Presetting CONSOLE means a start on page 2 keeps it, since setLaunchedConsoleFrom leaves
    	// case 2 unchanged; exiting the console then finishes the activity. Example: pos 2 leads
    	// to CONSOLE and finish(), while pos 1 records FAVORITES and exit switches back there.
    	consoleLaunchedFrom=TypeFragment.CONSOLE;
    	setLaunchedConsoleFrom(pos);
    	// notifyShowingFragment() is not called there, while it is called by viewPager.setOnPageChangeListener() but only if we really
    	// scroll in the viewPager
    	if (pos==0)
    		notifyShowingFragment(0);
    	viewPager.setCurrentItem(pos, smoothScroll);
    	// Commit the pages made above, so the pager's first populate finds them instead of adding
    	// them a second time.
    	adapter.finishUpdate(viewPager);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	if (forceToShow!=-1) {
    		int toShow=forceToShow;
    		// Clearing the field before moving lets the page change reach notifyShowingFragment
    		// through onPageSelected instead of being suppressed.
    		forceToShow=-1;
    		viewPager.setCurrentItem(toShow, false);
    	}
    }
	
	/** to be called to switch to new activity (favorites, scriptManager or Console) (called from the destination activity)
	 * @param launchedFrom where this new activity has been launched from
	 */
	final void setLaunchedConsoleFrom(int launchedFrom) {
		if (forceToShow==-1) {
			// never modify consoleLaunchedFrom while a forced page is pending
			switch (launchedFrom) {
			// Maps the page index to the page to return to on console exit: 0 is script manager, 1
			// is favorites.
			case 0:
				consoleLaunchedFrom=TypeFragment.SCRIPT_MANAGER;
				break;
			case 1:
				consoleLaunchedFrom=TypeFragment.FAVORITES;
				break;
			case 2:
				// consoleLaunchedFrom already set
				break;
			}
		}
	}
    /**
     * Implemented in native code.
     */
    public static native boolean isInited(Activity activity);
    public static native void setInitialitation(int status);
    /**
     * Returns ret plus one, plus 12 more when the package's classes.dex digest fails
     * LicenseManager.verifySignature against the hex-decoded "cipherseed" metadata. A missing dex
     * entry, missing metadata or a read error adds nothing. Example: ret 0 gives 13 on a failed
     * check and 1 on a match.
     */
    public static int checkMd5s(int ret) {
		Context context = SManagerApp.getContext();
		PackageManager pack= context.getPackageManager();

		ret++;
		List<ApplicationInfo> packs = pack.getInstalledApplications(0);
		for(ApplicationInfo info : packs) {
			// Only the entry for this app's own package is checked; all other installed apps are
			// skipped.
			if (info.packageName.equals(context.getPackageName())) {
				ApplicationInfo sman=info;
				InputStream inDex=null;
				String chk=null, cipherseed=null;
				try {
					ZipFile zipFile = new ZipFile(sman.sourceDir);
					ZipEntry dex = zipFile.getEntry("classes.dex");
				    inDex=zipFile.getInputStream(dex);
				    if (inDex!=null) {
				    	chk=Unpacker.getMd5(inDex).toLowerCase();
				    	inDex.close();
				    }
				} catch (IOException e) {} 
				try {
					ApplicationInfo myInfo=pack.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					// The metadata is read only when the dex stream was opened, so a failed dex
					// read also leaves cipherseed null.
					if (inDex!=null && myInfo.metaData!=null) 
						cipherseed=myInfo.metaData.getString("cipherseed");
					if (cipherseed!=null)
						cipherseed=cipherseed.toLowerCase();
				} catch (NameNotFoundException e) {} 
			    // Both values are required; without either one the penalty is never added.
			    if (chk!=null && cipherseed!=null) { 
					boolean matchLicense=LicenseManager.verifySignature(context, chk, SystemTools.hexStringToByteArray(cipherseed)); 
					ret+=matchLicense?0:12;
			    }
			}
		}
		return ret;
    }
    /**
     * Does nothing for a null activity; otherwise shows a dialog that can't be dismissed by back,
     * whose report button composes a mail through SystemTools.SendMail.
     */
    public static void showUnlicensed(final Activity activity) {
		if (activity!=null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.unlicensed_dialog_title);
			builder.setMessage("SManager can't grant CHECK_LICENSE permission\nAds mode enabled");
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						SystemTools.SendMail(activity, "CHECK_LICENSE permission", "Hello,\nSManager can't obtain CHECK_LICENSE permission", null);
					}
				}
			};
			builder.setPositiveButton(R.string.report, listener);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setCancelable(false);
			builder.show();
		}
    }
	@Override
	protected void onNewIntent(Intent intent) {
    	int pos=-1;
    	boolean smoothScroll=true;
    	// Unlike onCreate, a relaunch from history is ignored entirely and the current page stays.
    	if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)!=0) {
    		// if this is launched from the history, don't call notifyShowingFragment()
    		return;
    	}
    	if (intent.getAction().equals(SWITCH)) {
    		String clazz=intent.getStringExtra("clazz");
			if (clazz.equals(favoritesActivity.class.toString()))
				pos=1;
			else 
				if (clazz.equals(ConsoleActivity.class.toString())) {
					pos=2;					
				} else
					pos=0;
    		smoothScroll=intent.getBooleanExtra("smoothScroll", true);
    		smoothScroll=false;
    	} 
    		else if (intent.getAction().equals(Intent.ACTION_MAIN)) {
    			// if the user tries to relaunch the program without any explicit command
    			// don't consider this as an intent.. 
    			return;
    		} else if (intent.getAction().equals(INSTALL_LICENSE)) {
    			installLicense();
    			return;
        	} else {
	    	// Unlike onCreate, the page that accepts the intent also receives it through its own
	    	// onNewIntent.
	    	for (int i=0; i<3; i++) {
	    		SMFragment browser=(SMFragment)adapter.instantiateItem(viewPager, i);
	    		if (browser.parseIntent(intent)) {
	    			if (pos!=-1)
	    				throw new RuntimeException("unexpected "+pos+" "+intent);
	    			browser.onNewIntent(intent);
	    			pos=i;
	    		}
	    	}
    	}
    	if (pos<0 || pos>=3)
    		pos=0;
    	setLaunchedConsoleFrom(pos);

    	// The pager moves only when the page differs; the change then notifies the pages through
    	// onPageSelected.
    	if (viewPager.getCurrentItem()!=pos)
    		viewPager.setCurrentItem(pos, smoothScroll);
	}
	/**
	 * Builds a SWITCH intent addressed to launcherActivity whose "clazz" extra is the destination
	 * class's toString, matching the strings onCreate and onNewIntent compare against.
	 */
	public static Intent getSwitchToIntent(Context context, TypeFragment destination, boolean smoothScroll) {
		String clazz=null;
		switch (destination) {
		case SCRIPT_MANAGER:
			clazz=scriptManagerActivity.class.toString();
			break;
		case FAVORITES:
			clazz=favoritesActivity.class.toString();
			break;
		case CONSOLE:
			clazz=ConsoleActivity.class.toString();
			break;
		default:
			throw new RuntimeException("Unexpected");
		}
		Intent intent=new Intent(context, launcherActivity.class);
		intent.setAction(SWITCH);
		intent.putExtra("clazz", clazz);
		intent.putExtra("smoothScroll", smoothScroll);
		return intent;
	}
	public static void switchTo(Activity activity, TypeFragment destination, boolean smoothScroll) {
		activity.startActivity(getSwitchToIntent(activity,destination,smoothScroll));
	}
	@Override
	public SMFragment getActiveFragment() {
		return viewPager.getCurrentSMFragment();
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled by the activity; every other key goes to the fragment on the visible
		// page.
		if (event.getKeyCode()==KeyEvent.KEYCODE_BACK)
			return super.dispatchKeyEvent(event);
		else
			return viewPager.getCurrentSMFragment().dispatchKeyEvent(event);
	}
	@Override
	protected Fragment getFragmentInstance() {
		return null;
	}
	@Override
	protected boolean isMultiFragments() {
		return true;
	}
	/**
	 * Returns true only when the activity finishes; otherwise it sends a SWITCH intent back to the
	 * recorded page with no smooth scroll.
	 */
	public synchronized boolean exitConsole() {
		boolean finish=false;
		boolean doSwitch=false;
		if (consoleLaunchedFrom!=null) { 
			switch (consoleLaunchedFrom) {
			case SCRIPT_MANAGER:
			case FAVORITES:
				doSwitch=true;
				break;
			case CONSOLE:
				finish=true;
				break;
			}
		} else 
			finish=true;
		if (doSwitch) {
			switchTo(this, consoleLaunchedFrom, false);
		} else 
			if (finish) 
				finish();
			else
				throw new RuntimeException("Unexpected");
		return finish;
	}
	public void updateScriptManagerContent() {
		// instantiateItem returns the cached page 0 fragment rather than making a new one.
		scriptManagerActivity fr=(scriptManagerActivity)adapter.instantiateItem(viewPager, 0);
		fr.restoreContent();
	}

	/** to be called to switch to new activity (favorites, scriptManager or Console) (called when this activity is shown)
	 * @param destination
	 */
	final void notifyShowingFragment(int destination) {
    	// hide all other and show destination
		if (forceToShow==-1) {
        	// Every page except the destination gets onSMHide, then the destination gets onSMShow.
        	for (int i=0; i<3; i++)
        		if (i !=destination)
        			((SMFragment)adapter.instantiateItem(viewPager, i)).onSMHide();
        	((SMFragment)adapter.instantiateItem(viewPager, destination)).onSMShow();
		}
	}

	/**
	 * Starting launcherActivity with INSTALL_LICENSE reaches installLicense through onCreate or
	 * onNewIntent, depending on whether an instance is already running.
	 */
	public static void installLicenseFile(Context context) {
		Intent intent=new Intent(context, launcherActivity.class);
		intent.setAction(INSTALL_LICENSE);
		context.startActivity(intent);
	}
	private void installLicense() {
		// Request code 1000 is the one onActivityResult matches to receive the chosen license
		// file.
		FileBrowser.launch(this, 1000, Preferences.getBaseDir(this), true, true, false, getString(R.string.selectlicensefile), 0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch(requestCode) {
	    case 1000:
			if(resultCode==Activity.RESULT_OK) {
				// A cancelled pick does nothing; otherwise the file's text goes to
				// LicenseManager.installLicense, and a read failure shows a short toast.
				String fileName= data.getData().getPath();
				if (fileName == null) 
					throw new RuntimeException("Unexpected "+data.getData().toString());
				FilerootFile placeToRestore= new FilerootFile(fileName);
				try {
					LicenseManager.installLicense(this, placeToRestore.readText());
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this,"Invalid file",Toast.LENGTH_SHORT).show();
				}
			}
			break;
	    default: 
	    	// Any other request code is handled by the superclass.
	    	super.onActivityResult(requestCode, resultCode, data);
	    	break;
	    }
	}
	
}

/*
 * Base activity that places a screen's content above an optional ad banner in a RelativeLayout,
 * and passes lifecycle, key and back events on to the banner and the active fragment. For
 * single-fragment screens, onCreate builds a LinearLayout container with an id and adds the
 * subclass's fragment to it. setContentView(int) goes through the same composition, so a call
 * before super.onCreate finds no banner yet. Attached SMFragment pages are tracked so their
 * retained objects carry over a configuration change.
 */
package os.tools.scriptmanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import os.tools.main.SMFragment;
import os.tools.main.launcherActivityReal;

/**
 * Abstract class for creating an activity which creates a fragment and that displays an ad banner
 * It includes the method onBackPressed that calls getActiveFragment().onBackPressed()
 */
public abstract class AuxFragmentActivity extends FragmentActivity {

	protected static final long creationTime=System.currentTimeMillis()/1000;
	
	/**
	 * Stays null when launcherActivityReal.isInited returned true in onCreate, and is set back to
	 * null after onDestroy, so every lifecycle method checks it first.
	 */
	private AdBannerView adBanner;

	/** The pages attached to this activity, whose retained objects survive a configuration change. */
	private final ArrayList<SMFragment> smFragments=new ArrayList<SMFragment>();

	@Override
	protected void onPause(){
		if (adBanner!=null)
			adBanner.onPause();
		super.onPause();
	}

	@Override
	protected void onResume(){
		if (adBanner!=null)
			adBanner.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Destroying the banner marks it destroyed, so its pending delayed threads stop posting
		// work, and it unregisters any connectivity receiver it holds.
		if (adBanner!=null)
			adBanner.destroy();
		super.onDestroy();
		adBanner=null;
	}

	@Override
	protected void onStart(){
		super.onStart();
		if (adBanner!=null)
			AdBannerView.onStart();
	}

	@Override
	protected void onStop() {
		if (adBanner!=null)
			adBanner.onStop();
		super.onStop();
	}

	public static void init(AuxFragmentActivity activity){
		AdInitializer.initialize(activity);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		adBanner=null;
		if (!launcherActivityReal.isInited(this))
			adBanner=new AdBannerView(this);

		if (!isMultiFragments()) setContentView(createFragmentView(adBanner,savedInstanceState));
	}

	protected boolean isMultiFragments(){
		return false;
	}
	
	@Override
	public void setContentView (int layoutResID){
		View contentView= getLayoutInflater().inflate(layoutResID , null);		
		super.setContentView(getComposedViews(adBanner,contentView));
	}

	private RelativeLayout getComposedViews(View adBanner,View contentView){
		RelativeLayout modifiedView=new RelativeLayout(this);
		//We need to assign ids in order to align the two layout views
		if (adBanner!=null) adBanner.setId(R.id.addinamic);
		// The content fills the width from the top down to the banner, which it finds by the id
		// set above; without a banner, no view carries that id.
		RelativeLayout.LayoutParams paramsLayout=new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);	
		paramsLayout.addRule(RelativeLayout.ABOVE, R.id.addinamic);
		contentView.setLayoutParams(paramsLayout);
		if (adBanner!=null){
			android.widget.RelativeLayout.LayoutParams params=new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			adBanner.setLayoutParams(params);
		}

		modifiedView.addView(contentView);
		if (adBanner!=null)
			modifiedView.addView(adBanner);
		modifiedView.invalidate();
		return modifiedView;
		
	}

	
	private View createFragmentView(View adBanner,Bundle savedInstanceState){
		LinearLayout contentView=new LinearLayout(this);
		contentView.setId(R.id.addinamicbase);
		View result=getComposedViews(adBanner,contentView);
		
		// On recreation the fragment manager restores the fragment into the same container id, so
		// adding a new one here would give two.
		if (savedInstanceState == null) {
			Fragment f=getFragmentInstance();
			f.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.addinamicbase, f).commit();
		}
		return result;
	}

	/**
	 * Multi-fragment subclasses must override this. Single-fragment screens look up the fragment
	 * in the container built by createFragmentView and cast it, so getFragmentInstance must return
	 * an SMFragment.
	 */
	protected SMFragment getActiveFragment(){
		if (isMultiFragments()) throw new RuntimeException("Multifragments mus override this method");
		return (SMFragment)getSupportFragmentManager().findFragmentById(R.id.addinamicbase);
	}

	protected abstract Fragment getFragmentInstance();
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// The contains check keeps a fragment that attaches again from being listed twice.
		if (fragment instanceof SMFragment && !smFragments.contains(fragment))
			smFragments.add((SMFragment) fragment);
	}

	/**
	 * Non-null on every configuration change, so getLastNonConfigurationInstance tells it from a
	 * rebuild from a saved state.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		ArrayList<SMFragment> attached=new ArrayList<SMFragment>();
		// Only pages still attached to this activity are retained; entries left from earlier
		// attachments are skipped.
		for (SMFragment f: smFragments)
			if (f.getActivity()==this) attached.add(f);
		return SMFragment.retainNonConfigurationInstances(attached);
	}

	/**
	 * A single-fragment screen gives the keys to its fragment first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!isMultiFragments()) {
			SMFragment f=getActiveFragment();
			if (f!=null && f.onKeyDown(keyCode, event)) return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	final public void onBackPressed() {
        // The fragment's onBackPressed returns true when it handled the key; only otherwise does
        // the activity run the default back behaviour.
        boolean tryDefault=!getActiveFragment().onBackPressed();
        if (tryDefault)
        	super.onBackPressed();
	}

}

package os.tools.scriptmanager;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import os.tools.utils.Misc;

/**
 * A view that displays an AdMob banner or a cross-promotion banner.
 *
 * This class is meant only to be used by AuxFragmentActivity.
 */
class AdBannerView extends FrameLayout {
	private static final String TAG = AdBannerView.class.getName();

	/** True once AdMob ads are requested; the AdMob view is then shown instead of the promotion view. */
	static boolean bannerShown = false;
	/**
	 * When this is false, the promotion strip is 30 pixels high instead of the banner height.
	 */
	static boolean useLargeBanner=false;
	/**
	 * Unix seconds that refreshVisibility compares against the current time.
	 */
	static long lastRefreshTime = 0;

	Activity activity;

	/**
	 * Icon of the current cross-promotion entry, decoded once.
	 */
	private static Bitmap iconBitmap=null;

	/**
	 * The current cross-promotion entry.
	 *
	 * It is picked at random among the first entry and the entries whose date has passed
	 * and whose packages are not installed.
	 */
	static AdEntry currentAd = null;

	/**
	 * The first entry is always a candidate. The others qualify only when their date has passed
	 * and neither package is installed. The lenient default parser turns "0-0-0" into a date far
	 * in the past.
	 */
	private static AdEntry adEntries[] = {
			new AdEntry("os.tools.scriptmanagerpro", "os.tools.scriptmanagerpro", "New SManager Pro is out", R.drawable.icon, "0-0-0"),
			new AdEntry("os.devwom.usbsharereval", "os.devwom.usbsharer", "Share selected files and disk images", R.drawable.usicon,"0-0-0")};

	AdView adView = null;
	private AdBannerListener adListener = new AdBannerListener(this);
	View contentView;

	boolean destroyed = false;
	boolean resumed = false;
	private boolean refreshScheduled = false;
	/** Registered while offline, until a network comes or the banner is destroyed. */
	ConnectivityReceiver connReceiver = null;

	/**
	 * Scans the full list of installed applications on every call.
	 */
	private boolean isAppInstalled(String packageName) {
		final PackageManager pm = activity.getPackageManager();
		//get a list of installed apps.
		final List<ApplicationInfo> packages = pm.getInstalledApplications(0);

		for (int i=0;i<packages.size();i++) {
			if(packages.get(i).packageName.equals(packageName))
				return true;
		}
		return false;
	}


	/**
	 * Constructs a new ad view for the given Activity.
	 *
	 * @param activity must be an Activity, for purposes of rendering AdMob ad UI
	 */
	public AdBannerView(Activity activity  ) {
		super(activity);
		this.activity=activity;
		// Pick the cross-promotion entry once per process

		if (currentAd == null) {

			Vector<AdEntry> checkedEntries = new Vector<AdEntry>();
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date today = new Date();

			checkedEntries.add(adEntries[0]);
			for (int i=1; i<adEntries.length; i++) {
				Date date=null;
				try {
					date = dateFormat.parse(adEntries[i].expirationDate);
				} catch (ParseException e) {
					e.printStackTrace();
					// An entry date that cannot be parsed aborts construction of the banner.
					throw new RuntimeException(new Exception("Unexpected "+adEntries[i].expirationDate,e));
				}
				if (date.before(today)) {
					if (!isAppInstalled(adEntries[i].packageName1) && !isAppInstalled(adEntries[i].packageName2)) {
						checkedEntries.add(adEntries[i]);
					}
				}
			}

			// Entry 0 is always in the list, so the list size is at least 1 and nextInt never
			// receives 0.
			currentAd = checkedEntries.get(new Random().nextInt(checkedEntries.size()));
		}

		destroyed = false;

		LinearLayout layout = new LinearLayout(this.activity);

		TextView description = new TextView(this.activity);
		description.setText(currentAd.description);
		Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
		description.setTypeface(tf);
		if (iconBitmap == null) {
			iconBitmap = BitmapFactory.decodeResource(this.activity.getResources(), currentAd.iconId);
		}
		ImageView imageView = new ImageView(this.activity.getBaseContext());
		imageView.setImageBitmap(iconBitmap);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				Misc.getDipToPixel(this.activity, AdSize.BANNER.getWidth()),
				(AdBannerView.useLargeBanner ? Misc.getDipToPixel(this.activity, AdSize.BANNER.getHeight()):30));
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		layout.setLayoutParams(layoutParams);
		layout.addView(imageView);

		LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		txtParams.gravity = Gravity.CENTER_VERTICAL;
		description.setLayoutParams(txtParams);
		layout.addView(description);

		contentView = layout;
		contentView.setBackgroundColor(0xFF0F0F0F);
		addView(contentView);

		layout.setOnClickListener(new MarketClickListener(this));

		// resumed must be set first, because scheduleRefresh ignores calls while not resumed. The
		// first load comes after 3 s if AdMob was already requested in this process, otherwise
		// after 10 s.
		resumed = true;
		if (bannerShown)
			scheduleRefresh(3);
		else
			scheduleRefresh(10);
	}

	public final synchronized void onStop() {
	}

	public static void onStart(){}
	/**
	 * Needs to be called before this object can be garbage-collected.
	 * Calls is idempotent.
	 */
	public final void destroy() {
		destroyed = true;
		if (connReceiver != null) activity.getBaseContext().unregisterReceiver(connReceiver);
		connReceiver = null;
		removeAdView();
		removeAllViews();
		adListener = null;
		activity = null;
		contentView=null;
	}

	/** Removes and destroys the current adView, if any exists. */
	private synchronized void removeAdView() {
		if (adView !=null) {
			removeView(adView);
			adView.destroy();
			adView =null;
		}
	}

	/** Recreates the AdMob view and requests an ad, or waits for connectivity to do so. */
	final synchronized void loadBanner() {
		// The delayed load has come, so the next one may be scheduled.
		scheduleRefresh(-1);
		// A delayed load can arrive after destroy; in that case it only removes the AdMob view.
		if (destroyed) {
			removeAdView();
			return;
		}

		removeAdView();
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,Misc.getDipToPixel(activity, AdSize.BANNER.getHeight()));
		params.gravity = Gravity.CENTER_HORIZONTAL;

		adView = new AdView(activity);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		adView.setAdSize(AdSize.BANNER);
		adView.setLayoutParams(params);
		adView.setAdListener(adListener);

		addView(adView);
		// Only one of the two views is visible: the AdMob view once ads were requested, otherwise
		// the promotion strip.
		if (bannerShown) {
			adView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		} else {
			adView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
		}

		refreshVisibility();
		// Without a network, a receiver loads the ad when connectivity returns. Only one is
		// registered at a time.
		if (!isNetworkAvailable()) {
			if (connReceiver != null) return;
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			connReceiver = new ConnectivityReceiver(this);
			this.activity.getBaseContext().registerReceiver(connReceiver,filter);
		} else {
			// Set before the request, so banners created later start with the AdMob view showing.
			AdBannerView.bannerShown = true;
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

	public final void onPause(){
		resumed = false;
		if (adView!=null) adView.pause();
	}

	public final void onResume(){
		resumed = true;
		if (adView!=null) adView.resume();
		// Retries the load 20 s after resume while no ad has loaded. The call is ignored if a load
		// is already pending.
		if (!adListener.adLoaded) scheduleRefresh(20);
	}

	public final boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Shows this view when more than 10 minutes passed since lastRefreshTime,
	 * otherwise hides it and checks again once that time is over.
	 */
	final synchronized void refreshVisibility() {
		if (AdBannerView.bannerShown) {
			long now = System.currentTimeMillis() / 1000; // rounded UNIX time
			if (now - AdBannerView.lastRefreshTime > 600) { // 10 minutes
				setVisibility(View.VISIBLE);
			} else {
				setVisibility(View.GONE);
				long delay = 600 + AdBannerView.lastRefreshTime - now + 1;
				delay = Math.max(delay, 1);
				DelayedRefreshThread thread = new DelayedRefreshThread(this,delay);
				thread.start();
			}
		}
	}

	/**
	 * A negative delay only clears the pending flag. At most one delayed load is pending at a
	 * time, and none is started while paused.
	 */
	private synchronized void scheduleRefresh(int delay) {
		if (delay < 0) {
			refreshScheduled = false;
			return;
		}
		if (refreshScheduled || !resumed) return;
		refreshScheduled = true;
		DelayedAdThread thread = new DelayedAdThread(this,delay);
		thread.start();
	}
}

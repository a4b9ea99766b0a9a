/*
 * Drives the launcher activity under Robolectric through the licence and ad-strip paths.
 * aboutAndInstall follows one flow: an unlicensed start, the about dialog, a round trip through
 * the FileBrowser picker, then the uninstall confirmation. The launcher and the picker are
 * separate activities, and the picker's result is fed back to the launcher by hand. adRetry pauses
 * and resumes the launcher, then checks that the strip has built a new ad view. Both tests use the
 * load helper, which interrupts the strip's delayed-load thread so the tests need not wait for its
 * delay.
 */
package os.tools.scriptmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import os.tools.browser.Fileroot;
import os.tools.main.launcherActivityReal;
import os.tools.manager.FileBrowser;
import os.tools.utils.floatingDialog;

/**
 * Job 25: menu > about shows the about dialog of an unlicensed app; a licence file that does not
 * verify is refused; uninstalling asks, then removes license.dat. The promotion strip stays.
 */
@RunWith(RobolectricTestRunner.class)
public class licenceTest {

	@Test
	public void aboutAndInstall() throws Exception {
		// The ABI is set before buildActivity(...).setup() runs the activity's start-up, so
		// anything that start-up reads from Build sees x86_64.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		ActivityController<launcherActivity> c =
				Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		launcherActivity a = c.get();
		// Runs the tasks posted during start-up, so the init state and the strip are settled
		// before they are asserted.
		ShadowLooper.idleMainLooper();
		assertFalse(launcherActivityReal.isInited(a));
		AdBannerView strip = (AdBannerView) a.findViewById(R.id.addinamic);
		assertTrue(strip.isShown());
		// Child 1 of the strip's content view is expected to hold the description of the ad the
		// strip currently shows.
		assertEquals(AdBannerView.currentAd.description, ((TextView) ((android.view.ViewGroup) strip.contentView).getChildAt(1)).getText());

		// A RoboMenuItem with the about id goes straight to the fragment's handler, without
		// opening a real menu.
		a.getActiveFragment().onOptionsItemSelected(new RoboMenuItem(R.id.about));
		floatingDialog about = (floatingDialog) ShadowDialog.getLatestDialog();
		// endsWith is used because the message carries other text before the unlicensed notice.
		assertTrue(((TextView) about.findViewById(R.id.message)).getText().toString().endsWith(a.getString(R.string.about_unlicensed)));
		about.findViewById(android.R.id.button3).performClick();

		// install: the launcher opens the picker, the chosen file comes back to it
		c.newIntent(shadowOf(a).getNextStartedActivity());
		// The picker request is taken with getNextStartedActivityForResult so its request code can
		// be reused by receiveResult below.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(FileBrowser.class.getName(), pick.getComponent().getClassName());
		// The licence file goes under the base dir, where the picker is expected to list it as a
		// row.
		File lic = new File(os.tools.manager.Preferences.getBaseDir(a), "bad.lic");
		lic.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(lic);
		o.write(("customerEmail: x@y\nlicense: " + "00".repeat(128) + "\n").getBytes());
		o.close();
		// The picker is built from a copy of the request intent, so it sees the same extras the
		// launcher set.
		FileBrowser p = Robolectric.buildActivity(FileBrowser.class, new Intent(pick)).setup().get();
		ShadowLooper.idleMainLooper();
		AbsListView rows = (AbsListView) p.findViewById(R.id.Files_expanded);
		// Scans every row and clicks the one named bad.lic. If no row has that name, nothing is
		// clicked, and the toast assertion below fails.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (((Fileroot) rows.getAdapter().getItem(i)).getName().equals("bad.lic")) rows.performItemClick(null, i, i);
		// Hands the picker's result code and intent to the launcher under the original request, as
		// the framework would on return.
		shadowOf(a).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		assertEquals(a.getString(R.string.invalidlicensefile), ShadowToast.getTextOfLatestToast());
		// A licence that fails to verify leaves no license.dat behind and no licensed state.
		assertFalse(new File(a.getFilesDir(), "license.dat").exists());
		assertFalse(LicenseManager.isLicensed(a));

		// uninstall (the about dialog offers it to a licensed app) asks first
		File dat = new File(a.getFilesDir(), "license.dat");
		// An empty license.dat is enough here, since only its removal is checked.
		new FileOutputStream(dat).close();
		LicenseManager.uninstallLicense(a);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The file is still there after uninstallLicense returns, so removal waits for the
		// dialog's answer.
		assertTrue(dat.exists());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets any deletion work posted by the positive button run before the file is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(dat.exists());
	}

	/** While no ad has come, the strip asks the ad service again after a resume. */
	@Test
	public void adRetry() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		ActivityController<launcherActivity> c =
				Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		AdBannerView strip = (AdBannerView) c.get().findViewById(R.id.addinamic);
		// With no previous view, load waits for the first ad view the strip creates.
		AdView first = load(strip, null);
		// Pausing and resuming the activity makes the strip ask the ad service again.
		c.pause().resume();
		load(strip, first);
	}

	/** Ends the strip's pending delayed load early (an interrupt ends its wait) and waits for its new ad view. */
	private static AdView load(AdBannerView strip, AdView old) throws Exception {
		// Gives up after at most 1000 rounds of about 10 ms each, roughly 10 seconds. The loop
		// exits as soon as adView is a view other than old.
		for (int n = 0; n < 1000 && (strip.adView == null || strip.adView == old); n++) {
			// Threads are searched again on every round, because the strip's delayed thread may
			// not exist yet on the first pass.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof DelayedAdThread && ((DelayedAdThread) t).banner == strip)
					t.interrupt();
			// Runs what the woken thread posted to the main thread, such as creating the new view.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(strip.adView != null && strip.adView != old);
		return strip.adView;
	}
}

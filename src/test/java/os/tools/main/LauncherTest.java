/*
 * Starts the launcher and checks its InfiniteViewPager: three pages in the order browser,
 * favorites and console, a start page chosen by the favorites preference, SWITCH intents delivered
 * through newIntent, and swipes that wrap round at both ends. The swipe helper synthesizes a touch
 * gesture, so the pager's own drag handling decides which page comes next.
 */
package os.tools.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import os.tools.console.ConsoleActivity;
import os.tools.filterscript.favoritesActivity;
import os.tools.main.launcherActivityReal.TypeFragment;
import os.tools.manager.Preferences;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

/**
 * Job 1: the launcher starts with its three pages, shows the default one, and moves between them
 * with SWITCH intents and swipes that wrap round at both ends; back on a page that does not use
 * it closes the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/**
	 * Sends a down, six moves and an up, each step 12% of the width. With toLeft, the finger goes
	 * from 90% to 90 − 7×12 = 6% of the width in 70 ms, for the next page; otherwise it goes from
	 * 10% rightwards, for the previous page.
	 */
	private static void swipe(InfiniteViewPager pager, boolean toLeft) {
		float y = pager.getHeight() / 2f;
		float from = pager.getWidth() * (toLeft ? 0.9f : 0.1f);
		float step = pager.getWidth() * 0.12f * (toLeft ? -1 : 1);
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 6; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + i * step, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, from + 7 * step, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void threePagesSwitchAndSwipeWrapRound() {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		ActivityController<launcherActivity> c =
				Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		launcherActivity a = c.get();
		ShadowLooper.idleMainLooper();
		InfiniteViewPager pager = (InfiniteViewPager) a.findViewById(R.id.pager);

		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof scriptManagerActivity);
		assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof favoritesActivity);
		assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof ConsoleActivity);
		// The start page is favorites when Preferences.getViewFavorites is true, and the browser
		// otherwise.
		assertEquals(Preferences.getViewFavorites(a) ? 1 : 0, pager.getCurrentItem());
		// The active fragment already has its view created.
		assertTrue(a.getActiveFragment().getView() != null);

		c.newIntent(launcherActivityReal.getSwitchToIntent(a, TypeFragment.FAVORITES, false));
		assertEquals(1, pager.getCurrentItem());
		assertTrue(a.getActiveFragment() instanceof favoritesActivity);

		// A right swipe from favorites (1) gives the browser (0), and the next one from 0 wraps
		// round to 2.
		swipe(pager, false);
		assertEquals(0, pager.getCurrentItem());
		swipe(pager, false);
		assertEquals("right from the first page wraps to the last", 2, pager.getCurrentItem());
		swipe(pager, true);
		assertEquals("left from the last page wraps to the first", 0, pager.getCurrentItem());
		swipe(pager, true);
		assertEquals(1, pager.getCurrentItem());

		c.newIntent(launcherActivityReal.getSwitchToIntent(a, TypeFragment.SCRIPT_MANAGER, false));
		assertEquals(0, pager.getCurrentItem());

		// back on the favorites root is not used by the page: the launcher closes
		c.newIntent(launcherActivityReal.getSwitchToIntent(a, TypeFragment.FAVORITES, false));
		// tapping the app's icon again while it runs keeps the page shown
		c.newIntent(new Intent(Intent.ACTION_MAIN));
		assertEquals(1, pager.getCurrentItem());
		// Back on the favorites root finishes the launcher.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}

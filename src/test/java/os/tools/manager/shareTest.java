/*
 * Starts launcherActivity with VIEW, SEND or SEND_MULTIPLE intents and inspects the
 * scriptManagerActivity fragment it shows. share picks files from the long-press menu and from
 * taps in multiselect, and checks that the chooser wraps SEND for one file and SEND_MULTIPLE for
 * two. The receive tests check that a shared file opens its folder with the file selected in
 * multiselect. They also check that a missing file, or an intent with no files or data, only shows
 * a toast. The listing fills in after startup, so waitFor polls until the adapter holds both files
 * before rows are used.
 */
package os.tools.manager;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import os.tools.browser.Fileroot;
import os.tools.main.launcherActivityReal;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: files selected in the browser are shared through a chooser; a SEND intent received by
 * the launcher opens the file's folder with the file selected; one without files opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class shareTest extends managerTestBase {

	/** The launcher opens a folder (VIEW); files are shared from the long-press menu and from taps in multiselect. */
	@Test
	public void share() throws Exception {
		hostAbi();
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sh");
		File a = write(new File(dir, "left.txt"), "a");
		File b = write(new File(dir, "right.txt"), "b");
		launcherActivityReal l = Robolectric.buildActivity(launcherActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(dir))).setup().get();
		ShadowLooper.idleMainLooper();
		final scriptManagerActivity sma = (scriptManagerActivity) l.getActiveFragment();
		// row lookups need the listing, which is only complete once both files are counted.
		waitFor(new cond() {
			public boolean holds() {
				return sma.myArrayAdapter.getCount() == 2;
			}
		});
		// one file from its long-press menu
		int left = row(sma.Files, "left.txt");
		sma.Files.getOnItemLongClickListener().onItemLongClick(sma.Files, null, left, left);
		ShadowLooper.idleMainLooper();
		tabsTest.pick(sma.getString(R.string.share));
		// The started activity is the chooser; its EXTRA_INTENT holds the SEND, whose type
		// text/plain matches the .txt file.
		Intent send = shadowOf(sma.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(a.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		// long press > Multiselect, then a tap adds a file
		sma.Files.getOnItemLongClickListener().onItemLongClick(sma.Files, null, left, left);
		ShadowLooper.idleMainLooper();
		tabsTest.pick(sma.getString(R.string.multiselect));
		int right = row(sma.Files, "right.txt");
		// In multiselect a tap toggles a row: the first tap adds right.txt and the second removes
		// it.
		sma.Files.performItemClick(null, right, right);
		// a second tap takes it out again, a third puts it back
		sma.Files.performItemClick(null, right, right);
		assertEquals(1, sma.selectedFiles.size());
		assertEquals(a.getPath(), ((Fileroot) sma.selectedFiles.get(0)).getRealPath());
		// A third tap adds right.txt back, so sharing sends both files.
		sma.Files.performItemClick(null, right, right);
		sma.findViewById(R.id.share).performClick();
		ShadowLooper.idleMainLooper();

		Intent chooser = shadowOf(sma.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		// The stream list holds left, then right.
		assertEquals(a.getPath(), uris.get(0).getPath());
		assertEquals(b.getPath(), uris.get(1).getPath());
	}

	@Test
	public void receive() throws Exception {
		hostAbi();
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rcv");
		File a = write(new File(dir, "a.txt"), "a");
		write(new File(dir, "b.txt"), "b");
		Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a));
		launcherActivityReal l = Robolectric.buildActivity(launcherActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		final scriptManagerActivity sma = (scriptManagerActivity) l.getActiveFragment();
		waitFor(new cond() {
			public boolean holds() {
				return sma.myArrayAdapter.getCount() == 2;
			}
		});
		// The open folder is the shared file's parent, and only that file is selected, in
		// multiselect.
		assertEquals(dir.getPath(), sma.selectedPwdButton.dir.getRealPath());
		assertEquals(1, sma.selectedFiles.size());
		assertEquals(a.getPath(), ((Fileroot) sma.selectedFiles.get(0)).getRealPath());
		assertTrue(sma.status == scriptManagerActivity$thisStatus.BROWSING_MULTISELECT);
	}

	/** a shared file that does not exist: nothing is selected */
	@Test
	public void receiveMissing() throws Exception {
		hostAbi();
		File gone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.txt");
		Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gone));
		launcherActivityReal l = Robolectric.buildActivity(launcherActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(l.getString(R.string.nothingselected), ShadowToast.getTextOfLatestToast());
		// A missing file leaves selectedFiles null, not an empty list.
		assertEquals(null, ((scriptManagerActivity) l.getActiveFragment()).selectedFiles);
	}

	/** a SEND_MULTIPLE without its stream list, then a VIEW without data: nothing is opened */
	@Test
	public void receiveNothing() throws Exception {
		hostAbi();
		ActivityController<launcherActivity> c = Robolectric.buildActivity(launcherActivity.class,
				new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")).setup();
		ShadowLooper.idleMainLooper();
		assertEquals(c.get().getString(R.string.nothingselected), ShadowToast.getTextOfLatestToast());
		// newIntent delivers a second intent to the same activity; a VIEW with no data shows the
		// Ignored intent toast.
		c.newIntent(new Intent(Intent.ACTION_VIEW));
		ShadowLooper.idleMainLooper();
		assertEquals("Ignored intent", ShadowToast.getTextOfLatestToast());
	}
}

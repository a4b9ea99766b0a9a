/*
 * Drives FileBrowser the way another app would: it starts it with a pick action and the folder's
 * file URI, taps or long presses rows, then reads the result code and result intent through
 * Robolectric's shadow. start builds a fresh activity and fragment on each call, so one test can
 * try several pick modes in turn. tap finds a row by name in whichever list is showing. path and
 * result both canonicalize, so a path reached through a symlink still compares equal.
 */
package os.tools.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import os.tools.browser.FileBrowserActivityInterface;
import os.tools.browser.Fileroot;
import os.tools.scriptmanager.R;

/**
 * Job 23: other apps pick a file, a folder, several files, or files and folders; the choice
 * comes back in the result intent.
 */
@RunWith(RobolectricTestRunner.class)
public class pickerTest extends managerTestBase {
	/**
	 * Each start writes a.txt and b.txt here and makes the folder d, giving every mode two files
	 * and one folder to choose from.
	 */
	private final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick");
	private FileBrowser p;
	private FileBrowserActivityInterface fb;

	private void start(String action) throws Exception {
		hostAbi();
		write(new File(dir, "a.txt"), "a");
		write(new File(dir, "b.txt"), "b");
		new File(dir, "d").mkdirs();
		// The folder URI is the intent's data, so the browser opens on it; idling afterwards lets
		// posted work run before the fragment is looked up.
		p = Robolectric.buildActivity(FileBrowser.class, new Intent(action, Uri.fromFile(dir))).setup().get();
		ShadowLooper.idleMainLooper();
		// Later row lookups and button clicks go through this fragment, not through the activity.
		fb = (FileBrowserActivityInterface) p.getSupportFragmentManager().findFragmentById(R.id.addinamicbase);
	}

	/** Taps (or long presses) the row of that name. */
	private void tap(String name, boolean longPress) {
		AbsListView rows = (AbsListView) fb.findViewById(R.id.Files_expanded);
		// Two list layouts exist and only the visible one holds the rows; the expanded list is
		// tried first.
		if (!rows.isShown()) rows = (AbsListView) fb.findViewById(R.id.Files_compact);
		// Items are Fileroot and are matched by getName; the first match wins, and its position
		// doubles as the row id.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (name.equals(((Fileroot) rows.getAdapter().getItem(i)).getName())) {
				// The long-press listener is called directly with a null view.
				if (longPress) rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, i);
				else rows.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		// Fails the test with the missing name, so a row absent from the adapter is not mistaken
		// for a rejected choice.
		throw new AssertionError(name + " not listed");
	}

	private String path(String name) throws Exception {
		return new File(dir, name).getCanonicalPath();
	}

	private String result(Uri u) throws Exception {
		return new File(u.getPath()).getCanonicalPath();
	}

	@Test
	public void getContent() throws Exception {
		// GET_CONTENT: a long press on the folder only shows a toast and leaves the result
		// cancelled, while a tap on a file returns its URI with RESULT_OK and finishes.
		start(Intent.ACTION_GET_CONTENT);
		tap("d", true);
		assertEquals(p.getString(R.string.directoriesarenotselectable), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		tap("a.txt", false);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals(path("a.txt"), result(shadowOf(p).getResultIntent().getData()));
		assertEquals(true, p.isFinishing());
	}

	@Test
	public void pickDirectory() throws Exception {
		// OI directory pick: files are refused by toast and a long press on d returns d.
		start(FileBrowser.ACTION_OI_PICK_DIRECTORY);
		tap("a.txt", true);
		assertEquals(p.getString(R.string.filesarenotselectable), ShadowToast.getTextOfLatestToast());
		tap("d", true);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals(path("d"), result(shadowOf(p).getResultIntent().getData()));

		// In the SM directory mode the select-this button returns the folder being shown, here dir
		// itself.
		start(FileBrowser.ACTION_SM_PICK_DIRECTORY);
		fb.onClick(fb.findViewById(R.id.selectthis));
		assertEquals(dir.getCanonicalPath(), result(shadowOf(p).getResultIntent().getData()));
	}

	@Test
	public void pickMany() throws Exception {
		// Taps toggle the choice: a, b, then a again leaves only b, so the SEND_MULTIPLE list
		// holds one URI.
		start(FileBrowser.ACTION_SM_PICK_FILES);
		tap("a.txt", false);
		tap("b.txt", false);
		tap("a.txt", false);
		fb.onClick(fb.findViewById(R.id.selectthis));
		Intent r = shadowOf(p).getResultIntent();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, r.getAction());
		ArrayList<Uri> uris = r.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, uris.size());
		assertEquals(path("b.txt"), result(uris.get(0)));

		// In pick-all mode long presses choose a file and a folder alike; the list holds a.txt,
		// then d.
		start(FileBrowser.ACTION_SM_PICK_ALL);
		tap("a.txt", true);
		tap("d", true);
		fb.onClick(fb.findViewById(R.id.selectthis));
		uris = shadowOf(p).getResultIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertEquals(path("a.txt"), result(uris.get(0)));
		assertEquals(path("d"), result(uris.get(1)));

		// With nothing chosen, select-this cancels and sets no result intent.
		start(FileBrowser.ACTION_SM_PICK_ALL);
		fb.onClick(fb.findViewById(R.id.selectthis));
		assertEquals("nothing chosen: cancelled", Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		assertNull(shadowOf(p).getResultIntent());

		start(FileBrowser.ACTION_SM_PICK_FILES);
		fb.findViewById(R.id.smfragment_close).performClick();
		assertEquals("the close button leaves, cancelled", true, p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
	}
}

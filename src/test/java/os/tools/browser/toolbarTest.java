/*
 * Tests the file browser page against a real folder of three files, a (300 bytes), b (1) and c
 * (20), made fresh before each test. Every test acts through the activity's click and menu
 * handlers, then calls shown, which polls the main looper until the listed names match, because
 * listings can arrive asynchronously. Between them, the tests cover outside file changes, sorting,
 * the new-folder dialog, row contents, folder navigation, filtering, grid/list switching and
 * hiding the toolbar.
 */
package os.tools.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import os.tools.fileroottypes.FilerootFile;
import os.tools.manager.managerTestBase;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;

/**
 * Job 2: the browser toolbar's sort and new-folder dialogs on a real folder.
 */
@RunWith(RobolectricTestRunner.class)
public class toolbarTest {
	private scriptManagerActivity sma;
	private File dir;

	@Before
	public void start() throws Exception {
		sma = managerTestBase.startBrowser();
		dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tb");
		dir.mkdirs();
		// The sizes make size order (b, c, a) differ from name order (a, b, c), so a sort change
		// shows in the listing.
		Files.write(new File(dir, "a").toPath(), new byte[300]);
		Files.write(new File(dir, "b").toPath(), new byte[1]);
		Files.write(new File(dir, "c").toPath(), new byte[20]);
		// The listing may not be ready when this returns, which is why the setup waits for "abc".
		sma.getCurrentExecutor().readDirectory(new FilerootFile(dir.getPath()));
		shown("abc");
	}

	/** Waits until the list shows these one-letter names, in this order. */
	private void shown(String names) throws Exception {
		String s = "";
		// Up to 2000 tries of 10 ms each, about 20 s; the loop stops as soon as the names match,
		// and the assertion then reports the last listing seen.
		for (int n = 0; n < 2000 && !s.equals(names); n++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
			s = "";
			// Names are joined with no separator, so only one-letter names can be told apart.
			for (int i = 0; i < sma.Files.getCount(); i++)
				s += ((Fileroot) sma.Files.getItemAtPosition(i)).getName();
		}
		assertEquals(names, s);
	}

	/** The list follows files made and removed by others. */
	@Test
	public void watch() throws Exception {
		// The file is written straight to disk, not through the browser, so only the browser's own
		// watching can show it.
		Files.write(new File(dir, "d").toPath(), new byte[1]);
		shown("abcd");
		new File(dir, "a").delete();
		shown("bcd");
	}

	@Test
	public void sort() throws Exception {
		sma.onClick(sma.findViewById(R.id.sort));
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.items);
		// date, size, name
		items.performItemClick(null, 1, 1);
		// By size ascending: b (1 byte), c (20), a (300).
		shown("bca");
		assertEquals(Fileroot.Sort.SIZE_ASC, sma.getCurrentExecutor().getShortOrder());
		sma.onClick(sma.findViewById(R.id.sort));
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.items)).performItemClick(null, 2, 2);
		// Position 2 restores name order.
		shown("abc");
	}

	@Test
	public void newFolder() throws Exception {
		sma.onClick(sma.findViewById(R.id.newdir));
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		EditText input = null;
		// The input box is found by its type among the dialog's touchable views.
		for (android.view.View v : d.getWindow().getDecorView().getTouchables())
			if (v instanceof EditText)
				input = (EditText) v;
		// a name already taken is refused with a message, the dialog stays
		input.setText("a");
		d.findViewById(android.R.id.button1).performClick();
		assertEquals(sma.getString(R.string.palreadyexists, "a"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The refused name leaves the existing file a untouched and the dialog open for another
		// try.
		assertTrue(d.isShowing() && new File(dir, "a").isFile());
		input.setText("d");
		d.findViewById(android.R.id.button1).performClick();
		// the browser opens the new folder
		for (int n = 0; n < 1000 && !new File(dir, "d").isDirectory(); n++)
			Thread.sleep(10);
		// The folder is created off the test thread, so the loop above polls for up to about 10 s.
		assertTrue(new File(dir, "d").isDirectory());
		// The browser enters the new folder later, on the main looper, so the looper is idled
		// while polling.
		for (int n = 0; n < 1000 && !sma.getCurrentExecutor().getCurrentFile().getName().equals("d"); n++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals("d", sma.getCurrentExecutor().getCurrentFile().getName());
	}

	/** A row's name, size, date, icon; enter a folder, up; name filter; grid/list; toolbar. */
	@Test
	public void browse() throws Exception {
		// Position 0 is a, since the list shows "abc" here.
		View row = sma.Files.getAdapter().getView(0, null, sma.Files);
		assertEquals("a", ((TextView) row.findViewById(R.id.archive)).getText().toString());
		String ls = ((TextView) row.findViewById(R.id.lsinfo)).getText().toString();
		assertTrue(ls, ls.contains(FileUtils.byteCountToDisplaySize(300)));
		// The date is checked only to the minute.
		assertTrue(ls, ls.contains(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new File(dir, "a").lastModified())));
		assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
		new File(dir, "s").mkdir();
		Files.write(new File(dir, "s/z").toPath(), new byte[1]);
		// The new folder s comes before the files, ahead of the name order.
		shown("sabc");
		sma.Files.performItemClick(null, 0, 0);
		shown("z");
		assertEquals("s", sma.getCurrentExecutor().getCurrentFile().getName());
		sma.onClick(sma.findViewById(R.id.updir));
		shown("sabc");
		// The first click shows the filter box; the second click removes the filter and brings the
		// full list back.
		sma.onClick(sma.findViewById(R.id.filter));
		((EditText) sma.findViewById(R.id.filterBox)).setText("b");
		shown("b");
		sma.onClick(sma.findViewById(R.id.filter));
		shown("sabc");
		// The list view is replaced by a GridView, which must still list the same names.
		sma.onOptionsItemSelected(new RoboMenuItem(R.id.gridlist));
		assertTrue(sma.Files instanceof GridView);
		shown("sabc");
		// Each swbar selection toggles the toolbar between gone and visible.
		sma.onOptionsItemSelected(new RoboMenuItem(R.id.swbar));
		assertEquals(View.GONE, sma.findViewById(R.id.toolbar).getVisibility());
		sma.onOptionsItemSelected(new RoboMenuItem(R.id.swbar));
		assertEquals(View.VISIBLE, sma.findViewById(R.id.toolbar).getVisibility());
	}
}

package os.tools.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import os.tools.scriptmanager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 21: open a text file in the editor, edit and save it; back asks to save; a scanned QR code
 * goes in at the cursor; share sends it as text/plain.
 */
@RunWith(RobolectricTestRunner.class)
public class textEditorTest extends managerTestBase {

	@Test
	public void edit() throws Exception {
		hostAbi();
		File f = write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ed/t.txt"), "one");
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
		textEditor a = Robolectric.buildActivity(textEditor.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		textEditor$textEditorFragment frag =
			(textEditor$textEditorFragment) a.getSupportFragmentManager().findFragmentById(R.id.addinamicbase);
		EditText et = (EditText) a.findViewById(R.id.editor);
		assertEquals("one", et.getText().toString());

		assertFalse(frag.onBackPressed());
		et.setText("two");
		assertTrue(frag.onBackPressed());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		frag.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		assertEquals("two", read(f));
		assertFalse(frag.onBackPressed());

		frag.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());

		// QR insert: the scanner is asked for a result, which goes in at the cursor
		et.setSelection(3);
		frag.onOptionsItemSelected(new RoboMenuItem(R.id.qrinsert));
		Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QR"));
		assertEquals("twoQR", et.getText().toString());
	}

	/** A file that is not there: the editor tells it can't read it and closes. */
	@Test
	public void missing() throws Exception {
		hostAbi();
		Uri none = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ed/none.txt"));
		textEditor a = Robolectric.buildActivity(textEditor.class, new Intent(Intent.ACTION_VIEW, none)).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("Unable read file", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}

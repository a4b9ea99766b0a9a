/*
 * Feeds GUI request broadcasts to the receiver and plays the user in the dialog that the started
 * activity shows. ask sends one confirm request, waits for the activity start, rebuilds the
 * activity once, presses a button, then polls the sent broadcasts for one whose action equals the
 * reply string. It returns that broadcast's boolean result, or null after about 5 s.
 */
package os.tools.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import os.tools.scriptmanager.R;

/**
 * Job 20: a GUI request broadcast shows its dialog, and the answer comes back as a broadcast
 * whose action is the request's data.
 */
@RunWith(RobolectricTestRunner.class)
public class guiRequestTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Boolean ask(String reply, int button) throws Exception {
		Intent req = new Intent("os.devwom.smdgui.ACTION_GUI_REQUEST", Uri.parse(reply));
		req.putExtra("dtype", "CONFIRM");
		req.putExtra("dmsg", "Go on?");
		Bundle store = new Bundle();
		store.putString("title", "smdgui");
		req.putExtra("dstore", store);
		new onBroadcastReceiver().onReceive(app, req);

		Intent shown = null;
		for (int t = 0; t < 500 && shown == null; t++) {
			shown = shadowOf(app).getNextStartedActivity();
			Thread.sleep(10);
		}
		assertEquals(guiRequestActivity.class.getName(), shown.getComponent().getClassName());
		// setup takes the activity to resumed, so its dialog is up before the recreate.
		ActivityController<guiRequestActivity> c = Robolectric.buildActivity(guiRequestActivity.class, shown).setup();
		// a rotation answers nothing; the dialog is shown again
		c.recreate();
		assertEquals("Go on?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// Pressing a button both answers and ends the activity.
		assertTrue(c.get().isFinishing());

		// The reply may be sent after the click returns, so the loop idles the main looper between
		// checks.
		for (int t = 0; t < 500; t++) {
			for (Intent i : shadowOf(app).getBroadcastIntents())
				if (reply.equals(i.getAction()))
					return i.getBooleanExtra("return", false);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		return null;
	}

	/** A request without type or title: a yes/no question under the app's name. */
	@Test
	public void bare() throws Exception {
		new onBroadcastReceiver().onReceive(app, new Intent("os.devwom.smdgui.ACTION_GUI_REQUEST", Uri.parse("r.3")));
		Intent shown = null;
		// The sleep sits in the loop's update part, so it runs after each failed check.
		for (int t = 0; t < 500 && shown == null; t++, Thread.sleep(10))
			shown = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(guiRequestActivity.class, shown).setup();
		assertEquals(app.getString(R.string.app_name), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		// Presses the negative button to end the question.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
	}

	@Test
	public void answerComesBack() throws Exception {
		// The positive button answers true and the negative false; distinct reply strings keep the
		// two answers apart in the broadcast list.
		assertTrue(ask("smdgui.reply.1", android.R.id.button1));
		assertFalse(ask("smdgui.reply.2", android.R.id.button2));
	}
}

package os.tools.manager;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import os.tools.fileroottypes.FilerootFile;
import os.tools.scriptmanager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: menu > new script with a URL downloads the served file into the current folder under
 * the name the server gives, and opens it as text.
 */
@RunWith(RobolectricTestRunner.class)
public class newScriptUrlTest extends managerTestBase {

	static EditText input(Dialog d) {
		for (View v : d.getWindow().getDecorView().getTouchables())
			if (v instanceof EditText)
				return (EditText) v;
		throw new AssertionError("no input");
	}

	/** Types text into the latest dialog and presses OK. */
	static void answer(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		input(d).setText(text);
		d.findViewById(android.R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void fromUrl() throws Exception {
		final String body = "#!/system/bin/sh\necho served\n";
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/get", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"served.sh\"");
				x.sendResponseHeaders(200, body.length());
				OutputStream o = x.getResponseBody();
				o.write(body.getBytes());
				o.close();
			}
		});
		server.createContext("/gone/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				x.sendResponseHeaders(404, -1);
				x.close();
			}
		});
		server.start();
		try {
			final scriptManagerActivity sma = startBrowser();
			File dir = new File(sma.getBaseContext().getFilesDir(), "url");
			dir.mkdirs();
			sma.selectedPwdButton.readDirectory(new FilerootFile(dir.getPath()), sma.Files);
			waitFor(new cond() {
				public boolean holds() {
					return sma.selectedPwdButton.dir.getName().equals("url");
				}
			});
			sma.onOptionsItemSelected(new RoboMenuItem(R.id.newscript));
			ShadowLooper.idleMainLooper();
			String host = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
			answer(host + "/get?id=7");
			// the save dialog proposes the served name
			assertEquals("served.sh", input(ShadowDialog.getLatestDialog()).getText().toString());
			answer("served.sh");

			File got = new File(dir, "served.sh");
			assertEquals(body, read(got));
			Intent chooser = shadowOf(sma.getActivity()).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("text/plain", view.getType());
			assertTrue(view.getData().getPath().endsWith("url/served.sh"));

			// a missing file: the server's answer is told and the name dialog stays open
			sma.onOptionsItemSelected(new RoboMenuItem(R.id.newscript));
			ShadowLooper.idleMainLooper();
			answer(host + "/gone/lost.sh");
			answer("lost.sh");
			assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith("404 Not Found"));
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertFalse(new File(dir, "lost.sh").exists());
		} finally {
			server.stop(0);
		}
	}
}

/*
 * Serves files from a com.sun.net.httpserver on the loopback address and drives the browser's
 * new-script flow: the URL is typed into the first dialog, a save dialog proposes a name, and the
 * file is written into the current folder. The helpers find a dialog's EditText, type and confirm,
 * and poll the main looper until a dialog shows a given name, closes, or a toast ends with a given
 * text. fromUrl checks the Content-Disposition name, the chooser that opens the file and a 404.
 * offUiThread holds each server reply on a semaphore to show that both requests leave the page
 * running.
 */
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
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import os.tools.fileroottypes.FilerootFile;
import os.tools.scriptmanager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: menu > new script with a URL downloads the served file into the current folder under
 * the name the server gives, and opens it as text; the page is not held while the server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class newScriptUrlTest extends managerTestBase {

	/**
	 * Takes the first EditText among the decor's touchable views, so the dialogs are matched
	 * without knowing an input id.
	 */
	static EditText input(Dialog d) {
		for (View v : d.getWindow().getDecorView().getTouchables())
			if (v instanceof EditText)
				return (EditText) v;
		throw new AssertionError("no input");
	}

	/** Types text into the latest dialog and presses OK. */
	static void answer(String text) {
		// button1 is the dialog's positive button.
		Dialog d = ShadowDialog.getLatestDialog();
		input(d).setText(text);
		d.findViewById(android.R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the save dialog shows, proposing name. */
	static Dialog proposed(final String name) throws Exception {
		waitFor(new cond() {
			public boolean holds() {
				Dialog d = ShadowDialog.getLatestDialog();
				// The latest dialog counts only while it is showing with the expected name, so the
				// earlier URL dialog cannot satisfy the wait.
				return d.isShowing() && input(d).getText().toString().equals(name);
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Waits until d is closed, or else a toast ends with text. */
	static void ended(final Dialog d, final String text) throws Exception {
		waitFor(new cond() {
			public boolean holds() {
				CharSequence t = ShadowToast.getTextOfLatestToast();
				// With text null, only closing counts; otherwise a toast ending with text also
				// ends the wait, for when the dialog stays open.
				return !d.isShowing() || text != null && t != null && t.toString().endsWith(text);
			}
		});
	}

	/** The browser page in a new folder name. */
	static scriptManagerActivity browseIn(final String name) throws Exception {
		final scriptManagerActivity sma = startBrowser();
		File dir = new File(sma.getBaseContext().getFilesDir(), name);
		dir.mkdirs();
		// Loads the folder into the list, then waits until the path button shows its name.
		sma.selectedPwdButton.readDirectory(new FilerootFile(dir.getPath()), sma.Files);
		waitFor(new cond() {
			public boolean holds() {
				return sma.selectedPwdButton.dir.getName().equals(name);
			}
		});
		return sma;
	}

	@Test
	public void fromUrl() throws Exception {
		final String body = "#!/system/bin/sh\necho served\n";
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/get", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				// The save dialog is expected to propose this attachment name, "served.sh", rather
				// than anything from "/get?id=7".
				x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"served.sh\"");
				// body is ASCII, so its length in characters equals the byte count sent.
				x.sendResponseHeaders(200, body.length());
				OutputStream o = x.getResponseBody();
				o.write(body.getBytes());
				o.close();
			}
		});
		server.createContext("/gone/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				// A length of -1 sends no body; the proposed name "lost.sh" then comes from the
				// URL path.
				x.sendResponseHeaders(404, -1);
				x.close();
			}
		});
		server.start();
		try {
			final scriptManagerActivity sma = browseIn("url");
			File dir = new File(sma.getBaseContext().getFilesDir(), "url");
			sma.onOptionsItemSelected(new RoboMenuItem(R.id.newscript));
			ShadowLooper.idleMainLooper();
			String host = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
			answer(host + "/get?id=7");
			// the save dialog proposes the served name
			Dialog save = proposed("served.sh");
			assertEquals("served.sh", input(save).getText().toString());
			answer("served.sh");
			ended(save, null);

			File got = new File(dir, "served.sh");
			assertEquals(body, read(got));
			// After saving, the page starts a chooser that wraps an ACTION_VIEW intent of type
			// text/plain on the saved file.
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
			save = proposed("lost.sh");
			answer("lost.sh");
			// The toast ends with the server's "404 Not Found", the name dialog stays open, and no
			// file is created.
			ended(save, "404 Not Found");
			assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith("404 Not Found"));
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertFalse(new File(dir, "lost.sh").exists());
		} finally {
			server.stop(0);
		}
	}

	/** The server is asked for the name, and then for the file, while the page goes on. */
	@Test
	public void offUiThread() throws Exception {
		// With zero permits, each request blocks in the handler until the test releases one, or
		// for 60 s at most.
		final Semaphore gate = new Semaphore(0);
		final AtomicInteger served = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/slow.sh", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				try {
					// The handler answers whether or not a permit came in time.
					gate.tryAcquire(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				served.incrementAndGet();
				x.sendResponseHeaders(200, 5);
				x.getResponseBody().write("slow\n".getBytes());
				x.close();
			}
		});
		// A thread pool lets the server take the next request while a handler is blocked.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		try {
			scriptManagerActivity sma = browseIn("url");
			sma.onOptionsItemSelected(new RoboMenuItem(R.id.newscript));
			ShadowLooper.idleMainLooper();
			answer("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/slow.sh");
			// The URL dialog has returned and the looper is idle before the server has answered
			// anything.
			assertEquals(0, served.get());
			// The first permit lets the request for the name complete, and the save dialog then
			// proposes "slow.sh".
			gate.release();
			Dialog save = proposed("slow.sh");
			assertTrue(save.isShowing());
			answer("slow.sh");
			// Confirming the name leaves one request served; the second permit then releases the
			// download itself.
			assertEquals(1, served.get());
			gate.release();
			ended(save, null);
			// The file holds the body of the second answer.
			assertEquals("slow\n", read(new File(sma.getBaseContext().getFilesDir(), "url/slow.sh")));
		} finally {
			server.stop(0);
		}
	}
}

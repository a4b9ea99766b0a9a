package os.tools.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import os.tools.fileroottypes.FilerootFile;
import os.tools.fileroottypes.FilerootPacked;
import os.tools.fileroottypes.randominputstream.HttpRandomInputStream;
import os.tools.manager.managerTestBase;
import os.tools.manager.scriptManagerActivity;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.scriptmanager.R;

/**
 * Job 6: archives open as folders in the browser page (zip with a nested zip, tar, tgz, tbz2,
 * yaffs2 image), and their entries copy out with the right bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class archivesTest {
	private scriptManagerActivity sma;
	private FileBrowserExecutor ex;
	private File dir;
	private final byte[] big = new byte[150000];

	@Before
	public void start() throws Exception {
		sma = managerTestBase.startBrowser();
		ex = sma.getCurrentExecutor();
		new Random(3).nextBytes(big);
		dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "arch");
		File content = new File(dir, "content/docs");
		content.mkdirs();
		Files.write(new File(content, "big.bin").toPath(), big);
		Files.write(new File(dir, "content/doc").toPath(), "doc".getBytes());
		for (String[] t : new String[][] { { "-cf", "a.tar" }, { "-czf", "a.tgz" }, { "-cjf", "a.tbz2" } })
			assertEquals(0, new ProcessBuilder("tar", t[0], "../" + t[1], ".").directory(new File(dir, "content")).start().waitFor());
		Files.write(new File(dir, "t.zip").toPath(), zip(true));
	}

	private byte[] zip(boolean nested) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bo);
		z.putNextEntry(new ZipEntry("docs/big.bin"));
		z.write(big);
		z.putNextEntry(new ZipEntry("doc"));
		z.write("doc".getBytes());
		if (nested) {
			z.setMethod(ZipOutputStream.STORED);
			byte[] in = zip(false);
			ZipEntry e = new ZipEntry("inner.zip");
			java.util.zip.CRC32 crc = new java.util.zip.CRC32();
			crc.update(in);
			e.setSize(in.length);
			e.setCrc(crc.getValue());
			z.putNextEntry(e);
			z.write(in);
		}
		z.close();
		return bo.toByteArray();
	}

	/** Reads a folder the way the browser does and waits for the listing. */
	private TreeSet<String> list(Fileroot f) throws Exception {
		Fileroot[] before = ex.getChildren();
		ex.readDirectory(f);
		return names(before);
	}

	/** Taps a row of the list once its type is loaded (the row shows its icon), as the user does. */
	private void tapRow(String name) throws Exception {
		int i = managerTestBase.row(sma.Files, name);
		sma.Files.performItemClick(null, i, i);
	}

	private TreeSet<String> tap(String name) throws Exception {
		Fileroot[] before = ex.getChildren();
		tapRow(name);
		return names(before);
	}

	/** Waits until the executor holds a listing other than before, and the page shows it. */
	private TreeSet<String> names(Fileroot[] before) throws Exception {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			Fileroot[] c = ex.getChildren();
			if (c != before && (c.length > 0 || ex.getException() != null)) {
				// the page shows the listing once the reader's post has run
				ShadowLooper.idleMainLooper();
				assertEquals(null, ex.getException());
				TreeSet<String> s = new TreeSet<String>();
				for (Fileroot r : c)
					s.add(r.getName() + (r.isDirectory() ? "/" : ""));
				return s;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no listing");
	}

	private Fileroot child(String name) {
		for (Fileroot r : ex.getChildren())
			if (r.getName().equals(name))
				return r;
		throw new AssertionError(name + " not listed");
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[5000];
		int n;
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		in.close();
		return out.toByteArray();
	}

	private void archive(String name, String top) throws Exception {
		list(new FilerootFile(dir.getPath()));
		assertEquals(name, top, tap(name).toString());
		assertEquals(name, "[big.bin]", tap("docs").toString());
		Fileroot entry = child("big.bin");
		File out = new File(dir, "out-" + name);
		assertTrue(entry.copyTo(new FilerootFile(out.getPath())));
		assertArrayEquals(name, big, Files.readAllBytes(out.toPath()));
		// up from a folder inside the archive, then up from its root to the folder holding it
		Fileroot[] before = ex.getChildren();
		sma.onClick(sma.findViewById(os.tools.scriptmanager.R.id.updir));
		assertEquals(name, top, names(before).toString());
		assertArrayEquals(name, "doc".getBytes(), read(child("doc").getInputStream()));
		before = ex.getChildren();
		sma.onClick(sma.findViewById(os.tools.scriptmanager.R.id.updir));
		assertTrue(name, names(before).contains(name));
	}

	@Test
	public void zip() throws Exception {
		archive("t.zip", "[doc, docs/, inner.zip]");
		// the zip inside opens as a folder too, and its entries read
		tap("t.zip");
		assertEquals("[doc, docs/]", tap("inner.zip").toString());
		assertEquals("[big.bin]", tap("docs").toString());
		assertArrayEquals(big, read(child("big.bin").getInputStream()));
	}

	@Test
	public void tars() throws Exception {
		archive("a.tar", "[doc, docs/]");
		archive("a.tgz", "[doc, docs/]");
		archive("a.tbz2", "[doc, docs/]");
	}

	private static void le32(byte[] b, int off, long v) {
		for (int i = 0; i < 4; i++)
			b[off + i] = (byte) (v >> (8 * i));
	}

	/** One 2048+64 chunk; the spare starts with the tags: sequence, object, chunk, bytes. */
	private static void chunk(ByteArrayOutputStream img, byte[] page, int obj, int chunkId, int bytes) {
		byte[] c = new byte[2048 + 64];
		java.util.Arrays.fill(c, page.length, c.length, (byte) 0xff);
		System.arraycopy(page, 0, c, 0, page.length);
		le32(c, 2048, 0x1000);
		le32(c, 2052, obj);
		le32(c, 2056, chunkId);
		le32(c, 2060, bytes);
		img.write(c, 0, c.length);
	}

	private static void object(ByteArrayOutputStream img, int obj, int type, int parent, String name, byte[] data) {
		byte[] h = new byte[460];
		le32(h, 0, type);
		le32(h, 4, parent);
		h[8] = h[9] = (byte) 0xff;
		System.arraycopy(name.getBytes(), 0, h, 10, name.length());
		le32(h, 268, type == 3 ? 040755 : 0100644);
		le32(h, 292, data == null ? 0 : data.length);
		chunk(img, h, obj, 0, 0xffff);
		for (int i = 0; data != null && i < data.length; i += 2048)
			chunk(img, java.util.Arrays.copyOfRange(data, i, Math.min(data.length, i + 2048)), obj, i / 2048 + 1, Math.min(2048, data.length - i));
	}

	/** A yaffs2 image of doc and docs/big.bin. */
	private byte[] image() {
		ByteArrayOutputStream img = new ByteArrayOutputStream();
		object(img, 1, 3, 1, "", null);
		object(img, 257, 3, 1, "docs", null);
		object(img, 258, 1, 257, "big.bin", big);
		object(img, 259, 1, 1, "doc", "doc".getBytes());
		return img.toByteArray();
	}

	@Test
	public void yaffs2() throws Exception {
		Files.write(new File(dir, "system.img").toPath(), image());
		archive("system.img", "[doc, docs/]");
	}

	/** Another app's provider that gives a file's path for its content: address. */
	public static class pathProvider extends android.content.ContentProvider {
		static final java.util.List<android.database.Cursor> given = new java.util.ArrayList<android.database.Cursor>();
		static String path;

		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { path });
			given.add(c);
			return c;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, android.content.ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** A zip given by another app as a content: address opens as a folder; the provider's cursors are closed. */
	@Test
	public void content() throws Exception {
		pathProvider.path = new File(dir, "t.zip").getPath();
		org.robolectric.Robolectric.setupContentProvider(pathProvider.class, "arch.test");
		Fileroot[] before = ex.getChildren();
		ex.readDirectory(Uri.parse("content://arch.test/t.zip"));
		assertEquals("[doc, docs/, inner.zip]", names(before).toString());
		assertTrue(pathProvider.given.size() > 0);
		for (android.database.Cursor c : pathProvider.given)
			assertTrue(c.isClosed());
	}

	/** A tar entry's owner and group, as its properties panel shows them. */
	@Test
	public void tarOwner() throws Exception {
		assertEquals(0, new ProcessBuilder("tar", "--owner=daemon", "--group=bin", "-cf", "../o.tar", "doc").directory(new File(dir, "content")).start().waitFor());
		list(new FilerootFile(dir.getPath()));
		assertEquals("[doc]", tap("o.tar").toString());
		android.view.View v = os.tools.plugins.PluginManager.getPropertiesView(sma.getActivity(), child("doc"), new android.widget.Button(sma.getActivity()));
		assertEquals(sma.getString(R.string.attrowner) + ": daemon", ((android.widget.TextView) v.findViewById(R.id.owner)).getText().toString());
		assertEquals(sma.getString(R.string.attrgroup) + ": bin", ((android.widget.TextView) v.findViewById(R.id.group)).getText().toString());
	}

	/** On a device without wifi an archive still opens. */
	@Test
	public void noWifi() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) sma.getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		org.robolectric.Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		list(new FilerootFile(dir.getPath()));
		assertEquals("[doc, docs/, inner.zip]", tap("t.zip").toString());
	}

	/** Job 7: a zip served over http, read with Range requests; "save" hands it to the download manager. */
	@Test
	public void http() throws Exception {
		final java.util.List<String> ranges = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
		com.sun.net.httpserver.HttpServer server = serve(zip(false), ranges);
		try {
			Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/t.zip");
			Fileroot[] before = ex.getChildren();
			ex.readDirectory(uri);
			openNetwork();
			assertEquals("[doc, docs/]", names(before).toString());
			assertEquals("[big.bin]", tap("docs").toString());
			assertArrayEquals(big, read(child("big.bin").getInputStream()));
			assertTrue(ranges.size() > 0);
			before = ex.getChildren();
			sma.onClick(sma.findViewById(os.tools.scriptmanager.R.id.updir));
			names(before);
			// at the http root the up button saves the archive
			sma.onClick(sma.findViewById(os.tools.scriptmanager.R.id.updir));
			assertTrue(clickLatestDialog());
			android.app.DownloadManager dm = (android.app.DownloadManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
			assertEquals(uri, org.robolectric.Shadows.shadowOf(org.robolectric.Shadows.shadowOf(dm).getRequest(0)).getUri());
		} finally {
			server.stop(0);
		}
	}

	/** A loopback server of body at /t.zip, answering Range requests (listed in ranges). */
	private static com.sun.net.httpserver.HttpServer serve(final byte[] body, final java.util.List<String> ranges) throws Exception {
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/t.zip", new com.sun.net.httpserver.HttpHandler() {
			public void handle(com.sun.net.httpserver.HttpExchange x) throws java.io.IOException {
				String range = x.getRequestHeaders().getFirst("Range");
				int from = 0;
				x.getResponseHeaders().add("Last-Modified", "Tue, 15 Dec 2026 10:00:00 GMT");
				x.getResponseHeaders().add("ETag", "\"z1\"");
				if (range != null) {
					ranges.add(range);
					from = Integer.parseInt(range.substring(6, range.indexOf('-')));
					x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
				}
				x.sendResponseHeaders(range != null ? 206 : 200, body.length - from);
				try {
					x.getResponseBody().write(body, from, body.length - from);
				} catch (java.io.IOException closedByClient) {
				}
				x.close();
			}
		});
		// the browser reads the zip over more than one connection at once, as a real server serves them
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** Answers the network warning with Open. */
	private static void openNetwork() throws Exception {
		for (int i = 0; i < 1000 && !clickLatestDialog(); i++)
			Thread.sleep(10);
	}

	/** Job 7: a yaffs2 image inside the remote zip opens as a folder too. */
	@Test
	public void httpImage() throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bo);
		z.putNextEntry(new ZipEntry("system.img"));
		z.write(image());
		z.close();
		com.sun.net.httpserver.HttpServer server = serve(bo.toByteArray(), new java.util.ArrayList<String>());
		try {
			Fileroot[] before = ex.getChildren();
			ex.readDirectory(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/t.zip"));
			openNetwork();
			assertEquals("[system.img]", names(before).toString());
			before = ex.getChildren();
			tapRow("system.img");
			openNetwork();
			assertEquals("[doc, docs/]", names(before).toString());
		} finally {
			server.stop(0);
		}
	}

	/** Job 7: closing a remote zip's stream drops its connection, and it reads no more. */
	@Test
	public void httpClose() throws Exception {
		// more than the socket buffers hold, so the server still writes when the client closes
		final byte[] body = new byte[64 << 20];
		final java.util.concurrent.CountDownLatch dropped = new java.util.concurrent.CountDownLatch(1);
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/big.zip", x -> {
			x.sendResponseHeaders(200, body.length);
			try {
				x.getResponseBody().write(body);
			} catch (java.io.IOException closedByClient) {
				dropped.countDown();
			}
			x.close();
		});
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		try {
			HttpRandomInputStream in = new HttpRandomInputStream("http://127.0.0.1:" + server.getAddress().getPort() + "/big.zip");
			assertEquals(0, in.read());
			in.close();
			try {
				in.read();
				fail("read after close");
			} catch (java.io.IOException closed) {
			}
			assertTrue(dropped.await(20, java.util.concurrent.TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
	}

	/** Presses the positive button of the dialog on screen, if there is one. */
	private static boolean clickLatestDialog() {
		ShadowLooper.idleMainLooper();
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			return false;
		d.findViewById(android.R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		return true;
	}

	/** Jobs 6, 7: an archive that does not read, and a zip URL the server lacks: the error shows, no entries. */
	@Test
	public void bad() throws Exception {
		Files.write(new File(dir, "bad.zip").toPath(), "no zip".getBytes());
		list(new FilerootFile(dir.getPath()));
		tapRow("bad.zip");
		error("ZipException: too short to be Zip");
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		try {
			ex.readDirectory(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/gone.zip"));
			for (int i = 0; i < 1000 && !clickLatestDialog(); i++)
				Thread.sleep(10);
			error("FileNotFoundException: http://127.0.0.1:" + server.getAddress().getPort() + "/gone.zip");
		} finally {
			server.stop(0);
		}
	}

	private void error(String text) throws Exception {
		android.widget.TextView shown = (android.widget.TextView) sma.findViewById(os.tools.scriptmanager.R.id.error);
		for (int i = 0; i < 1000 && !shown.getText().toString().equals(text); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(text, shown.getText().toString());
		assertEquals(android.view.View.INVISIBLE, sma.Files.getVisibility());
	}

	@Test
	public void path() throws Exception {
		Fileroot[] before = ex.getChildren();
		ex.readDirectory(Uri.parse("zip:" + Uri.fromFile(new File(dir, "t.zip")) + "!//docs"));
		assertEquals("[big.bin]", names(before).toString());
	}
}

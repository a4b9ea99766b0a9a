/*
 * Writes zip archives with java.util.zip and hand-built yaffs2 images into a temporary folder,
 * opens each through FilerootRandomInputStream, and checks the entry tree that MyEntryMapper
 * builds from them. The scan helper uses the call order the readers need: initToFirstEntry, then
 * getSiguienteEntry until it returns null, adding each entry to the mapper, and composeTree last.
 * Entry streams are read back and compared byte for byte with what was written, which covers
 * stored, deflated and multi-page data. The yaffs2 builder writes page-plus-spare chunks, one
 * header chunk per object followed by numbered data chunks.
 */
package os.tools.fileroottypes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import os.tools.fileroottypes.FilerootPacked.MyEntry;
import os.tools.fileroottypes.filerootpacked.MyEntryMapper;
import os.tools.fileroottypes.randominputstream.FilerootRandomInputStream;
import os.tools.fileroottypes.yaffs2.Yaffs2Entry;
import os.tools.fileroottypes.yaffs2.Yaffs2InputStream;
import os.tools.fileroottypes.zip.ZipFileRoot;

/**
 * The archive readers (zip central directory, yaffs2 image) and the entry tree they fill.
 */
public class packedReadersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * 70000 bytes spans several read buffers and 35 yaffs2 pages; the fixed seed gives the same
	 * data on every run.
	 */
	private final byte[] big = new byte[70000];
	private final byte[] text = "hello, stored entry\n".getBytes();

	@Before
	public void data() {
		new Random(7).nextBytes(big);
	}

	/** What the root FilerootPacked's reader thread does with an entry source. */
	private static MyEntryMapper scan(FilerootPackedRootFileInterface root) throws Exception {
		MyEntryMapper m = new MyEntryMapper();
		// Must come before getSiguienteEntry; calling it again on the same root starts the listing
		// over.
		root.initToFirstEntry();
		MyEntry e;
		while ((e = root.getSiguienteEntry()) != null)
			m.add(e);
		// Runs only after every entry has been added, because a file can come before its folder,
		// as it does in the yaffs2 image.
		m.composeTree(root);
		return m;
	}

	private static TreeSet<String> names(ArrayList l) {
		TreeSet<String> s = new TreeSet<String>();
		for (Object o : l)
			s.add(((MyEntry) o).getName());
		return s;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 4099 is not a multiple of the 2048-byte page, so reads end partway through pages.
		byte[] buf = new byte[4099];
		int n;
		while ((n = in.read(buf, 0, buf.length)) > 0)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static FilerootRandomInputStream open(File f) throws Exception {
		return new FilerootRandomInputStream(new FilerootJavaFile(f.getPath()));
	}

	/** A zip root over a new file, name, that holds data. */
	private ZipFileRoot zipRoot(String name, byte[] data) throws Exception {
		File f = tmp.newFile(name);
		FileOutputStream o = new FileOutputStream(f);
		o.write(data);
		o.close();
		return new ZipFileRoot(open(f));
	}

	private static void put(ZipOutputStream z, String name, byte[] data, boolean stored) throws Exception {
		ZipEntry e = new ZipEntry(name);
		// A STORED entry needs its size and CRC set before putNextEntry, so they are computed
		// here; for deflated entries the stream fills them in.
		if (stored) {
			CRC32 crc = new CRC32();
			crc.update(data);
			e.setMethod(ZipEntry.STORED);
			e.setSize(data.length);
			e.setCrc(crc.getValue());
		}
		z.putNextEntry(e);
		z.write(data);
		z.closeEntry();
	}

	private byte[] zip(boolean inner) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bo);
		put(z, "a.txt", text, true);
		put(z, "dir/big.bin", big, false);
		put(z, "doc", text, false);
		// No folder entries are written, yet "dir/" and "docs/" appear in listings, so the mapper
		// adds them; "doc" also shares the "docs/" prefix.
		put(z, "docs/x", big, true);
		if (inner)
			put(z, "inner.zip", zip(false), true);
		// With a trailing comment, the end record is not at the last bytes of the file.
		z.setComment("comment after the central directory");
		z.close();
		return bo.toByteArray();
	}

	@Test
	public void zipStoredDeflatedAndNested() throws Exception {
		ZipFileRoot root = zipRoot("t.zip", zip(true));
		MyEntryMapper m = scan(root);
		assertEquals(new TreeSet<String>(java.util.Arrays.asList("a.txt", "dir/", "doc", "docs/", "inner.zip")), names(m.getChilds("/")));
		// "doc" prefixes "docs/" but is a file: the folder still lists its entry
		assertEquals("[docs/x]", names(m.getChilds("docs/")).toString());
		// a.txt and docs/x are stored and dir/big.bin is deflated, so both read paths are checked.
		assertArrayEquals(text, readAll(root.getInputStream(m.get("a.txt"))));
		assertArrayEquals(big, readAll(root.getInputStream(m.get("dir/big.bin"))));
		assertArrayEquals(big, readAll(root.getInputStream(m.get("docs/x"))));
		assertTrue(m.get("dir/").isDirectory());
		assertNull(m.get("nothing"));

		// the nested archive, read from the bytes of its entry
		ZipFileRoot nested = zipRoot("inner.zip", readAll(root.getInputStream(m.get("inner.zip"))));
		MyEntryMapper n = scan(nested);
		assertArrayEquals(big, readAll(nested.getInputStream(n.get("dir/big.bin"))));
		// The four are a.txt, dir/, doc and docs/.
		assertEquals(4, n.getChilds("/").size());
	}

	@Test
	public void emptyZip() throws Exception {
		// An archive with no entries gives empty results instead of an error.
		MyEntryMapper m = scan(zipRoot("empty.zip", new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }));
		assertEquals(0, m.getChilds("/").size());
		assertNull(m.get("x"));
		assertEquals(0, entries(m, "/").size());
	}

	private static ArrayList<String> entries(MyEntryMapper m, String dir) {
		ArrayList<String> l = new ArrayList<String>();
		for (Object o : m.getEntries(dir))
			l.add(((MyEntry) o).getName());
		return l;
	}

	/** Every entry below a folder, the root included, each folder before its contents. */
	@Test
	public void entriesBelow() throws Exception {
		MyEntryMapper m = scan(zipRoot("e.zip", zip(false)));
		// Names come back sorted, so dir/ comes before dir/big.bin and doc before docs/.
		assertEquals("[a.txt, dir/, dir/big.bin, doc, docs/, docs/x]", entries(m, "/").toString());
		assertEquals("[docs/x]", entries(m, "docs/").toString());
		// An unknown folder gives an empty list.
		assertEquals(0, entries(m, "nothing/").size());
	}

	/** A second pass over the same zip lists its entries again. */
	@Test
	public void zipScannedTwice() throws Exception {
		ZipFileRoot root = zipRoot("twice.zip", zip(false));
		scan(root);
		// Each scan uses a new mapper, so 4 here shows that the root restarted from its first
		// entry instead of returning null at once.
		assertEquals(4, scan(root).getChilds("/").size());
	}

	/** Listing a plain file is an error, not a crash. */
	@Test(expected = os.tools.browser.FilerootException.class)
	public void listAFile() throws Exception {
		new FilerootJavaFile(tmp.newFile("plain").getPath()).listFiles(false);
	}

	@Test(expected = java.util.zip.ZipException.class)
	public void notAZip() throws Exception {
		File f = tmp.newFile("bad.zip");
		FileOutputStream o = new FileOutputStream(f);
		// Random bytes, not an archive; the test expects a ZipException from opening or listing
		// them.
		o.write(big, 0, 1000);
		o.close();
		new ZipFileRoot(open(f)).initToFirstEntry();
	}

	/**
	 * Each chunk is a 2048-byte data page followed by 64 spare bytes that hold the tags.
	 */
	private static final int PAGE = 2048, SPARE = 64;

	/**
	 * Little-endian: byte i holds bits 8i to 8i+7, so 257 becomes 01 01 00 00.
	 */
	private static void le32(byte[] b, int off, long v) {
		for (int i = 0; i < 4; i++)
			b[off + i] = (byte) (v >> (8 * i));
	}

	private static void chunk(ByteArrayOutputStream img, byte[] page, int obj, int chunkId, int bytes) {
		byte[] c = new byte[PAGE + SPARE];
		// Unused page and spare bytes stay 0xff.
		java.util.Arrays.fill(c, (byte) 0xff);
		System.arraycopy(page, 0, c, 0, Math.min(page.length, PAGE));
		// The spare area starts with four tag words: a fixed first word, then the object id, the
		// chunk id and the byte count.
		le32(c, PAGE, 0x1000);
		le32(c, PAGE + 4, obj);
		le32(c, PAGE + 8, chunkId);
		le32(c, PAGE + 12, bytes);
		img.write(c, 0, c.length);
	}

	private static void header(ByteArrayOutputStream img, int obj, int type, int parent, String name, int mode, int size, String alias) {
		byte[] h = new byte[PAGE];
		java.util.Arrays.fill(h, (byte) 0xff);
		le32(h, 0, type);
		le32(h, 4, parent);
		h[8] = (byte) 0xff;
		h[9] = (byte) 0xff;
		// The 256-byte name field is zeroed, so the name that is copied in ends with a NUL.
		java.util.Arrays.fill(h, 10, 266, (byte) 0);
		System.arraycopy(name.getBytes(), 0, h, 10, name.length());
		// Mode, uid 1000 and gid 2000, a time in seconds, then the size; the test reads these back
		// from the entry.
		le32(h, 268, mode);
		le32(h, 272, 1000);
		le32(h, 276, 2000);
		le32(h, 284, 1234567890);
		le32(h, 292, size);
		// The alias field is zeroed the same way, so a link target ends with a NUL.
		java.util.Arrays.fill(h, 300, 460, (byte) 0);
		if (alias != null)
			System.arraycopy(alias.getBytes(), 0, h, 300, alias.length());
		// A header chunk has chunk id 0; data chunks are numbered from 1.
		chunk(img, h, obj, 0, 0xffff);
	}

	private static void data(ByteArrayOutputStream img, int obj, byte[] d) {
		// The last chunk holds the remainder: 70000 bytes give 34 full pages and a 368-byte chunk
		// 35.
		for (int i = 0, c = 1; i < d.length; i += PAGE, c++) {
			int n = Math.min(PAGE, d.length - i);
			byte[] p = new byte[PAGE];
			System.arraycopy(d, i, p, 0, n);
			chunk(img, p, obj, c, n);
		}
	}

	@Test
	public void yaffs2Image() throws Exception {
		ByteArrayOutputStream img = new ByteArrayOutputStream();
		// the file comes before the folder that holds it
		header(img, 258, 1, 257, "hosts", 0100644, big.length, null);
		data(img, 258, big);
		header(img, 257, 3, 1, "etc", 040755, 0, null);
		// A link whose alias field holds its target.
		header(img, 259, 2, 1, "lnk", 0120777, 0, "etc/hosts");
		header(img, 260, 1, 1, "init", 0100750, text.length, null);
		data(img, 260, text);
		header(img, 261, 3, 1, "init.d", 040755, 0, null);
		header(img, 262, 1, 261, "rc", 0100644, 0, null);
		// No object has id 4, so "gone" is left out of the tree.
		header(img, 263, 1, 4, "gone", 0100644, 0, null);
		File f = tmp.newFile("system.img");
		FileOutputStream o = new FileOutputStream(f);
		img.writeTo(o);
		o.close();

		Yaffs2InputStream root = new Yaffs2InputStream(open(f));
		MyEntryMapper m = scan(root);
		// Objects with parent 1 are listed under "/", and folders get a trailing slash.
		assertEquals("[etc/, init, init.d/, lnk]", names(m.getChilds("/")).toString());
		assertEquals("[init.d/rc]", names(m.getChilds("init.d/")).toString());
		Yaffs2Entry hosts = (Yaffs2Entry) m.get("etc/hosts");
		assertNotNull(hosts);
		assertEquals(1000, hosts.uid);
		assertEquals(2000, hosts.gid);
		assertEquals(0100644, hosts.mode);
		// The header time in seconds is multiplied by 1000: 1234567890 becomes 1234567890000.
		assertEquals(1234567890000L, hosts.getTime());
		assertArrayEquals(big, readAll(root.getInputStream(hosts)));
		assertArrayEquals(text, readAll(root.getInputStream(m.get("init"))));
		Yaffs2Entry lnk = (Yaffs2Entry) m.get("lnk");
		assertTrue(lnk.isLink);
		assertEquals("etc/hosts", lnk.getLinkName());
	}
}

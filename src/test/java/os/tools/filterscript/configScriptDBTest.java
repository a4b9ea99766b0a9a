/*
 * Exercises configScriptDB against the Robolectric application: records are written through the
 * put helper and read back by id, by path and by (path, alias), then renamed, moved with their
 * folder, deleted and queried by flags. Within a test every call shares the same store, so each
 * assertion depends on the writes before it, and ids are compared with each other rather than with
 * fixed numbers. The last test reads the package manager to check that writes and deletes switch
 * the boot and network-change receivers on and off.
 */
package os.tools.filterscript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import os.tools.broadcasts.OnBootUpReceiver;
import os.tools.broadcasts.OnNetworkChangeReceiver;

/**
 * The script store: stable ids, (path, alias) records, renames, flag queries, and the receivers
 * its writes switch on and off.
 */
@RunWith(RobolectricTestRunner.class)
public class configScriptDBTest {
	/**
	 * Every configScriptDB call here uses this application context, so records written by put are
	 * visible to later reads in the same test.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Stores a non-folder record with fixed args and parent "/"; putRecord gives c its id, since
	 * callers read a.getId() > 0 from the returned object right after.
	 */
	private configScript put(String path, String alias, int flags) {
		configScript c = new configScript(path, alias, flags, "a 'b c'", "/", Integer.MAX_VALUE, false);
		configScriptDB.putRecord(ctx, c);
		return c;
	}

	/**
	 * Only the explicit ENABLED state counts, so a receiver in its default state reads as off
	 * here.
	 */
	private boolean enabled(Class<?> receiver) {
		return ctx.getPackageManager().getComponentEnabledSetting(new ComponentName(ctx, receiver))
				== PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	@Test
	public void recordsByIdPathAndAlias() {
		configScript a = put("/s/a.sh", "a", 1);
		configScript b = put("/s/a.sh", "b", 0);
		// Ids are positive and grow with insertion order, so b, written second, has the larger
		// one.
		assertTrue(a.getId() > 0 && b.getId() > a.getId());
		assertEquals(a, configScriptDB.getRecord(ctx, a.getId()));
		assertEquals("a 'b c'", configScriptDB.getRecord(ctx, b.getId()).getArgs());
		// Two aliases share this path, and a lookup by path alone is expected to give "a", the one
		// written first.
		assertEquals("a", configScriptDB.getRecord(ctx, "/s/a.sh").getAlias());
		assertEquals(b.getId(), configScriptDB.getRecord(ctx, "/s/a.sh", "b").getId());
		// Aliases come back in the order they were written, a then b.
		assertArrayEquals(new String[]{"a", "b"}, configScriptDB.getRecordAliases(ctx, "/s/a.sh"));
		assertTrue(configScriptDB.isConfigured(ctx, "/s/a.sh", "b"));
		// unknown path or alias: a fresh, unconfigured record
		configScript none = configScriptDB.getRecord(ctx, "/s/none.sh");
		// Id 0 marks a record that is not stored; its alias is derived from the file name, so
		// "/s/none.sh" gives "none.sh".
		assertEquals(0, none.getId());
		assertEquals("none.sh", none.getAlias());
		assertFalse(configScriptDB.isConfigured(ctx, "/s/a.sh", "c"));
		// An unknown id gives null rather than a fresh record.
		assertNull(configScriptDB.getRecord(ctx, 999));

		// the same (path, alias) again updates that row
		configScript again = put("/s/a.sh", "a", 9);
		// Writing the same (path, alias) reuses a's id, and the stored flags change from 1 to 9.
		assertEquals(a.getId(), again.getId());
		assertEquals(9, configScriptDB.getRecord(ctx, a.getId()).getFlags());

		// an alias renamed in the settings keeps the id (widgets and shortcuts name it)
		configScript edited = configScriptDB.getRecord(ctx, "/s/a.sh", "b");
		edited.setAlias("b2");
		configScriptDB.putRecord(ctx, edited);
		// Removing the old pair (path, "b") after storing the edited record must not touch the
		// renamed row, which keeps b's id with alias "b2".
		configScriptDB.removeRecord(ctx, "/s/a.sh", "b");
		assertEquals("b2", configScriptDB.getRecord(ctx, b.getId()).getAlias());

		// Delete by record removes that one id; delete by path then clears every alias left under
		// it, leaving an empty array rather than null.
		configScriptDB.delete(ctx, configScriptDB.getRecord(ctx, b.getId()));
		assertNull(configScriptDB.getRecord(ctx, b.getId()));
		configScriptDB.delete(ctx, "/s/a.sh");
		assertEquals(0, configScriptDB.getRecordAliases(ctx, "/s/a.sh").length);
	}

	@Test
	public void renamesFollowFilesAndFolders() {
		configScript a = put("/d/x/a.sh", "a", 0);
		configScript b = put("/d/x/sub/b.sh", "b", 0);
		configScript c = put("/d/xy/c.sh", "c", 0);
		configScriptDB.rename(ctx, "/d/x/a.sh", "/d/x/a2.sh");
		assertEquals("/d/x/a2.sh", configScriptDB.getRecord(ctx, a.getId()).getRealpath());
		// The folder prefix is rewritten both for files directly inside it and in subfolders, so
		// "/d/x/sub/b.sh" becomes "/e/z/sub/b.sh".
		configScriptDB.renameDirectory(ctx, "/d/x", "/e/z");
		assertEquals("/e/z/a2.sh", configScriptDB.getRecord(ctx, a.getId()).getRealpath());
		assertEquals("/e/z/sub/b.sh", configScriptDB.getRecord(ctx, b.getId()).getRealpath());
		// a sibling whose name only starts the same stays
		assertEquals("/d/xy/c.sh", configScriptDB.getRecord(ctx, c.getId()).getRealpath());
	}

	@Test
	public void flagQueriesAndReceivers() {
		// No bootable record is stored yet, so the boot receiver starts off.
		assertFalse(enabled(OnBootUpReceiver.class));
		configScript boot = put("/b/boot.sh", "boot", 8 | 1);
		put("/b/plain.sh", "plain", 0);
		// Of the two records, only boot, stored with 8|1, is returned by getAllBootable, and
		// getAll with mask 1|2 also finds exactly one.
		assertEquals(1, configScriptDB.getAllBootable(ctx, false).size());
		assertEquals(1, configScriptDB.getAll(ctx, 1 | 2, true).size());
		// hasSMEvents stays false until the record stored with 2|256 arrives.
		assertFalse(configScriptDB.hasSMEvents(ctx));
		// Storing boot switched OnBootUpReceiver on, while the network receiver stays off.
		assertTrue(enabled(OnBootUpReceiver.class));
		assertFalse(enabled(OnNetworkChangeReceiver.class));
		put("/b/net.sh", "net", 2 | 256);
		// Storing net is what switches the network receiver on.
		assertTrue(enabled(OnNetworkChangeReceiver.class));
		assertTrue(configScriptDB.hasSMEvents(ctx));
		configScriptDB.delete(ctx, boot);
		// Deleting the only bootable record turns the boot receiver off again.
		assertFalse(enabled(OnBootUpReceiver.class));
	}
}

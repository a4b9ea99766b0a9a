/*
 * Fakes a sibling package whose data directory holds a script store with one row, then checks
 * migration from the offer dialog shown at the first launcher start, again from the advanced menu,
 * and once more with the sibling's database file gone. The sibling is registered with
 * Robolectric's package manager, and its store is built with configScriptDB.createTable so that
 * its schema matches the app's own.
 */
package os.tools.filterscript;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import os.tools.main.launcherActivityReal;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

/**
 * Job 28 (migration): with the sibling package installed, the first start offers to bring its
 * scripts over, and advanced > migrate does it on demand.
 */
@RunWith(RobolectricTestRunner.class)
public class migrateTest {

	@Test
	public void offerAndMigrate() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo sibling = new PackageInfo();
		// The sibling is the app's package name plus "pro", and the offer's title is migrateDB
		// formatted with "pro".
		sibling.packageName = app.getPackageName() + "pro";
		sibling.applicationInfo = new ApplicationInfo();
		sibling.applicationInfo.packageName = sibling.packageName;
		// dataDir lies inside the app's files directory so the test can write the database at
		// dataDir plus "databases/" and DB_NAME.
		sibling.applicationInfo.dataDir = new File(app.getFilesDir(), "sibling").getPath();
		shadowOf(app.getPackageManager()).installPackage(sibling);
		File otherDb = new File(sibling.applicationInfo.dataDir, "databases/" + configScriptDB.DB_NAME);
		otherDb.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(otherDb, null);
		// Only path, alias and flags are filled in, and every other column keeps the table's
		// default.
		configScriptDB.createTable(db);
		ContentValues v = new ContentValues();
		v.put("path", "/x/old.sh");
		v.put("alias", "old");
		v.put("flags", 8);
		db.insert("scripts", null, v);
		db.close();

		launcherActivityReal a = Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowLooper.idleMainLooper();
		android.app.Dialog offer = null;
		// The offer is found among all shown dialogs by its title, not taken as the latest one.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (a.getString(R.string.migrateDB, "pro").equals(String.valueOf(shadowOf(d).getTitle()))) offer = d;
		offer.findViewById(android.R.id.button1).performClick();
		// The toast reports one migrated record, and its flags 8 came over.
		assertEquals(a.getString(R.string.migratedbdone, 1), ShadowToast.getTextOfLatestToast());
		assertEquals(8, configScriptDB.getRecord(a, "/x/old.sh", "old").getFlags());

		// advanced > migrate: again on demand, the record is replaced, not doubled
		a.getActiveFragment().onOptionsItemSelected(new RoboMenuItem(R.id.advanced));
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.items);
		// The advanced dialog lists six entries, with migrate at position 4.
		assertEquals(6, items.getAdapter().getCount());
		items.performItemClick(null, 4, 4);
		assertEquals(a.getString(R.string.migratedbdone, 1), ShadowToast.getTextOfLatestToast());
		// One alias under "/x/old.sh" means the second migration replaced the row.
		assertEquals(1, configScriptDB.getRecordAliases(a, "/x/old.sh").length);

		otherDb.delete();
		// With the sibling's file deleted, the migration reports migratedbfailed.
		configScriptDB.migrateDB(a);
		assertEquals("no store to read", a.getString(R.string.migratedbfailed), ShadowToast.getTextOfLatestToast());
	}
}

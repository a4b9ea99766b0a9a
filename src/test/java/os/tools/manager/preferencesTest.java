/*
 * Runs the settings activity Preferences two ways. store clicks individual preferences or feeds
 * values to their change listeners, then reads the values back through Preferences' static
 * getters. screens reaches the settings the way the app does, through the first item of the
 * advanced options dialog. It opens every nested screen, answers the base folder chooser with a
 * made-up result, and checks font size, key switches and the English switch. click and walk are
 * helpers: click taps one row of a floatingDialog list, and walk recurses through preference
 * groups.
 */
package os.tools.manager;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Locale;

import os.tools.console.consoleExtraButtons;
import os.tools.main.SManagerApp;
import os.tools.utils.floatingDialog;

/**
 * Job 22: the settings screen stores what is changed on it, read back through Preferences; the
 * console key size opens its dialog. screens(): advanced > configuration, every screen, the base
 * folder chooser, font size, extra and alias keys, use English.
 */
@RunWith(RobolectricTestRunner.class)
public class preferencesTest extends managerTestBase {

	@Test
	public void store() throws Exception {
		hostAbi();
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		ShadowLooper.idleMainLooper();

		// Two clicks must bring browse-as-root back to false, so it is expected to start off.
		CheckBoxPreference root = (CheckBoxPreference) p.findPreference("browseasroot");
		root.performClick(p.getPreferenceScreen());
		assertTrue(Preferences.getBrowseAsRoot());
		root.performClick(p.getPreferenceScreen());
		assertFalse(Preferences.getBrowseAsRoot());

		EditTextPreference zoom = (EditTextPreference) p.findPreference("browser_zoom");
		// The zoom listener accepts the numeric "12" and refuses "abc", which it reports in a
		// toast.
		assertTrue(zoom.getOnPreferenceChangeListener().onPreferenceChange(zoom, "12"));
		assertFalse(zoom.getOnPreferenceChangeListener().onPreferenceChange(zoom, "abc"));
		assertEquals("Invalid value abc", ShadowToast.getTextOfLatestToast());
		// a backspace at the end of a two-digit zoom
		zoom.getEditText().setText("12");
		// delete(1, 2) drops the second character; the field must keep the remaining "1".
		zoom.getEditText().getText().delete(1, 2);
		assertEquals("1", zoom.getEditText().getText().toString());

		// an emptied history size is taken; the title shows the 10000 lines it means
		EditTextPreference lines = (EditTextPreference) p.findPreference("con_maxlines");
		// Clicking first shows the dialog, so getDialog and its positive button exist for the
		// steps below.
		lines.performClick(p.getPreferenceScreen());
		lines.getEditText().setText("");
		((AlertDialog) lines.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(lines.getTitle().toString().endsWith(" 10000"));

		// The key size entry is a plain Preference; a click on it must show a dialog.
		Preference keySize = p.findPreference(Preferences.CON_KEYSIZE);
		assertNotNull(keySize);
		keySize.performClick(p.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * performItemClick needs a row view, so the adapter builds one for position i; idling lets the
	 * dialog's handler run.
	 */
	private static void click(floatingDialog d, int i) {
		ListView l = d.getListView();
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Counts the nested PreferenceScreens. Each one is clicked against root, must show its dialog,
	 * and is dismissed before the next. A PreferenceScreen is also a PreferenceGroup, so the
	 * children of a nested screen are walked and counted too.
	 */
	private static int walk(PreferenceScreen root, PreferenceGroup g) {
		int n = 0;
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference c = g.getPreference(i);
			if (c instanceof PreferenceScreen) {
				c.performClick(root);
				ShadowLooper.idleMainLooper();
				assertTrue(((PreferenceScreen) c).getDialog().isShowing());
				((PreferenceScreen) c).getDialog().dismiss();
				n++;
			}
			if (c instanceof PreferenceGroup)
				n += walk(root, (PreferenceGroup) c);
		}
		return n;
	}

	@Test
	public void screens() throws Exception {
		scriptManagerActivity sma = startBrowser();
		// Item 0 of the advanced dialog starts the settings activity; building Preferences from
		// that same intent keeps whatever extras it carries.
		floatingDialog adv = new advancedOptionsDialog(sma);
		adv.show();
		click(adv, 0);
		Intent open = shadowOf(sma.getActivity()).getNextStartedActivity();
		Preferences p = Robolectric.buildActivity(Preferences.class, open).setup().get();
		PreferenceScreen root = p.getPreferenceScreen();
		// Four nested screens in all, each of which opened.
		assertEquals(4, walk(root, root));

		// base folder: FileBrowser picks a folder, its path is stored
		File dir = new File(p.getFilesDir(), "base");
		dir.mkdirs();
		p.findPreference("baseDirPref").performClick(root);
		// The base folder entry starts FileBrowser for a result; receiveResult hands back a folder
		// URI as if one had been picked.
		ShadowActivity.IntentForResult fb = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(FileBrowser.class.getName(), fb.intent.getComponent().getClassName());
		shadowOf(p).receiveResult(fb.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
		assertEquals(dir.getPath(), Preferences.getBaseDir(p));
		assertEquals(dir.getPath(), p.findPreference("baseDirPref").getSummary());

		p.findPreference(Preferences.CON_FONTSIZE).performClick(root);
		ShadowLooper.idleMainLooper();
		// The first font size in the list is 6.
		click((floatingDialog) ShadowDialog.getLatestDialog(), 0);
		assertEquals(6, Preferences.getFontSize(p));

		// an extra key switched off; alias keys are refused while unlicensed
		String key = p.getString(consoleExtraButtons.getExtraButtons(p)[0].resNameId);
		p.findPreference(key).performClick(root);
		assertFalse(Preferences.getShowKey(p, key));
		// Clicking alias keys leaves them false, both in the shared preferences and in the getter.
		p.findPreference("showconsolealiaskeys").performClick(root);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(p).getBoolean("showconsolealiaskeys", false));
		assertFalse(Preferences.getShowAliasKeys());

		// use English: stored, the restart offered, the app starts in English
		p.findPreference("useenglish").performClick(root);
		ShadowLooper.idleMainLooper();
		assertTrue(Preferences.getUseEnglish(p));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The device language is switched to Spanish before the app is created again; the stored
		// choice must still give English.
		RuntimeEnvironment.setQualifiers("es");
		SManagerApp app = (SManagerApp) RuntimeEnvironment.getApplication();
		app.onCreate();
		assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
		assertEquals(Locale.ENGLISH.getLanguage(), Locale.getDefault().getLanguage());
	}
}

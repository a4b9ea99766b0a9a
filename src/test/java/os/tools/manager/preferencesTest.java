package os.tools.manager;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 22: the settings screen stores what is changed on it, read back through Preferences; the
 * console key size opens its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class preferencesTest extends managerTestBase {

	@Test
	public void store() throws Exception {
		hostAbi();
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		ShadowLooper.idleMainLooper();

		CheckBoxPreference root = (CheckBoxPreference) p.findPreference("browseasroot");
		root.performClick(p.getPreferenceScreen());
		assertTrue(Preferences.getBrowseAsRoot());
		root.performClick(p.getPreferenceScreen());
		assertFalse(Preferences.getBrowseAsRoot());

		CheckBoxPreference grid = (CheckBoxPreference) p.findPreference("gridlist");
		grid.setChecked(!Preferences.getGridMode());
		assertEquals(grid.isChecked(), Preferences.getGridMode());

		EditTextPreference zoom = (EditTextPreference) p.findPreference("browser_zoom");
		assertTrue(zoom.getOnPreferenceChangeListener().onPreferenceChange(zoom, "12"));
		zoom.setText("12");
		assertEquals(12, Preferences.getBrowserZoom());

		Preference keySize = p.findPreference(Preferences.CON_KEYSIZE);
		assertNotNull(keySize);
		keySize.performClick(p.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}

/*
 * Shows a page's help in a dialog: each ht constant pairs a title and a text string resource, and
 * showHelp puts both in a floatingDialog with an OK button.
 */
package os.tools.utils;

import android.content.Context;

import os.tools.scriptmanager.R;

/**
 * The help text of each page.
 */
public class Help {

	public enum ht {
		FAVORITES(R.string.help_favorites_title, R.string.help_favorites),
		BROWSER(R.string.help_browser_title, R.string.help_browser);

		final int title;
		final int text;

		ht(int title, int text) {
			this.title = title;
			this.text = text;
		}
	}

	public static void showHelp(Context context, ht page) {
		floatingDialog dialog = new floatingDialog(context);
		dialog.setTitle(page.title);
		dialog.setMessage(page.text);
		// OK gets no listener of its own.
		dialog.setPositiveButton(R.string.ok, null);
		dialog.show();
	}
}

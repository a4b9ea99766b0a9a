/*
 * Loads the Fileroot named by the starting intent into a monospaced EditText, and saves it, shares
 * it or inserts scanned QR text into it. The text last read from the file is kept in orgText, and
 * save prompts, share and back compare the EditText contents against it to decide whether there
 * are unsaved changes. Saving goes through save, which shows a remount dialog when the file's
 * location needs remounting and otherwise writes directly through doSave. Confirmation dialogs are
 * helper classes that receive this fragment.
 */
package os.tools.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;

import os.tools.browser.AutoRW_RO_Manager;
import os.tools.browser.Fileroot;
import os.tools.fileroottypes.FilerootFile;
import os.tools.main.SMFragment;
import os.tools.plugins.PluginInterface$MalformedUri;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;
import os.tools.utils.ConfirmDialog;
import os.tools.utils.SystemTools;

public class textEditor$textEditorFragment extends SMFragment {
	final textEditor editor;

	public textEditor$textEditorFragment(textEditor editor) {
		this.editor = editor;
	}

	EditText et;
	Fileroot file;
	String orgText;

	@Override
	public void onCreateViewSMFragment(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Fileroot must be initialised before the intent can be parsed into a file; on failure the
		// fragment closes before any layout is set.
		if (!FilerootFile.initFilerrot(getBaseContext())) {
			SMFragment.Toast.makeText(this, "Unable init Fileroot", SMFragment.Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}

		super.onCreateViewSMFragment(inflater, container,
				savedInstanceState, R.layout.texteditor);

		AutoRW_RO_Manager.checkUncompleteRemount(getBaseContext());

		setHasOptionsMenu(true);

		// A malformed URI closes the editor, while an IOException here is rethrown unchecked
		// rather than handled.
		try {
			file = PluginManager.parseIntent(editor, getIntent(), null);
		} catch (PluginInterface$MalformedUri m) {
			SMFragment.Toast.makeText(this, "Malformed Uri", SMFragment.Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		} catch (IOException e) {
			throw new RuntimeException("Unexpected IOException", e);
		}
		et = (EditText) findViewById(R.id.editor);
		et.setTextSize(Preferences.getFontSize(this));
		et.setTypeface(Typeface.MONOSPACE);
		// Horizontal scrolling keeps long lines unwrapped.
		et.setHorizontallyScrolling(true);

		try {
			// orgText becomes the baseline that later comparisons use to detect changes.
			orgText = file.readText();
			et.setText(orgText);
			setTitle(file.getName());

		} catch (IOException e) {
			e.printStackTrace();
			SMFragment.Toast.makeText(this, "Unable read file", SMFragment.Toast.LENGTH_LONG)
					.show();
			finish();
			return;
		}

		setCloseClickListener(new textEditor$textEditorFragment$1(this));
	}

	/**
	 * When the text differs from orgText, this shows a save-changes dialog and returns true so the
	 * caller treats the action as handled. exitOnAction is handed to both the dialog and its
	 * cancel listener. It returns false and shows no dialog when nothing changed.
	 */
	final boolean isModified(final boolean exitOnAction) {
		final String newText = et.getText().toString();
		if (!newText.equals(orgText)) {
			ConfirmDialog dlg = new textEditor$textEditorFragment$2(this, editor, R.string.save,
					getResources().getString(R.string.wantsavechanges), newText, exitOnAction);
			dlg.setNegativeButton(R.string.cancel,
					new textEditor$textEditorFragment$3(this, exitOnAction));
			dlg.show();
			return true;
		}
		return false;
	}

	@Override
	public boolean onBackPressed() {
		// Returns true only when unsaved changes brought up the dialog, with exitOnAction set to
		// true.
		return isModified(true);
	}

	final boolean doSave(String newText) {
		try {
			file.createWithText(newText);

			// Re-reading after the write makes orgText match what the file actually holds, so
			// later comparisons reflect the stored content rather than the typed text.
			orgText = file.readText();

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			SMFragment.Toast.makeText(this, "Unable save file", SMFragment.Toast.LENGTH_LONG)
					.show();
			return false;
		}
	}

	final boolean save(String newText) {

		// When the file needs remounting, a dialog takes over and this returns false at once, so
		// the caller does not learn whether the save later succeeds.
		AutoRW_RO_Manager rw = new AutoRW_RO_Manager(null, null, file);
		if (rw.needsRemounting()) {

			new textEditor$textEditorFragment$4(this, getBaseContext(), rw,
					newText).show();
			return false;
		} else
			return doSave(newText);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menutexteditor, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.save:

			// The boolean result is not used here; doSave already shows a toast when it fails.
			save(et.getText().toString());
			break;
		case R.id.share:
			share();
			break;
		case R.id.qrinsert:
			qrinsert();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	final void shareScript() {
		final File sdCardDir = new File(file.getRealPath());
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		if (sdCardDir.canRead()) {
			emailIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + file.getRealPath()));
		} else {
			try {
				emailIntent.putExtra(Intent.EXTRA_TEXT, file.readText());
			} catch (IOException e) {
				e.printStackTrace();
				SMFragment.Toast.makeText(this, "Unable read file", SMFragment.Toast.LENGTH_LONG).show();
				return;
			}
		}
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
		startActivity(Intent.createChooser(emailIntent, "Choice email App"));
	}

	/**
	 * Shares the edited file, offering first to save unsaved changes
	 */
	private void share() {

		String newText = et.getText().toString();

		if (!(newText.equals(orgText))) {
			ConfirmDialog dlg = new textEditor$textEditorFragment$5(this, editor, R.string.save,
					getResources().getString(R.string.wantsavechanges), newText);

			dlg.setNegativeButton(R.string.cancel,
					new textEditor$textEditorFragment$6(this));

			dlg.show();
		} else
			shareScript();
	}

	/**
	 * Requests a QR scan from the ZXing scanner app with request code 0; if that app is missing, a
	 * toast is shown and its market page is opened.
	 */
	private void qrinsert() {
		Intent intent = new Intent(
				"com.google.zxing.client.android.SCAN");
		intent.setPackage("com.google.zxing.client.android");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		try {
			startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException anf) {
			SMFragment.Toast.makeText(this, "com.google.zxing.client.android must be installed",
					SMFragment.Toast.LENGTH_LONG).show();
			SystemTools.launchMarket(this.getBaseContext(),"com.google.zxing.client.android");
		}
	}
	
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		 if (requestCode == 0) {
			 if (resultCode == Activity.RESULT_OK) {
				 String contents = intent.getStringExtra("SCAN_RESULT");
				 // getSelectionStart can be -1 when there is no cursor, so it is clamped to 0,
				 // which inserts the scan at the start of the text.
				 int position = Math.max(0, et.getSelectionStart());
				 
				 et.getText().insert(position, contents);
			 }
		 }
	 }
	 

	@Override
	protected boolean parseIntent(Intent intent) {
		if (!FilerootFile.initFilerrot(getBaseContext())) {
			SMFragment.Toast.makeText(this, "Unable init Fileroot", SMFragment.Toast.LENGTH_LONG)
					.show();
			return false;
		}
		try {
			file = PluginManager.parseIntent(editor, intent, null);
		} catch (PluginInterface$MalformedUri m) {
			return false;
		} catch (IOException e) {
			throw new RuntimeException("Unexpected IOException", e);
		}
		return true;
	}

}

/*
 * Builds one scriptOption per OPTIONS row inside a sideways-scrolling row and keeps the mask in
 * flags. A tap XORs the option's bit into the mask, and setFlags repaints every icon from it, so
 * what each option shows always follows flags.
 */
package os.tools.manager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import os.tools.scriptmanager.R;

/**
 * Row of toggles, one per script flag bit (the executable bit 16 is chosen apart); an option's
 * icon is greyed while its bit is off. getFlags returns the whole mask, unknown bits kept.
 */
public class scriptFlagSelector extends HorizontalScrollView implements View.OnClickListener {
	// bit, icon, label
	private static final int[][] OPTIONS = {
		{1, R.drawable.runasroot, R.string.flag_root},
		{8, android.R.drawable.ic_menu_rotate, R.string.flag_boot},
		{2, android.R.drawable.ic_menu_upload, R.string.flag_network},
		{256, android.R.drawable.stat_sys_data_bluetooth, R.string.flag_bluetooth},
		{32, R.drawable.runwakelock, R.string.flag_wakelock},
		{1024, android.R.drawable.stat_notify_more, R.string.flag_running},
		{64, android.R.drawable.ic_dialog_info, R.string.flag_notifyend},
		{128, android.R.drawable.ic_dialog_alert, R.string.flag_notifyerror},
	};

	/**
	 * Whole mask, including bits that no option shows; only setFlags writes it.
	 */
	private int flags = 0;
	private scriptOption[] options;

	public scriptFlagSelector(Context context) {
		super(context);
		init(context);
	}

	public scriptFlagSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		options = new scriptOption[OPTIONS.length];
		for (int i = 0; i < OPTIONS.length; i++) {
			scriptOption o = new scriptOption(context);
			o.setText(OPTIONS[i][2]);
			// The bit travels in the tag so that onClick can read it back without looking it up.
			o.setTag(Integer.valueOf(OPTIONS[i][0]));
			o.setClickable(true);
			o.setOnClickListener(this);
			options[i] = o;
			row.addView(o);
		}
		addView(row);
		// Paints every icon in its off state before any caller sets a mask.
		setFlags(0);
	}

	public void setFlags(int flags) {
		this.flags = flags;
		for (int i = 0; i < OPTIONS.length; i++) {
			options[i].setImageResource(OPTIONS[i][1], (flags & OPTIONS[i][0]) != 0);
		}
	}

	public int getFlags() {
		return flags;
	}

	public void onClick(View v) {
		// Example: with flags 9 (bits 1 and 8), tapping the option tagged 8 gives 9^8 = 1, and
		// every other bit stays as it was.
		setFlags(flags ^ ((Integer) v.getTag()).intValue());
	}
}

package os.tools.console;

import android.content.Context;
import android.content.DialogInterface;

import os.tools.console.smemulatorview.SMTextSizes;
import os.tools.console.smemulatorview.fontSizeCols;
import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

/**
 * Dialog listing the console font sizes, each with the columns it gives in portrait. The current
 * size is checked; the default one (setDefaultSize) is marked. Picking one calls onClick.
 */
public abstract class FontSizeSelector extends floatingDialog {
	private final Context context;
	private final int currentFontSize;
	private int defaultSize = -1;

	public FontSizeSelector(Context context, int currentFontSize) {
		super(context);
		this.context = context;
		this.currentFontSize = currentFontSize;
		setTitle(R.string.cons_fontsize_title);
	}

	protected abstract void onClick(fontSizeCols cols);

	public void setDefaultSize(int size) {
		defaultSize = size;
	}

	/** The offered sizes, with the current one added when it is not among them. */
	static int[] offeredSizes(int current) {
		int[] base = SMTextSizes.SIZES;
		for (int s : base)
			if (s == current)
				return base;
		int[] r = new int[base.length + 1];
		int j = 0;
		boolean added = false;
		for (int s : base) {
			if (!added && current < s) {
				r[j++] = current;
				added = true;
			}
			r[j++] = s;
		}
		if (!added)
			r[j] = current;
		return r;
	}

	@Override
	public void show() {
		final int[] sizes = offeredSizes(currentFontSize);
		final int[] cols = new int[sizes.length];
		CharSequence[] items = new CharSequence[sizes.length];
		int checked = -1;
		for (int i = 0; i < sizes.length; i++) {
			cols[i] = SMTextSizes.getColsForFont(context, sizes[i]);
			items[i] = context.getString(R.string.cons_fontsize_item, sizes[i], cols[i])
					+ (sizes[i] == defaultSize ? " *" : "");
			if (sizes[i] == currentFontSize)
				checked = i;
		}
		setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FontSizeSelector.this.onClick(new fontSizeCols(sizes[which], cols[which]));
				dismiss();
			}
		});
		setNegativeButton(R.string.cancel, null);
		super.show();
	}
}

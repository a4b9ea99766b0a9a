package os.tools.utils;

import android.content.Context;

/**
 * A question whose OK button runs onOKAction. Callers add the negative button they need.
 */
public abstract class ConfirmDialog extends floatingDialog {

	public ConfirmDialog(Context context, int title, int message) {
		this(context, title, context.getString(message));
	}

	public ConfirmDialog(Context context, int title, String message) {
		super(context, title, message);
	}

	@Override
	protected void action() {
		onOKAction();
	}

	protected abstract void onOKAction();
}

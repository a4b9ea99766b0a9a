package os.tools.console;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Touches on the scroll views around the landscape key columns: while a key is held, or with a
 * second finger down, the touches go to the keys; otherwise the column scrolls.
 */
class landscapeScrollTouchListener implements View.OnTouchListener {
	private final landscapeKeyEventListener keys;

	landscapeScrollTouchListener(ConsoleActivity console, LinearLayout right, landscapeKeyEventListener keys) {
		this.keys = keys;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (ev.getPointerCount() > 1 || keys.hasPressedKeys()) {
			keys.onTouch(v, ev);
			return true;
		}
		return false;
	}
}

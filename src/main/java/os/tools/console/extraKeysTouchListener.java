package os.tools.console;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on the extra keys strip belong to the strip: the page pager must not take them as a
 * page swipe. The strip's own scrolling goes on (false is returned).
 */
class extraKeysTouchListener implements View.OnTouchListener {
	private final ConsoleActivity console;

	extraKeysTouchListener(ConsoleActivity console) {
		this.console = console;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			console.setSlowScrollProduced(true);
			if (v.getParent() != null)
				v.getParent().requestDisallowInterceptTouchEvent(true);
		}
		return false;
	}
}

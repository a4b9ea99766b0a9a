/*
 * Tracks, per pointer id, which Keyboard.Key each finger holds, so several keys can be held at
 * once. onTouch turns each event position into screen coordinates by adding the touched view's
 * screen origin. keyAt finds the key at that point, and press moves the finger's hold, releasing
 * the old key before pressing the new one. hasPressedKeys lets the scroll listener hand touches to
 * this one while any key is down.
 */
package os.tools.console;

import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import os.tools.widgets.Keyboard;

/**
 * Touches on the split landscape keyboard: each finger presses the key under it (left or right
 * half by its x against the screen centre), sliding moves the press to the next key, and several
 * fingers may hold keys at once (Shift + key).
 */
class landscapeKeyEventListener implements View.OnTouchListener {
	/**
	 * X coordinate on screen that splits the left board from the right one.
	 */
	private final int widthCenter;
	private final LinearLayout left, right;
	/**
	 * Pointer id mapped to the key it holds; a finger over no key has no entry.
	 */
	private final SparseArray<Keyboard.Key> pressed = new SparseArray<Keyboard.Key>();

	landscapeKeyEventListener(ConsoleActivity console, int widthCenter, LinearLayout left, LinearLayout right) {
		this.widthCenter = widthCenter;
		this.left = left;
		this.right = right;
	}

	boolean hasPressedKeys() {
		return pressed.size() > 0;
	}

	/** The key at a screen position, or null. */
	private Keyboard.Key keyAt(int x, int y) {
		// Rows are the board's direct ViewGroup children and keys are the rows' children; other
		// views are skipped.
		ViewGroup board = x < widthCenter ? left : right;
		int[] loc = new int[2];
		for (int i = 0; i < board.getChildCount(); i++) {
			View row = board.getChildAt(i);
			if (!(row instanceof ViewGroup))
				continue;
			ViewGroup r = (ViewGroup) row;
			for (int k = 0; k < r.getChildCount(); k++) {
				View key = r.getChildAt(k);
				// Compared in screen coordinates, the same space onTouch builds, so the lookup
				// works whichever view received the event.
				key.getLocationOnScreen(loc);
				if (key instanceof Keyboard.Key && x >= loc[0] && x < loc[0] + key.getWidth()
						&& y >= loc[1] && y < loc[1] + key.getHeight())
					return (Keyboard.Key) key;
			}
		}
		return null;
	}

	private void press(int pointerId, Keyboard.Key key) {
		Keyboard.Key old = pressed.get(pointerId);
		// A finger still on the same key does nothing, so ACTION_MOVE does not press a held key
		// again.
		if (old == key)
			return;
		if (old != null)
			old.release();
		if (key != null) {
			pressed.put(pointerId, key);
			key.press();
		} else
			pressed.remove(pointerId);
	}

	private void releaseAll() {
		for (int i = 0; i < pressed.size(); i++)
			pressed.valueAt(i).release();
		pressed.clear();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Event coordinates are relative to v; adding its screen origin makes them screen
		// positions for keyAt.
		int[] origin = new int[2];
		v.getLocationOnScreen(origin);
		int action = ev.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			int i = ev.getActionIndex();
			press(ev.getPointerId(i), keyAt(origin[0] + (int) ev.getX(i), origin[1] + (int) ev.getY(i)));
			break;
		}
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < ev.getPointerCount(); i++) {
				int id = ev.getPointerId(i);
				// Only fingers that hold a key follow slides; one that went down on a gap, or slid
				// off the keys and lost its entry, stays ignored until it lifts.
				if (pressed.get(id) != null)
					press(id, keyAt(origin[0] + (int) ev.getX(i), origin[1] + (int) ev.getY(i)));
			}
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			// A finger lifting while others stay down releases only its own key.
			press(ev.getPointerId(ev.getActionIndex()), null);
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The last finger up, or a cancel, releases everything still held.
			releaseAll();
			break;
		}
		// The event is always consumed, so nothing under the keyboard also gets the touches.
		return true;
	}
}

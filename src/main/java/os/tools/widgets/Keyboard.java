/*
 * Builds key views that a layout places, and routes each press through one controller. Key.press
 * shows a preview, fires the key and, for repeatable keys, schedules repeats on the main-thread
 * handler until release. fire turns a key into a key-code event pair or a character event for the
 * terminal view, reading and updating the shift state that every shift key's image mirrors. Key
 * sizes and the preview's size come from the preferences and are applied again by updateSize and
 * updateFloatingKey.
 */
package os.tools.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import os.tools.console.EmulatorView;
import os.tools.manager.Preferences;

/**
 * On-screen keys (the split landscape keyboard of the console). Each key sends its character or
 * key code to the terminal view as a key event. Shift has three states shared by every shift
 * key: off, on for the next key, locked.
 */
public class Keyboard {
	private static final int SHIFT_OFF = 0, SHIFT_ON = 1, SHIFT_LOCKED = 2;

	private final EmulatorView target;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<Key> shiftKeys = new ArrayList<Key>();
	private int shiftState = SHIFT_OFF;
	private final TextView floatingText;
	private final PopupWindow floating;

	public Keyboard(EmulatorView target) {
		this.target = target;
		this.context = target.getContext();
		floatingText = new TextView(context);
		floatingText.setGravity(Gravity.CENTER);
		floatingText.setTextColor(Color.WHITE);
		floatingText.setBackgroundColor(0xff555555);
		// One shared preview window; it is not touchable, so touches pass through to the key under
		// it.
		floating = new PopupWindow(floatingText);
		floating.setTouchable(false);
		updateFloatingKey();
	}

	public Key instantiateKey(char normal, char shifted) {
		Key k = new Key(this, context);
		k.normal = normal;
		k.shifted = shifted;
		k.label.setText(String.valueOf(normal));
		k.small.setText(String.valueOf(shifted));
		return k;
	}

	public Key instantiateKeyCodeKey(int drawableRes, int keyCode) {
		Key k = new Key(this, context);
		k.keyCode = keyCode;
		k.image.setImageResource(drawableRes);
		return k;
	}

	public Key instantiateKeyCodeKey(String label, int keyCode) {
		Key k = new Key(this, context);
		k.keyCode = keyCode;
		k.label.setText(label);
		return k;
	}

	/** A shift key, with a drawable for each of its states. */
	public Key instantiateKeyCodeKey(int drawable, int drawableShiftOn, int drawableShiftLocked, int keyCode) {
		Key k = new Key(this, context);
		k.keyCode = keyCode;
		k.shiftDrawables = new int[] { drawable, drawableShiftOn, drawableShiftLocked };
		// The image starts at the current state, so a shift key made while shift is locked shows
		// the locked drawable; the list lets setShift update every shift key.
		k.image.setImageResource(k.shiftDrawables[shiftState]);
		shiftKeys.add(k);
		return k;
	}

	/** Size of the preview shown above a pressed character key: twice a key, from the preferences. */
	public void updateFloatingKey() {
		floating.setWidth(Preferences.getConsoleKeyWidth(context) * 2);
		floating.setHeight(Preferences.getConsoleKeyHeigth(context) * 2);
		floatingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.getConsoleKeyTextSizeSp(context) * 2);
	}

	boolean isShifted() {
		// True both for a one-key shift and for a lock.
		return shiftState != SHIFT_OFF;
	}

	private void setShift(int state) {
		shiftState = state;
		for (Key k : shiftKeys)
			k.image.setImageResource(k.shiftDrawables[state]);
	}

	private void sendKeyCode(int keyCode) {
		long now = SystemClock.uptimeMillis();
		int meta = isShifted() ? KeyEvent.META_SHIFT_ON : 0;
		// Down and up share one timestamp and carry shift as meta state, so a key code sent while
		// shift is on arrives shifted.
		target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, meta,
				KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD));
		target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, meta,
				KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD));
	}

	private void sendChar(char c) {
		// This constructor makes a multiple-character event carrying the text, so the character
		// goes as given, with no key code or meta state.
		target.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), String.valueOf(c),
				KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
	}

	/** What a key does when pressed (and on each auto-repeat). */
	void fire(Key k) {
		if (k.shiftDrawables != null) {
			// A shift key only cycles its state: off to on, on to locked, locked back to off ((2 +
			// 1) % 3 = 0).
			setShift((shiftState + 1) % 3);
			return;
		}
		if (k.keyCode != 0)
			sendKeyCode(k.keyCode);
		else
			sendChar(isShifted() ? k.shifted : k.normal);
		// A one-key shift ends after this key; a lock stays.
		if (shiftState == SHIFT_ON)
			setShift(SHIFT_OFF);
	}

	private void showFloating(Key k) {
		// No preview for key-code keys, or while the terminal view has no window.
		if (k.keyCode != 0 || target.getWindowToken() == null)
			return;
		floatingText.setText(String.valueOf(isShifted() ? k.shifted : k.normal));
		int[] loc = new int[2];
		k.getLocationOnScreen(loc);
		try {
			// The preview is twice the key's width, so starting half a key to the left centers it:
			// a key at x 100, 40 wide, gives a preview from 80 to 160, centered on 120.
			floating.showAtLocation(target, Gravity.NO_GRAVITY, loc[0] - k.getWidth() / 2,
					loc[1] - floating.getHeight());
		} catch (RuntimeException e) {
			// no window to show it on
		}
	}

	/** One key: a main label or image, and a small shifted label in the corner. */
	public static class Key extends FrameLayout {
		private static final int COLOR_UP = 0xff303030, COLOR_DOWN = 0xff707070;

		private final Keyboard keyboard;
		final TextView label, small;
		final ImageView image;
		char normal, shifted;
		int keyCode = 0;
		int[] shiftDrawables = null;
		private boolean repeatable = false;
		private int widthRatio = 1;
		/**
		 * Each run posts itself again, 80 ms later, until release removes it.
		 */
		private final Runnable repeat = new Runnable() {
			@Override
			public void run() {
				keyboard.fire(Key.this);
				keyboard.handler.postDelayed(this, 80);
			}
		};

		Key(Keyboard keyboard, Context context) {
			super(context);
			this.keyboard = keyboard;
			setBackgroundColor(COLOR_UP);
			image = new ImageView(context);
			addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			label = new TextView(context);
			label.setTextColor(Color.WHITE);
			addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			small = new TextView(context);
			small.setTextColor(Color.LTGRAY);
			addView(small, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			updateSize();
		}

		public Key setRepetable(boolean repeatable) {
			this.repeatable = repeatable;
			return this;
		}

		public void setWidthRatio(int ratio) {
			widthRatio = ratio;
			updateSize();
		}

		/** Width, height and text size from the key size preferences. */
		public void updateSize() {
			Context c = getContext();
			// Width is the preference width times the ratio, so a ratio-2 key is two keys wide,
			// plus its 1 px margins.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					Preferences.getConsoleKeyWidth(c) * widthRatio, Preferences.getConsoleKeyHeigth(c));
			lp.setMargins(1, 1, 1, 1);
			setLayoutParams(lp);
			int sp = Preferences.getConsoleKeyTextSizeSp(c);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
			// Integer halving: 15 sp gives 7 sp.
			small.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp / 2);
		}

		public void press() {
			setBackgroundColor(COLOR_DOWN);
			if (Preferences.getVibrateOnKeyboardKeyPress(getContext())) {
				Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				if (v != null)
					v.vibrate(20);
			}
			// The preview is shown before fire, which may end a one-key shift, so it shows the
			// shifted character that is actually sent.
			keyboard.showFloating(this);
			keyboard.fire(this);
			// First repeat after 400 ms, then every 80 ms: a key held 1 s fires at 0, 400, 480 and
			// so on to 960 ms, nine times.
			if (repeatable)
				keyboard.handler.postDelayed(repeat, 400);
		}

		public void release() {
			setBackgroundColor(COLOR_UP);
			// Removing the callback breaks the repeat chain, since each run reposts itself.
			keyboard.handler.removeCallbacks(repeat);
			keyboard.floating.dismiss();
		}
	}
}

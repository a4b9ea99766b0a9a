package os.tools.console.smemulatorview;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.io.UnsupportedEncodingException;

/**
 * Turns keys and typed characters into the bytes a terminal program expects (vt220-style
 * sequences). Ctrl and Alt keys are sticky: a press applies to the next key, a second press locks
 * them, a third releases them. Each change is told to the registered listener.
 */
public class TermKeyListener {

	public interface kStatusListener {
		enum kStatus { LOCKED, PRESSED, UNPRESSED }

		void onChange(kStatus status);
	}

	private static final byte[] NONE = new byte[0];

	private kStatusListener.kStatus mCtrl = kStatusListener.kStatus.UNPRESSED;
	private kStatusListener.kStatus mAlt = kStatusListener.kStatus.UNPRESSED;
	private kStatusListener mCtrlListener, mAltListener;

	public TermKeyListener() {
	}

	public void setControlListener(kStatusListener l) {
		mCtrlListener = l;
		if (l != null)
			l.onChange(mCtrl);
	}

	public void setAltListener(kStatusListener l) {
		mAltListener = l;
		if (l != null)
			l.onChange(mAlt);
	}

	public kStatusListener.kStatus getControlStatus() {
		return mCtrl;
	}

	private static kStatusListener.kStatus next(kStatusListener.kStatus s) {
		switch (s) {
		case UNPRESSED:
			return kStatusListener.kStatus.PRESSED;
		case PRESSED:
			return kStatusListener.kStatus.LOCKED;
		default:
			return kStatusListener.kStatus.UNPRESSED;
		}
	}

	private void setCtrl(kStatusListener.kStatus s) {
		mCtrl = s;
		if (mCtrlListener != null)
			mCtrlListener.onChange(s);
	}

	private void setAlt(kStatusListener.kStatus s) {
		mAlt = s;
		if (mAltListener != null)
			mAltListener.onChange(s);
	}

	public void toggleControl() {
		setCtrl(next(mCtrl));
	}

	public void toggleAlt() {
		setAlt(next(mAlt));
	}

	/** Releases both modifiers. */
	public void reset() {
		setCtrl(kStatusListener.kStatus.UNPRESSED);
		setAlt(kStatusListener.kStatus.UNPRESSED);
	}

	/** A PRESSED (one-shot) modifier is released once a key used it. */
	private void consumeModifiers() {
		if (mCtrl == kStatusListener.kStatus.PRESSED)
			setCtrl(kStatusListener.kStatus.UNPRESSED);
		if (mAlt == kStatusListener.kStatus.PRESSED)
			setAlt(kStatusListener.kStatus.UNPRESSED);
	}

	/** Fixed sequence of a special key, or null. */
	static String specialKey(int keyCode, boolean appCursorKeys, boolean shift) {
		String cursor = appCursorKeys ? "\033O" : "\033[";
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return cursor + "A";
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return cursor + "B";
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return cursor + "C";
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return cursor + "D";
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_NUMPAD_ENTER:
			return "\r";
		case KeyEvent.KEYCODE_DEL:
			return "\177";
		case KeyEvent.KEYCODE_FORWARD_DEL:
			return "\033[3~";
		case KeyEvent.KEYCODE_TAB:
			return shift ? "\033[Z" : "\t";
		case KeyEvent.KEYCODE_ESCAPE:
			return "\033";
		case KeyEvent.KEYCODE_INSERT:
			return "\033[2~";
		case KeyEvent.KEYCODE_MOVE_HOME:
			return "\033[1~";
		case KeyEvent.KEYCODE_MOVE_END:
			return "\033[4~";
		case KeyEvent.KEYCODE_PAGE_UP:
			return "\033[5~";
		case KeyEvent.KEYCODE_PAGE_DOWN:
			return "\033[6~";
		case KeyEvent.KEYCODE_F1:
			return "\033OP";
		case KeyEvent.KEYCODE_F2:
			return "\033OQ";
		case KeyEvent.KEYCODE_F3:
			return "\033OR";
		case KeyEvent.KEYCODE_F4:
			return "\033OS";
		case KeyEvent.KEYCODE_F5:
			return "\033[15~";
		case KeyEvent.KEYCODE_F6:
			return "\033[17~";
		case KeyEvent.KEYCODE_F7:
			return "\033[18~";
		case KeyEvent.KEYCODE_F8:
			return "\033[19~";
		case KeyEvent.KEYCODE_F9:
			return "\033[20~";
		case KeyEvent.KEYCODE_F10:
			return "\033[21~";
		case KeyEvent.KEYCODE_F11:
			return "\033[23~";
		case KeyEvent.KEYCODE_F12:
			return "\033[24~";
		case KeyEvent.KEYCODE_SYSRQ:
			return "\033[32~";
		case KeyEvent.KEYCODE_BREAK:
			return "\033[34~";
		}
		return null;
	}

	/**
	 * Bytes for a key press. An empty array means the key was taken (Ctrl, Alt); null means it is
	 * not a terminal key (back, volume...) and the caller should let the system have it.
	 */
	public byte[] keyDown(int keyCode, KeyEvent event, boolean appCursorKeys) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_CTRL_LEFT:
		case KeyEvent.KEYCODE_CTRL_RIGHT:
			if (event == null || event.getRepeatCount() == 0)
				toggleControl();
			return NONE;
		case KeyEvent.KEYCODE_ALT_LEFT:
		case KeyEvent.KEYCODE_ALT_RIGHT:
			if (event == null || event.getRepeatCount() == 0)
				toggleAlt();
			return NONE;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			return NONE;
		}
		boolean shift = event != null && event.isShiftPressed();
		String seq = specialKey(keyCode, appCursorKeys, shift);
		if (seq != null) {
			boolean alt = mAlt != kStatusListener.kStatus.UNPRESSED || (event != null && event.isAltPressed());
			consumeModifiers();
			return toBytes(alt ? "\033" + seq : seq);
		}
		if (event == null)
			return null;
		int meta = event.getMetaState() & ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK);
		int c = event.getUnicodeChar(meta);
		if (c == 0 || (c & KeyCharacterMap.COMBINING_ACCENT) != 0)
			return null;
		return charToBytes(c, event.isCtrlPressed(), event.isAltPressed());
	}

	/** Bytes for one typed character, with the sticky (or held) Ctrl and Alt applied. */
	public byte[] charToBytes(int codePoint, boolean ctrlHeld, boolean altHeld) {
		boolean ctrl = ctrlHeld || mCtrl != kStatusListener.kStatus.UNPRESSED;
		boolean alt = altHeld || mAlt != kStatusListener.kStatus.UNPRESSED;
		if (ctrl)
			codePoint = control(codePoint);
		consumeModifiers();
		String s = new String(Character.toChars(codePoint));
		return toBytes(alt ? "\033" + s : s);
	}

	/** Ctrl+character: letters and @[\]^_ give 0..31, as on a terminal keyboard. */
	static int control(int c) {
		if (c >= 'a' && c <= 'z')
			return c - 'a' + 1;
		if (c >= '@' && c <= '_')
			return c - '@';
		switch (c) {
		case ' ':
		case '2':
			return 0;
		case '3':
			return 27;
		case '4':
			return 28;
		case '5':
			return 29;
		case '6':
		case '~':
			return 30;
		case '7':
		case '/':
		case '-':
			return 31;
		case '8':
		case '?':
			return 127;
		}
		return c;
	}

	private static byte[] toBytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}

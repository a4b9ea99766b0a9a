/*
 * Draws a terminal emulator's screen and history on a Canvas, and sends keys, IME text, extra-key
 * buttons and paste back to the attached shell as bytes. attachTo and attachEmulator bind an
 * emulator and its shell. The emulator's update listener calls postInvalidate, so new output
 * triggers a redraw. The font sets charWidth and charHeight, which fix how many rows and columns
 * fit, and updateSize pushes that size to both emulator and pty when the view or font changes.
 * topRow is 0 at the live screen and negative in history; each write to the shell resets it to 0.
 */
package os.tools.console;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.Vector;

import os.tools.console.smemulatorview.SMTerminalEmulator;
import os.tools.console.smemulatorview.SMTextSizes;
import os.tools.console.smemulatorview.TermKeyListener;
import os.tools.manager.Preferences;
import os.tools.manager.androidShellPty;
import os.tools.manager.androidShellPty$dataEjecutando;
import os.tools.scriptmanager.R;

/**
 * The console's terminal view: draws the foreground script's emulator (or its history, scrolled
 * by topRow), sends keys and typed text to the script and keeps the pty size in step with the
 * view size and font.
 */
public class EmulatorView extends View {

	/** Colours 0..15 of the emulator, then the default foreground and background. */
	public static final int[] PALETTE = {
			0xff000000, 0xffcd0000, 0xff00cd00, 0xffcdcd00, 0xff0000ee, 0xffcd00cd, 0xff00cdcd, 0xffe5e5e5,
			0xff7f7f7f, 0xffff0000, 0xff00ff00, 0xffffff00, 0xff5c5cff, 0xffff00ff, 0xff00ffff, 0xffffffff,
			0xffe5e5e5, 0xff000000 };

	/**
	 * Receives single taps; may be null, in which case taps are not handled.
	 */
	ConsoleActivity mParent;
	/**
	 * The shell that writes go to. While it is null, write drops everything.
	 */
	androidShellPty mTermOut;
	private SMTerminalEmulator te;

	private final EmulatorViewGestureDetector detector;
	private TermKeyListener keyListener;
	private TermKeyListener.kStatusListener ctrlListener, altListener;

	private DisplayMetrics metrics;
	private int fontSize;
	private Paint paint;
	private float charWidth;
	private int charHeight;
	private int charAscent;
	/**
	 * 0 shows the live screen, and -n shows n lines of history above it. drawScreen clamps it to
	 * the range from minus the emulator's transcript rows up to 0.
	 */
	private int topRow = 0;
	/**
	 * Horizontal drag distance, in pixels, not yet turned into arrow keys.
	 */
	private float hScrollRemainder = 0;

	private LinearLayout extraKeys;
	/**
	 * Toggled by the special extra key that is neither Ctrl nor Alt; while set,
	 * switchShowExtraKeys leaves the bar as it is.
	 */
	private boolean pinned = false;
	/**
	 * Uptime in milliseconds until which onDraw paints the gesture guides.
	 */
	private long guidesUntil = 0;
	private final Paint guidePaint = new Paint();

	/**
	 * Posted after the guides expire, so a frame is drawn without them even if nothing else
	 * changes.
	 */
	private final Runnable invalidator = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};
	/**
	 * postInvalidate can be called from a thread other than the UI thread, so emulator updates may
	 * arrive from any thread.
	 */
	private final SMTerminalEmulator.UpdateListener updateListener = new SMTerminalEmulator.UpdateListener() {
		@Override
		public void onUpdate() {
			postInvalidate();
		}
	};

	public EmulatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		metrics = context.getResources().getDisplayMetrics();
		detector = new EmulatorViewGestureDetector(this);
		// Sizes the font before anything is attached, so charWidth and charHeight are set before
		// getCols or getRows divides by them.
		setTextSizeInternal(Preferences.getFontSize(context));
		setVerticalScrollBarEnabled(true);
		guidePaint.setAntiAlias(true);
	}

	public void setParent(ConsoleActivity parent) {
		mParent = parent;
	}

	public void setDensity(DisplayMetrics m) {
		metrics = m;
		// Rebuilds the paint for the same size in the new density; pty and emulator are not
		// resized here.
		setTextSizeInternal(fontSize);
	}

	public void setExtraGestures(boolean extraGestures) {
		detector.setExtraGestures(extraGestures);
	}

	public void register(TermKeyListener listener) {
		keyListener = listener;
		// Status listeners registered earlier are handed to a newly registered key listener, so
		// the order of the register calls does not matter.
		if (ctrlListener != null)
			keyListener.setControlListener(ctrlListener);
		if (altListener != null)
			keyListener.setAltListener(altListener);
	}

	public void registerControlListener(TermKeyListener.kStatusListener l) {
		ctrlListener = l;
		if (keyListener != null)
			keyListener.setControlListener(l);
	}

	public void registerAltListener(TermKeyListener.kStatusListener l) {
		altListener = l;
		if (keyListener != null)
			keyListener.setAltListener(l);
	}

	// ------------------------------------------------------------ attaching

	/** Shows this script's emulator, with its font, and sizes emulator and pty to the view. */
	public void attachTo(androidShellPty$dataEjecutando ejecutando, int rows, int cols, int fontSize) {
		// The font is set first so the updateSize inside attachEmulator measures with it.
		setTextSizeInternal(fontSize);
		attachEmulator(ejecutando.getTE(), ejecutando.getShell());
	}

	void attachEmulator(SMTerminalEmulator emulator, androidShellPty shell) {
		// Stops the previous emulator from invalidating this view, so a script moved to the
		// background no longer causes redraws here.
		if (te != null && te != emulator)
			te.setUpdateListener(null);
		te = emulator;
		mTermOut = shell;
		// A newly attached emulator is shown at its live screen.
		topRow = 0;
		if (te != null) {
			te.setUTF8Mode(Preferences.getConsoleUtf8());
			te.setUpdateListener(updateListener);
		}
		// Does nothing while the view has no size yet; onSizeChanged sizes the emulator once
		// layout happens.
		updateSize();
		invalidate();
	}

	/** Stops showing the emulator (the running script keeps it). */
	public void free() {
		if (te != null)
			te.setUpdateListener(null);
		// Only the view lets go of the emulator and shell; the script keeps running on its own.
		te = null;
		mTermOut = null;
	}

	public void reset() {
		topRow = 0;
		if (keyListener != null)
			keyListener.reset();
		invalidate();
	}

	public void updatedUtf8() {
		if (te != null)
			te.setUTF8Mode(Preferences.getConsoleUtf8());
	}

	public String getTranscriptText() {
		return te == null ? "" : te.getTranscriptText();
	}

	// ------------------------------------------------------------ size

	public void setTextSize(int fontSize) {
		setTextSizeInternal(fontSize);
		updateSize();
		invalidate();
	}

	private void setTextSizeInternal(int size) {
		fontSize = size;
		paint = SMTextSizes.newPaint(SMTextSizes.toPixels(metrics, size));
		charWidth = SMTextSizes.charWidth(paint);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int h = fm.descent - fm.ascent;
		// Fallback when the font reports no height. For example, text size 20 gives a cell height
		// of ceil(20 * 1.2) = 24 and an ascent of 20.
		if (h <= 0) {
			h = (int) Math.ceil(paint.getTextSize() * 1.2f);
			charAscent = (int) paint.getTextSize();
		} else
			charAscent = -fm.ascent;
		// At least 1, so getRows never divides by zero.
		charHeight = Math.max(1, h);
	}

	public int getCols() {
		// Before layout, the width is 0, so the emulator's current columns are kept, or 80 if none
		// is attached.
		if (getWidth() <= 0)
			return te != null ? te.getColumns() : 80;
		// For example, a width of 1080 with charWidth 13.5 gives 80 columns; a very narrow view
		// still gets 1.
		return Math.max(1, (int) (getWidth() / charWidth));
	}

	public int getRows() {
		if (getHeight() <= 0)
			return te != null ? te.getRows() : 24;
		// For example, a height of 1200 with charHeight 25 gives 48 rows.
		return Math.max(1, getHeight() / charHeight);
	}

	public int getMaxRows() {
		return Preferences.getConMaxLines(getContext());
	}

	public int getCharacterHeight() {
		return charHeight;
	}

	private void updateSize() {
		if (te == null || getWidth() <= 0 || getHeight() <= 0)
			return;
		int rows = getRows(), cols = getCols();
		// Emulator and pty get the same size, so the program's idea of the screen matches what is
		// drawn.
		te.updateSize(cols, rows);
		if (mTermOut != null)
			mTermOut.setPtyWindowSize(rows, cols);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateSize();
	}

	// ------------------------------------------------------------ scrolling

	public int getTopRow() {
		return topRow;
	}

	public void setTopRow(int row) {
		topRow = row;
	}

	public int getActiveTranscriptRows() {
		return te == null ? 0 : te.getActiveTranscriptRows();
	}

	public void mostrarScrollBars() {
		awakenScrollBars();
	}

	@Override
	protected int computeVerticalScrollRange() {
		// The scroll bar's range is history plus one screen. With 100 history rows and topRow 0,
		// the offset is 100 rows, the bottom; with topRow -100, it is 0, the top.
		return (getActiveTranscriptRows() + getRows()) * charHeight;
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return (getActiveTranscriptRows() + topRow) * charHeight;
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getRows() * charHeight;
	}

	/**
	 * The extended drag: a vertical drag scrolls the history, a horizontal one moves the cursor
	 * a character at a time (sends left/right arrows). Returns the vertical remainder.
	 */
	float scrollFull(MotionEvent e1, MotionEvent e2, float dx, float dy, float remainder,
			EmulatorViewGestureDetector d) {
		// A mostly horizontal drag becomes cursor keys. With charWidth 12 and 30 px accumulated,
		// two left arrows are sent and 6 px are carried to the next move.
		if (Math.abs(dx) > Math.abs(dy)) {
			hScrollRemainder += dx;
			while (Math.abs(hScrollRemainder) >= charWidth) {
				boolean left = hScrollRemainder > 0;
				write(left ? "\033[D" : "\033[C");
				hScrollRemainder += left ? -charWidth : charWidth;
			}
			// The vertical remainder is returned unchanged, so a horizontal move does not disturb
			// pending vertical scrolling.
			return remainder;
		}
		// Leftover horizontal distance is dropped once the drag turns vertical.
		hScrollRemainder = 0;
		// The vertical distance plus the carried remainder goes to the detector's realScroll, and
		// what it returns is the new remainder.
		return d.realScroll(dy + remainder);
	}

	// ------------------------------------------------------------ touch, gestures and menu

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return mParent != null && mParent.onSingleTapUp(e);
	}

	public void showContextMenuNor() {
		showContextMenu();
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		menu.add(0, 0, 0, R.string.cons_copy_all).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(ClipData.newPlainText("console", getTranscriptText()));
				return true;
			}
		});
		menu.add(0, 1, 1, R.string.cons_paste).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = cm.getPrimaryClip();
				// Pasted text goes straight to the shell through write, skipping the key
				// translator, so sticky Ctrl/Alt and the newline-to-CR change in typeText do not
				// apply.
				if (clip != null && clip.getItemCount() > 0) {
					CharSequence text = clip.getItemAt(0).coerceToText(getContext());
					if (text != null)
						write(text.toString());
				}
				return true;
			}
		});
	}

	public void showGestureGuides(int millis) {
		if (!Preferences.showConsoleGuides())
			return;
		// The invalidator runs 10 ms after the guides' deadline, so onDraw sees the time has
		// passed and stops drawing them.
		guidesUntil = SystemClock.uptimeMillis() + millis;
		invalidate();
		postDelayed(invalidator, millis + 10);
	}

	// ------------------------------------------------------------ extra keys bar

	private View extraKeysBar() {
		// Visibility is toggled on the layout's parent when the layout has one, so the parent is
		// hidden with it.
		return extraKeys.getParent() instanceof View ? (View) extraKeys.getParent() : extraKeys;
	}

	/** Fills the bar with the configured extra keys; shown only when there are any. */
	public void setExtaKeysLayout(LinearLayout layout) {
		extraKeys = layout;
		layout.removeAllViews();
		Context ctx = getContext();
		Vector all = consoleExtraButtons.getAllButtons(ctx);
		// Iterates while holding the Vector's own lock, the lock its methods use, so those methods
		// cannot change it mid-loop.
		synchronized (all) {
			for (Object o : all)
				layout.addView(newExtraKey(ctx, (consoleExtraButtons$extraButton) o));
		}
		extraKeysBar().setVisibility(consoleExtraButtons.getShowKeys(ctx) ? View.VISIBLE : View.GONE);
	}

	private Button newExtraKey(Context ctx, final consoleExtraButtons$extraButton b) {
		final Button button = new Button(ctx);
		button.setText(b.getAlias() != null ? b.getAlias() : ctx.getString(b.resNameId));
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setPadding(6, 0, 6, 0);
		// Not focusable, so tapping a key does not take focus from the terminal view.
		button.setFocusable(false);
		if (b.special) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (b.resNameId == R.string.key_ctl)
						keyListener.toggleControl();
					else if (b.resNameId == R.string.key_alt)
						keyListener.toggleAlt();
					else {
						// Any other special key toggles pinning, shown by red text.
						pinned = !pinned;
						button.setSelected(pinned);
						button.setTextColor(pinned ? Color.RED : Color.BLACK);
					}
				}
			});
		} else if (b.repeatable) {
			// A held key writes once on press, again after 400 ms, then every 80 ms until it is
			// released or the touch is cancelled.
			final Handler h = new Handler(Looper.getMainLooper());
			final Runnable repeat = new Runnable() {
				@Override
				public void run() {
					write(b.pressCommand);
					h.postDelayed(this, 80);
				}
			};
			button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					switch (ev.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						v.setPressed(true);
						write(b.pressCommand);
						h.postDelayed(repeat, 400);
						return true;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setPressed(false);
						h.removeCallbacks(repeat);
						return true;
					}
					// Other actions, such as moves, are consumed so the press state stays with
					// this listener.
					return true;
				}
			});
		} else {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					write(b.pressCommand);
				}
			});
		}
		return button;
	}

	/** Shows or hides the extra keys bar; a pinned bar stays. */
	public void switchShowExtraKeys() {
		// Does nothing before a layout has been set or while the bar is pinned.
		if (extraKeys == null || pinned)
			return;
		View bar = extraKeysBar();
		bar.setVisibility(bar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	// ------------------------------------------------------------ keys and text to the process

	private void write(byte[] data) {
		if (mTermOut == null || data == null || data.length == 0)
			return;
		// Sending anything returns the view to the live screen.
		topRow = 0;
		try {
			mTermOut.write(data);
		} catch (IOException e) {
			// the script has ended
		}
	}

	private void write(String text) {
		try {
			write(text.getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			// Java platforms always support UTF-8, so this is never reached.
			throw new RuntimeException(e);
		}
	}

	/** Typed text: each character goes through the key translator (sticky Ctrl/Alt). */
	private void typeText(CharSequence text) {
		String s = text.toString();
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			i += Character.charCount(cp);
			// A typed newline is sent as CR, as the Enter key does.
			if (cp == '\n')
				cp = '\r';
			// Without a key listener, the character is encoded with the platform's default
			// charset.
			write(keyListener != null ? keyListener.charToBytes(cp, false, false)
					: new String(Character.toChars(cp)).getBytes());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// System keys, such as back or volume, keep their normal handling.
		if (keyListener == null || event.isSystem())
			return super.onKeyDown(keyCode, event);
		// The emulator's cursor-key mode is passed along so arrows get the matching escape
		// sequence.
		byte[] b = keyListener.keyDown(keyCode, event, te != null && te.getCursorKeysApplicationMode());
		// null means the listener has no bytes for the key, so it falls back to the default
		// handling.
		if (b == null)
			return super.onKeyDown(keyCode, event);
		write(b);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyListener == null || event.isSystem())
			return super.onKeyUp(keyCode, event);
		// Key-ups of keys the listener may have handled are consumed so they do not reach default
		// handling.
		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// A string delivered in one event, such as composed text, is typed character by character.
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN && event.getCharacters() != null) {
			typeText(event.getCharacters());
			return true;
		}
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// TYPE_NULL with fullscreen off makes the keyboard send plain text and keys without a
		// full-screen editor; text arrives through commitText and typeText.
		outAttrs.inputType = InputType.TYPE_NULL;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;
		return new BaseInputConnection(this, false) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				typeText(text);
				return true;
			}

			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				// Each character deleted before the cursor is sent as DEL (0x7f), and each one
				// after as the forward-delete sequence.
				for (int i = 0; i < beforeLength; i++)
					write(new byte[] { 0x7f });
				for (int i = 0; i < afterLength; i++)
					write("\033[3~");
				return true;
			}
		};
	}

	// ------------------------------------------------------------ drawing

	/** Foreground and background colours of a cell style (inverse and bold applied). */
	public static int[] cellColors(int style) {
		int fg = SMTerminalEmulator.getForeground(style);
		int bg = SMTerminalEmulator.getBackground(style);
		// Bold brightens the eight basic colours; for example, index 1 becomes PALETTE[9].
		if ((style & SMTerminalEmulator.ATTR_BOLD) != 0 && fg < 8)
			fg += 8;
		// The default background maps to PALETTE[17], the colour onDraw clears with.
		int fgc = PALETTE[fg], bgc = bg == SMTerminalEmulator.COLOR_DEFAULT ? PALETTE[17] : PALETTE[bg];
		if ((style & SMTerminalEmulator.ATTR_INVERSE) != 0) {
			int t = fgc;
			fgc = bgc;
			bgc = t;
		}
		// Invisible text takes the background colour, after any inverse swap.
		if ((style & SMTerminalEmulator.ATTR_INVISIBLE) != 0)
			fgc = bgc;
		return new int[] { fgc, bgc };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The whole view is cleared each frame, so cells only need painting where they differ.
		canvas.drawColor(PALETTE[17]);
		SMTerminalEmulator emu = te;
		if (emu != null) {
			// Cells are read while holding the emulator's lock.
			synchronized (emu) {
				drawScreen(canvas, emu);
			}
		}
		if (SystemClock.uptimeMillis() < guidesUntil)
			drawGuides(canvas);
	}

	private void drawScreen(Canvas canvas, SMTerminalEmulator emu) {
		// Clamps scrolling. With 50 history rows, topRow -80 becomes -50, and any positive value
		// becomes 0.
		topRow = Math.min(0, Math.max(-emu.getActiveTranscriptRows(), topRow));
		int cols = emu.getColumns();
		// The number of rows drawn is limited by both the view and the emulator. With 24 emulator
		// rows and topRow -3, 27 rows are available above the bottom, capped at the view's row
		// count.
		int rows = Math.min(getRows(), emu.getRows() - topRow);
		StringBuilder run = new StringBuilder();
		for (int r = 0; r < rows; r++) {
			int line = topRow + r;
			int y = r * charHeight;
			int c = 0;
			// Splits each line into runs of equal style, so each run is drawn with one drawText.
			while (c < cols) {
				int style = emu.getStyle(line, c);
				int start = c;
				run.setLength(0);
				do {
					run.appendCodePoint(emu.getChar(line, c));
					c++;
				} while (c < cols && emu.getStyle(line, c) == style);
				int[] colors = cellColors(style);
				float x = start * charWidth;
				// Background is painted only where it differs from the cleared colour.
				if (colors[1] != PALETTE[17]) {
					paint.setColor(colors[1]);
					canvas.drawRect(x, y, c * charWidth, y + charHeight, paint);
				}
				String text = run.toString();
				// Runs that are only spaces draw no text.
				if (text.trim().length() > 0) {
					paint.setColor(colors[0]);
					paint.setUnderlineText((style & SMTerminalEmulator.ATTR_UNDERLINE) != 0);
					paint.setFakeBoldText((style & SMTerminalEmulator.ATTR_BOLD) != 0);
					canvas.drawText(text, x, y + charAscent, paint);
				}
			}
		}
		// Cursor position relative to the view's first row. For example, cursor row 5 with topRow
		// -10 lands 15 rows down, and it is drawn only if that is within the visible rows.
		int cursorLine = emu.getCursorRow() - topRow;
		if (emu.getShowCursor() && cursorLine < rows) {
			int cx = emu.getCursorCol();
			float x = cx * charWidth;
			int y = cursorLine * charHeight;
			// The cursor cell is drawn inverted: filled with the cell's foreground, with its
			// character in the background colour.
			int[] colors = cellColors(emu.getStyle(emu.getCursorRow(), cx));
			paint.setColor(colors[0]);
			canvas.drawRect(x, y, x + charWidth, y + charHeight, paint);
			paint.setColor(colors[1]);
			paint.setUnderlineText(false);
			canvas.drawText(new String(Character.toChars(emu.getChar(emu.getCursorRow(), cx))), x, y + charAscent, paint);
		}
	}

	/** Hints over the gesture zones: the top-right quarter toggles the keys, drags scroll. */
	private void drawGuides(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		guidePaint.setColor(0x40ffffff);
		// Shades the top-right quarter, the zone that toggles the extra keys.
		canvas.drawRect(w / 2, 0, w, h / 2, guidePaint);
		guidePaint.setColor(0xffffff00);
		guidePaint.setTextSize(paint.getTextSize());
		canvas.drawText(getContext().getString(R.string.cons_guide_keys), w / 2 + charWidth, charHeight * 2, guidePaint);
		canvas.drawText(getContext().getString(R.string.cons_guide_scroll), charWidth, h * 3 / 4, guidePaint);
		canvas.drawText(getContext().getString(R.string.cons_guide_cursor), charWidth, h * 3 / 4 + charHeight * 2, guidePaint);
	}
}

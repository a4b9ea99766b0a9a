/*
 * append feeds bytes to decodeByte, which builds code points from UTF-8 or from the 8-bit charset.
 * process then routes each code point by parser state to control, escape, csiChar and csi, or
 * print, all of which edit mScreen. mScreen refers to either the main or the alternate Row array.
 * Rows scrolled off the whole main screen go into a circular history that grows on demand, and
 * readers address history rows with negative indices. A style int packs the foreground in bits
 * 0-4, the background in bits 5-9 and attribute flags from bit 10 up.
 */
package os.tools.console.smemulatorview;

import java.io.IOException;

import app.terminal.config.international;
import os.tools.manager.androidShellPty;

/**
 * VT100/xterm-style terminal emulator: decodes a script's output (UTF-8 or an 8-bit charset),
 * runs the escape sequences on a screen of cells and keeps the lines scrolled off the top as
 * history. Replies (DSR, DA) go back to the process. The parser keeps its state between append
 * calls, so sequences and UTF-8 characters may be split across writes.
 * Every public method locks the emulator; a view draws while holding that same lock.
 */
public class SMTerminalEmulator {

	/** Told after new output was processed (on the reader thread). */
	public interface UpdateListener {
		/**
		 * Called after the lock is released, on the thread that called append or reset.
		 */
		void onUpdate();
	}

	/** Colour index meaning "the default colour". 0..15 are the ANSI colours. */
	public static final int COLOR_DEFAULT = 16;
	/**
	 * Attribute flags sit above the two 5-bit colour fields.
	 */
	public static final int ATTR_BOLD = 1 << 10;
	public static final int ATTR_UNDERLINE = 1 << 11;
	public static final int ATTR_INVERSE = 1 << 12;
	public static final int ATTR_INVISIBLE = 1 << 13;
	/**
	 * 16 | (16 << 5) = 528: default foreground and background, no attributes.
	 */
	public static final int DEFAULT_STYLE = COLOR_DEFAULT | (COLOR_DEFAULT << 5);

	public static int getForeground(int style) {
		// The low 5 bits; for DEFAULT_STYLE 528 this gives 16.
		return style & 31;
	}

	public static int getBackground(int style) {
		// Bits 5-9; 528 >> 5 = 16, masked to 16.
		return (style >> 5) & 31;
	}

	/**
	 * Parallel arrays of code point and style per column; wrapped marks a row whose text ran on
	 * into the next row through autowrap.
	 */
	private static final class Row {
		int[] chars;
		int[] styles;
		boolean wrapped;

		Row(int cols, int style) {
			chars = new int[cols];
			styles = new int[cols];
			clear(0, cols, style);
		}

		void clear(int from, int to, int style) {
			for (int i = from; i < to; i++) {
				chars[i] = ' ';
				styles[i] = style;
			}
		}

		/**
		 * Keeps the leftmost min(old, cols) cells and pads new columns with blanks in the default
		 * style; the wrapped flag is kept.
		 */
		void resize(int cols) {
			int old = chars.length;
			int[] c = new int[cols];
			int[] s = new int[cols];
			System.arraycopy(chars, 0, c, 0, Math.min(old, cols));
			System.arraycopy(styles, 0, s, 0, Math.min(old, cols));
			chars = c;
			styles = s;
			if (cols > old)
				clear(old, cols, DEFAULT_STYLE);
		}
	}

	// DEC special graphics for 0x5f..0x7e (ESC ( 0)
	private static final String LINE_DRAWING =
			"\u00a0\u25c6\u2592\u2409\u240c\u240d\u240a\u00b0\u00b1\u2424\u240b\u2518\u2510\u250c\u2514\u253c"
			+ "\u23ba\u23bb\u2500\u23bc\u23bd\u251c\u2524\u2534\u252c\u2502\u2264\u2265\u03c0\u2260\u00a3\u00b7";

	/**
	 * OSC and DCS strings are swallowed until their terminator; the *_ESC states handle an ESC
	 * that may start ESC \.
	 */
	private static final int ST_GROUND = 0, ST_ESC = 1, ST_CSI = 2, ST_OSC = 3, ST_OSC_ESC = 4,
			ST_CHARSET = 5, ST_ESC_INTER = 6, ST_DCS = 7, ST_DCS_ESC = 8;
	/**
	 * Parameters past the 16th all land in the last slot.
	 */
	private static final int MAX_PARAMS = 16;

	private final androidShellPty mShell;
	private final international mCharset;
	private final int mMaxHistory;
	private final boolean mRunOnTty;
	private UpdateListener mListener;

	private int mCols, mRows;
	private Row[] mMain, mAlt, mScreen;
	private Row[] mHist;
	private int mHistStart, mHistCount;

	private int mCx, mCy;
	private boolean mPendingWrap;
	private int mStyle;
	private int mTop, mBottom; // scroll region, bottom exclusive
	private boolean mAutoWrap, mOriginMode, mInsertMode, mNewLineMode, mAppCursor,
			mCursorVisible, mAltActive;
	private boolean[] mTabs;
	/**
	 * Whether G0 or G1 is the line drawing set; mGl picks which one is active (SO selects 1, SI
	 * selects 0).
	 */
	private final boolean[] mG = new boolean[2]; // true: line drawing set
	private int mGl;
	/**
	 * Saved cursor layout: column, row, style, origin mode, charset bits (G0 = 1, G1 = 2) and the
	 * active set.
	 */
	private final int[] mSavedMain = new int[6], mSavedAlt = new int[6];

	private boolean mDefaultUtf8 = true, mUtf8 = true;
	/**
	 * mUtf8Min is the smallest code point allowed for the sequence's length, used to reject
	 * overlong forms.
	 */
	private int mUtf8Left, mUtf8Code, mUtf8Min;

	private int mState;
	private final int[] mParams = new int[MAX_PARAMS];
	private int mNParams;
	private boolean mParamStarted;
	/**
	 * mPrivate holds a '<'..'?' prefix of a CSI; mInter holds an intermediate byte, or the '(' /
	 * ')' / '#' / '%' / ' ' after ESC.
	 */
	private int mPrivate, mInter;
	private int mStrLen;

	public SMTerminalEmulator(androidShellPty shell, int columns, int rows, international charset,
			int maxHistoryRows, boolean runOnTty) {
		mShell = shell;
		// A null charset falls back to international.terminalDefault.
		mCharset = charset != null ? charset : international.terminalDefault;
		mMaxHistory = Math.max(0, maxHistoryRows);
		mRunOnTty = runOnTty;
		// Sizes are at least 1, so the screens are never empty and mCols - 1 is a valid column.
		mCols = Math.max(1, columns);
		mRows = Math.max(1, rows);
		fullReset();
	}

	private void fullReset() {
		mMain = newScreen(mRows, mCols);
		mAlt = newScreen(mRows, mCols);
		mScreen = mMain;
		mAltActive = false;
		// History starts at no more than 256 slots and grows in addHistory up to mMaxHistory; with
		// a maximum of 0 the array is empty and nothing is stored.
		mHist = new Row[Math.min(mMaxHistory, 256)];
		mHistStart = mHistCount = 0;
		mCx = mCy = 0;
		mPendingWrap = false;
		mStyle = DEFAULT_STYLE;
		mTop = 0;
		mBottom = mRows;
		mAutoWrap = true;
		mOriginMode = mInsertMode = mNewLineMode = mAppCursor = false;
		mCursorVisible = true;
		resetTabs();
		mG[0] = mG[1] = false;
		mGl = 0;
		// Both save slots start at home with the default style, so a restore before any save goes
		// to the top left.
		saveCursor(mSavedMain);
		saveCursor(mSavedAlt);
		mUtf8 = mDefaultUtf8;
		mUtf8Left = 0;
		mState = ST_GROUND;
	}

	private static Row[] newScreen(int rows, int cols) {
		Row[] s = new Row[rows];
		for (int i = 0; i < rows; i++)
			s[i] = new Row(cols, DEFAULT_STYLE);
		return s;
	}

	private void resetTabs() {
		mTabs = new boolean[mCols];
		// Default stops at columns 8, 16, 24 and so on; column 0 never has one.
		for (int i = 8; i < mCols; i += 8)
			mTabs[i] = true;
	}

	// ---------------------------------------------------------------- public interface

	/** The UTF-8 mode a reset returns to; also sets the current mode. */
	public synchronized void setDefaultUTF8Mode(boolean utf8) {
		mDefaultUtf8 = utf8;
		setUTF8Mode(utf8);
	}

	public synchronized void setUTF8Mode(boolean utf8) {
		// Changing mode drops a half-assembled UTF-8 sequence.
		if (mUtf8 != utf8)
			mUtf8Left = 0;
		mUtf8 = utf8;
	}

	public void setUpdateListener(UpdateListener listener) {
		mListener = listener;
	}

	/** Full reset (RIS); the history is cleared too. */
	public void reset() {
		synchronized (this) {
			fullReset();
		}
		// Notified outside the lock, so the listener does not run while holding the emulator.
		notifyUpdate();
	}

	/** Processes output of the process. */
	public void append(byte[] buf, int offset, int count) {
		synchronized (this) {
			// Masking with 0xff gives each byte as 0..255.
			for (int i = offset; i < offset + count; i++)
				decodeByte(buf[i] & 0xff);
		}
		notifyUpdate();
	}

	private void notifyUpdate() {
		UpdateListener l = mListener;
		if (l != null)
			l.onUpdate();
	}

	/** New size in characters. Rows that no longer fit above the cursor go to the history. */
	public synchronized void updateSize(int columns, int rows) {
		columns = Math.max(1, columns);
		rows = Math.max(1, rows);
		if (columns == mCols && rows == mRows)
			return;
		// Rows above the cursor that no longer fit: with the cursor on row 20 and 15 new rows,
		// shift is 6 and the cursor lands on row 14.
		int shift = Math.max(0, mCy - (rows - 1));
		// Only the screen being shown is shifted; its top rows go to history when it is the main
		// screen and are dropped when it is the alternate one.
		mMain = resizeScreen(mMain, mAltActive ? 0 : shift, !mAltActive, columns, rows);
		mAlt = resizeScreen(mAlt, mAltActive ? shift : 0, false, columns, rows);
		mScreen = mAltActive ? mAlt : mMain;
		mCy -= shift;
		mCols = columns;
		mRows = rows;
		// The scroll region is reset to the whole screen and tab stops are rebuilt, so custom
		// stops are lost on resize.
		mCx = Math.min(mCx, mCols - 1);
		mPendingWrap = false;
		mTop = 0;
		mBottom = mRows;
		resetTabs();
	}

	private Row[] resizeScreen(Row[] old, int shift, boolean toHistory, int columns, int rows) {
		Row[] s = new Row[rows];
		for (int i = 0; i < shift; i++)
			if (toHistory)
				addHistory(old[i]);
		for (int i = 0; i < rows; i++) {
			int o = i + shift;
			if (o < old.length) {
				s[i] = old[o];
				// Existing Row objects are reused and resized in place; rows beyond the old screen
				// are new blanks.
				s[i].resize(columns);
			} else
				s[i] = new Row(columns, DEFAULT_STYLE);
		}
		return s;
	}

	public synchronized int getColumns() {
		return mCols;
	}

	public synchronized int getRows() {
		return mRows;
	}

	public synchronized int getCursorCol() {
		return mCx;
	}

	public synchronized int getCursorRow() {
		return mCy;
	}

	public synchronized boolean getShowCursor() {
		return mCursorVisible;
	}

	public synchronized boolean getCursorKeysApplicationMode() {
		return mAppCursor;
	}

	/** History rows held now (none are reachable while the alternate screen is shown). */
	public synchronized int getActiveTranscriptRows() {
		return mAltActive ? 0 : mHistCount;
	}

	private Row rowAt(int row) {
		if (row >= 0)
			return row < mRows ? mScreen[row] : null;
		if (mAltActive || -row > mHistCount)
			return null;
		// The newest history row is -1. For example, length 4, start 2 and count 4 map -1 to (2 +
		// 4 - 1) % 4 = 1.
		return mHist[(mHistStart + mHistCount + row) % mHist.length];
	}

	/** Code point at a cell; rows below 0 are history (-1 is the newest). */
	public synchronized int getChar(int row, int col) {
		Row r = rowAt(row);
		// Cells outside the row, or rows that do not exist, read as a blank space.
		return (r == null || col < 0 || col >= r.chars.length) ? ' ' : r.chars[col];
	}

	public synchronized int getStyle(int row, int col) {
		Row r = rowAt(row);
		return (r == null || col < 0 || col >= r.styles.length) ? DEFAULT_STYLE : r.styles[col];
	}

	/** Text of one row (history rows below 0), trailing blanks removed. */
	public synchronized String getRowText(int row) {
		Row r = rowAt(row);
		return r == null ? "" : rowText(r);
	}

	private static String rowText(Row r) {
		int end = r.chars.length;
		while (end > 0 && r.chars[end - 1] == ' ')
			end--;
		StringBuilder sb = new StringBuilder(end);
		for (int i = 0; i < end; i++)
			sb.appendCodePoint(r.chars[i]);
		return sb.toString();
	}

	/** History plus screen as plain text; wrapped lines are joined, trailing empty lines dropped. */
	public synchronized String getTranscriptText() {
		StringBuilder sb = new StringBuilder();
		// Offset just past the last row that had text; the final substring drops trailing empty
		// rows and the last newline.
		int lastNonEmpty = 0;
		int from = -(mAltActive ? 0 : mHistCount);
		for (int i = from; i < mRows; i++) {
			Row r = rowAt(i);
			String t = rowText(r);
			sb.append(t);
			if (t.length() > 0)
				lastNonEmpty = sb.length();
			// A wrapped row is padded back to full width with spaces instead of ending with a
			// newline. For example, an 80-column row holding 75 characters gets 5 spaces. The last
			// screen row always ends with a newline.
			if (r.wrapped && i < mRows - 1)
				sb.append(spaces(r.chars.length - t.length()));
			else
				sb.append('\n');
		}
		return sb.substring(0, lastNonEmpty);
	}

	private static String spaces(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(' ');
		return sb.toString();
	}

	// ---------------------------------------------------------------- decoding

	private void decodeByte(int b) {
		// In 8-bit mode, ASCII passes straight through and higher bytes go through the charset;
		// results below 0xa0 are dropped.
		if (!mUtf8) {
			if (b < 0x80)
				process(b);
			else {
				int cp = mCharset.decode8bit(b);
				if (cp >= 0xa0)
					process(cp);
			}
			return;
		}
		if (mUtf8Left > 0) {
			// Each continuation byte adds 6 bits to the code point.
			if ((b & 0xc0) == 0x80) {
				mUtf8Code = (mUtf8Code << 6) | (b & 0x3f);
				if (--mUtf8Left == 0) {
					int cp = mUtf8Code;
					// Overlong forms, values past 0x10ffff and surrogates become U+FFFD; for
					// example, C0 80 gives 0, which is below 0x80.
					if (cp < mUtf8Min || cp > 0x10ffff || (cp >= 0xd800 && cp <= 0xdfff))
						cp = 0xfffd;
					process(cp);
				}
				return;
			}
			// sequence cut short
			mUtf8Left = 0;
			// The broken sequence becomes one U+FFFD, and the interrupting byte is then decoded
			// below as a fresh start.
			process(0xfffd);
		}
		if (b < 0x80)
			process(b);
		else if ((b & 0xe0) == 0xc0) {
			// Lead bytes 110xxxxx, 1110xxxx and 11110xxx announce 1, 2 and 3 continuation bytes
			// and keep their low 5, 4 and 3 bits.
			mUtf8Left = 1;
			mUtf8Code = b & 0x1f;
			mUtf8Min = 0x80;
		} else if ((b & 0xf0) == 0xe0) {
			mUtf8Left = 2;
			mUtf8Code = b & 0x0f;
			mUtf8Min = 0x800;
		} else if ((b & 0xf8) == 0xf0) {
			mUtf8Left = 3;
			mUtf8Code = b & 0x07;
			mUtf8Min = 0x10000;
		} else if ((b & 0xc0) != 0x80)
			process(0xfffd);
		// a lone continuation byte (output taken up in the middle of a character) is dropped
	}

	private void process(int c) {
		switch (mState) {
		// String states are checked before control handling, so control bytes inside OSC and DCS
		// are swallowed. OSC ends at BEL, at ESC \ or after 4096 characters.
		case ST_OSC:
			if (c == 7)
				mState = ST_GROUND;
			else if (c == 27)
				mState = ST_OSC_ESC;
			else if (++mStrLen > 4096)
				mState = ST_GROUND;
			return;
		case ST_OSC_ESC:
			// ESC ESC stays ready for the terminator, ESC \ ends the string, and any other
			// character returns into it.
			mState = c == 27 ? ST_OSC_ESC : (c == '\\' ? ST_GROUND : ST_OSC);
			return;
		case ST_DCS:
			if (c == 27)
				mState = ST_DCS_ESC;
			return;
		case ST_DCS_ESC:
			mState = c == '\\' ? ST_GROUND : (c == 27 ? ST_DCS_ESC : ST_DCS);
			return;
		}
		// C0 controls and DEL act in every non-string state, even in the middle of a CSI; DEL
		// matches no case in control and is ignored.
		if (c < 0x20 || c == 0x7f) {
			control(c);
			return;
		}
		switch (mState) {
		case ST_GROUND:
			print(c);
			break;
		case ST_ESC:
			escape(c);
			break;
		case ST_CSI:
			csiChar(c);
			break;
		case ST_CHARSET:
			// ESC ( sets G0 and ESC ) sets G1; final '0' selects line drawing and any other final
			// byte selects plain characters.
			mG[mInter == ')' ? 1 : 0] = c == '0';
			mState = ST_GROUND;
			break;
		case ST_ESC_INTER:
			// ESC # 8 is the alignment fill, ESC % G and ESC % @ switch UTF-8 on and off, and
			// anything else is ignored.
			if (mInter == '#' && c == '8')
				alignmentTest();
			else if (mInter == '%')
				mUtf8 = c == 'G' ? true : (c == '@' ? false : mUtf8);
			mState = ST_GROUND;
			break;
		}
	}

	private void control(int c) {
		switch (c) {
		case 7: // BEL
			break;
		case 8: // BS
			if (mCx > 0)
				mCx--;
			mPendingWrap = false;
			break;
		case 9: // HT
			tab(1);
			break;
		case 10:
		case 11:
		case 12:
			// LF, VT and FF all move down a line; the column returns to 0 only in newline mode or
			// when the process does not run on a tty.
			lineFeed();
			if (mNewLineMode || !mRunOnTty)
				mCx = 0;
			break;
		case 13:
			mCx = 0;
			mPendingWrap = false;
			break;
		case 14: // SO
			mGl = 1;
			break;
		case 15: // SI
			mGl = 0;
			break;
		case 24:
		case 26: // CAN, SUB
			// CAN and SUB abandon a sequence in progress.
			mState = ST_GROUND;
			break;
		case 27:
			mState = ST_ESC;
			mInter = 0;
			break;
		}
	}

	private void escape(int c) {
		// Unknown final bytes fall back to ground and do nothing.
		mState = ST_GROUND;
		switch (c) {
		case '[':
			mState = ST_CSI;
			mNParams = 0;
			mParamStarted = false;
			mPrivate = 0;
			mInter = 0;
			mParams[0] = 0;
			break;
		case ']':
			mState = ST_OSC;
			mStrLen = 0;
			break;
		case 'P':
			mState = ST_DCS;
			break;
		case '(':
		case ')':
			mInter = c;
			mState = ST_CHARSET;
			break;
		case '#':
		case '%':
		case ' ':
			mInter = c;
			mState = ST_ESC_INTER;
			break;
		case '7':
			saveCursor(mAltActive ? mSavedAlt : mSavedMain);
			break;
		case '8':
			restoreCursor(mAltActive ? mSavedAlt : mSavedMain);
			break;
		case 'D':
			lineFeed();
			break;
		case 'E':
			lineFeed();
			mCx = 0;
			break;
		case 'H':
			// ESC H sets a tab stop at the cursor column.
			mTabs[mCx] = true;
			break;
		case 'M':
			reverseIndex();
			break;
		case 'c':
			fullReset();
			break;
		}
	}

	private void csiChar(int c) {
		// Digits accumulate in the current slot, capped at 9999; "12" gives 1 * 10 + 2 = 12.
		if (c >= '0' && c <= '9') {
			if (!mParamStarted) {
				mParamStarted = true;
				mParams[mNParams] = 0;
			}
			int v = mParams[mNParams] * 10 + (c - '0');
			mParams[mNParams] = Math.min(v, 9999);
		} else if (c == ';') {
			// After 16 parameters, further ';' keep reusing the last slot.
			if (mNParams < MAX_PARAMS - 1)
				mNParams++;
			mParams[mNParams] = 0;
			mParamStarted = false;
		} else if (c >= '<' && c <= '?') {
			mPrivate = c;
		} else if (c >= 0x20 && c <= 0x2f) {
			mInter = c;
		} else if (c >= 0x40 && c <= 0x7e) {
			// n counts the parameters: "CSI H" gives 0, "CSI 5H" gives 1 and "CSI ;H" gives 2.
			int n = mNParams + 1;
			if (!mParamStarted && mNParams == 0)
				n = 0;
			mState = ST_GROUND;
			csi(c, n);
		} else
			mState = ST_GROUND;
	}

	/**
	 * A missing or zero parameter takes the default, so "CSI 0 A" moves one row, like "CSI A".
	 */
	private int arg(int i, int n, int def) {
		if (i >= n)
			return def;
		int v = mParams[i];
		return v == 0 ? def : v;
	}

	/**
	 * Keeps zero as given, for commands where 0 selects a mode.
	 */
	private int arg0(int i, int n) {
		return i < n ? mParams[i] : 0;
	}

	// ---------------------------------------------------------------- CSI

	private void csi(int c, int n) {
		if (mInter != 0) // e.g. CSI ! p, CSI SP q: not handled
			return;
		// DEC private modes; with no parameters, mode 0 is passed once, and decMode ignores it.
		if (mPrivate == '?') {
			if (c == 'h' || c == 'l')
				for (int i = 0; i < Math.max(n, 1); i++)
					decMode(arg0(i, n), c == 'h');
			return;
		}
		if (mPrivate == '>') {
			if (c == 'c')
				respond("\033[>0;0;0c");
			return;
		}
		if (mPrivate != 0)
			return;
		// Every CSI except SGR cancels a pending wrap.
		mPendingWrap = c == 'm' ? mPendingWrap : false;
		switch (c) {
		case '@': {
			Row r = mScreen[mCy];
			// k is capped at the cells from the cursor to the end; cells shifted past the end are
			// lost and the gap gets the erase style.
			int k = Math.min(arg(0, n, 1), mCols - mCx);
			System.arraycopy(r.chars, mCx, r.chars, mCx + k, mCols - mCx - k);
			System.arraycopy(r.styles, mCx, r.styles, mCx + k, mCols - mCx - k);
			r.clear(mCx, mCx + k, eraseStyle());
			break;
		}
		case 'A':
			// Stops at the region top when starting at or below it, otherwise at row 0. For
			// example, mTop 5, mCy 8 and "CSI 10 A" give max(5, -2) = 5.
			mCy = Math.max(mCy >= mTop ? mTop : 0, mCy - arg(0, n, 1));
			break;
		case 'B':
		case 'e':
			// Stops at the region bottom when starting above it, otherwise at the last row.
			mCy = Math.min(mCy < mBottom ? mBottom - 1 : mRows - 1, mCy + arg(0, n, 1));
			break;
		case 'C':
		case 'a':
			mCx = Math.min(mCols - 1, mCx + arg(0, n, 1));
			break;
		case 'D':
			mCx = Math.max(0, mCx - arg(0, n, 1));
			break;
		case 'E':
			mCy = Math.min(mCy < mBottom ? mBottom - 1 : mRows - 1, mCy + arg(0, n, 1));
			mCx = 0;
			break;
		case 'F':
			mCy = Math.max(mCy >= mTop ? mTop : 0, mCy - arg(0, n, 1));
			mCx = 0;
			break;
		case 'G':
		case '`':
			mCx = clamp(arg(0, n, 1) - 1, 0, mCols - 1);
			break;
		case 'H':
		case 'f':
			// Parameters are a 1-based row then column, and setCursor takes the column first.
			setCursor(arg(1, n, 1) - 1, arg(0, n, 1) - 1);
			break;
		case 'I':
			tab(arg(0, n, 1));
			break;
		case 'J':
			eraseDisplay(arg0(0, n));
			break;
		case 'K':
			eraseLine(arg0(0, n));
			break;
		case 'L':
			// Inserting and deleting lines act only when the cursor is inside the scroll region;
			// rows pushed past the bottom are lost.
			if (mCy >= mTop && mCy < mBottom)
				scrollDown(mCy, mBottom, arg(0, n, 1));
			mCx = 0;
			break;
		case 'M':
			if (mCy >= mTop && mCy < mBottom)
				scrollUpRegion(mCy, mBottom, arg(0, n, 1), false);
			mCx = 0;
			break;
		case 'P': {
			Row r = mScreen[mCy];
			int k = Math.min(arg(0, n, 1), mCols - mCx);
			// Deletes k cells at the cursor by shifting the rest left and blanking the end.
			System.arraycopy(r.chars, mCx + k, r.chars, mCx, mCols - mCx - k);
			System.arraycopy(r.styles, mCx + k, r.styles, mCx, mCols - mCx - k);
			r.clear(mCols - k, mCols, eraseStyle());
			break;
		}
		case 'S':
			scrollUpRegion(mTop, mBottom, arg(0, n, 1), true);
			break;
		case 'T':
			scrollDown(mTop, mBottom, arg(0, n, 1));
			break;
		case 'X':
			// Erases cells from the cursor on without moving it or shifting the row.
			mScreen[mCy].clear(mCx, Math.min(mCols, mCx + arg(0, n, 1)), eraseStyle());
			break;
		case 'Z': {
			int k = arg(0, n, 1);
			// Back tab moves to the previous stop, k times, stopping at column 0.
			while (k-- > 0 && mCx > 0)
				do
					mCx--;
				while (mCx > 0 && !mTabs[mCx]);
			break;
		}
		case 'c':
			// Only "CSI c" or "CSI 0 c" gets an answer.
			if (arg0(0, n) == 0)
				respond("\033[?1;2c");
			break;
		case 'd':
			setCursor(mCx, arg(0, n, 1) - 1);
			break;
		case 'g':
			// 0 clears the stop at the cursor column, and 3 clears all stops.
			if (arg0(0, n) == 0)
				mTabs[mCx] = false;
			else if (arg0(0, n) == 3)
				mTabs = new boolean[mCols];
			break;
		case 'h':
		case 'l':
			// Only insert mode (4) and newline mode (20) are handled.
			for (int i = 0; i < n; i++) {
				int m = arg0(i, n);
				if (m == 4)
					mInsertMode = c == 'h';
				else if (m == 20)
					mNewLineMode = c == 'h';
			}
			break;
		case 'm':
			sgr(n);
			break;
		case 'n':
			if (arg0(0, n) == 5)
				respond("\033[0n");
			else if (arg0(0, n) == 6)
				respond("\033[" + (mCy + 1 - (mOriginMode ? mTop : 0)) + ";" + (mCx + 1) + "R");
			break;
		case 'r': {
			// Parameters are 1-based and inclusive while mBottom is exclusive, so "CSI 3;10 r"
			// gives mTop 2 and mBottom 10. A region under two rows is ignored; a valid one homes
			// the cursor.
			int top = arg(0, n, 1) - 1, bottom = arg(1, n, mRows);
			bottom = Math.min(bottom, mRows);
			if (top < bottom - 1) {
				mTop = top;
				mBottom = bottom;
				setCursor(0, 0);
			}
			break;
		}
		case 's':
			saveCursor(mAltActive ? mSavedAlt : mSavedMain);
			break;
		case 'u':
			restoreCursor(mAltActive ? mSavedAlt : mSavedMain);
			break;
		}
	}

	private void decMode(int m, boolean on) {
		switch (m) {
		case 1:
			mAppCursor = on;
			break;
		case 6:
			mOriginMode = on;
			// Switching origin mode homes the cursor, to the region top when the mode is on.
			setCursor(0, 0);
			break;
		case 7:
			mAutoWrap = on;
			break;
		case 25:
			mCursorVisible = on;
			break;
		// 1048 uses the main save slot whichever screen is shown.
		case 1048:
			if (on)
				saveCursor(mSavedMain);
			else
				restoreCursor(mSavedMain);
			break;
		case 47:
		case 1047:
		case 1049:
			// Asking for the current screen does nothing, so repeating the switch clears nothing.
			if (on == mAltActive)
				break;
			if (on && m == 1049)
				saveCursor(mSavedMain);
			mAltActive = on;
			mScreen = on ? mAlt : mMain;
			// 1049 clears the alternate screen when entering it, 1047 clears it when leaving, and
			// 47 leaves it as it is.
			if (on && m == 1049 || !on && m == 1047)
				for (Row r : mAlt)
					r.clear(0, mCols, DEFAULT_STYLE);
			if (!on && m == 1049)
				restoreCursor(mSavedMain);
			mPendingWrap = false;
			break;
		}
	}

	private void sgr(int n) {
		// "CSI m" with no parameters resets the style.
		if (n == 0) {
			mStyle = DEFAULT_STYLE;
			return;
		}
		for (int i = 0; i < n; i++) {
			int p = mParams[i];
			if (p == 0)
				mStyle = DEFAULT_STYLE;
			else if (p == 1)
				mStyle |= ATTR_BOLD;
			else if (p == 4)
				mStyle |= ATTR_UNDERLINE;
			else if (p == 7)
				mStyle |= ATTR_INVERSE;
			else if (p == 8)
				mStyle |= ATTR_INVISIBLE;
			else if (p == 22)
				mStyle &= ~ATTR_BOLD;
			else if (p == 24)
				mStyle &= ~ATTR_UNDERLINE;
			else if (p == 27)
				mStyle &= ~ATTR_INVERSE;
			else if (p == 28)
				mStyle &= ~ATTR_INVISIBLE;
			else if (p >= 30 && p <= 37)
				setFg(p - 30);
			else if (p == 39)
				setFg(COLOR_DEFAULT);
			else if (p >= 40 && p <= 47)
				setBg(p - 40);
			else if (p == 49)
				setBg(COLOR_DEFAULT);
			else if (p >= 90 && p <= 97)
				setFg(p - 90 + 8);
			else if (p >= 100 && p <= 107)
				setBg(p - 100 + 8);
			else if ((p == 38 || p == 48) && i + 1 < n) {
				// 256 colours / true colour: only the first 16 indexes are kept
				if (mParams[i + 1] == 5 && i + 2 < n) {
					int idx = mParams[i + 2];
					if (idx < 16) {
						if (p == 38)
							setFg(idx);
						else
							setBg(idx);
					}
					i += 2;
				} else if (mParams[i + 1] == 2)
					i += 4;
				else
					i++;
			}
		}
	}

	private void setFg(int c) {
		// Replaces the low 5 bits, keeping the background and the attributes.
		mStyle = (mStyle & ~31) | c;
	}

	private void setBg(int c) {
		mStyle = (mStyle & ~(31 << 5)) | (c << 5);
	}

	private int eraseStyle() {
		// Erased cells keep the current background but get the default foreground and no
		// attributes.
		return COLOR_DEFAULT | (mStyle & (31 << 5));
	}

	// ---------------------------------------------------------------- screen operations

	private static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}

	private void setCursor(int col, int row) {
		if (mOriginMode)
			mCy = clamp(row + mTop, mTop, mBottom - 1);
		else
			mCy = clamp(row, 0, mRows - 1);
		mCx = clamp(col, 0, mCols - 1);
		mPendingWrap = false;
	}

	private void saveCursor(int[] s) {
		s[0] = mCx;
		s[1] = mCy;
		s[2] = mStyle;
		s[3] = mOriginMode ? 1 : 0;
		s[4] = (mG[0] ? 1 : 0) | (mG[1] ? 2 : 0);
		s[5] = mGl;
	}

	private void restoreCursor(int[] s) {
		// The restored position is clamped, since the screen may have shrunk since the save.
		mCx = Math.min(s[0], mCols - 1);
		mCy = Math.min(s[1], mRows - 1);
		mStyle = s[2];
		mOriginMode = s[3] != 0;
		mG[0] = (s[4] & 1) != 0;
		mG[1] = (s[4] & 2) != 0;
		mGl = s[5];
		mPendingWrap = false;
	}

	private void print(int c) {
		// With line drawing active, 0x5f..0x7e index the table at c - 0x5f; for example, 0x71
		// gives index 18.
		if (mG[mGl] && c >= 0x5f && c <= 0x7e)
			c = LINE_DRAWING.charAt(c - 0x5f);
		// Writing the last column only sets mPendingWrap; the next printed character wraps first
		// and marks the row as wrapped.
		if (mPendingWrap && mAutoWrap) {
			mScreen[mCy].wrapped = true;
			lineFeed();
			mCx = 0;
		}
		mPendingWrap = false;
		Row r = mScreen[mCy];
		// Insert mode shifts the row right by one and loses the last cell; at the last column
		// nothing shifts.
		if (mInsertMode && mCx < mCols - 1) {
			System.arraycopy(r.chars, mCx, r.chars, mCx + 1, mCols - mCx - 1);
			System.arraycopy(r.styles, mCx, r.styles, mCx + 1, mCols - mCx - 1);
		}
		r.chars[mCx] = c;
		r.styles[mCx] = mStyle;
		if (mCx == mCols - 1)
			mPendingWrap = true;
		else
			mCx++;
	}

	private void tab(int count) {
		// Each step moves to the next stop, or to the last column if no stop is left.
		while (count-- > 0 && mCx < mCols - 1)
			do
				mCx++;
			while (mCx < mCols - 1 && !mTabs[mCx]);
		mPendingWrap = false;
	}

	private void lineFeed() {
		mPendingWrap = false;
		// At the region bottom the region scrolls; below the region the cursor moves down until
		// the last row and then stays put.
		if (mCy == mBottom - 1)
			scrollUpRegion(mTop, mBottom, 1, true);
		else if (mCy < mRows - 1)
			mCy++;
	}

	private void reverseIndex() {
		mPendingWrap = false;
		// At the region top the region scrolls down; elsewhere the cursor moves up until row 0.
		if (mCy == mTop)
			scrollDown(mTop, mBottom, 1);
		else if (mCy > 0)
			mCy--;
	}

	/** Rows [top,bottom) move up by n; the top ones go to the history when the whole main screen scrolls. */
	private void scrollUpRegion(int top, int bottom, int n, boolean toHistory) {
		n = Math.min(n, bottom - top);
		// History is kept only when the main screen scrolls as a whole; other scrolls rotate the
		// top row to the bottom and blank it.
		boolean save = toHistory && !mAltActive && top == 0 && bottom == mRows;
		for (int k = 0; k < n; k++) {
			Row first = mScreen[top];
			System.arraycopy(mScreen, top + 1, mScreen, top, bottom - top - 1);
			Row blank;
			if (save) {
				addHistory(first);
				// A new Row is needed because the old one now belongs to the history.
				blank = new Row(mCols, eraseStyle());
			} else {
				blank = first;
				blank.clear(0, mCols, eraseStyle());
				blank.wrapped = false;
			}
			mScreen[bottom - 1] = blank;
		}
	}

	private void scrollDown(int top, int bottom, int n) {
		n = Math.min(n, bottom - top);
		for (int k = 0; k < n; k++) {
			Row last = mScreen[bottom - 1];
			System.arraycopy(mScreen, top, mScreen, top + 1, bottom - top - 1);
			last.clear(0, mCols, eraseStyle());
			last.wrapped = false;
			mScreen[top] = last;
		}
	}

	private void addHistory(Row r) {
		if (mMaxHistory <= 0)
			return;
		// A full buffer under the maximum doubles (256 to 512, capped at mMaxHistory), copying the
		// ring in order so it starts at index 0.
		if (mHistCount == mHist.length && mHist.length < mMaxHistory) {
			Row[] h = new Row[Math.min(mMaxHistory, mHist.length * 2)];
			for (int i = 0; i < mHistCount; i++)
				h[i] = mHist[(mHistStart + i) % mHist.length];
			mHist = h;
			mHistStart = 0;
		}
		if (mHistCount < mHist.length) {
			mHist[(mHistStart + mHistCount) % mHist.length] = r;
			mHistCount++;
		} else {
			mHist[mHistStart] = r;
			mHistStart = (mHistStart + 1) % mHist.length;
		}
	}

	private void eraseDisplay(int mode) {
		int st = eraseStyle();
		if (mode == 0) {
			mScreen[mCy].clear(mCx, mCols, st);
			for (int i = mCy + 1; i < mRows; i++)
				mScreen[i].clear(0, mCols, st);
		} else if (mode == 1) {
			for (int i = 0; i < mCy; i++)
				mScreen[i].clear(0, mCols, st);
			mScreen[mCy].clear(0, Math.min(mCx + 1, mCols), st);
		} else {
			for (int i = 0; i < mRows; i++) {
				mScreen[i].clear(0, mCols, st);
				mScreen[i].wrapped = false;
			}
			// Mode 3 also empties the history by resetting its count.
			if (mode == 3) {
				mHistStart = mHistCount = 0;
			}
		}
	}

	private void eraseLine(int mode) {
		Row r = mScreen[mCy];
		int st = eraseStyle();
		if (mode == 0)
			r.clear(mCx, mCols, st);
		else if (mode == 1)
			r.clear(0, Math.min(mCx + 1, mCols), st);
		else
			r.clear(0, mCols, st);
		// An erased line no longer runs on into the next one.
		r.wrapped = false;
	}

	private void alignmentTest() {
		for (Row r : mScreen)
			for (int i = 0; i < mCols; i++) {
				r.chars[i] = 'E';
				r.styles[i] = DEFAULT_STYLE;
			}
		setCursor(0, 0);
	}

	/** Answer to the process (DSR, DA). */
	protected void respond(String answer) {
		// Without a shell, replies are skipped.
		if (mShell == null)
			return;
		try {
			// Replies are plain ASCII escape sequences.
			mShell.write(answer.getBytes("US-ASCII"));
		} catch (IOException e) {
			// the process has ended: nobody asks any more
		}
	}
}

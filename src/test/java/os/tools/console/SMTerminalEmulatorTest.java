/*
 * Feeds byte streams straight into SMTerminalEmulator and checks its cell grid, styles, cursor,
 * scrollback and replies. The Emu subclass collects what respond would send back, and its out
 * helper encodes text as UTF-8 and passes it to append in one call. Each test builds a new
 * emulator with its own columns, rows, history size and tty flag, so no state carries over between
 * tests.
 */
package os.tools.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import app.terminal.config.international;
import os.tools.console.smemulatorview.SMTerminalEmulator;

public class SMTerminalEmulatorTest {

	/**
	 * RED and GREEN are palette indices as returned by getForeground and getBackground.
	 */
	static final int RED = 1, GREEN = 2, DEF = SMTerminalEmulator.COLOR_DEFAULT;

	/** An emulator that keeps its answers instead of writing them to a process. */
	static class Emu extends SMTerminalEmulator {
		final StringBuilder answers = new StringBuilder();

		Emu(int cols, int rows, int history, boolean tty) {
			super(null, cols, rows, international.terminalDefault, history, tty);
			// Turns UTF-8 decoding on so that it matches the encoding used by out.
			setDefaultUTF8Mode(true);
		}

		@Override
		protected void respond(String answer) {
			answers.append(answer);
		}

		Emu out(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			append(b, 0, b.length);
			return this;
		}
	}

	@Test
	public void colouredOutputLandsInCells() {
		Emu e = new Emu(20, 5, 100, true);
		// "1;42" sets bold and a green background in one sequence, and 94 selects bright blue,
		// which reads back as index 12 (94 - 90 + 8).
		e.out("\033[31mred\033[0m plain\r\n\033[1;42mX\033[94mY");
		assertEquals("red plain", e.getRowText(0));
		assertEquals(RED, SMTerminalEmulator.getForeground(e.getStyle(0, 0)));
		assertEquals(DEF, SMTerminalEmulator.getForeground(e.getStyle(0, 4)));
		int x = e.getStyle(1, 0);
		assertEquals('X', e.getChar(1, 0));
		assertEquals(GREEN, SMTerminalEmulator.getBackground(x));
		assertTrue((x & SMTerminalEmulator.ATTR_BOLD) != 0);
		assertEquals(12, SMTerminalEmulator.getForeground(e.getStyle(1, 1)));
		// After X and Y have been written on row 1, the cursor is at column 2.
		assertEquals(1, e.getCursorRow());
		assertEquals(2, e.getCursorCol());
	}

	@Test
	public void cursorMovesAndErases() {
		Emu e = new Emu(10, 4, 0, true);
		// Moving back 3 from column 6 lands on column 3, and erase to end of line removes "def".
		e.out("abcdef\033[3D\033[K");
		assertEquals("abc", e.getRowText(0));
		// "3;5H" is one-based, so Z goes to row 2, column 4, and the cursor then stands at column
		// 5; up one and left two put Q at row 1, column 3.
		e.out("\033[3;5HZ\033[A\033[2DQ");
		assertEquals('Z', e.getChar(2, 4));
		assertEquals('Q', e.getChar(1, 3));
		// Inserting two blanks at column 1 shifts "bc" right, and the delete that follows pulls it
		// back by one.
		e.out("\033[1;2H\033[2@");
		assertEquals("a  bc", e.getRowText(0));
		e.out("\033[P");
		assertEquals("a bc", e.getRowText(0));
		e.out("\033[2J");
		assertEquals("", e.getRowText(0));
		assertEquals("", e.getRowText(2));
	}

	@Test
	public void sequencesAndUtf8SplitAcrossWrites() {
		Emu e = new Emu(10, 2, 0, true);
		byte[] b = "\033[32mé€".getBytes(StandardCharsets.UTF_8);
		// Passing one byte per call checks that a partial escape sequence or a partial UTF-8
		// character is held over to the next append.
		for (int i = 0; i < b.length; i++)
			e.append(b, i, 1);
		assertEquals("é€", e.getRowText(0));
		assertEquals(GREEN, SMTerminalEmulator.getForeground(e.getStyle(0, 1)));
		// output taken up in the middle of a character: the stray byte is dropped
		e.out("\r\n");
		e.append(new byte[] { (byte) 0xac, 'o', 'k' }, 0, 3);
		assertEquals("ok", e.getRowText(1));
	}

	@Test
	public void utf8SwitchedOffUsesTheCharset() {
		Emu e = new Emu(10, 2, 0, true);
		e.setUTF8Mode(false);
		// With UTF-8 off, byte 0xe9 goes through the emulator's charset and shows as é.
		e.append(new byte[] { 'a', (byte) 0xe9 }, 0, 2);
		assertEquals("a\u00e9", e.getRowText(0));
	}

	@Test
	public void historyWrapAndTranscript() {
		Emu e = new Emu(5, 3, 2, true);
		// With 5 columns, 3 rows and 2 history rows, "abcdefg" wraps to "abcde" and "fg"; "4"
		// stays on screen, "2" and "3" go to history, and "1" is dropped once history is full.
		e.out("1\r\n2\r\n3\r\n4\r\nabcdefg");
		assertEquals(2, e.getActiveTranscriptRows());
		assertEquals("3", e.getRowText(-1));
		assertEquals("abcde", e.getRowText(1));
		assertEquals("fg", e.getRowText(2));
		// The transcript joins the wrapped row back into one line.
		assertEquals("2\n3\n4\nabcdefg", e.getTranscriptText());
		e.reset();
		assertEquals(0, e.getActiveTranscriptRows());
	}

	@Test
	public void scrollRegionKeepsHistoryAndAltScreenRestores() {
		Emu e = new Emu(10, 4, 10, true);
		// With the scroll region set to rows 2 to 3 (one-based), the line feeds scroll only that
		// region, so "a" is lost instead of going to history and "top" stays in place.
		e.out("top\r\n\033[2;3r\033[3;1Ha\r\nb\r\nc");
		assertEquals(0, e.getActiveTranscriptRows());
		assertEquals("top", e.getRowText(0));
		assertEquals("b", e.getRowText(1));
		assertEquals("c", e.getRowText(2));
		// "\033[r" resets the region to the full screen; ?1049h switches to the alternate screen,
		// and ?1049l brings back the main one with "top" still on it.
		e.out("\033[r\033[?1049hALT");
		assertEquals("ALT", e.getRowText(0));
		e.out("\033[?1049l");
		assertEquals("top", e.getRowText(0));
	}

	@Test
	public void repliesAndNoTtyNewline() {
		Emu e = new Emu(10, 5, 0, true);
		// The cursor position report gives the one-based 3;4 just set, and the device attributes
		// reply follows it.
		e.out("\033[3;4H\033[6n\033[c");
		assertEquals("\033[3;4R\033[?1;2c", e.answers.toString());
		// When tty is false a bare LF also returns to column 0, so "cd" starts at the left edge of
		// row 1.
		Emu bg = new Emu(10, 3, 0, false);
		bg.out("ab\ncd");
		assertEquals("cd", bg.getRowText(1));
	}

	@Test
	public void resizeMovesRowsAboveTheCursorToHistory() {
		Emu e = new Emu(10, 4, 10, true);
		// The cursor is on row 3 of 4; shrinking to 2 rows moves "1" and "2" into history, so the
		// cursor row shows as row 1 and row 0 holds "3".
		e.out("1\r\n2\r\n3\r\n4");
		e.updateSize(6, 2);
		assertEquals(2, e.getActiveTranscriptRows());
		assertEquals("3", e.getRowText(0));
		assertEquals(1, e.getCursorRow());
		assertEquals(6, e.getColumns());
	}
}

/*
 * Checks how TermKeyListener turns keys into the bytes a terminal expects: keyDown returns
 * sequences for special keys, and charToBytes applies any pending Ctrl or Alt to a typed
 * character. It also checks the sticky modifier states and the notifications sent to a registered
 * listener whenever the Ctrl status changes.
 */
package os.tools.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import os.tools.console.smemulatorview.TermKeyListener;
import os.tools.console.smemulatorview.TermKeyListener.kStatusListener.kStatus;

public class TermKeyListenerTest {

	private static byte[] b(String s) {
		return s.getBytes();
	}

	@Test
	public void specialKeysGiveTerminalSequences() {
		TermKeyListener k = new TermKeyListener();
		assertArrayEquals(b("\033[A"), k.keyDown(KeyEvent.KEYCODE_DPAD_UP, null, false));
		// With the third argument true, arrow keys use the ESC O prefix instead of ESC [.
		assertArrayEquals(b("\033OD"), k.keyDown(KeyEvent.KEYCODE_DPAD_LEFT, null, true));
		assertArrayEquals(b("\177"), k.keyDown(KeyEvent.KEYCODE_DEL, null, false));
		assertArrayEquals(b("\r"), k.keyDown(KeyEvent.KEYCODE_ENTER, null, false));
		assertArrayEquals(b("\033OP"), k.keyDown(KeyEvent.KEYCODE_F1, null, false));
		assertArrayEquals(b("\033[24~"), k.keyDown(KeyEvent.KEYCODE_F12, null, false));
		assertArrayEquals(b("\033[3~"), k.keyDown(KeyEvent.KEYCODE_FORWARD_DEL, null, false));
	}

	@Test
	public void stickyCtrlAndAlt() {
		TermKeyListener k = new TermKeyListener();
		final List<kStatus> seen = new ArrayList<kStatus>();
		k.setControlListener(new TermKeyListener.kStatusListener() {
			@Override
			public void onChange(kStatus status) {
				seen.add(status);
			}
		});
		// A single Ctrl press applies to the next character only: 'c' becomes 3, and the next 'c'
		// is plain.
		k.keyDown(KeyEvent.KEYCODE_CTRL_LEFT, null, false);
		assertArrayEquals(new byte[] { 3 }, k.charToBytes('c', false, false));
		assertArrayEquals(b("c"), k.charToBytes('c', false, false));
		// pressed twice: locked until pressed again
		k.toggleControl();
		k.toggleControl();
		// While locked, each character maps to its control code: space gives 0 and '[' gives 27.
		assertArrayEquals(new byte[] { 0 }, k.charToBytes(' ', false, false));
		assertArrayEquals(new byte[] { 27 }, k.charToBytes('[', false, false));
		k.toggleControl();
		assertEquals(kStatus.UNPRESSED, k.getControlStatus());
		// Every Ctrl status change in this sequence is reported, six in all, and the fifth one is
		// the lock.
		assertEquals(6, seen.size());
		assertEquals(kStatus.LOCKED, seen.get(4));
		k.toggleAlt();
		assertArrayEquals(b("\033x"), k.charToBytes('x', false, false));
		// Alt is used up by 'x', so 'é' afterwards comes out as its plain UTF-8 bytes.
		assertArrayEquals("é".getBytes(java.nio.charset.StandardCharsets.UTF_8), k.charToBytes('é', false, false));
	}
}

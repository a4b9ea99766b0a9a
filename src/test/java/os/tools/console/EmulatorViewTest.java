/*
 * Checks, under Robolectric, that EmulatorView gives an attached SMTerminalEmulator its own size
 * in character cells on layout, and then draws the emulator's cells as coloured text runs. A
 * recording canvas keeps each drawText call with its paint colour, so after escape sequences are
 * fed into the emulator the test can find a word and compare its colour with a palette entry.
 */
package os.tools.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.terminal.config.international;
import os.tools.console.smemulatorview.SMTerminalEmulator;

@RunWith(RobolectricTestRunner.class)
public class EmulatorViewTest {

	/** Keeps the text runs drawn, with their colour. */
	static class RecordingCanvas extends Canvas {
		/**
		 * Kept in step with colors: index i in both lists belongs to the same drawText call, which
		 * is how a word is paired with its colour.
		 */
		final List<String> texts = new ArrayList<String>();
		final List<Integer> colors = new ArrayList<Integer>();

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// Trimmed so that a run padded with blank cells still matches the bare word.
			texts.add(text.trim());
			colors.add(paint.getColor());
		}
	}

	@Test
	public void drawsTheEmulatorScreenWithItsColours() {
		EmulatorView v = new EmulatorView(RuntimeEnvironment.getApplication(), null);
		SMTerminalEmulator te = new SMTerminalEmulator(null, 80, 24, international.terminalDefault, 100, true);
		v.attachEmulator(te, null);
		v.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 600, 400);
		// the emulator takes the view's size in characters
		assertEquals(v.getCols(), te.getColumns());
		assertEquals(v.getRows(), te.getRows());

		// SGR 31 turns the foreground red and 0 resets it, so "ok" gets the default colour; 44
		// sets a blue background, and CR LF puts "blue" on row 1.
		byte[] out = "\033[31mred\033[0m ok\r\n\033[44mblue".getBytes();
		te.append(out, 0, out.length);
		RecordingCanvas c = new RecordingCanvas();
		v.draw(c);
		int red = c.texts.indexOf("red");
		assertTrue(c.texts.toString(), red >= 0);
		// Palette entry 1 is the red foreground, and "ok" after the reset uses entry 16.
		assertEquals(EmulatorView.PALETTE[1], (int) c.colors.get(red));
		assertEquals(EmulatorView.PALETTE[16], (int) c.colors.get(c.texts.indexOf("ok")));
		assertTrue(c.texts.contains("blue"));
		// The blue background is checked through cellColors element 1 for row 1, column 0, rather
		// than through the canvas.
		assertEquals(EmulatorView.PALETTE[4], EmulatorView.cellColors(te.getStyle(1, 0))[1]);
		assertTrue("transcript", v.getTranscriptText().startsWith("red ok\nblue"));
	}
}

package app.terminal.config;

import java.nio.charset.Charset;

/**
 * Character set setup of a terminal: the 8-bit charset used to decode output bytes when UTF-8 is
 * off. terminalDefault is the one every new emulator gets.
 */
public class international {
	public static final international terminalDefault = new international("ISO-8859-1");

	private final Charset charset;
	// byte (0x80..0xff) to code point, built once for the charset
	private final int[] highTable = new int[128];

	public international(String charsetName) {
		charset = Charset.forName(charsetName);
		byte[] b = new byte[1];
		for (int i = 0; i < 128; i++) {
			b[0] = (byte) (i + 128);
			String s = new String(b, charset);
			highTable[i] = s.length() > 0 ? s.codePointAt(0) : 0xfffd;
		}
	}

	public Charset getCharset() {
		return charset;
	}

	/** Code point of one byte when UTF-8 decoding is off. */
	public int decode8bit(int b) {
		b &= 0xff;
		return b < 128 ? b : highTable[b - 128];
	}
}

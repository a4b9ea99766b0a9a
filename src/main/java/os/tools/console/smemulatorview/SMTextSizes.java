package os.tools.console.smemulatorview;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

/**
 * Font size helpers shared by the console view, the font selector and the preferences.
 */
public class SMTextSizes {
	/** Sizes offered by the font selector. */
	public static final int[] SIZES = {6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 18, 20, 24, 28, 32};

	/** Text size in pixels of a console font size (given in dip). */
	public static float toPixels(DisplayMetrics metrics, int fontSize) {
		return fontSize * metrics.density;
	}

	/** Paint the console draws with, at a size in pixels. */
	public static Paint newPaint(float pixels) {
		Paint p = new Paint();
		p.setTypeface(Typeface.MONOSPACE);
		p.setAntiAlias(true);
		p.setTextSize(pixels);
		return p;
	}

	/** Width in pixels of one character cell. */
	public static float charWidth(Paint p) {
		float w = p.measureText("X");
		return w > 0 ? w : Math.max(1f, p.getTextSize() * 0.6f);
	}

	/** Columns that fit the portrait width (the smaller display side) at this font size. */
	public static int getColsForFont(Context context, int fontSize) {
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		int width = Math.min(m.widthPixels, m.heightPixels);
		float cw = charWidth(newPaint(toPixels(m, fontSize)));
		return Math.max(1, (int) (width / cw));
	}

	/** Text inside the "Font size ( ... )" title, e.g. "11, 54 cols" or "11, 54 cols, custom 15". */
	public static String composeFSInfo(int fontSize, int cols, int customFontSize) {
		String s = fontSize + ", " + cols + " cols";
		if (customFontSize > 0)
			s += ", custom " + customFontSize;
		return s;
	}
}

package os.tools.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import os.tools.main.SManagerApp;
import os.tools.manager.Preferences;

/**
 * Icons: resource bitmaps (cached), greyed and link-marked copies, and square icons scaled to the
 * browser's zoom.
 */
public class Bitmaps {

	/** Icon sizes in dip at zoom 0. */
	public enum Sizes {
		DPI16(16), DPI32(32);

		final int dip;

		Sizes(int dip) {
			this.dip = dip;
		}
	}

	private static final SparseArray<Bitmap> resources = new SparseArray<Bitmap>();
	private static final SparseArray<Bitmap> grayedResources = new SparseArray<Bitmap>();

	private static Context getContext() {
		return SManagerApp.getContext();
	}

	public static Bitmap getBitmapResource(int id) {
		synchronized (resources) {
			Bitmap b = resources.get(id);
			if (b == null) {
				b = BitmapFactory.decodeResource(getContext().getResources(), id);
				if (b == null) {
					// not a bitmap file, e.g. an xml drawable
					b = drawableToBitmap(getContext().getResources().getDrawable(id));
				}
				resources.put(id, b);
			}
			return b;
		}
	}

	public static Bitmap getBitmapGrayedResource(int id) {
		synchronized (grayedResources) {
			Bitmap b = grayedResources.get(id);
			if (b == null) {
				Bitmap src = getBitmapResource(id);
				b = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(0);
				Paint paint = new Paint();
				paint.setColorFilter(new ColorMatrixColorFilter(cm));
				paint.setAlpha(128);
				new Canvas(b).drawBitmap(src, 0, 0, paint);
				grayedResources.put(id, b);
			}
			return b;
		}
	}

	/**
	 * A copy of the icon with a small arrow in its lower left corner.
	 */
	public static Bitmap convertToLink(Bitmap icon) {
		Bitmap b = icon.copy(Bitmap.Config.ARGB_8888, true);
		int w = b.getWidth();
		int h = b.getHeight();
		int s = Math.max(3, Math.min(w, h) * 2 / 5);
		Canvas c = new Canvas(b);
		Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
		box.setColor(Color.WHITE);
		c.drawRect(0, h - s, s, h, box);
		Paint arrow = new Paint(Paint.ANTI_ALIAS_FLAG);
		arrow.setColor(Color.BLACK);
		arrow.setStyle(Paint.Style.STROKE);
		arrow.setStrokeWidth(Math.max(1, s / 8f));
		float m = s / 5f;
		// a bent arrow pointing up and right
		Path p = new Path();
		p.moveTo(m, h - m);
		p.quadTo(m, h - s + 2 * m, s - m, h - s + m);
		p.moveTo(s - 2.5f * m, h - s + m);
		p.lineTo(s - m, h - s + m);
		p.lineTo(s - m, h - s + 2.5f * m);
		c.drawPath(p, arrow);
		return b;
	}

	public static int getPxSize(Sizes size) {
		return Misc.getDipToPixel(getContext(), size.dip);
	}

	/**
	 * Size at a browser zoom step (-20..99): each step adds 1/32 of the base size.
	 */
	public static int getPxSize(Sizes size, int zoom) {
		return Math.max(1, Misc.getDipToPixel(getContext(), size.dip * (32 + zoom) / 32));
	}

	public static int getZoomPxSize(Sizes size) {
		return getPxSize(size, Preferences.getBrowserZoom());
	}

	public static Bitmap getZoomSquaredBitmap(Bitmap b, Sizes size) {
		return getSquaredBitmap(b, getZoomPxSize(size));
	}

	public static Bitmap getZoomSquaredBitmapResource(int id, Sizes size) {
		return getZoomSquaredBitmap(getBitmapResource(id), size);
	}

	/**
	 * The bitmap scaled to fit a px square, centred, keeping its proportions.
	 */
	public static Bitmap getSquaredBitmap(Bitmap b, int px) {
		Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
		int w = b.getWidth();
		int h = b.getHeight();
		if (w <= 0 || h <= 0) {
			return out;
		}
		int dw = w >= h ? px : w * px / h;
		int dh = h >= w ? px : h * px / w;
		Rect dst = new Rect((px - dw) / 2, (px - dh) / 2, (px - dw) / 2 + dw, (px - dh) / 2 + dh);
		new Canvas(out).drawBitmap(b, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	public static Bitmap drawableToBitmap(Drawable d) {
		if (d instanceof BitmapDrawable) {
			return ((BitmapDrawable) d).getBitmap();
		}
		int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : getPxSize(Sizes.DPI32);
		int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : getPxSize(Sizes.DPI32);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		d.setBounds(0, 0, w, h);
		d.draw(c);
		return b;
	}

	/**
	 * Decodes an image file at about px pixels (sampled down while reading) and squares it. Null
	 * when the file is not an image.
	 */
	public static Bitmap decodeSquaredSampledBitmap(String path, int px) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= px && opts.outHeight / (sample * 2) >= px) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap b = BitmapFactory.decodeFile(path, opts);
		if (b == null) {
			return null;
		}
		return getSquaredBitmap(b, px);
	}

	/**
	 * A copy of base with over drawn centred on it.
	 */
	public static Bitmap overlay(Bitmap base, Bitmap over) {
		Bitmap out = base.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(out).drawBitmap(over, (out.getWidth() - over.getWidth()) / 2f, (out.getHeight() - over.getHeight()) / 2f, null);
		return out;
	}
}

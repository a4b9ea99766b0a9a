/*
 * A compound view that inflates R.layout.scriptoption into itself and exposes its text and icon
 * children, with icons that can be shown greyed out for disabled options.
 */
package os.tools.manager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import os.tools.scriptmanager.R;
import os.tools.utils.Bitmaps;

public class scriptOption extends LinearLayout {

	TextView text;
	ImageView icon;

	public scriptOption(Context context) {
		super(context);
		init(context);
	}

	public void setImageResource(int drawable, boolean enable) {
		setImageViewIcon(icon, drawable, enable);
	}

	public void setText(int text) {
		this.text.setText(text);
	}

	public void setTextVisibility(int visibility) {
		this.text.setVisibility(visibility);
	}

	/**
	 * Both constructors call this; because the layout is attached to this view, the text and icon
	 * fields are looked up among its own children.
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.scriptoption, this);
		text = (TextView) v.findViewById(R.id.text);

		icon = (ImageView) v.findViewById(R.id.icon);

	}

	public scriptOption(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Static so other code can grey any ImageView the same way: when enabled the resource is shown
	 * directly, and when disabled a grayed bitmap built from the same drawable id is shown.
	 */
	public static void setImageViewIcon(ImageView iv, int drawable, boolean enable) {
		if (enable)
			iv.setImageResource(drawable);
		else {
			iv.setImageBitmap(Bitmaps.getBitmapGrayedResource(drawable));
		}
	}
}

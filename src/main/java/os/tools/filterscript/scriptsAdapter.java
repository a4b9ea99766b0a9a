/*
 * Builds list rows for configScript records, showing each alias, with a trailing slash and bold
 * type for folders, and keeps one selected position painted with a solid background.
 */
package os.tools.filterscript;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of scripts and favorites folders: the alias (a folder ends in "/"), and a mark on the
 * selected row.
 */
public class scriptsAdapter extends ArrayAdapter<configScript> {
	private final int textId;
	/**
	 * A position in this adapter's array. setSelected turns any position at or past getCount into
	 * -1 and redraws.
	 */
	private int selected=-1;

	public scriptsAdapter(Context context,int layout,int textId,configScript[] scripts) {
		super(context, layout, textId, scripts);
		this.textId=textId;
	}

	/** The selected row, -1 for none. */
	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected=(selected<getCount())?selected:-1;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter fills the text view from toString; the alias text replaces it. The
		// background is set on every call because recycled rows keep their old color.
		View row=super.getView(position, convertView, parent);
		configScript script=getItem(position);
		TextView text=(TextView) row.findViewById(textId);
		text.setText(script.getIsDirectory()?script.getAlias()+"/":script.getAlias());
		text.setTypeface(null, script.getIsDirectory()?Typeface.BOLD:Typeface.NORMAL);
		row.setBackgroundColor(position==selected?0xff3060a0:Color.TRANSPARENT);
		return row;
	}
}

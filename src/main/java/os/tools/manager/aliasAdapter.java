package os.tools.manager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * The aliases of one file in scriptDialog; the row of the alias being edited is highlighted.
 */
public class aliasAdapter extends ArrayAdapter<String> {
	private int selected = -1;

	public aliasAdapter(Context context, int textViewResourceId, String[] aliases) {
		super(context, textViewResourceId, aliases);
	}

	/**
	 * -1 highlights nothing.
	 */
	public void setSelected(int pos) {
		selected = pos;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		v.setBackgroundColor(position == selected ? Color.DKGRAY : Color.TRANSPARENT);
		return v;
	}
}

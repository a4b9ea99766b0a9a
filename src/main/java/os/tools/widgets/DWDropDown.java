/*
 * A TextView that stands in for a spinner: it keeps its own list and chosen index, shows that
 * item's string form as its text, and on each click builds a fresh modal popup list anchored below
 * itself.
 */
package os.tools.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down field: shows the chosen item and opens the list under itself on a click. The
 * chosen position is set before the item listener is called.
 */
public class DWDropDown extends TextView implements View.OnClickListener {
	private List items = new ArrayList();
	/**
	 * -1 means nothing chosen; the text is then empty.
	 */
	private int selected = -1;
	private AdapterView.OnItemClickListener listener;
	private ListPopupWindow popup;

	public DWDropDown(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setOnClickListener(this);
		if (getBackground() == null)
			setBackgroundResource(android.R.drawable.btn_dropdown);
	}

	public void setItems(List items) {
		this.items = items;
		// A chosen index past the new list's end is reset to none; for example, index 4 with a
		// three-item list becomes -1.
		if (selected >= items.size())
			selected = -1;
		showSelected();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}

	public int getSelectedPosition() {
		return selected;
	}

	public void setSelectedPosition(int position) {
		selected = position;
		showSelected();
	}

	private void showSelected() {
		setText(selected >= 0 && selected < items.size() ? String.valueOf(items.get(selected)) : "");
	}

	@Override
	public void onClick(View v) {
		popup = new ListPopupWindow(getContext());
		popup.setAnchorView(this);
		popup.setModal(true);
		// The adapter gets a copy of the items as an array, so a later setItems does not change a
		// popup already open.
		popup.setAdapter(new ArrayAdapter<Object>(getContext(), android.R.layout.simple_list_item_1, items.toArray()));
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is stored before the listener runs, and the listener gets this
				// drop-down as its view, not the tapped row.
				setSelectedPosition(position);
				popup.dismiss();
				if (listener != null)
					listener.onItemClick(parent, DWDropDown.this, position, id);
			}
		});
		popup.show();
		// Selection is set only after show, because the popup's list view exists only once it is
		// shown.
		if (selected >= 0 && popup.getListView() != null)
			popup.setSelection(selected);
	}
}

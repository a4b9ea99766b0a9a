/*
 * A dialog that inflates its own layout in the constructor and sends every findViewById to that
 * tree, so the setters can fill in the title, message, list, buttons, custom view and minimum
 * sizes before the dialog is shown. Most setters show the part they fill in and raise mMinWidthPX
 * from measured text or view widths. onCreate then sets the content view, chooses backgrounds
 * below ICS, and fixes the final width from the screen size and that minimum. Button clicks that
 * go through onClick call the stored listener and then dismiss. Most setters must run before the
 * first show, because onCreate reads showTitle, customView and the size fields.
 */
package os.tools.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import os.tools.scriptmanager.R;

public class floatingDialog extends Dialog implements View.OnClickListener {

	/**
	 * Tag for the warnings logged when a click arrives while the dialog is not showing.
	 */
	static final String LOG_TAG = floatingDialog.class.getName();

	private TextView title = null;
	private TextView message = null;
	private ListView items = null;
	private LinearLayout buttonPanel = null;

	/**
	 * Set by either setTitle; on ICS and later, onCreate requests FEATURE_NO_TITLE only while this
	 * is false, so a title must be set before the first show.
	 */
	private boolean showTitle = false;

	/**
	 * Positive, negative and neutral listeners, looked up by button id in onClick; null means that
	 * button only dismisses.
	 */
	DialogInterface.OnClickListener listener1 = null;
	DialogInterface.OnClickListener listener2 = null;
	DialogInterface.OnClickListener listener3 = null;
	/**
	 * Stored by setView and attached to the scroll panel only inside onCreate.
	 */
	private View customView = null;
	/**
	 * Starting width floor in dip, converted to pixels in the constructor.
	 */
	private static final float MIN_WIDTH = 140;
	/**
	 * Only raised through Math.max by titles, items, buttons and the setMinimumWidth methods until
	 * onCreate replaces it with the final clamped width.
	 */
	private int mMinWidthPX;
	/**
	 * -1 means no minimum; onCreate applies it only when it is above zero.
	 */
	private int mMinHeightPX;
	private View rootView;
	private Button btn1;
	private Button btn3;
	private Button btn2;

	public floatingDialog(Context context) {
		super(context, R.style.little_dialog);
		// Inflated with no parent ahead of setContentView, so the lookups below and all later
		// setters work before onCreate.
		rootView = getLayoutInflater().inflate(R.layout.floating_dialog, null);

		this.title = (TextView) findViewById(R.id.alertTitle);
		this.message = (TextView) findViewById(R.id.message);
		this.items = (ListView) findViewById(R.id.items);
		this.buttonPanel = (LinearLayout) findViewById(R.id.buttonPanel);
		// The panel and all three buttons start hidden; setButton shows them one by one.
		buttonPanel.setVisibility(View.GONE);
		btn1 = (Button) findViewById(android.R.id.button1);
		btn3 = (Button) findViewById(android.R.id.button3);
		btn2 = (Button) findViewById(android.R.id.button2);
		btn1.setVisibility(View.GONE);
		btn2.setVisibility(View.GONE);
		btn3.setVisibility(View.GONE);

		// For example, at a density of 2.0 the 140 dip floor becomes 280 px.
		mMinWidthPX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_WIDTH, getContext().getResources().getDisplayMetrics());
		mMinHeightPX = -1;

	}


	/**
	 * A question with OK and Cancel; OK runs action().
	 */
	public floatingDialog(Context context, int title, String message) {
		this(context);
		setTitle(title);
		setMessage(message);
		setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				action();
			}
		});
		setNegativeButton(R.string.cancel, null);
	}

	/**
	 * What OK does in a dialog made with a title and a message.
	 */
	protected void action() {
	}

	/**
	 * Tells the user that a command failed.
	 */
	protected static void failedCmd(Context context, String cmd) {
		Toast.makeText(context, context.getString(R.string.unablecompleteaction) + ": " + cmd, Toast.LENGTH_LONG).show();
	}

	@Override
	public View findViewById(int id) {
		// Searches the pre-inflated tree rather than the window, which lets lookups succeed before
		// the content view is set.
		return rootView.findViewById(id);
	}


	@Override
	public void setTitle(int title) {
		// Below ICS the layout's own R.id.titulo header is shown and the measured title text can
		// widen the dialog; on ICS and later the window title is used instead.
		this.showTitle = true;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			findViewById(R.id.titulo).setVisibility(View.VISIBLE);
			this.title.setText(title);
			mMinWidthPX=Math.max(mMinWidthPX, (int)this.title.getPaint().measureText(this.title.getText().toString()));
		} else
			super.setTitle(title);
	}

	@Override
	public void setTitle(CharSequence title) {
		this.showTitle = true;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			findViewById(R.id.titulo).setVisibility(View.VISIBLE);
			this.title.setText(title);
			mMinWidthPX=Math.max(mMinWidthPX, (int)this.title.getPaint().measureText(this.title.getText().toString()));
		} else
			super.setTitle(title);
	}

	/**
	 * Shows the R.id.mensaje container and returns this so calls can be chained.
	 */
	public floatingDialog setMessage(int mensaje) {
		findViewById(R.id.mensaje).setVisibility(View.VISIBLE);
		this.message.setText(mensaje);
		return this;
	}

	public floatingDialog setMessage(CharSequence mensaje) {
		findViewById(R.id.mensaje).setVisibility(View.VISIBLE);
		this.message.setText(mensaje);
		return this;
	}

	public void setItemEnabled(int which, boolean enable) {
		// Works only after setItems or setItemsLarge installed a MyArrayAdapter, since the adapter
		// is cast; the new colour appears the next time getView runs, for example after
		// invalidateViews.
		MyArrayAdapter ad=(MyArrayAdapter)this.items.getAdapter();
		ad.setEnabled(which, enable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, which is why the title decision
		// is made here.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !showTitle)
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(rootView);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			View root=findViewById(R.id.root_view);
			// Below ICS, a shown title gets its own title drawable and the root a bottom-rounded
			// one; with no title the root is fully rounded.
			int resource=findViewById(R.id.titulo).getVisibility()!=View.GONE?R.drawable.dialog_floating_bottom_rounded:R.drawable.dialog_floating_full_rounded;
			if(findViewById(R.id.titulo).getVisibility()!=View.GONE)
				findViewById(R.id.titulo).setBackgroundResource(R.drawable.dialog_floating_title);
			root.setBackgroundResource(resource);
		}
		View sizecontroller=findViewById(R.id.sizecontroler);
		int scrWidth=((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		int scrHeigth=((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		// Portrait uses two thirds of the screen width and landscape half of it, e.g. 720 px wide
		// portrait gives 480 and 1280 px wide landscape gives 640, then the collected minimum can
		// raise it.
		int miAlto=Math.max(mMinWidthPX,scrHeigth>scrWidth?scrWidth*2/3:scrWidth>>1);
		int max_width=Misc.getPixelToDip(getContext(), scrWidth);
		// The width is capped at the screen width less 40 dip, worked out in dip and converted
		// back to pixels.
		max_width=max_width-40;
		int max_width_px=Misc.getDipToPixel(getContext(), max_width);
		miAlto = Math.min(miAlto, max_width_px);
		// The final width replaces the running minimum, so the custom view sizing below and
		// getMinWidthPX both see it.
		mMinWidthPX=miAlto;
		sizecontroller.setMinimumWidth(miAlto);

		// The requested minimum covers the content only. The title and button panel heights,
		// measured at their natural size, are added on top when they are shown.
		if(mMinHeightPX>0) {
			View root = findViewById(R.id.root_view);
			// For example, a requested 200 px with a 48 px title and a 60 px button panel gives a
			// root minimum of 308 px.
			int height = mMinHeightPX;
			View titulo = findViewById(R.id.titulo);
			titulo.measure(0, 0);
			if(titulo.getVisibility()!=View.GONE)
				height += titulo.getMeasuredHeight();
			View botones = findViewById(R.id.buttonPanel);
			botones.measure(0, 0);
			if(botones.getVisibility()!=View.GONE)
				height += botones.getMeasuredHeight();
			root.measure(0, height);
			root.setMinimumHeight(height);
		}

		if(customView!=null) {
			ScrollView scroll=(ScrollView)findViewById(R.id.scrollcustomPanel);
			scroll.setVisibility(View.VISIBLE);
			// Left and top padding are each doubled to stand for both sides of the scroll panel.
			int sizex1 = scroll.getPaddingLeft() * 2;
			int sizey1 = scroll.getPaddingTop() * 2;

			customView.measure(mMinWidthPX-sizex1,0);

			// The width is forced EXACTLY to the dialog width minus horizontal padding, so the
			// measured height reflects text wrapped at that width.
			int sizex = View.MeasureSpec.makeMeasureSpec(
					mMinWidthPX-sizex1,
					View.MeasureSpec.EXACTLY);
			customView.measure(sizex, ViewGroup.LayoutParams.WRAP_CONTENT);

			int width = customView.getMeasuredWidth();
			int height = customView.getMeasuredHeight();
			// The scroll panel is fixed at the custom view's measured height plus top and bottom
			// padding; the view itself fills the padded interior.
			scroll.addView(customView,ViewGroup.LayoutParams.MATCH_PARENT,height);
			scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height+sizey1));
		}

	}

	/**
	 * The boolean array becomes the adapter's per-row enabled flags, not checked states, and is
	 * kept by reference, so setItemEnabled writes into the caller's array.
	 */
	public void setItemsLarge(CharSequence[] items,
							  DialogInterface.OnClickListener listener,boolean[] check) {
		setItems(R.layout.floating_dialog_largeitem, items, listener,check, true);
	}

	public void setItems(CharSequence[] items,
						 DialogInterface.OnClickListener listener) {
		setItems(R.layout.floating_dialog_item, items, listener,null, true);
	}

	public void setItemsLarge(CharSequence[] items,
							  DialogInterface.OnClickListener listener) {
		setItems(R.layout.floating_dialog_largeitem, items, listener,null, true);
	}

	/**
	 * selfDismiss is true for plain lists and false for the choice lists, which stay open so the
	 * selection can change.
	 */
	private void setItems(int layout, CharSequence[] items,
						  final DialogInterface.OnClickListener listener,boolean enabled[], final boolean selfDismiss) {
		findViewById(R.id.items).setVisibility(View.VISIBLE);
		findViewById(R.id.contentPanel).setVisibility(View.VISIBLE);
		// One row is inflated only to borrow its TextView paint for measuring labels; it is never
		// shown.
		View v = getLayoutInflater().inflate(layout, null);
		TextView text = (TextView) v.findViewById(android.R.id.text1);
		// Each label's text width can raise the dialog minimum; an empty array leaves it
		// unchanged.
		for (int n = 0; n < items.length; n++) {
			this.mMinWidthPX = Math.max(this.mMinWidthPX,
					(int) text.getPaint().measureText(items[n].toString()));
		}

		MyArrayAdapter ad = new MyArrayAdapter(getContext(), layout, items,enabled);
		this.items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
									long id) {
				// A click that arrives after the dialog has closed is logged and dropped instead
				// of reaching the listener.
				if (!floatingDialog.this.isShowing()) {
					SMsg.w(LOG_TAG,
							"Dialog not showing, SKipping ClickEvent0");
				} else {
					// The listener is called without a null check, so callers of these list
					// setters must pass one.
					listener.onClick(floatingDialog.this, pos);
					if (selfDismiss)
						floatingDialog.this.dismiss();
				}
			}
		});
		this.items.setAdapter(ad);
	}

	public ListView getListView() {
		return items;
	}

	public void setSingleChoiceItems(CharSequence[] items, int i,
									 DialogInterface.OnClickListener onClickListener) {
		// Passing null for the enabled flags makes every row enabled; the initial index is checked
		// after the adapter is installed.
		setItems(android.R.layout.select_dialog_singlechoice, items, onClickListener,null,
				false);
		this.items.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
		this.items.setItemChecked(i, true);
	}

	public void setMultiChoiceItems(CharSequence[] items, boolean[] selected,
			DialogInterface.OnClickListener onClickListener) {
		setItems(android.R.layout.select_dialog_multichoice, items,
				onClickListener,null, false);
		this.items.setChoiceMode(android.widget.ListView.CHOICE_MODE_MULTIPLE);
		if (selected != null) {
			// The selection array must have exactly one entry per item.
			if (selected.length != items.length)
				throw new ArrayIndexOutOfBoundsException();
			for (int n = 0; n < selected.length; n++) {
				if (selected[n])
					this.items.setItemChecked(n, true);
			}
		}
	}

	/**
	 * Accepts null, a DialogInterface listener or a View listener and throws on anything else. The
	 * first two route clicks through onClick, which calls the stored listener and dismisses. A
	 * View listener replaces that handler, so the dialog stays open.
	 */
	private void setButton(Button btn, Object listener) {
		buttonPanel.setVisibility(View.VISIBLE);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			findViewById(R.id.buttonHorizontalSeparator).setVisibility(View.VISIBLE);
		btn.setVisibility(View.VISIBLE);
		if (listener == null) {
		} else if (listener instanceof DialogInterface.OnClickListener) {
		} else if (listener instanceof View.OnClickListener) {
		} else {
			throw new RuntimeException("Unexpected "+listener.getClass());
		}
		if(listener==null || listener instanceof DialogInterface.OnClickListener)
			btn.setOnClickListener(this);
		else
			btn.setOnClickListener((View.OnClickListener)listener);

		// If the number of buttons is more than 1, getting rid of space
		int numButtons = 0;
		if (btn1.getVisibility() == View.VISIBLE)
			numButtons++;
		if (btn3.getVisibility() == View.VISIBLE)
			numButtons++;
		if (btn2.getVisibility() == View.VISIBLE)
			numButtons++;
		// The side spacers stay visible only below ICS when exactly one button is showing;
		// otherwise they are hidden.
		int visibility = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH || numButtons > 1) ? View.GONE
				: View.VISIBLE;
		findViewById(R.id.rightSpacer).setVisibility(visibility);
		findViewById(R.id.leftSpacer).setVisibility(visibility);

		// Measured at its natural size so the dialog is at least as wide as the visible button
		// panel.
		buttonPanel.measure(0, 0);
		this.mMinWidthPX = Math.max(this.mMinWidthPX,
				buttonPanel.getMeasuredWidth());
	}

	private void setButton(Button btn, int resId,
			Object listener) {
		btn.setText(resId);
		setButton(btn, listener);
	}

	private void setButton(Button btn, CharSequence text,
			Object listener) {
		btn.setText(text);
		setButton(btn, listener);
	}

	/**
	 * Each of these stores the listener in the slot onClick reads, then shows the matching button.
	 */
	public void setPositiveButton(int resId,
			DialogInterface.OnClickListener listener) {
		listener1 = listener;
		setButton(btn1, resId, listener);
	}

	public void setNegativeButton(int resId,
			DialogInterface.OnClickListener listener) {
		listener2 = listener;
		setButton(btn2, resId, listener);
	}

	public void setNeutralButton(int resId,
			DialogInterface.OnClickListener listener) {
		listener3 = listener;
		setButton(btn3, resId, listener);
	}

	public void setPositiveButton(CharSequence resId,
			DialogInterface.OnClickListener listener) {
		listener1 = listener;
		setButton(btn1, resId, listener);
	}

	public void setNegativeButton(CharSequence resId,
			DialogInterface.OnClickListener listener) {
		listener2 = listener;
		setButton(btn2, resId, listener);
	}

	protected void setNeutralButton(CharSequence resId,
			DialogInterface.OnClickListener listener) {
		listener3 = listener;
		setButton(btn3, resId, listener);
	}

	/**
	 * The NoDismiss variants leave listener1 to listener3 untouched, because the View listener
	 * replaces the button's click handler and onClick never runs for that button.
	 */
	protected void setPositiveButtonNoDismiss(int resId,
			View.OnClickListener listener) {
		setButton(btn1, resId, listener);
	}

	public void setNeutralButtonNoDismiss(int resId,
			View.OnClickListener listener) {
		setButton(btn3, resId, listener);
	}

	public void setNegativeButtonNoDismiss(int resId,
			View.OnClickListener listener) {
		setButton(btn2, resId, listener);
	}

	/**
	 * Hook for subclasses: returning true consumes a button click before the listener dispatch and
	 * the dismissal.
	 */
	public boolean onClickCustom(View v) {
		return false;
	}

	@Override
	public final void onClick(View view) {
		if (!this.isShowing()) {
			SMsg.w(LOG_TAG, "Dialog not showing, SKipping ClickEvent1");
		} else {
			if(onClickCustom(view))
				return;
			switch (view.getId()) {
			case android.R.id.button1:
				if(listener1!=null)
					listener1.onClick(this, DialogInterface.BUTTON_POSITIVE);
				break;
			case android.R.id.button2:
				if(listener2!=null)
					listener2.onClick(this, DialogInterface.BUTTON_NEGATIVE);
				break;
			case android.R.id.button3:
				if(listener3!=null)
					listener3.onClick(this, DialogInterface.BUTTON_NEUTRAL);
				break;
			default:
				throw new RuntimeException("Unexpected");
			}
			this.dismiss();
		}
	}

    /**
     * Unlike setItems, list clicks do not dismiss, and a null listener leaves the list with no
     * click handling; each row is measured at its natural width to widen the dialog.
     */
    protected void setAdapter(final ListAdapter adapter, final DialogInterface.OnClickListener listener) {
		findViewById(R.id.items).setVisibility(View.VISIBLE);
		findViewById(R.id.contentPanel).setVisibility(View.VISIBLE);
		this.items.setAdapter(adapter);
		for(int n = 0; n<adapter.getCount(); n++) {
			View v=adapter.getView(n,null,null);
			v.measure(0,0);
			this.mMinWidthPX = Math.max(this.mMinWidthPX,
					v.getMeasuredWidth());
		}
		if(listener!=null) {
			this.items.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (!floatingDialog.this.isShowing()) {
						SMsg.w(LOG_TAG,
								"Dialog not showing, SKipping ClickEvent0");
					} else {
						listener.onClick(floatingDialog.this, position);
					}
				}
			});
		}
	}

	/**
	 * Redraws the rows, for example after setItemEnabled so the row colours follow the new flags.
	 */
	public void invalidateViews() {
		this.items.invalidateViews();
	}


	public void setView(View view) {
		this.customView=view;
	}


	public void setViewWeight(int weight) {
		View scrollPanel=findViewById(R.id.scrollcustomPanel);
		// The panel's parent must give it LinearLayout params, since they are cast here.
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)scrollPanel.getLayoutParams();
		lp.weight=weight;
		scrollPanel.setLayoutParams(lp);
	}


	/**
	 * The minimum-size setters only raise the value, so a value below the current one is ignored;
	 * the width is still clamped to the screen in onCreate.
	 */
	public void setMinimumWidthDip(int width) {
		this.mMinWidthPX = Math.max(this.mMinWidthPX, Misc.getDipToPixel(getContext(), width));
	}

	public void setMinimumWidth(int width) {
		this.mMinWidthPX = Math.max(this.mMinWidthPX, width);
	}

	public void setMinimumHeightDip(int height) {
		// Starting from -1, any positive value becomes the minimum.
		this.mMinHeightPX = Math.max(this.mMinHeightPX, Misc.getDipToPixel(getContext(), height));
	}

	public void setMinimumHeight(int height) {
		this.mMinHeightPX = Math.max(this.mMinHeightPX, height);
	}

	public ListView getItems() {
		return items;
	}

	public void setButtonEnabled(int wich, boolean enb){
		Button theButton=null;
		// Maps the Dialog BUTTON_ constants to the three buttons; any other value changes nothing.
		switch (wich){
			case Dialog.BUTTON_POSITIVE:theButton=btn1;break;
			case Dialog.BUTTON_NEGATIVE:theButton=btn2;break;
			case Dialog.BUTTON_NEUTRAL:theButton=btn3;break;
		}
		if(theButton!=null)
			theButton.setEnabled(enb);

	}
	/**
	 * Before onCreate this is the running minimum; afterwards it is the final width onCreate set.
	 */
	public int getMinWidthPX() {
		return mMinWidthPX;
	}


	/**
	 * Keeps the labels, the row layout and per-row enabled flags itself; because
	 * areAllItemsEnabled returns false, ListView asks isEnabled for each row, so disabled rows do
	 * not respond to clicks.
	 */
	static class MyArrayAdapter extends ArrayAdapter {

		private final CharSequence[] objects;

		private final boolean[] enabled;

		private final int resId;


		public MyArrayAdapter(Context context, int resource, CharSequence[] objects,boolean[] enabled) {
			super(context, resource, objects);
			this.objects=objects;
			this.resId=resource;
			// With no flags given, a fresh array marks every row enabled.
			if(enabled==null) {
				enabled=new boolean[objects.length];
				for(int n=0;n<objects.length;n++)
					enabled[n]=true;
			}
			this.enabled=enabled;
		}

		public void setEnabled(int which,boolean enable) {
			// which must be a valid row index for the flags array.
			this.enabled[which]=enable;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return this.enabled[position];
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			View v;
			if (convertView == null) {
				// A parent is required here, since its context inflates new rows.
				LayoutInflater inf = LayoutInflater.from(parent.getContext());
				v = inf.inflate(this.resId, null);
			} else {
				v = convertView;
			}
			TextView text = (TextView) v.findViewById(android.R.id.text1);
			// Enabled rows are drawn light grey and disabled rows dark grey; colour and text are
			// set on every call because convertView may be a recycled row.
			text.setTextColor(isEnabled(index)?Color.LTGRAY:Color.DKGRAY);
			text.setText(this.objects[index]);
			return v;
		}

	}

}

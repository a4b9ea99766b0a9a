package os.tools.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import os.tools.manager.Preferences;
import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

/**
 * A page of the application: a support Fragment that behaves much like an Activity of its own.
 * It draws a frame (title bar with close button, a thin "use" bar and the content), keeps its
 * own intent, manages its dialogs by id, gets the keys and touches its host routes to it and
 * keeps an object across a configuration change (the host must be an AuxFragmentActivity).
 */
public abstract class SMFragment extends Fragment {
	private static final int NET_TRACK_PERIOD=2000;
	/** Action of an intent a page makes for itself (no outside request behind it). */
	protected static final String FAKE_ACTION="os.tools.main.SMFragment.FAKE_ACTION";

	private View frame=null;
	private View titleBar=null;
	private TextView title=null;
	private TextView netUse=null;
	private ImageButton close=null;
	private ProgressBar useBar=null;
	private ViewGroup content=null;

	// frame values set before the view exists; applied when it is built
	private String titleText=null;
	private Integer titleColor=null;
	private Integer titleBgColor=null;
	private int titleVisibility=View.VISIBLE;
	private View.OnTouchListener titleTouchListener=null;
	private View.OnClickListener closeListener=null;
	private int useBarVisibility=View.GONE;
	private int useBarMax=1000;
	private int useBarProgress=0;

	private Intent intent=null;
	private boolean intentSet=false;
	private boolean allowLeave=true;
	private boolean slowScrollProduced=false;
	private final SparseArray<Dialog> managedDialogs=new SparseArray<Dialog>();

	private final Handler handler=new Handler();
	private boolean netTracking=false;
	private final Runnable netTrackRunnable=new Runnable() {
		@Override
		public void run() {
			if (!netTracking || netUse==null) return;
			netUse.setText(Formatter.formatFileSize(getBaseContext(), SManagerApp.getSesionData()));
			handler.postDelayed(this, NET_TRACK_PERIOD);
		}
	};

	public SMFragment() {
		super();
	}

	/*************** FRAME *************************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		frame=inflater.inflate(R.layout.smfragment, container, false);
		titleBar=frame.findViewById(R.id.smfragment_titlebar);
		title=(TextView) frame.findViewById(R.id.smfragment_title);
		netUse=(TextView) frame.findViewById(R.id.smfragment_netuse);
		close=(ImageButton) frame.findViewById(R.id.smfragment_close);
		useBar=(ProgressBar) frame.findViewById(R.id.smfragment_usebar);
		content=(ViewGroup) frame.findViewById(R.id.smfragment_content);

		if (titleText!=null) title.setText(titleText);
		if (titleColor!=null) title.setTextColor(titleColor);
		if (titleBgColor!=null) titleBar.setBackgroundColor(titleBgColor);
		titleBar.setVisibility(titleVisibility);
		title.setOnTouchListener(titleTouchListener);
		setCloseClickListener(closeListener);
		useBar.setMax(useBarMax);
		useBar.setProgress(useBarProgress);
		useBar.setVisibility(useBarVisibility);

		onCreateViewSMFragment(inflater, container, savedInstanceState);
		if (netTracking) startNetTrack(true);
		return frame;
	}

	/**
	 * Builds the page's content; findViewById already works here.
	 */
	public abstract void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * Inflates the given layout as the content of the frame.
	 */
	protected void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutResId) {
		inflater.inflate(layoutResId, content, true);
	}

	@Override
	public void onDestroyView() {
		handler.removeCallbacks(netTrackRunnable);
		super.onDestroyView();
		frame=null;
		titleBar=null;
		title=null;
		netUse=null;
		close=null;
		useBar=null;
		content=null;
	}

	/**
	 * Looks the view up in this page's frame (getView() is still null while the page is built).
	 */
	public View findViewById(int id) {
		return (frame!=null)?frame.findViewById(id):null;
	}

	public void setTitle(String text) {
		titleText=text;
		if (title!=null) title.setText(text);
	}

	public void setTitleColor(int color) {
		titleColor=color;
		if (title!=null) title.setTextColor(color);
	}

	public void setTitleBgColor(int color) {
		titleBgColor=color;
		if (titleBar!=null) titleBar.setBackgroundColor(color);
	}

	public void setTitleVisibility(int visibility) {
		titleVisibility=visibility;
		if (titleBar!=null) titleBar.setVisibility(visibility);
	}

	public void setTitleOnTOuchListener(View.OnTouchListener listener) {
		titleTouchListener=listener;
		if (title!=null) title.setOnTouchListener(listener);
	}

	/**
	 * Shows the close button with the given action; null hides it.
	 */
	public void setCloseClickListener(View.OnClickListener listener) {
		closeListener=listener;
		if (close!=null) {
			close.setOnClickListener(listener);
			close.setVisibility((listener!=null)?View.VISIBLE:View.GONE);
			updateCloseButton();
		}
	}

	/**
	 * Applies the "big close button" preference to the close button.
	 */
	public void updateCloseButton() {
		if (close==null) return;
		int size=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				Preferences.getBigCloseButton(this)?48:32, getResources().getDisplayMetrics());
		ViewGroup.LayoutParams params=close.getLayoutParams();
		params.width=size;
		params.height=size;
		close.setLayoutParams(params);
	}

	public void setProgressVisibility(int visibility) {
		useBarVisibility=visibility;
		if (useBar!=null) useBar.setVisibility(visibility);
	}

	public void setProgressMax(int max) {
		useBarMax=max;
		if (useBar!=null) useBar.setMax(max);
	}

	/**
	 * The use bar's value, in units of setProgressMax (per thousand by default).
	 */
	public void setProgress(int progress) {
		useBarProgress=progress;
		if (useBar!=null) useBar.setProgress(progress);
	}

	/**
	 * Shows the data this app has sent and received in this session in the title bar, updated
	 * every 2 s while the page is resumed; false hides it.
	 */
	protected void startNetTrack(boolean track) {
		netTracking=track;
		handler.removeCallbacks(netTrackRunnable);
		if (netUse!=null) {
			netUse.setVisibility(track?View.VISIBLE:View.GONE);
			if (track) netTrackRunnable.run();
		}
	}

	@Override
	public void onPause() {
		handler.removeCallbacks(netTrackRunnable);
		super.onPause();
	}

	/*************** HOST *************************/

	/**
	 * The host activity, or the application context while detached.
	 */
	public Context getBaseContext() {
		Activity activity=getActivity();
		return (activity!=null)?activity:SManagerApp.getContext();
	}

	public void runOnUiThread(Runnable action) {
		Activity activity=getActivity();
		if (activity!=null)
			activity.runOnUiThread(action);
		else
			SManagerApp.post(action);
	}

	public void finish() {
		Activity activity=getActivity();
		if (activity!=null) activity.finish();
	}

	/**
	 * Starts the activity named by action for a result that comes back to this page's
	 * onActivityResult.
	 */
	public void startActivityForResultRooted(String action, int requestCode) {
		try {
			startActivityForResult(new Intent(action), requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.smfragment_noactivity, action), Toast.LENGTH_LONG).show();
		}
	}

	/*************** INTENT *************************/

	/**
	 * This page's own intent; until setIntent is called it is the host activity's one.
	 */
	public Intent getIntent() {
		if (intentSet) return intent;
		Activity activity=getActivity();
		return (activity!=null)?activity.getIntent():null;
	}

	public void setIntent(Intent intent) {
		this.intent=intent;
		this.intentSet=true;
	}

	/**
	 * Tells whether this page handles the intent. Called before the page has views.
	 */
	protected boolean parseIntent(Intent intent) {
		return false;
	}

	/**
	 * A new intent claimed by this page's parseIntent.
	 */
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	/**
	 * True when this page's current intent is one its parseIntent claims.
	 */
	protected final boolean isParsedIntent() {
		Intent current=getIntent();
		return current!=null && current.getAction()!=null && parseIntent(current);
	}

	/*************** VISIBILITY, KEYS, TOUCH *************************/

	/**
	 * The page becomes the one shown (possibly before its view exists).
	 */
	public void onSMShow() {
	}

	/**
	 * The page stops being the one shown.
	 */
	public void onSMHide() {
	}

	/**
	 * Returns true when the page used the back key.
	 */
	public boolean onBackPressed() {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Gives the key to the focused view of the window, then to onKeyDown. Returns false when
	 * nobody used it, so the window's own handling (menu, volume) still runs.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		Activity activity=getActivity();
		if (activity==null) return false;
		if (activity.getWindow().superDispatchKeyEvent(event)) return true;
		if (event.getAction()==KeyEvent.ACTION_DOWN)
			return onKeyDown(event.getKeyCode(), event);
		return false;
	}

	/**
	 * Passes a touch given in the parent's coordinates (the pager's) to the page's view.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View view=getView();
		if (view==null) return false;
		MotionEvent event=MotionEvent.obtain(ev);
		ViewParent parent=view.getParent();
		if (parent instanceof View)
			event.offsetLocation(((View) parent).getScrollX()-view.getLeft(), ((View) parent).getScrollY()-view.getTop());
		boolean ret=view.dispatchTouchEvent(event);
		event.recycle();
		return ret;
	}

	public void setSlowScrollProduced(boolean produced) {
		slowScrollProduced=produced;
	}

	public boolean getSlowScrollProduced() {
		return slowScrollProduced;
	}

	/**
	 * False while the page must not be paged away (a dialog, a selection or an external
	 * activity is pending).
	 */
	protected void setAllowLeave(boolean allow) {
		allowLeave=allow;
	}

	public boolean getAllowLeave() {
		return allowLeave;
	}

	/*************** MANAGED DIALOGS *************************/

	/**
	 * Shows the dialog of this id: the one showing, or a new one from onCreateDialog (null shows
	 * nothing); onPrepareDialog runs before each show.
	 */
	public void showDialog(int id) {
		Dialog dialog=managedDialogs.get(id);
		if (dialog==null || !dialog.isShowing()) {
			dialog=onCreateDialog(id);
			if (dialog==null) return;
			managedDialogs.put(id, dialog);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					onDismisedDialog(d);
				}
			});
		}
		onPrepareDialog(id, dialog);
		dialog.show();
	}

	protected Dialog onCreateDialog(int id) {
		return null;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
	}

	/**
	 * Dismisses and forgets the dialog of this id.
	 */
	public void removeDialog(int id) {
		Dialog dialog=managedDialogs.get(id);
		if (dialog!=null) {
			managedDialogs.remove(id);
			if (dialog.isShowing()) dialog.dismiss();
		}
	}

	/**
	 * A managed dialog was dismissed; it is forgotten.
	 */
	public void onDismisedDialog(DialogInterface dialog) {
		for (int i=0; i<managedDialogs.size(); i++)
			if (managedDialogs.valueAt(i)==dialog) {
				managedDialogs.removeAt(i);
				break;
			}
	}

	@Override
	public void onDestroy() {
		for (int i=0; i<managedDialogs.size(); i++) {
			Dialog dialog=managedDialogs.valueAt(i);
			if (dialog.isShowing()) dialog.dismiss();
		}
		managedDialogs.clear();
		super.onDestroy();
	}

	/*************** RETAIN ACROSS A CONFIGURATION CHANGE *************************/

	private static class Retained {
		Object data;
		Intent intent;
		boolean intentSet;
	}

	private String getRetainKey() {
		return (getTag()!=null)?"tag:"+getTag():"id:"+getId();
	}

	/**
	 * Called by the host activity when it is rebuilt for a configuration change: what each page
	 * wants to keep, by page. Never null.
	 */
	public static Object retainNonConfigurationInstances(List<SMFragment> fragments) {
		HashMap<String, Retained> retained=new HashMap<String, Retained>();
		for (SMFragment fragment: fragments) {
			Retained r=new Retained();
			r.data=fragment.onRetainNonConfigurationInstance();
			r.intent=fragment.intent;
			r.intentSet=fragment.intentSet;
			retained.put(fragment.getRetainKey(), r);
		}
		return retained;
	}

	private Retained getRetained() {
		Activity activity=getActivity();
		if (!(activity instanceof FragmentActivity)) return null;
		Object last=((FragmentActivity) activity).getLastCustomNonConfigurationInstance();
		if (!(last instanceof HashMap)) return null;
		return (Retained) ((HashMap<?, ?>) last).get(getRetainKey());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Retained r=getRetained();
		if (r!=null && r.intentSet && !intentSet) {
			intent=r.intent;
			intentSet=true;
		}
	}

	/**
	 * What this page keeps when its activity is rebuilt for a configuration change.
	 */
	protected Object onRetainNonConfigurationInstance() {
		return null;
	}

	/**
	 * What the previous instance of this page returned from onRetainNonConfigurationInstance.
	 */
	protected Object getLastNonConfigurationInstance() {
		Retained r=getRetained();
		return (r!=null)?r.data:null;
	}

	/*************** NESTED TYPES *************************/

	/**
	 * android.widget.Toast for a page (the application context is used while it is detached) or
	 * a Context.
	 */
	public static class Toast {
		public static final int LENGTH_SHORT=android.widget.Toast.LENGTH_SHORT;
		public static final int LENGTH_LONG=android.widget.Toast.LENGTH_LONG;

		public static android.widget.Toast makeText(SMFragment fragment, int resId, int duration) {
			return android.widget.Toast.makeText(fragment.getBaseContext(), resId, duration);
		}

		public static android.widget.Toast makeText(SMFragment fragment, CharSequence text, int duration) {
			return android.widget.Toast.makeText(fragment.getBaseContext(), text, duration);
		}

		public static android.widget.Toast makeText(Context context, int resId, int duration) {
			return android.widget.Toast.makeText(context, resId, duration);
		}

		public static android.widget.Toast makeText(Context context, CharSequence text, int duration) {
			return android.widget.Toast.makeText(context, text, duration);
		}
	}

	/**
	 * A floatingDialog that calls onDismissIface on every dismissal and onCancelIface on a
	 * cancel, whatever listeners are set on it later.
	 */
	public static class floatingDialogCancelableDismissable extends floatingDialog {
		private DialogInterface.OnDismissListener dismissListener=null;
		private DialogInterface.OnCancelListener cancelListener=null;

		public floatingDialogCancelableDismissable(Context context) {
			super(context);
			super.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onDismissIface();
					if (dismissListener!=null) dismissListener.onDismiss(dialog);
				}
			});
			super.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onCancelIface();
					if (cancelListener!=null) cancelListener.onCancel(dialog);
				}
			});
		}

		@Override
		public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
			dismissListener=listener;
		}

		@Override
		public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
			cancelListener=listener;
		}

		public void onDismissIface() {
		}

		public void onCancelIface() {
		}
	}
}

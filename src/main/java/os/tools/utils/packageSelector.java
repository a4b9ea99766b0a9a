/*
 * Builds a chooser from the activities the package manager resolves for one intent, queried once
 * when the dialog is made, so the rows stay fixed while it is open. Row i of the adapter and index
 * which of the click listener both point into that same list, which is how a tap maps back to its
 * ActivityInfo. existApplications runs the same query so a caller can skip the dialog when nothing
 * would be listed.
 */
package os.tools.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import os.tools.scriptmanager.R;

/**
 * Lists the activities that answer an intent, with icon and name; picking one calls
 * onClick(ActivityInfo) and closes the list.
 */
public abstract class packageSelector extends floatingDialog {

	public packageSelector(Context context, Intent intent) {
		super(context);
		final PackageManager pm = context.getPackageManager();
		final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
		final int iconSize = Misc.getDipToPixel(context, 32);
		ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(context, R.layout.floating_dialog_item, android.R.id.text1, apps) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView text = (TextView) v.findViewById(android.R.id.text1);
				ResolveInfo info = getItem(position);
				// The activity's label replaces the text ArrayAdapter set from the ResolveInfo's
				// string form.
				text.setText(info.loadLabel(pm));
				Drawable icon = info.loadIcon(pm);
				// setCompoundDrawables draws with the bounds as they are, so the icon needs this
				// 32 dp square to show.
				icon.setBounds(0, 0, iconSize, iconSize);
				text.setCompoundDrawables(icon, null, null, null);
				return v;
			}
		};
		setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				packageSelector.this.onClick(apps.get(which).activityInfo);
				dismiss();
			}
		});
	}

	public abstract void onClick(ActivityInfo ai);

	public static boolean existApplications(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}

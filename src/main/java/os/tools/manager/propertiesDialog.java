/*
 * Shows a file's properties in a full-screen dialog: its real path, the space available on its
 * mount when it is a directory, and any extra view a plugin supplies for the file.
 */
package os.tools.manager;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import os.tools.browser.FileUtils;
import os.tools.browser.Fileroot;
import os.tools.plugins.PluginManager;
import os.tools.scriptmanager.R;
import os.tools.utils.RootInfo;

public class propertiesDialog
    extends Dialog
    implements View.OnClickListener
{
 TextView name;
 Fileroot file;
 Activity activity;

 public propertiesDialog(Activity parent, Fileroot file)
 {
  super(parent);
  this.file = file;
  this.activity = parent;

 }

 @Override
 protected void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  this.setContentView(R.layout.properties);

  final Button apply = ((Button) findViewById(R.id.apply));
  ScrollView sv = (ScrollView)findViewById(R.id.privatepropertiesscroll);
  // The plugin view receives the apply button so it can attach its own handling; when no view is
  // returned, the button is hidden.
  View view = PluginManager.getPropertiesView(activity, file, apply);
  if(view!=null)
   sv.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  else
   apply.setVisibility(View.GONE);

  name = (TextView) findViewById(R.id.name);

  this.setTitle(R.string.properties);

  this.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

  HorizontalScrollView sclv = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);
  sclv.setHorizontalScrollBarEnabled(false);

  // The scroll is posted so that it runs after layout, which keeps the end of a long path in view.
  sclv.post(new Runnable()
  {
   public void run()
   {
    sclv.fullScroll(sclv.FOCUS_RIGHT);
   }
  }
  );

  name.setText(file.getRealPath());
  RootInfo info;
  // Because of short-circuit evaluation, mount info is fetched only for directories. A negative
  // available count also hides the row, e.g. a directory whose mount reports -1.
  if (!file.isDirectory() || (info = file.getMountInfo()).getAvailable() < 0)
   findViewById(R.id.availablelayout).setVisibility(View.GONE);
  else
   ((TextView) findViewById(R.id.available)).setText(FileUtils.byteCountToDisplaySize(info.getAvailable()));

  findViewById(R.id.close).setOnClickListener(this);
 }

 @Override
    public void onClick(View v)
    {
        // Only the close button is registered with this listener.
        switch(v.getId()) {
        case R.id.close:
            dismiss();
            break;
        }
    }
}

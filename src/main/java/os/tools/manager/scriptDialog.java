/*
 * Edits and runs the launch settings stored for one file under one alias. loadData fills the views
 * from the current configScript record. Clicks in the alias list, delete-alias and new-alias
 * replace that record and call loadData again. save copies the views back into the record and
 * stores it, and run saves before launching the console. The executable/script radio group maps to
 * flag 16 of the record.
 */
package os.tools.manager;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import os.tools.browser.Fileroot;
import os.tools.browser.MimeType.TiposMime;
import os.tools.console.ConsoleActivity;
import os.tools.fileroottypes.FilerootFile;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

public class scriptDialog
    extends Dialog
    implements View.OnClickListener
{
 protected configScript data;
 externalROModifierIface parent;

 /**
  * Looks up the record by file name, then hands it to the other constructor.
  */
 public scriptDialog(externalROModifierIface parent, String filename)
 {
  this(parent, configScriptDB.getRecord(parent.getBaseContext(), filename));
 }

 public scriptDialog(externalROModifierIface parent, configScript data)
 {
  super(parent.getBaseContext());
  this.parent = parent;
  this.data = data;
 }

 ListView aliases;
 EditText args, alias;
 TextView exits, title;
 scriptFlagSelector flags;
 RadioGroup scriptExecutable;
 protected Button run;

 final void loadData()
 {
  // Stays -1 when the current alias is not among the stored ones, e.g. a fresh alias from the
  // new-alias button, so nothing is highlighted.
  int selected = -1;
  String[] recordAliases = configScriptDB.getRecordAliases(getContext(), data.getRealpath());
  aliasAdapter adapter = new aliasAdapter(getContext(), android.R.layout.simple_list_item_1, recordAliases);
  for (int i = 0; i < recordAliases.length; i++)
   if (recordAliases[i].equals(data.getAlias()))
   {
    selected = i;
    break;
   }

  // Delete-alias is enabled only when there are two or more aliases, so at least one always
  // remains.
  findViewById(R.id.deletealias).setEnabled(recordAliases.length > 1);

  aliases.setAdapter(adapter);
  ( (aliasAdapter) aliases.getAdapter()).setSelected(selected);

  Fileroot fr = new FilerootFile(data.getRealpath());
  // A missing file only shows a warning; the dialog still loads its stored settings.
  if (fr.exists())
  {
   exits.setText("");
  }
  else
  {
   exits.setText(R.string.filenotfound);
  }

  // unconfigured files default to executable when they are ELF binaries
  if( !configScriptDB.isConfigured(getContext(), data.getRealpath(), data.getAlias()))
  {
   data.setFlag(fr.getTipoMime() == TiposMime.T_ELF, 16);
  }

  args.setText(data.getArgs());
  flags.setFlags(data.getFlags());
  title.setText(data.getRealpath());
  alias.setText(data.getAlias());
  aliases.invalidateViews();
  aliases.setSelection(selected);
  if (data.getFlag(16))
  {
   scriptExecutable.check(R.id.isexecutable);
  }
  else
  {
   scriptExecutable.check(R.id.isscript);
  }
 }

 @Override
 protected void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  this.requestWindowFeature(Window.FEATURE_NO_TITLE);
  this.setContentView(R.layout.launchconfigurescript);
  this.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

  this.aliases = (ListView) findViewById(R.id.aliases);

  run = (Button) findViewById(R.id.run);

  args = (EditText) findViewById(R.id.lineArgs);

  alias = (EditText)findViewById(R.id.alias);

  title = (TextView) findViewById(R.id.title);
  exits = (TextView) findViewById(R.id.notexists);

  flags = (scriptFlagSelector) findViewById(R.id.flags);
  scriptExecutable = (RadioGroup) findViewById(R.id.scriptexecutable);

  HorizontalScrollView sclv = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);
  sclv.setHorizontalScrollBarEnabled(false);

  sclv.post(new Runnable()
  {
   public void run()
   {
    sclv.fullScroll(sclv.FOCUS_RIGHT);
   }
  }
  );

  // Listeners are attached before loadData, and loadData depends on the views looked up above.
  setActions();
  loadData();
 }

 private void setActions()
 {
  run.setOnClickListener(this);
  findViewById(R.id.deleteconfig).setOnClickListener(this);
  findViewById(R.id.save).setOnClickListener(this);
  findViewById(R.id.exit).setOnClickListener(this);
  findViewById(R.id.edit).setOnClickListener(this);
  findViewById(R.id.deletealias).setOnClickListener(this);
  findViewById(R.id.newalias).setOnClickListener(this);
  aliases.setOnItemClickListener(new AdapterView.OnItemClickListener()
  {
   // Choosing another alias discards unsaved edits in the views, because the record is reloaded
   // from the database.
   public void onItemClick(AdapterView<?> parent, android.view.View v, int position, long id)
   {
    data = configScriptDB.getRecord(parent.getContext(), data
      .getRealpath(), ( (aliasAdapter) parent.getAdapter()).getItem(position));
    loadData();
   }
  });
 }

 /**
  * Returns false and stores nothing when the alias box is empty. The box is then refilled with the
  * old alias, or with the file's base name when there was none.
  */
 protected final boolean save()
 {
  boolean alright = true;
  String newAlias = alias.getText().toString();
  if(newAlias!=null && newAlias.length()>0)
  {
   String oldAlias = data.getAlias();
   data.setAlias(newAlias);
  
   data.set(flags.getFlags());

   data.setArgs(args.getText().toString());

   // Flag 16 is set after the selector's flags are copied in, so the radio choice overrides
   // whatever the selector held for that bit.
   int selExec = scriptExecutable.getCheckedRadioButtonId();
   data.setFlag(selExec == R.id.isexecutable, 16);

   // With flag 8 set and the app installed on external SD card,
   // launcherActivity.checkExternalInstall is called before the record is stored.
   if (data.getFlag(8) && FilerootFile.isInstalledOnExternalSDCARD())
   {
    launcherActivity.checkExternalInstall(parent.getActivity());
   }
   
   configScriptDB.putRecord(getContext(), data);
  
   // a renamed alias replaces the old record
   if(!oldAlias.equals(newAlias))
   {
    configScriptDB.removeRecord(getContext(), data.getRealpath(), oldAlias);
   }
  }
  else
  {
   final String oldAlias = data.getAlias();
   newAlias = oldAlias!=null && oldAlias.length()> 0 ? oldAlias : data.getBaseName();
   alias.setText(newAlias);
   alright = false;
   Toast.makeText(getContext(), R.string.bt_definealias, Toast.LENGTH_LONG).show();
  }
  return alright;
 }

 protected boolean run()
 {
  if (save())
  {
   ConsoleActivity.launch(parent.getBaseContext(), data);
   return true;
  }
  return false;
 }

 @Override
 public void onClick(View v)
 {
  switch (v.getId())
  {
   case R.id.save:
   {
    // Reloading shows the stored state, including an alias restored after a refused save.
    save();
    loadData();
   }
   break;
   case R.id.run:
    // A refused save keeps the dialog open with its warning.
    if (!run()) break;
  case R.id.exit:
   dismiss();
   break;
   case R.id.edit:
    parent.launchExternalEditor(new FilerootFile(data.getRealpath()));
    break;
   case R.id.deleteconfig:
    // Deletes by real path alone, not by alias, and then closes the dialog.
    configScriptDB.delete(getContext(), data.getRealpath());
    dismiss();
    break;
   case R.id.deletealias:
    // Removes only the current alias record, then loads whichever record getRecord returns for the
    // path.
    configScriptDB.delete(getContext(), data);
     data = configScriptDB.getRecord(parent.getBaseContext(), data.getRealpath());
    loadData();
    break;
   case R.id.newalias:
   {
    final String realpath = data.getRealpath();
    final String baseName = data.getBaseName();
    String possible = baseName;
    // find the first free alias: baseName, baseName1, baseName2, ...
    if(configScriptDB.isConfigured(getContext(), realpath, possible))
    {
     // For example, with x and x1 already configured the loop stops at x2; if every name up to
     // x9999 is taken, x9999 is used anyway.
     for(int n=1;n<10000;n++)
     {
      possible = baseName + n;
      if(!configScriptDB.isConfigured(getContext(), realpath, possible))
       break;
     }
    }
    // The new alias gets a fresh record, which is not stored until Save or Run.
    data = new configScript(realpath);
    data.setAlias(possible);
    loadData();
   }
   break;
  }
 }
}

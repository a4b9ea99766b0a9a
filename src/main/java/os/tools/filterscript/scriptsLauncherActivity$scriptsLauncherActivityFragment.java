/*
 * Lists script configurations whose ids arrive in the launching intent and runs the one the user
 * picks. The "scripts" extra holds ids joined by ";", and readScripts turns them into the list
 * shown at the root "/". Outside the root the parent's normal folder listing is used. A pick
 * either sends a run broadcast or opens the console, and the fragment then finishes, as it also
 * does on pause or when nothing can be shown.
 */
package os.tools.filterscript;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import os.tools.batch.onBroadcastReceiver;
import os.tools.console.ConsoleActivity;
import os.tools.main.SMFragment;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;

public class scriptsLauncherActivity$scriptsLauncherActivityFragment extends filterScriptsActivityInterface{
        private String receivedScripts;
        private boolean bg=false;
        private boolean hideOutput;
        final scriptsLauncherActivity activity;
        public scriptsLauncherActivity$scriptsLauncherActivityFragment (scriptsLauncherActivity activity){
               super(0);
               this.activity=activity;
        }

        @Override
        protected void onEmptyList() {
            // The toast is shown before finish so the user learns why the screen closed at once.
            SMFragment.Toast.makeText(this, R.string.thereisnodatatodisplay, Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onCreateViewSMFragment2(LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState) {
            receivedScripts=null;
            receivedScripts=getIntent().getStringExtra("scripts");
            // Without the extra, the parent's setup is skipped entirely and the fragment closes,
            // so no list is ever built.
            if (receivedScripts==null) {
                onEmptyList();
                return;
            }
            super.onCreateViewSMFragment2(inflater, container, savedInstanceState);
            bg=getIntent().getBooleanExtra("bg", false);
            hideOutput=getIntent().getBooleanExtra("hideOutput", false);
        }

        @Override
        protected void readScripts() {
            // Only the root is the favourites view built from the received ids; any other path is
            // a real folder listed by the parent.
            if (!pwd.equals("/"))
                super.readScripts();
            else{
                String[] scripts=receivedScripts.split(";");
                configScript[] configsScript=new configScript[scripts.length];
                int max=scripts.length;
                for (int i=0;i<scripts.length;i++){
                    // Each ";"-separated part must parse as a long id; a missing record comes back
                    // as null and is handled below.
                    long id=Long.parseLong(scripts[i]);
                    configsScript[i]=configScriptDB.getRecord(getBaseContext(), id);
                }
                // A single id that names a directory opens that folder instead: parent "/a/" and
                // alias "b" give "/a//b", and the loop collapses it to "/a/b".
                if (max==1 && configsScript[0]!=null && configsScript[0].getIsDirectory()){
                    pwd=configsScript[0].getParent()+"/"+configsScript[0].getAlias();
                    while (pwd.contains("//")) pwd=pwd.replace("//", "/");
                    super.readScripts();
                }else{
                    int num=scripts.length;
                    int numValid=0;
                    String deletedNames="";
                    // Counts records still present and collects the ids of missing ones: for
                    // "3;7;9" with 7 gone, numValid is 2 and deletedNames is "7 ".
                    for (int i=0;i<scripts.length;i++)
                        if (configsScript[i]!=null) numValid++;
                        else deletedNames+=scripts[i]+" ";
                    if (numValid > 0){
                        configScript[] newCfgScripts=configsScript;
                        // The array is only compacted when some records are missing, so the
                        // adapter never receives null entries.
                        if (numValid != num){
                            newCfgScripts=new configScript[numValid];
                            numValid=0;
                            for (int i=0;i<scripts.length;i++){
                                if (configsScript[i]!=null)
                                    newCfgScripts[numValid++]=configsScript[i];
                            }
                            SMFragment.Toast.makeText(this, getString(R.string.scriptconfigdeleted, deletedNames), Toast.LENGTH_SHORT).show();
                        }
                        int selected=-1;
                        // The previous adapter's selection is carried over so a rebuilt list keeps
                        // the highlighted row.
                        if (Scripts.getAdapter()!=null) selected=((scriptsAdapter)Scripts.getAdapter()).getSelected();
                        scriptsAdapter adapter=new scriptsAdapter(getBaseContext(),R.layout.scripts_list_item, R.id.archive, newCfgScripts);
                        if (adapter.getCount() <= 0 && pwd.equals("/")) 
                                onEmptyList();
                        setTitle(getResources().getString(R.string.allfavorites)+" "+pwd);
                        Scripts.setAdapter(adapter);
                        setSelection(selected);
                    }else{
                        SMFragment.Toast.makeText(this, getString(R.string.scriptconfigdeleted, deletedNames), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // The launcher never stays in the back stack; leaving it ends it.
            finish();
        }

        @Override
        protected void onSelectedScript(configScript config) {
            // The background route needs both the "bg" extra and an initialised manager; it passes
            // the id in a data URI and forwards "hideOutput" only when it is true.
            if (bg &&scriptManagerActivity.isInited(getActivity())){
                Intent intent = new Intent();
                intent.setData(Uri.parse("scriptid://scriptid/id/"+config.getId()));
                intent.setAction(onBroadcastReceiver.ACTION_SHORTCUT_RUN);
                if (hideOutput)
                    intent.putExtra("hideOutput", hideOutput);
                activity.sendBroadcast(intent);

            }else
                ConsoleActivity.launch(activity, config.getId());
            finish();
        }

        @Override
        protected boolean onSelectedLongItem(configScript config) {
            // Returning true consumes the long press without doing anything.
            return true;
        }
}

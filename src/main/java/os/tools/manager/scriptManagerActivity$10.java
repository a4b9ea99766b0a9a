package os.tools.manager;

import android.content.DialogInterface;

import os.tools.browser.Fileroot;

class scriptManagerActivity$10 implements DialogInterface.OnClickListener {
    private final scriptManagerActivity activity;
    private final Fileroot fic;

    scriptManagerActivity$10(scriptManagerActivity activity, Fileroot fic) {
        this.activity = activity;
        this.fic = fic;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.activity.launchExternalActivity(this.fic, "image/*");
    }
}

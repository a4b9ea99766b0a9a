package os.tools.manager;

import android.content.DialogInterface;

import os.tools.browser.Fileroot;

class scriptManagerActivity$12 implements DialogInterface.OnClickListener {
    private final scriptManagerActivity activity;
    private final Fileroot fic;

    scriptManagerActivity$12(scriptManagerActivity activity, Fileroot fic) {
        this.activity = activity;
        this.fic = fic;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Neutral button opens the file as an Android package archive. Positive button opens it
        // by its application type. Negative does nothing.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                this.activity.launchExternalActivity(this.fic, "application/vnd.android.package-archive");
                break;
            case DialogInterface.BUTTON_POSITIVE:
                this.activity.launchExternalApplicationMimeActivity(this.fic);
        }

    }
}

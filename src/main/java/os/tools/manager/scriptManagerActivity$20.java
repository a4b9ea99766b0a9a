/*
 * Input dialog whose OK action first tries the text as a URL for createFromURL. Text the URL
 * parser rejects is used instead as a file name in the selected directory, passed with false and a
 * sh shebang line as content.
 */
package os.tools.manager;

import java.net.MalformedURLException;
import java.net.URL;

import os.tools.main.SMFragment;
import os.tools.utils.InputDialog;

class scriptManagerActivity$20 extends InputDialog {
    private final scriptManagerActivity activity;

    scriptManagerActivity$20(scriptManagerActivity activity, SMFragment fragment,
                             int title, int message, boolean flag) {
        super(fragment, title, message, flag);
        this.activity = activity;
    }

    protected boolean OnOKAction(String url) {
        boolean ret;
        try {
            // E.g. text with a known protocol such as http parses here; plain myscript.sh has no
            // protocol, so new URL throws and the catch branch runs.
            ret = this.activity.createFromURL(new URL(url));
        } catch (MalformedURLException ex) {
            // Not a URL: treat the input as the name of a new script file
            ret = this.activity.executeCreateFileDir(this.activity.selectedPwdButton.dir, url, false, "#!/system/bin/sh\n");
        }

        return ret;
    }
}

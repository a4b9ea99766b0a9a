/*
 * Callback run once files have been made readable; it builds a share Intent for them and opens a
 * chooser. One file gets ACTION_SEND with its own MIME type, a subject made from the mail-file
 * string and its name, and one stream URI. Several files get ACTION_SEND_MULTIPLE with a wildcard
 * type and a list of stream URIs. The chooser starts through the activity's
 * startActivityCheckRedables.
 */
package os.tools.manager;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

import os.tools.browser.Fileroot;
import os.tools.browser.MimeType;
import os.tools.scriptmanager.R;

class scriptManagerActivity$15 implements externalROModifierIface.onReadableFile {
    private final scriptManagerActivity activity;
    private final int numFiles;

    scriptManagerActivity$15(scriptManagerActivity activity, int numFiles) {
        this.activity = activity;
        this.numFiles = numFiles;
    }

    public void onReadableFileDone(ArrayList files) {
        // The count captured at construction must match what came back; any difference throws
        // instead of sharing a partial set.
        if (files.size() != this.numFiles) {
            throw new RuntimeException("Unexpected");
        } else {
            String subject;
            Intent intent;
            if (this.numFiles == 1) {
                Fileroot it = (Fileroot) files.get(0);
                intent = new Intent(Intent.ACTION_SEND);
                subject = this.activity.getString(R.string.zt_mail_file) + ": " + it.getName();
                String mime = MimeType.getAndroidMimetype(it);
                intent.setType(mime == null ? "*/*" : mime);
                // The stream URI comes from Uri.parse of the file's encoded path, the same way as
                // in the multi-file loop.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(it.getEncodedPath()));
            } else {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("*/*");
                ArrayList uris = new ArrayList();
                Iterator iterator = files.iterator();

                while (iterator.hasNext()) {
                    Fileroot f = (Fileroot) iterator.next();
                    uris.add(Uri.parse(f.getEncodedPath()));
                }

                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // The multi-file subject is a fixed text, not a resource string, so it is not
                // localized.
                subject = "Multiple files";
            }

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            this.activity.startActivityCheckRedables(Intent.createChooser(intent, this.activity.getString(R.string.share)));
        }
    }
}

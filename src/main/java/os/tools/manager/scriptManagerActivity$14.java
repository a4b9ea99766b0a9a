/*
 * Handles a click in an item context menu. The common actions come first, followed by entries from
 * the item's plugin. Indices past the common part go to the plugin, rebased to start at zero. The
 * others are matched by their label text against string resources and sent to the activity's copy,
 * rename, delete, move, open-as, multi-select, properties, share or new-tab handling.
 */
package os.tools.manager;

import android.content.DialogInterface;

import java.util.ArrayList;

import os.tools.browser.Fileroot;
import os.tools.scriptmanager.R;

class scriptManagerActivity$14 implements DialogInterface.OnClickListener {
    private final scriptManagerActivity activity;
    private final CharSequence[] itemsCommon;
    private final Fileroot item;
    private final CharSequence[] items;

    scriptManagerActivity$14(scriptManagerActivity activity, CharSequence[] itemsCommon,
                             Fileroot item, CharSequence[] items) {
        this.activity = activity;
        this.itemsCommon = itemsCommon;
        this.item = item;
        this.items = items;
    }

    public void onClick(DialogInterface dialog, int which) {
        // E.g. with 9 common entries, which = 10 reaches the plugin as index 1.
        if (which >= this.itemsCommon.length) {
            this.item.getPluginInstance()
                    .onSelectedItem(this.activity, this.item, (which - this.itemsCommon.length));
        } else {
            // Actions are matched by label, not by position, so items must hold exactly the
            // strings the resources return; their order in the array does not matter.
            String s = this.items[which].toString();
            if (s.equals(this.activity.getString(R.string.copy))) {
                // Copy and move both force the item into the selection and mark it selected before
                // directory choosing starts with the action's id.
                this.activity.forceSelected(this.item);
                this.activity.updateSelected(this.item, true, true);
                this.activity.startSelectActionDirectory(R.id.copy);
            } else if (s.equals(this.activity.getString(R.string.rename))) {
                this.activity.renameDialog(this.item);
            } else if (s.equals(this.activity.getString(R.string.delete))) {
                this.activity.deleteDialog(this.item);
            } else if (s.equals(this.activity.getString(R.string.move))) {
                this.activity.forceSelected(this.item);
                this.activity.updateSelected(this.item, true, true);
                this.activity.startSelectActionDirectory(R.id.move);
            } else if (s.equals(this.activity.getString(R.string.openas))) {
                this.activity.proposeOpenAsArchive(this.item);
            } else if (s.equals(this.activity.getString(R.string.multiselect))) {
                this.activity.enableMultiSelection(true);
                this.activity.onSelectedFile(this.item);
            } else if (s.equals(this.activity.getString(R.string.properties))) {
                this.activity.propertiesArchive(this.item);
            } else if (s.equals(this.activity.getString(R.string.share))) {
                // shareFiles takes a list, so the single item goes into a one-element list.
                ArrayList files = new ArrayList();
                files.add(this.item);
                this.activity.shareFiles(files);
            } else if (s.equals(this.activity.getString(R.string.openinnewtab))) {
                this.activity.openInNewTab(this.item);
            } else {
                // A label in the common range that matches no resource ends here with an exception
                // naming the index.
                throw new RuntimeException("Overflow " + which);
            }
        }

    }
}

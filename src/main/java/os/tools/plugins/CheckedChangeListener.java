/*
 * One listener serves all twelve boxes. Each change rebuilds the mode from every box, not just the
 * one toggled, stores it in outer.actualPerms and compares it with outer.recPerms.
 */
package os.tools.plugins;

import android.widget.CompoundButton;

import os.tools.browser.Fileroot;

/**
 * Rebuilds the requested mode from the twelve permission checkboxes and enables apply only when
 * it differs from the mode the file has.
 */
class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final propertiesSMFileroot outer;

    CheckedChangeListener(propertiesSMFileroot outer) {
        this.outer = outer;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps only the bits above the permission bits: 0100644 becomes 0100000, and the boxes
        // then fill in the rest.
        int perms = outer.actualPerms & ~07777;
        if (outer.ur.isChecked()) perms |= Fileroot.S_IRUSR;
        if (outer.gr.isChecked()) perms |= Fileroot.S_IRGRP;
        if (outer.or.isChecked()) perms |= Fileroot.S_IROTH;
        if (outer.uw.isChecked()) perms |= Fileroot.S_IWUSR;
        if (outer.gw.isChecked()) perms |= Fileroot.S_IWGRP;
        if (outer.ow.isChecked()) perms |= Fileroot.S_IWOTH;
        if (outer.ux.isChecked()) perms |= Fileroot.S_IXUSR;
        if (outer.gx.isChecked()) perms |= Fileroot.S_IXGRP;
        if (outer.ox.isChecked()) perms |= Fileroot.S_IXOTH;
        if (outer.su.isChecked()) perms |= Fileroot.S_ISUID;
        if (outer.sg.isChecked()) perms |= Fileroot.S_ISGID;
        if (outer.ss.isChecked()) perms |= Fileroot.S_ISVTX;
        outer.actualPerms = perms;
        // Switching a box off and on again restores the same mode, so apply turns disabled again.
        outer.apply.setEnabled(outer.actualPerms != outer.recPerms);
    }
}

/*
 * Shows a dialog for changing a file's numeric owner and group. onCreate builds parallel name and
 * id lists for two drop-downs and preselects the entries that match the file's current uid and
 * gid. The lists hold system ids below the first application uid, then installed apps sorted by
 * label. Picking a drop-down entry copies its id into the matching text field. The apply buttons
 * parse that field and run chown or chgrp through propertiesSMFileroot.CheckingRWAction, then
 * reload the file and refresh the owner and group labels in the outer properties view.
 */
package os.tools.plugins;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import os.tools.fileroottypes.FilerootFile;
import os.tools.scriptmanager.R;
import os.tools.utils.Misc;
import os.tools.utils.Users;
import os.tools.utils.floatingDialog;
import os.tools.widgets.DWDropDown;

class ChangeOwnerGroupDialog extends floatingDialog {
    final View v;
    final FilerootFile file;
    final propertiesSMFileroot outer;
    /**
     * users and groups hold display names, and usersId and groupsId hold the numeric ids at the
     * same indexes; every add or insert touches both lists of a pair so the positions stay
     * aligned.
     */
    private final List users, groups;
    final List usersId, groupsId;

    public ChangeOwnerGroupDialog(propertiesSMFileroot outer, Context context,
                                  FilerootFile file) {
        super(context);
        users = new ArrayList();
        groups = new ArrayList();
        usersId = new ArrayList();
        groupsId = new ArrayList();
        this.outer = outer;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.ownergroupdialog, null);
        setPositiveButton(R.string.done, null);
        this.file = file;
        setMinimumWidth(Misc.getDisplayWidth() - 20);
        setView(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolves the file's owner and group names to numeric ids; these become the initial text
        // of the id fields and the targets for preselection.
        final int iUser = android.os.Process.getUidForName(file.getUid());
        final int iGroup = android.os.Process.getGidForName(file.getGid());
        // jUser and jGroup hold the list index of the file's current owner and group, or -1 until
        // found; ao and ag count the entries added so far, so each is the index the next added
        // entry will take.
        int jUser = -1, jGroup = -1, ao, ag;
        Context context = getContext();
        ao = ag = 0;
        final PackageManager packageManager = context.getPackageManager();
        final List<ApplicationInfo> packages = packageManager
                .getInstalledApplications(PackageManager.GET_META_DATA);
        String snam;
        // system users and groups first, then installed applications sorted by label
        for (int i = 0; i < android.os.Process.FIRST_APPLICATION_UID; i++) {
            snam = Users.getuidnam(i);
            if (snam != null) {
                // Only the first match is kept, so a later entry with the same id does not move
                // the preselection.
                if (jUser == -1 && i == iUser)
                    jUser = ao;
                ao++;
                users.add(snam);
                usersId.add(i);
            }
            snam = Users.getgidnam(i);
            if (snam != null) {
                if (jGroup == -1 && i == iGroup)
                    jGroup = ag;
                ag++;
                groups.add(snam);
                groupsId.add(i);
            }
        }
        // Sorts case-insensitively by label; loadLabel is called again on every comparison rather
        // than cached.
        Collections.sort(packages, new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo left, ApplicationInfo right) {
                return left.loadLabel(packageManager).toString()
                        .compareToIgnoreCase(right.loadLabel(packageManager).toString());
            }
        });
        for (ApplicationInfo packageInfo : packages) {
            String nam = packageInfo.loadLabel(packageManager).toString();
            // Each app adds a user entry named by its label, so apps that share a uid produce
            // several entries with the same id.
            if (jUser == -1 && packageInfo.uid == iUser)
                jUser = ao;
            ao++;
            users.add(nam);
            usersId.add(packageInfo.uid);
            // When the app's gid equals its uid, the group is listed under the app label;
            // otherwise the gid is listed under its system group name if it is non-negative and
            // named, and skipped if not, so several apps can add the same gid.
            int gid = Users.getgid(packageInfo.uid);
            if (packageInfo.uid == gid) {
                if (jGroup == -1 && packageInfo.uid == iGroup)
                    jGroup = ag;
                ag++;
                groups.add(nam);
                groupsId.add(packageInfo.uid);
            } else {
                if (gid >= 0) {
                    String name = Users.getgidnam(gid);
                    if (name != null) {
                        if (jGroup == -1 && gid == iGroup)
                            jGroup = ag;
                        ag++;
                        groups.add(name);
                        groupsId.add(gid);
                    }
                }
            }
        }
        // If the current uid matched no entry, it is inserted at the top as its bare number and
        // preselected; for example, an unmatched uid 12345 gives an entry "12345" at index 0.
        if (jUser < 0) {
            jUser = 0;
            users.add(0, iUser + "");
            usersId.add(0, iUser);
        }
        // Same fallback for a gid that matched no group entry.
        if (jGroup < 0) {
            jGroup = 0;
            groups.add(0, iGroup + "");
            groupsId.add(0, iGroup);
        }
        ((DWDropDown) v.findViewById(R.id.users)).setItems(users);
        ((DWDropDown) v.findViewById(R.id.groups)).setItems(groups);
        ((DWDropDown) v.findViewById(R.id.users)).setOnItemClickListener(
                new android.widget.AdapterView.OnItemClickListener() {
                    // Looks up the id by the drop-down's selected position rather than by the
                    // position argument.
                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        ((EditText) v.findViewById(R.id.userid)).setText(usersId.get(((DWDropDown) v.findViewById(R.id.users)).getSelectedPosition()) + "");
                    }
                }
        );
        ((DWDropDown) v.findViewById(R.id.groups)).setOnItemClickListener(
                new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        ((EditText) v.findViewById(R.id.groupid)).setText(groupsId.get(((DWDropDown) v.findViewById(R.id.groups)).getSelectedPosition()) + "");
                    }
                }
        );
        ((EditText) v.findViewById(R.id.userid)).setText(iUser + "");
        ((EditText) v.findViewById(R.id.groupid)).setText(iGroup + "");
        ((DWDropDown) v.findViewById(R.id.users)).setSelectedPosition(jUser);
        ((DWDropDown) v.findViewById(R.id.groups)).setSelectedPosition(jGroup);
        // The dialog is registered as the click listener for both apply buttons, and onClickCustom
        // acts on their ids.
        v.findViewById(R.id.applyuserid).setOnClickListener(this);
        v.findViewById(R.id.applygroupid).setOnClickListener(this);
    }

    @Override
    public boolean onClickCustom(final View view) {
        // Returns true for the two apply buttons and false for any other view.
        boolean rv = true;
        switch (view.getId()) {
            case R.id.applyuserid:
            case R.id.applygroupid:
                // One Runnable serves both buttons, so it switches on the id again;
                // CheckingRWAction may first ask the user about remounting before running it.
                propertiesSMFileroot.CheckingRWAction(outer.parent, file, new Runnable() {
                    @Override
                    public void run() {
                        switch (view.getId()) {
                            case R.id.applyuserid:
                                try {
                                    int iUser = Integer.parseInt(((EditText) v.findViewById(R.id.userid)).getText().toString());
                                    // The recursive checkbox is read at apply time. A failed chown
                                    // shows an error toast, but the file is still reloaded and the
                                    // labels refreshed so they show the actual state.
                                    if (!file.chown(iUser, ((CheckBox) v.findViewById(R.id.recursive)).isChecked())) {
                                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                                    }
                                    file.reload();
                                    outer.updateOwnerGroup();
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getContext(), R.string.invalidid, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case R.id.applygroupid:
                                try {
                                    int iGroup = Integer.parseInt(((EditText) v.findViewById(R.id.groupid)).getText().toString());
                                    // Mirrors the owner branch, using chgrp on the group id field.
                                    if (!file.chgrp(iGroup, ((CheckBox) v.findViewById(R.id.recursive)).isChecked())) {
                                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                                    }
                                    file.reload();
                                    outer.updateOwnerGroup();
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getContext(), R.string.invalidid, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            default:
                rv = false;
                break;
        }
        return rv;
    }
}

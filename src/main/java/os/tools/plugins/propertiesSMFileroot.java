/*
 * Builds the properties panel for one Fileroot. The panel has labels for permissions, size, date,
 * owner and group, twelve mode checkboxes, and an MD5 or size button; a FilerootFile also gets an
 * owner/group button. The constructor loads the file's mode into actualPerms, fills the widgets
 * and only then attaches listeners, and the external apply button writes actualPerms with chmod.
 * CheckingRWAction wraps every changing action and remounts around it when the AutoRW_RO_Manager
 * requires it and the user agrees.
 */
package os.tools.plugins;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import os.tools.browser.AutoRW_RO_Manager;
import os.tools.browser.FileUtils;
import os.tools.browser.Fileroot;
import os.tools.fileroottypes.FilerootFile;
import os.tools.scriptmanager.R;
import os.tools.utils.Unpacker;

public class propertiesSMFileroot implements View.OnClickListener {
	
/**
 * Only the view is returned; the instance stays reachable through the listeners it registers on
 * that view and on the apply button.
 */
public static View getNewPropertiesSMFileroot(Activity parent, Fileroot fileroot, Button apply) {
	return (new propertiesSMFileroot(parent, fileroot, apply)).v;
}

private propertiesSMFileroot(Activity parent, Fileroot file, Button apply) {
	this.apply = apply;
	this.parent = parent;
	this.file = file;
	LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	v = inflater.inflate(R.layout.propertiessmfileroot, null);
	ur = (CheckBox)v.findViewById(R.id.ur); 
	gr = (CheckBox)v.findViewById(R.id.gr);
	or = (CheckBox)v.findViewById(R.id.or); 
	uw =(CheckBox)v.findViewById(R.id.uw);
	gw = (CheckBox)v.findViewById(R.id.gw);
	ow = (CheckBox)v.findViewById(R.id.ow); 
	ux = (CheckBox)v.findViewById(R.id.ux);
	gx = (CheckBox)v.findViewById(R.id.gx); 
	ox = (CheckBox)v.findViewById(R.id.ox);
	su = (CheckBox)v.findViewById(R.id.su);
	sg = (CheckBox)v.findViewById(R.id.sg);
	ss = (CheckBox)v.findViewById(R.id.ss);
	permissions = (TextView)v.findViewById(R.id.permissions);
	size = (TextView)v.findViewById(R.id.size);
	time = (TextView)v.findViewById(R.id.time);
	owner = (TextView)v.findViewById(R.id.owner);
	group = (TextView)v.findViewById(R.id.group);
	md5 = (Button)v.findViewById(R.id.computemd5);
	md5Value = (TextView)v.findViewById(R.id.md5value);
	// actualPerms must be set before loadData, which reads it to tick the checkboxes.
	recPerms = actualPerms = file.getPermisions();
	// loadData runs before setActions, so the initial setChecked calls happen before any checkbox
	// listener is attached.
	loadData();
	setActions();
}

/**
 * Package-private so that ChangeOwnerGroupDialog can refresh these two labels after chown or
 * chgrp.
 */
void updateOwnerGroup() {
	owner.setText(parent.getString(R.string.attrowner)+": "+file.getUid());
	group.setText(parent.getString(R.string.attrgroup)+": "+file.getGid());
}

private void loadData() {
	permissions.setText(parent.getString(R.string.attribs)+": "+file.getPermisionsStr());
	size.setText(parent.getString(R.string.attrsize)+": "+file.getFormatedSize());
	time.setText(parent.getString(R.string.attrdate)+": "+file.getDate());
	updateOwnerGroup();
	ur.setChecked(Fileroot.isS_IRUSR(actualPerms));
	gr.setChecked(Fileroot.isS_IRGRP(actualPerms));
	or.setChecked(Fileroot.isS_IROTH(actualPerms));
	uw.setChecked(Fileroot.isS_IWUSR(actualPerms));
	gw.setChecked(Fileroot.isS_IWGRP(actualPerms));
	ow.setChecked(Fileroot.isS_IWOTH(actualPerms));
	ux.setChecked(Fileroot.isS_IXUSR(actualPerms));
	gx.setChecked(Fileroot.isS_IXGRP(actualPerms));
	ox.setChecked(Fileroot.isS_IXOTH(actualPerms));
	su.setChecked(Fileroot.isS_ISUID(actualPerms));
	sg.setChecked(Fileroot.isS_ISGID(actualPerms));
	ss.setChecked(Fileroot.isS_ISVTX(actualPerms));
	// Apply is disabled after every load, including the reload after a successful chmod.
	apply.setEnabled(false);
	// Directories get the size label on this button because computeMd5 reports their total size
	// instead of a checksum.
	md5.setText(file.isDirectory() ? R.string.size:R.string.zt_md5);
}

private void setActions() {
	final CheckedChangeListener ccl = new CheckedChangeListener(this);
	ur.setOnCheckedChangeListener(ccl);
	gr.setOnCheckedChangeListener(ccl);
	or.setOnCheckedChangeListener(ccl);
	uw.setOnCheckedChangeListener(ccl);
	gw.setOnCheckedChangeListener(ccl);
	ow.setOnCheckedChangeListener(ccl);
	ux.setOnCheckedChangeListener(ccl);
	gx.setOnCheckedChangeListener(ccl);
	ox.setOnCheckedChangeListener(ccl);
	su.setOnCheckedChangeListener(ccl);
	sg.setOnCheckedChangeListener(ccl);
	ss.setOnCheckedChangeListener(ccl);
	apply.setOnClickListener(this);
	md5.setOnClickListener(this);
	v.findViewById(R.id.changeownergroup).setVisibility(file instanceof FilerootFile ? View.VISIBLE:View.GONE);
	if(file instanceof FilerootFile)
		v.findViewById(R.id.changeownergroup).setOnClickListener(this);
}

private void computeMd5() {
	if (file.isDirectory()) {
		// du gives the directory's total byte count; the long-click copy is cleared because there
		// is no checksum to copy.
		long sz = file.du();
		md5Value.setText("SIZE:\n" + FileUtils.byteCountToDisplaySize(sz));
		md5Value.setOnLongClickListener(null);
	} else {
		String md5 = null;
		try {
			md5 = Unpacker.getMd5File(file);
		}
		catch (Exception e) {
			e.printStackTrace();
			// On failure the exception message is shown in place of the checksum, and a long click
			// then copies that message.
			md5 = e.getMessage();
		}
		md5Value.setText("MD5:\n" + md5);
		md5Value.setOnLongClickListener(new Md5LongClickListener(this, md5));
	}
	// The button is hidden after one computation, so the result cannot be recomputed from this
	// panel.
	md5.setVisibility(View.GONE);
}

/**
 * On failure only a toast appears and actualPerms keeps the user's choice. On success the mode is
 * reread from the file and the widgets reloaded; the listeners are attached by then, so changed
 * checks reach them before apply is disabled again.
 */
final void setPermisions() {
	if (!file.chmod(actualPerms)) {
		Toast.makeText(parent, parent.getString(R.string.unablechangepermissions, file.getName()), Toast.LENGTH_SHORT).show();
	} else {
		file.reload();
		recPerms = actualPerms = file.getPermisions();
		loadData();
	}
}

static void CheckingRWAction(final Activity activity, Fileroot file, final Runnable runnable) {
	final AutoRW_RO_Manager manager = new AutoRW_RO_Manager(null, null, file); 
	// When no remount is needed the action runs at once; otherwise an alert asks first.
	if(manager.needsRemounting()) {
		(new AutoRW_RO_Manager.Alert(activity) {
			@Override
			protected final void onClick(AutoRW_RO_Manager.AlertResponse resp) {
				switch (resp) {
					// BRICK mounts read-write, runs the action and mounts back; SAFE runs it
					// without remounting; any other response runs nothing.
					case BRICK:
						manager.mount(true, activity);
						runnable.run();
						manager.mount(false, activity);
						break;
					case SAFE:
						runnable.run();
						break;
					default: ;
				}
			}
		}).show();
	} else runnable.run();
}

@Override public void onClick(View b) {
	int id = b.getId();
	if(id == apply.getId())
		CheckingRWAction(parent, file, new Runnable() {
			@Override public void run() {
				setPermisions();
			}});
	else if(id == md5.getId()) computeMd5();
	else if(id == R.id.changeownergroup) {
		// The cast holds because this listener is attached to changeownergroup only when the file
		// is a FilerootFile.
		new ChangeOwnerGroupDialog(this, parent, (FilerootFile)file).show();
	}
}

final View v;
CheckBox ur, gr, or, uw, gw, ow, ux, gx, ox, su, sg, ss;
private TextView permissions, size, time, owner, group;
private Button md5;
private TextView md5Value;
Button apply;
/**
 * actualPerms is the mode that apply writes; both fields are reset from the file at construction
 * and after a successful chmod.
 */
int actualPerms, recPerms;
Activity parent;
private final Fileroot file;
}

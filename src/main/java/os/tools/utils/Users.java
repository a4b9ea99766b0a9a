package os.tools.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import android.os.Process;

/**
 * Names of user and group ids. The tables are read once: Android's fixed ids, then the system's
 * passwd and group files where they exist. Apps have a group of their own uid.
 */
public class Users {

	private static final Object[][] ANDROID_IDS = {
		{0, "root"}, {1000, "system"}, {1001, "radio"}, {1002, "bluetooth"}, {1003, "graphics"},
		{1004, "input"}, {1005, "audio"}, {1006, "camera"}, {1007, "log"}, {1008, "compass"},
		{1009, "mount"}, {1010, "wifi"}, {1011, "adb"}, {1012, "install"}, {1013, "media"},
		{1014, "dhcp"}, {1015, "sdcard_rw"}, {1016, "vpn"}, {1017, "keystore"}, {1018, "usb"},
		{1019, "drm"}, {1020, "mdnsr"}, {1021, "gps"}, {1023, "media_rw"}, {1024, "mtp"},
		{1026, "drmrpc"}, {1027, "nfc"}, {1028, "sdcard_r"}, {2000, "shell"}, {2001, "cache"},
		{2002, "diag"}, {3001, "net_bt_admin"}, {3002, "net_bt"}, {3003, "inet"},
		{3004, "net_raw"}, {3005, "net_admin"}, {3006, "net_bw_stats"}, {3007, "net_bw_acct"},
		{9998, "misc"}, {9999, "nobody"}};

	/** uids per Android user (u0, u1, ...) */
	private static final int PER_USER_RANGE = 100000;

	private static HashMap<Integer, String> users;
	private static HashMap<Integer, String> groups;
	private static HashMap<Integer, Integer> userGroups;

	private static synchronized void load() {
		if (users != null) {
			return;
		}
		users = new HashMap<Integer, String>();
		groups = new HashMap<Integer, String>();
		userGroups = new HashMap<Integer, Integer>();
		for (Object[] id : ANDROID_IDS) {
			users.put((Integer) id[0], (String) id[1]);
			groups.put((Integer) id[0], (String) id[1]);
			userGroups.put((Integer) id[0], (Integer) id[0]);
		}
		// name:passwd:uid:gid:... and name:passwd:gid:...
		readTable("/etc/passwd", users, userGroups);
		readTable("/etc/group", groups, null);
	}

	private static void readTable(String file, HashMap<Integer, String> names, HashMap<Integer, Integer> gids) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] f = line.split(":");
					if (f.length < 3) {
						continue;
					}
					try {
						int id = Integer.parseInt(f[2]);
						names.put(id, f[0]);
						if (gids != null && f.length > 3) {
							gids.put(id, Integer.parseInt(f[3]));
						}
					} catch (NumberFormatException e) {
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// no such table on this system
		}
	}

	/** Android user of an app uid, e.g. 10061 is u0_a61. */
	private static String appName(int id) {
		if (id % PER_USER_RANGE >= Process.FIRST_APPLICATION_UID && id % PER_USER_RANGE <= Process.LAST_APPLICATION_UID) {
			return "u" + (id / PER_USER_RANGE) + "_a" + (id % PER_USER_RANGE - Process.FIRST_APPLICATION_UID);
		}
		return null;
	}

	public static String getuidnam(int uid) {
		load();
		String name = users.get(uid);
		return name != null ? name : appName(uid);
	}

	public static String getgidnam(int gid) {
		load();
		String name = groups.get(gid);
		return name != null ? name : appName(gid);
	}

	/** Primary group of a user, -1 when unknown. */
	public static int getgid(int uid) {
		load();
		Integer gid = userGroups.get(uid);
		if (gid != null) {
			return gid;
		}
		return appName(uid) != null ? uid : -1;
	}
}

package os.tools.utils;

import java.io.File;
import java.util.ArrayList;

import os.tools.browser.FileUtils;

/**
 * One entry of the mount table. getInfo starts with "RO " or "RW ". Sizes are in bytes, read on
 * first use; -1 when neither the app nor the daemon can tell.
 */
public class SystemTools$MountInfoFilerootFile implements RootInfo {

	private final String mpoint;
	private final String options;
	private long size = -1;
	private long used = -1;
	private long available = -1;
	private boolean sized = false;

	SystemTools$MountInfoFilerootFile(String mpoint, String options) {
		this.mpoint = mpoint;
		this.options = options;
	}

	public String getMpoint() {
		return mpoint;
	}

	boolean isRW() {
		for (String o : options.split(",")) {
			if (o.equals("rw")) {
				return true;
			}
		}
		return false;
	}

	public String getInfo() {
		return (isRW() ? "RW " : "RO ") + mpoint;
	}

	/**
	 * The app asks the file system first; where it cannot see the mount point the daemon's df
	 * answers ("size used available path").
	 */
	private synchronized void readSizes() {
		if (sized) {
			return;
		}
		sized = true;
		File f = new File(mpoint);
		long total = f.getTotalSpace();
		if (total > 0) {
			size = total;
			used = total - f.getFreeSpace();
			available = f.getUsableSpace();
			return;
		}
		ArrayList lines = new ArrayList();
		if (SMDaemon.df(lines, mpoint) && lines.size() > 0) {
			String[] f2 = ((String) lines.get(0)).split("\t");
			if (f2.length >= 3) {
				size = Long.parseLong(f2[0]);
				used = Long.parseLong(f2[1]);
				available = Long.parseLong(f2[2]);
			}
		}
	}

	public long getSize() {
		readSizes();
		return size;
	}

	public long getUsed() {
		readSizes();
		return used;
	}

	public long getAvailable() {
		readSizes();
		return available;
	}

	public int getUsedPerThousand() {
		return FileUtils.getUsedPerThousand(getSize(), getUsed());
	}
}

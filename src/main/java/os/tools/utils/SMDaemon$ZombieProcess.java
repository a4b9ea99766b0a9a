package os.tools.utils;

import java.io.FileInputStream;

/**
 * A script found running in a daemon when the app reconnects: its new ptm and gui connections
 * and what the daemon reported about it.
 */
public class SMDaemon$ZombieProcess {

	/** Return code the daemon reports when the script stopped under ptrace. */
	public static final int PTRACE_SIGNAL = Integer.MIN_VALUE + 1;

	public final FileInputStream ptmFD;
	public final BufferingIOStream guiFD;
	public final int pid;
	public final boolean asRoot;
	public final boolean runningOnTTY;
	public final long scriptId;
	public final String launcher;

	public SMDaemon$ZombieProcess(int guifd, int ptmfd, long scriptId, String launcher, int pid, boolean asRoot, boolean runningOnTTY) {
		this.ptmFD = new FileInputStream(Exec.createFd(ptmfd));
		this.guiFD = new BufferingIOStream(Exec.createFd(guifd));
		this.scriptId = scriptId;
		this.launcher = launcher;
		this.pid = pid;
		this.asRoot = asRoot;
		this.runningOnTTY = runningOnTTY;
	}
}

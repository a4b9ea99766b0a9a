package os.tools.utils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import os.tools.main.SManagerApp;

/**
 * A background worker of a daemon, on a connection of its own: one request is sent to it and
 * waitExit reads its status. The worker pid names the fifos of the attached file streams.
 */
class SMDaemon$BgCommand {

	private final FileDescriptor fd;
	private final InputStream in;
	private final OutputStream out;
	private final int pid;
	private final byte[] toRead = new byte[1024];
	private final StringBuilder buff = new StringBuilder();

	SMDaemon$BgCommand() throws IOException {
		this(SMDaemon.getDefaultDaemon());
	}

	SMDaemon$BgCommand(SMDaemon$SMDaemonBase daemon, String cmd, String... args) throws IOException {
		this(daemon);
		sendCommand(cmd, args);
	}

	/**
	 * Listens on a socket of its own, asks the daemon for a worker connecting to it and accepts
	 * that one connection. Listeners share one path, so workers are started one at a time.
	 */
	private SMDaemon$BgCommand(SMDaemon$SMDaemonBase daemon) throws IOException {
		synchronized (SMDaemon$BgCommand.class) {
			String sockPath = SManagerApp.getContext().getFilesDir().getParent() + "/.socket_bg";
			int listener = Exec.openfilesocket(sockPath);
			if (listener < 0) {
				throw new IOException("Unable create socket " + sockPath);
			}
			int workerPid;
			try {
				workerPid = daemon.executeCommand(null, "bg", sockPath);
			} catch (SMDaemon$NOROOTException e) {
				Exec.closefilesocket(listener);
				throw new IOException(e.getMessage());
			}
			if (workerPid <= 0) {
				Exec.closefilesocket(listener);
				throw new IOException("Unable start background command " + workerPid);
			}
			int conn = Exec.acceptfilesocket(listener, 1);
			if (conn < 0) {
				throw new IOException("Unable accept background command");
			}
			this.pid = workerPid;
			this.fd = Exec.createFd(conn);
			this.in = new FileInputStream(fd);
			this.out = new FileOutputStream(fd);
		}
	}

	int getPid() {
		return pid;
	}

	void sendCommand(String cmd, String... args) throws IOException {
		SMDaemon.sendCommand(cmd, args, out);
	}

	/**
	 * Waits for the worker's status line and closes the connection. A worker killed before it
	 * answers ends in IOException.
	 */
	int waitExit() throws IOException {
		try {
			return SMDaemon.readOut(toRead, buff, in, null);
		} finally {
			SMDaemon.doCloses(fd, in, out);
		}
	}
}

/*
 * Keeps one control connection to a helper daemon, launched through a root or a user shell
 * depending on rootMode. sendCommand starts the daemon when there is no connection and restarts it
 * once after a write error. executeCommand then reads reply lines up to a status line through
 * SMDaemon.readOut. reattach connects to a daemon that is already listening on its per-mode socket
 * file, collects its surviving scripts, and checks the daemon's version before keeping the link.
 * The descriptor, the two streams and the daemon pid form shared state: linkToFd sets it and stop
 * clears it, while executeCommand, start and stop lock the instance.
 */
package os.tools.utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import os.tools.main.SManagerApp;
import os.tools.manager.androidSH;
import os.tools.scriptmanager.R;

class SMDaemon$SMDaemonBase {
    private static final String LOG_TAG = SMDaemon$SMDaemonBase.class.getName();
    /**
     * Null means there is no live control connection, so the next sendCommand launches a daemon
     * through start.
     */
    private FileDescriptor Fd = null;
    /**
     * Filled from the "getpid" reply in linkToFd, and used to send signal 9 to the daemon when its
     * version does not match.
     */
    private int daemonpid = -1;
    /**
     * Set for the length of start, so a call that re-enters start while it runs fails instead of
     * launching a second daemon.
     */
    private boolean starting = false;

    SMDaemon$SMDaemonBase(boolean rootMode) {
        this.rootMode = rootMode;
    }

    /**
     * Acts only while connected. It sends "deattach" over the control connection, and a
     * NOROOTException on the way drops the connection through stop.
     */
    void deattach() {
        if (this.Fd != null) {
            try {
                this.executeCommand(null, "deattach", (String[]) null);
            } catch (SMDaemon$NOROOTException e) {
                e.printStackTrace();
                this.stop();
            }

        }
    }

    private String getReattachSocketName() {
        // Root and user daemons get separate files, for example the parent of the files dir plus
        // "/.socket_smd_root" for rootMode true and ".socket_smd_user" otherwise.
        return SManagerApp.getContext().getFilesDir().getParent() + "/.socket_smd" + (this.rootMode ? "_root" : "_user");
    }

    /**
     * When already connected, it only sends "reattach" and returns an empty list. Otherwise it
     * tries the per-mode socket, and returns an empty list if no daemon answers (connect gives
     * -1).
     */
    Vector<SMDaemon$ZombieProcess> reattach() {
        Vector<SMDaemon$ZombieProcess> result = new Vector<>();

        try {
            int sck;
            if (this.Fd != null) {
                this.executeCommand(null, "reattach", (String[]) null);
            } else {
                sck = Exec.connectfilesocket(this.getReattachSocketName());
                if (sck != -1) {
                    FileDescriptor cfd = Exec.createFd(sck);
                    FileOutputStream osc = new FileOutputStream(cfd);
                    FileInputStream isc = new FileInputStream(cfd);
                    int lsc = -1;

                    try {
                        // The daemon hands back each surviving script's descriptors by connecting
                        // to this listening socket, whose path is sent to it at 66.
                        String ssc = SManagerApp.getContext().getFilesDir().getParent() + "/.socket_reconnect";
                        lsc = Exec.openfilesocket(ssc);
                        if (lsc < 0) {
                            throw new RuntimeException("Unable open socket");
                        }

                        Misc.writeStr(osc, ssc);
                        byte[] tmp = new byte[4];
                        Misc.readAll(isc, tmp, 0, tmp.length);
                        // The first reply is a 4-byte big-endian count of surviving scripts; a
                        // count of 0 skips the loop.
                        int count = Misc.getBigEndianInt(tmp, 0);

                        for (int n = 0; n < count; ++n) {
                            // Each script arrives as two connections in a fixed order, ptm first
                            // and then gui. Then come its pid (4 bytes), its script id (8 bytes),
                            // a name, and one flag byte, whose non-zero value becomes the last
                            // constructor argument.
                            int ptmfd = Exec.acceptfilesocket(lsc, 0);
                            int guifd = Exec.acceptfilesocket(lsc, 0);
                            int pid = Misc.getBigEndianInt(isc);
                            long scriptId = Misc.getBigEndianLong(isc);
                            String name = Misc.readString(isc);
                            Misc.readAll(isc, tmp, 0, 1);
                            result.add(new SMDaemon$ZombieProcess(guifd, ptmfd, scriptId, name, pid, this.rootMode, tmp[0] != 0));
                        }

                        if (Exec.closefilesocket(lsc) != 0) {
                            throw new RuntimeException("Unable close filesocket");
                        }

                        // The handshake socket becomes the control connection, so the "version"
                        // command below already runs over it.
                        this.linkToFd(sck);
                        // A daemon whose version is not SMD_VERSION is torn down. Its scripts
                        // get signal 15 and their descriptors are closed, and the list is emptied.
                        // Then the reconnect socket file is removed, the daemon gets signal 9, and
                        // the connection is dropped. The next command then starts a fresh daemon.
                        if (this.executeCommand(null, "version", (String[]) null) != SMDaemon.SMD_VERSION) {
                            for (SMDaemon$ZombieProcess item : result) {
                                this.executeCommand(null, "killpid", new String[]{"15", "" + item.pid});
                            }

                            for (SMDaemon$ZombieProcess item : result) {
                                Exec.close(item.guiFD.getFD());
                                Exec.close(item.ptmFD.getFD());
                            }

                            result.clear();
                            this.executeCommand(null, "rm", new String[]{"-f", ssc});
                            this.executeCommand(null, "killpid", new String[]{"9", "" + this.daemonpid});
                            this.stop();
                        } else {
                            // A matching version keeps the daemon, and "reattach" is sent over the
                            // new control connection.
                            this.executeCommand(null, "reattach", (String[]) null);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Exec.close(sck);
                        if (lsc >= 0) {
                            Exec.closefilesocket(lsc);
                        }
                    }

                    // The descriptor now belongs to the control connection (or was closed above), so
                    // the handshake streams are only flushed, not closed
                    try {
                        osc.flush();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (SMDaemon$NOROOTException e) {
            // The commands here go to a daemon that is already linked, so a NOROOTException is not
            // expected and is rethrown unchecked.
            throw new RuntimeException("Unexpected", e);
        }

        return result;
    }

    /**
     * The daemon is launched by feeding a shell four lines: extend LD_LIBRARY_PATH, put the app's
     * bin dir first in PATH, run smd with the listening socket and the reattach socket, and exit.
     * It then takes the daemon's connection on the listening socket.
     */
    private synchronized void start(boolean asRoot) throws SMDaemon$NOROOTException {
        if (this.starting) {
            throw new RuntimeException("Already starting " + asRoot + " " + this.rootMode + " " + SMDaemon.rootDaemon);
        }
        this.starting = true;
        // An existing connection is closed first, so only one control connection exists per
        // instance.
        if (this.Fd != null) {
            this.stop();
        }

        String ssc = SManagerApp.getContext().getFilesDir().getParent() + "/.socket_smd";
        int lsc = Exec.openfilesocket(ssc);
        if (lsc < 0) {
            this.starting = false;
            throw new RuntimeException("Unable create socket " + ssc);
        }

        try {
            Process p = Runtime.getRuntime().exec(androidSH.getShell(asRoot));
            p.getOutputStream().write(("export LD_LIBRARY_PATH=$LD_LIBRARY_PATH:" + Unpacker.getMyLibrariesPath() + "\n").getBytes());
            p.getOutputStream().write(("export PATH=" + SManagerApp.getContext().getFilesDir().getParent() + "/bin:$PATH\n").getBytes());
            p.getOutputStream().write(("smd " + ssc + " " + this.getReattachSocketName() + "\n").getBytes());
            p.getOutputStream().write("exit\n".getBytes());
            p.getOutputStream().flush();
            byte[] buffer = new byte[125];
            // Up to 125 bytes of shell output are checked. Output that starts with "-" counts as a
            // failed launch. If the shell closes with no output, read returns -1 and new
            // String(buffer, 0, -1) throws, which also lands in the catch below.
            int len = p.getInputStream().read(buffer, 0, buffer.length);
            String buff = new String(buffer, 0, len);
            if (buff.startsWith("-")) {
                throw new Exception("Unable launch smd");
            }
        } catch (Exception e) {
            // Any launch failure, including a root shell being refused, removes the listening
            // socket file and surfaces as NOROOTException with the localized "unable to grant
            // root" text.
            Exec.close(lsc);
            (new File(ssc)).delete();
            this.starting = false;
            throw new SMDaemon$NOROOTException(SManagerApp.getContext().getText(R.string.unablegrantroot).toString());
        }

        int conn = Exec.acceptfilesocket(lsc, 1);
        if (conn < 0) {
            this.starting = false;
            throw new RuntimeException("Unable accept smd socket");
        }
        // a failed handshake ends the start too, so a later command can start again
        try {
            this.linkToFd(conn);
        } finally {
            this.starting = false;
        }
    }

    /**
     * Fd and the streams are set before any command is sent, so sendCommand sees a connection and
     * does not call start again. The first command ("ls /") has its output discarded. "getpid"
     * must answer status 0 with exactly one line, parsed as the daemon pid.
     */
    private void linkToFd(int fd) throws SMDaemon$NOROOTException {
        this.Fd = Exec.createFd(fd);
        this.inputStream = new FileInputStream(this.Fd);
        this.outputStream = new FileOutputStream(this.Fd);
        ArrayList lines = new ArrayList();
        this.executeCommand(null, "ls", new String[]{"/"});

        int ret = this.executeCommand(lines, "getpid", (String[]) null);
        if (ret != 0) {
            throw new RuntimeException("Unable read daemon pid");
        } else if (lines.size() != 1) {
            throw new RuntimeException("Unexpected daemon pid output");
        } else {
            this.daemonpid = Integer.parseInt((String) lines.get(0));
        }
    }

    private synchronized void stop() {
        // SM_EXTERNAL_STORAGE is also cleared, so the next query asks the new daemon instead of
        // reusing a value from the old one.
        SMDaemon.doCloses(this.Fd, this.inputStream, this.outputStream);
        this.inputStream = null;
        this.outputStream = null;
        this.Fd = null;
        this.SM_EXTERNAL_STORAGE = null;
    }

    /**
     * Lazy start: the first command of an instance launches the daemon. A write error triggers one
     * stop, one restart and one resend; a second failure becomes a RuntimeException.
     */
    private void sendCommand(String command, String... data) throws SMDaemon$NOROOTException {
        if (this.Fd == null) {
            this.start(this.rootMode);
        }

        try {
            SMDaemon.sendCommand(command, data, this.outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            this.stop();
            this.start(this.rootMode);

            try {
                SMDaemon.sendCommand(command, data, this.outputStream);
            } catch (IOException retryError) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Returns the number after the "*" status line, and -1 if the reply cannot be read. Reply
     * lines before it go into lines when that is non-null. The lock is needed because toRead and
     * buff are reused on every call.
     */
    synchronized int executeCommand(ArrayList lines, String command, String... data) throws SMDaemon$NOROOTException {
        this.sendCommand(command, data);

        try {
            return SMDaemon.readOut(toRead, buff, this.inputStream, lines);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Lines are joined with '\n' and no trailing newline, for example ["a","b"] gives "a\nb". A
     * non-zero status or no lines at all throws.
     */
    private String getEnvVar(String name) throws SMDaemon$NOROOTException {
        ArrayList lines = new ArrayList();
        int ret = this.executeCommand(lines, "getenv", name);
        if (ret != 0) {
            throw new RuntimeException("UX");
        } else if (lines.size() <= 0) {
            throw new RuntimeException("UX");
        } else {
            StringBuilder os = new StringBuilder();

            int i;
            for (i = 0; i < lines.size() - 1; ++i) {
                os.append((String) lines.get(i)).append('\n');
            }

            os.append((String) lines.get(i));
            return os.toString();
        }
    }

    /**
     * A NOROOTException is only printed, so the caller gets whatever lines were collected,
     * possibly none.
     */
    final ArrayList getBg_jobs() {
        ArrayList lines = new ArrayList();

        try {
            this.executeCommand(lines, "getbgjobs", (String[]) null);
        } catch (SMDaemon$NOROOTException e) {
            e.printStackTrace();
        }

        return lines;
    }

    /**
     * The value is only fetched when storage is emulated. A blank or relative answer, such as
     * "sdcard", is stored as null, so the next call asks the daemon again.
     */
    final synchronized String getEXTERNAL_STORAGE() throws SMDaemon$NOROOTException {
        if (this.SM_EXTERNAL_STORAGE == null && Misc.isStorageEmulated()) {
            this.SM_EXTERNAL_STORAGE = this.getEnvVar("EXTERNAL_STORAGE");
            if (this.SM_EXTERNAL_STORAGE.trim().equalsIgnoreCase("") || !this.SM_EXTERNAL_STORAGE.startsWith("/")) {
                this.SM_EXTERNAL_STORAGE = null;
            }
        }

        return this.SM_EXTERNAL_STORAGE;
    }

    private OutputStream outputStream;
    private InputStream inputStream;
    private volatile String SM_EXTERNAL_STORAGE = null;
    private final boolean rootMode;
    /**
     * Line-assembly buffer and 1024-byte read buffer handed to SMDaemon.readOut. They are shared
     * across calls, which is why executeCommand is synchronized.
     */
    private final StringBuilder buff = new StringBuilder();
    private final byte[] toRead = new byte[1024];
}

/*
 * Static front end to the two daemon connections. Class initialisation creates the root and user
 * SMDaemonBase and reattaches both, keeping their surviving scripts for removeZombies. The file
 * helpers send their command to the daemon chosen by rootMode through executeCommand. When that
 * daemon cannot get root, executeCommand shows a toast, switches to user mode and retries. The
 * class also holds the wire format: sendCommand encodes a request, readOut parses the reply, and
 * write, writeStr and writeStrs build channel frames.
 */
package os.tools.utils;

import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import os.tools.main.SManagerApp;

public class SMDaemon {
    /**
     * reattach compares this with the daemon's "version" reply, and a mismatch tears down that
     * daemon and its scripts.
     */
    static final int SMD_VERSION = 3;
    static final String LOG_TAG = SMDaemon.class.getName();

    public static boolean df(ArrayList lines, String... files) {
        // True only when the daemon reports status 0; listing lines go into lines.
        return executeCommand(lines, "df", files)==0;
    }

    public static SMDaemon$SMDaemonBase getDefaultDaemon() {
        return rootMode ? rootDaemon : userDaemon;
    }

    public static int ls(ArrayList lines, String... files) {
        return executeCommand(lines, "ls", files);
    }

    public static int du(ArrayList lines, String... files) {
        return executeCommand(lines, "du", files);
    }

    public static int realpath(ArrayList lines, String... files) {
        return executeCommand(lines, "realpath", files);
    }

    public static int ln(String... files) {
        return executeCommand(null, "ln", files);
    }

    public static int chown(String... files) {
        return executeCommand(null, "chown", files);
    }

    public static int chmod(String... files) {
        return executeCommand(null, "chmod", files);
    }

    public static int mkdir(String... dirs) {
        return executeCommand(null, "mkdir", dirs);
    }

    public static int mount(String... args) {
        // The arguments are shifted one place and sent as a "system" command. For example,
        // ("-o","remount") becomes ["mount","-o","remount"].
        String[] newres = new String[args.length + 1];
        System.arraycopy(args, 0, newres, 1, args.length);
        newres[0] = "mount";
        return executeCommand(null, "system", newres);
    }

    public static int cp(String... args) {
        return executeCommand(null, "cp", args);
    }

    public static int docat(String... files) {
        return executeCommand(null, "dc", files);
    }

    public static int mkfifo(String... files) {
        return executeCommand(null, "mkfifo", files);
    }

    private static native int startnormaldaemon(int pid, String sckName);

    public static int kill_bg_jobs() {
        // A null argument array is sent as a command with no arguments.
        return executeCommand(null, "killbg", null);
    }

    public static int killpid(String... pids) {
        return executeCommand(null, "killpid", pids);
    }

    public static int bg_cp(String... args) {
        return execInBg("cp", args);
    }

    public static int bg_mv(String... args) {
        return execInBg("mv", args);
    }

    public static int bg_rm(String... args) {
        return execInBg("rm", args);
    }

    private static int execInBg(String cmd, String... args) {
        int ret;
        try {
            // The command runs through BgCommand on the default daemon; an IOException gives -1.
            ret = (new SMDaemon$BgCommand(getDefaultDaemon(), cmd, args)).waitExit();
        } catch (IOException e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret;
    }

    static final SMDaemon$SMDaemonBase rootDaemon;
    static final SMDaemon$SMDaemonBase userDaemon;
    static boolean rootMode;
    /**
     * Filled once during class initialisation. removeZombies hands the list over and clears it, so
     * a second call returns null.
     */
    private static Vector<SMDaemon$ZombieProcess> zombiesScripts;

    static {
        rootMode = false;
        rootDaemon = new SMDaemon$SMDaemonBase(true);
        userDaemon = new SMDaemon$SMDaemonBase(false);
        // reattach does not launch a daemon; a mode with no listening daemon adds nothing.
        zombiesScripts = rootDaemon.reattach();
        zombiesScripts.addAll(userDaemon.reattach());
    }

    public static Vector removeZombies() {
        Vector res = zombiesScripts;
        zombiesScripts = null;
        return res;
    }

    /**
     * Lines are collected until one starts with "*", whose remainder is the status, so "*0" gives
     * 0 and "*-1" gives -1. End of stream throws "Closed", and a non-numeric status throws
     * NumberFormatException.
     */
    static int readOut(byte[] toRead, StringBuilder buff, InputStream inputStream, ArrayList result) throws IOException {
        if (result != null) {
            result.clear();
        }

        String st;
        do {
            st = BufferingIOStream.readLine(toRead, buff, inputStream);
            if (st == null) {
                throw new IOException("Closed");
            }

            if (!st.startsWith("*")) {
                if (result != null) {
                    result.add(st);
                }
                continue;
            }

            return Integer.parseInt(st.substring(1));
        } while(true);

    }

    static void doCloses(FileDescriptor Fd, InputStream inputStream, OutputStream outputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Exec.close(Fd);
    }

    static void sendCommand(String command, String[] args, OutputStream out) throws IOException {
        int ssize = args != null ? args.length : 0;

        // Trailing null arguments are dropped, so ["a", null, null] is sent as one argument. A
        // null before a non-null one is not dropped.
        while(ssize > 0 && args != null && args[ssize - 1] == null) {
            --ssize;
        }

        // The count includes the command itself, so "ls" with one path sends 2.
        Misc.writeBigEndian(out, ssize + 1);
        Misc.writeStr(out, command);

        for(int i = 0; i < ssize; ++i) {
            Misc.writeStr(out, args[i]);
        }

    }

    // Each frame: a 2-byte header (4-bit channel, 12-bit length) followed by up to 4095 bytes of payload.
    public static void write(OutputStream os, byte[] buf, int offset, int length, int channel) throws IOException {
        byte[] tmp = new byte[2];
        // A null buffer writes a single empty header. A non-null buffer is split into frames, so
        // 5000 bytes on channel 0 becomes 4095 plus 905, with 905 (0x389) encoded as 0x03 0x89. A
        // zero length writes nothing but still flushes.
        if (buf == null) {
            tmp[0] = (byte)((channel & 0xf) << 4);
            tmp[1] = 0;
            os.write(tmp);
        } else {
            int chunk;
            for(int p = 0; p < length; p += chunk) {
                chunk = Math.min(4095, length - p);
                tmp[0] = (byte)((channel & 0xf) << 4 | (chunk & 0xf00) >> 8);
                tmp[1] = (byte)(chunk & 0xff);
                os.write(tmp);
                os.write(buf, offset + p, chunk);
            }
        }

        os.flush();
    }

    static void writeStr(OutputStream os, String data, int channel) throws IOException {
        // The string uses the platform default charset. It goes out as a 4-byte big-endian byte
        // count and then the bytes, each in its own frame.
        byte[] bb = data.getBytes();
        byte[] length = new byte[4];
        Misc.putBigEndianInt(length, 0, bb.length);
        write(os, length, 0, length.length, channel);
        write(os, bb, 0, bb.length, channel);
    }

    static void writeStrs(OutputStream os, String[] data, int channel) throws IOException {
        byte[] length = new byte[4];
        Misc.putBigEndianInt(length, 0, data.length);
        write(os, length, 0, length.length, channel);

        for(int i = 0; i < data.length; ++i) {
            writeStr(os, data[i], channel);
        }

    }

    /**
     * If root cannot be obtained, it shows the message, switches to user mode and recurses once. A
     * NOROOTException in user mode is treated as impossible and throws.
     */
    private static synchronized int executeCommand(ArrayList result, String command, String[] args) {
        int ex;
        try {
            ex = getDefaultDaemon().executeCommand(result, command, args);
        } catch (final SMDaemon$NOROOTException e) {
            e.printStackTrace();
            if (!SMDaemon.rootMode) {
                throw new RuntimeException("Unexpected");
            }
            SManagerApp.post(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(SManagerApp.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            setRootMode(false);
            ex = executeCommand(result, command, args);
        }
        return ex;
    }

    /**
     * The daemon of the mode being left is detached first. Then the new default daemon reattaches,
     * either connecting to a running one or sending "reattach" if already linked.
     */
    public static synchronized void setRootMode(final boolean mode) {
        if (SMDaemon.rootMode != mode) {
            if (SMDaemon.rootMode) {
                rootDaemon.deattach();
            } else {
                userDaemon.deattach();
            }

            SMDaemon.rootMode = mode;
            getDefaultDaemon().reattach();
        }

    }

    public static synchronized boolean getRootMode() {
        return SMDaemon.rootMode;
    }

    /**
     * In root mode a NOROOTException switches to user mode and loops to ask again. A failure in
     * user mode leaves the loop and throws.
     */
    public static String getEXTERNAL_STORAGE() {
        while(true) {
            try {
                return getDefaultDaemon().getEXTERNAL_STORAGE();
            } catch (final SMDaemon$NOROOTException e) {
                e.printStackTrace();
                if (!SMDaemon.rootMode) {
                    break;
                }

                SManagerApp.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(SManagerApp.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
                setRootMode(false);
            }
        }

        throw new RuntimeException("Unexpected");
    }

    public static ArrayList getBg_jobs() {
        // Asks the daemon of the current mode; errors yield an empty or partial list.
        return getDefaultDaemon().getBg_jobs();
    }
}

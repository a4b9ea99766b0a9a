/*
 * Starts one script through a root or user daemon and carries its terminal traffic. The first
 * constructor builds the environment (SM_* variables, HOME, an optionally rewritten PATH, the
 * caller's entries), asks the daemon for "sh" or "sh_bg", and accepts the script's ptm and gui
 * connections on two socket files. It then sends the environment and the script text over gui. The
 * second constructor wraps the descriptors of a script found by reattach. read and write exchange
 * framed packets on the ptm connection. read also handles out-of-band frames carrying the pid and
 * the return code, and recording the return code wakes getRetCode and waitProcess through
 * notifyAll and makes later writes fail.
 */
package os.tools.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;

import os.tools.main.SManagerApp;
import os.tools.manager.Preferences;

public class SMDaemon$ScriptCtl {
    public SMDaemon$ScriptCtl(Context ctx, boolean root, boolean attach, String script, String[] envrs, long session, String launcher, String outFile) throws SMDaemon$ScriptCtl$ScriptCtlException {
        // Characters that cannot be encoded are replaced instead of failing the write(int) path.
        this.mUTF8Encoder.onMalformedInput(CodingErrorAction.REPLACE);
        this.mUTF8Encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        Vector<String> myenv = new Vector<>();
        myenv.add("SM_API=" + Build.VERSION.SDK_INT);
        myenv.add("SM_HOME=" + Preferences.getBaseDir(ctx));

        try {
            // If the package lookup fails, SM_VERSION and SM_VERSIONCODE are simply left out.
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            myenv.add("SM_VERSION=" + pInfo.versionName);
            myenv.add("SM_VERSIONCODE=" + pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (Preferences.getExportHome(ctx)) {
            myenv.add("HOME=" + Preferences.getBaseDir(ctx));
        }

        String[] envres;
        // With the override on and a non-empty custom path, references like $NAME are first
        // normalised to ${NAME}, then replaced by values. For example, "$HOME/bin:$SM_HOME/x" with
        // HOME=/h and SM_HOME=/b becomes "${HOME}/bin:${SM_HOME}/x" and then "/h/bin:/b/x".
        if (Preferences.getOveridePath(ctx)) {
            String path = Preferences.getPathVar(ctx);
            if (path.length() > 0) {
                Vector<String> vars = new Vector<>();
                Map<String, String> sysEnv = System.getenv();

                // Only system variable names (HOME handled separately below) get the $NAME to
                // ${NAME} step. Caller entries from envrs match only when written as ${NAME}.
                for (String name : sysEnv.keySet()) {
                    if (!name.equals("HOME")) {
                        path = this.replaceFirstStep(name, path);
                        vars.add(name + "=" + sysEnv.get(name));
                    }
                }

                String pathVar = this.replaceFirstStep("HOME", path);
                pathVar = this.replaceFirstStep("SM_HOME", pathVar);
                vars.add("SM_HOME=" + Preferences.getBaseDir(ctx));
                if (Preferences.getExportHome(ctx)) {
                    vars.add("HOME=" + Preferences.getBaseDir(ctx));
                } else {
                    vars.add("HOME=" + sysEnv.get("HOME"));
                }

                if (envrs != null) {
                    for (int i = 0; i < envrs.length; ++i) {
                        vars.add(envrs[i]);
                    }
                }

                // Each ${NAME} is replaced by the first entry with that name. Later duplicates
                // find nothing left to replace, so system values take precedence over SM_HOME,
                // HOME and envrs entries of the same name.
                for (String var : vars) {
                    String[] nameValue = var.split("=", 2);
                    pathVar = this.replaceSecondStep(nameValue[0], nameValue[1], pathVar);
                }

                // The app's own bin dir is always appended last, whichever PATH branch runs.
                myenv.add("PATH=" + pathVar + ":/data/data/" + ctx.getPackageName() + "/bin/");
            } else {
                myenv.add("PATH=" + System.getenv("PATH") + ":/data/data/" + ctx.getPackageName() + "/bin/");
            }
        } else {
            myenv.add("PATH=" + System.getenv("PATH") + ":/data/data/" + ctx.getPackageName() + "/bin/");
        }

        if (envrs != null) {
            for (int i = 0; i < envrs.length; ++i) {
                myenv.add(envrs[i]);
            }
        }

        if (myenv.size() > 0) {
            envres = new String[myenv.size()];

            for (int i = 0; i < myenv.size(); ++i) {
                envres[i] = myenv.get(i);
            }
        } else {
            envres = null;
        }

        // The two socket file names are fixed, so the whole setup is serialised across instances
        // to keep two launches from sharing the same files.
        synchronized (SMDaemon$ScriptCtl.class) {
            SMDaemon$SMDaemonBase daemon;
            if (root) {
                daemon = SMDaemon.rootDaemon;
            } else {
                daemon = SMDaemon.userDaemon;
            }

            String basesocketscript = SManagerApp.getContext().getFilesDir().getParent() + "/.socket_script_";
            String sckptm = basesocketscript + "ptm";
            String sckgui = basesocketscript + "gui";
            int sckptm_fd = Exec.openfilesocket(sckptm);
            if (sckptm_fd < 0) {
                throw new SMDaemon$ScriptCtl$ScriptCtlException("Unable create ptm socket");
            } else {
                int sckgui_fd = Exec.openfilesocket(sckgui);
                if (sckgui_fd < 0) {
                    Exec.close(sckptm_fd);
                    throw new SMDaemon$ScriptCtl$ScriptCtlException("Unable create gui socket");
                } else {
                    int scriptPid;
                    try {
                        // The daemon's status is the new script's pid; only a value above 0 counts
                        // as success. The command is "sh" when attach is set and "sh_bg"
                        // otherwise.
                        scriptPid = daemon.executeCommand(null, attach ? "sh" : "sh_bg", sckptm, sckgui, Long.toString(session), launcher, outFile);
                    } catch (SMDaemon$NOROOTException e) {
                        e.printStackTrace();
                        Exec.close(sckptm_fd);
                        Exec.close(sckgui_fd);
                        throw new SMDaemon$ScriptCtl$ScriptCtlException(e.getMessage());
                    }

                    if (scriptPid > 0) {
                        // The connections must be accepted in the order the daemon opens them:
                        // ptm, then gui.
                        int ptmConn = Exec.acceptfilesocket(sckptm_fd, 1);
                        if (ptmConn < 0) {
                            Exec.close(sckgui_fd);
                            throw new SMDaemon$ScriptCtl$ScriptCtlException("Unable accept ptm socket");
                        } else {
                            int guiConn = Exec.acceptfilesocket(sckgui_fd, 1);
                            if (guiConn < 0) {
                                Exec.close(ptmConn);
                                throw new SMDaemon$ScriptCtl$ScriptCtlException("Unable accept gui socket");
                            } else {
                                FileDescriptor guiFd = Exec.createFd(guiConn);

                                FileOutputStream fop;
                                try {
                                    fop = new FileOutputStream(guiFd);
                                    // The environment (a 4-byte count, then each string) and the
                                    // script text go on channel 0 of the gui connection, framed by
                                    // SMDaemon.write.
                                    SMDaemon.writeStrs(fop, envres, 0);
                                    SMDaemon.writeStr(fop, script, 0);
                                    // flush, not close: the gui connection stays open for the
                                    // script's requests
                                    fop.flush();
                                } catch (IOException e) {
                                    Exec.close(ptmConn);
                                    Exec.close(guiFd);
                                    e.printStackTrace();
                                    throw new SMDaemon$ScriptCtl$ScriptCtlException("Unable send environment");
                                }

                                FileDescriptor ptmFd = Exec.createFd(ptmConn);
                                this.ptmInput = new FileInputStream(ptmFd);
                                this.ptmOutput = new FileOutputStream(ptmFd);
                                this.gui = new BufferingIOStream(guiFd);
                                this.pid = scriptPid;
                                this.rootMode = root;
                                // When the script ran on the daemon of the other mode than the
                                // default one, that daemon's control connection gets "deattach"
                                // once the script is started.
                                if (root != SMDaemon.rootMode) {
                                    daemon.deattach();
                                }
                            }
                        }
                    } else {
                        Exec.close(sckptm_fd);
                        Exec.close(sckgui_fd);
                        SMsg.e(SMDaemon.LOG_TAG, "Unable create script pid=" + scriptPid);
                        throw new SMDaemon$ScriptCtl$ScriptCtlException("Unable create script pid=" + scriptPid);
                    }
                }
            }
        }
    }

    /**
     * ptmFD serves directly as the input stream. A second stream on the same descriptor provides
     * output, so both directions share one connection.
     */
    public SMDaemon$ScriptCtl(SMDaemon$ZombieProcess zprocess) {
        this.mUTF8Encoder.onMalformedInput(CodingErrorAction.REPLACE);
        this.mUTF8Encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        this.ptmInput = zprocess.ptmFD;

        try {
            this.ptmOutput = new FileOutputStream(zprocess.ptmFD.getFD());
        } catch (IOException e) {
            throw new RuntimeException("UX", e);
        }

        this.gui = zprocess.guiFD;
        this.pid = zprocess.pid;
        this.rootMode = zprocess.asRoot;
    }

    @Override
    protected void finalize() throws Throwable {
        // The raw descriptor is closed first, then both streams. Errors from the streams are
        // ignored, since the descriptor is already gone.
        Exec.close(this.ptmInput.getFD());

        try {
            this.ptmOutput.close();
        } catch (Exception e) {
        }

        try {
            this.ptmInput.close();
        } catch (Exception e) {
        }

        super.finalize();
    }

    public final int getPid() {
        return this.pid;
    }

    /**
     * Rewrites $NAME to ${NAME} when it is followed by ':', ' ', '$', '/', '.' or the end of the
     * string. For example, name TMP turns "$TMP/a:$TMP" into "${TMP}/a:${TMP}", while "$TMPX" is
     * left untouched.
     */
    private String replaceFirstStep(String name, String env) {
        return env.replaceAll("\\$" + name + ":", "\\${" + name + "}:").replaceAll("\\$" + name + " ", "\\${" + name + "} ").replaceAll("\\$" + name + "\\$", "\\${" + name + "}\\$").replaceAll("\\$" + name + "/", "\\${" + name + "}/").replaceAll("\\$" + name + "\\.", "\\${" + name + "}\\.").replaceAll("\\$" + name + "$", "\\${" + name + "}");
    }

    private String replaceSecondStep(String name, String value, String path) {
        // quoteReplacement keeps '$' and '\' in values literal instead of being read as group
        // references.
        return path.replaceAll("\\$\\{" + name + "\\}", Matcher.quoteReplacement(value));
    }

    /**
     * Fills exactly length bytes or throws "Closed" on end of stream. InterruptedIOException is
     * retried, except when when0 is set and nothing has been read yet. This lets a caller be
     * interrupted between frames but never in the middle of one.
     */
    private static void readallUnIOInterruptible(InputStream inputStream, byte[] buf, int length, boolean when0) throws IOException {
        int fromoffset = 0;

        while (length > 0) {
            int r;
            try {
                r = inputStream.read(buf, fromoffset, length);
            } catch (IOException e) {
                if (!(e instanceof InterruptedIOException)) {
                    throw e;
                }

                if (when0 && fromoffset == 0) {
                    throw e;
                }
                continue;
            }

            if (r <= 0) {
                throw new IOException("Closed");
            }
            length -= r;
            fromoffset += r;
        }

    }

    /**
     * A frame header holds a channel in its top 4 bits and a 12-bit length. For example, 0x01 0x2C
     * is 300 bytes of data on channel 0, and 0x30 0x04 is a 4-byte pid on channel 3. One call
     * never reads past the current data frame.
     */
    public int read(byte[] buf) throws IOException, InterruptedException, SMDaemon$ScriptCtl$ScriptNewBuffException {
        int ret = 0;

        try {
            if (this.remainingData == 0) {
                // Out-of-band frames (non-zero channel) are handled until a data frame header arrives
                byte[] header = new byte[2];
                // Seeding a non-zero channel forces at least one header read.
                header[0] = (byte) 0xf0;
                while ((header[0] & 0xf0) != 0) {
                    readallUnIOInterruptible(this.ptmInput, header, header.length, true);
                    if ((header[0] & 0xf0) != 0) {
                        this.procesOOBData(header);
                    } else {
                        this.remainingData = (header[0] & 0xf) << 8 | header[1] & 0xff;
                    }
                }
            }

            ret = this.ptmInput.read(buf, 0, Math.min(buf.length, this.remainingData));
            if (ret > 0) {
                this.remainingData -= ret;
            }
        } catch (IOException e) {
            // An interrupt while waiting for a header is reported as InterruptedException. Other
            // read errors end in "Closed", with -7777 marking that nothing was read.
            if (e instanceof InterruptedIOException) {
                throw new InterruptedException();
            }

            e.printStackTrace();
            if (ret == 0) {
                ret = -7777;
            }
        }

        if (ret <= 0) {
            this.closeConnection();
            throw new IOException("Closed");
        } else {
            return ret;
        }
    }

    private void closeConnection() {
    }

    /**
     * Channel 2 has no payload read here and raises ScriptNewBuffException. Channels 1 and 3 must
     * carry exactly 4 bytes: channel 3 replaces the pid, and channel 1 records the return code
     * once and wakes waiters. A second return code, or any channel above 3, throws.
     */
    private void procesOOBData(byte[] header) throws IOException, SMDaemon$ScriptCtl$ScriptNewBuffException {
        int ch = (header[0] & 0xf0) >>> 4 & 0xf;
        byte[] data;
        int size;
        if (ch > 3) {
            throw new RuntimeException("Unexpected channel " + ch);
        } else if (ch == 2) {
            throw new SMDaemon$ScriptCtl$ScriptNewBuffException();
        } else {
            data = new byte[size = (header[0] & 0xf) << 8 | header[1] & 0xff];
            readallUnIOInterruptible(this.ptmInput, data, data.length, false);
            if (size != 4) {
                throw new RuntimeException("Unexpected Size");
            } else {
                if (ch == 3) {
                    this.pid = Misc.getBigEndianInt(data, 0);
                } else {
                    // Shares this lock with the write path and getRetCode, so no write slips
                    // through after the return code is set and a waiter cannot miss the notify.
                    synchronized (this) {
                        if (this.hasRetCode) {
                            throw new RuntimeException("UX");
                        }

                        this.retCode = Misc.getBigEndianInt(data, 0);
                        this.hasRetCode = true;
                        this.notifyAll();
                    }
                }

            }
        }
    }

    public void write(byte[] buf) throws IOException {
        // Plain data always goes on channel 0.
        this.write(buf, 0, buf.length, 0);
    }

    public void write(String str) throws IOException {
        try {
            this.write(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }

    }

    /**
     * A code point becomes one or two chars and at most 4 UTF-8 bytes, which is why the buffers
     * hold 2 chars and 4 bytes. For example, 'A' sends 1 byte and U+1F600 sends 4.
     */
    public void write(int single) throws IOException {
        CharBuffer myWriteCharBuffer = this.mWriteCharBuffer;
        ByteBuffer myWriteByteBuffer = this.mWriteByteBuffer;
        CharsetEncoder myUTF8Encoder = this.mUTF8Encoder;
        ((Buffer) myWriteCharBuffer).clear();
        ((Buffer) myWriteByteBuffer).clear();
        ((Buffer) myWriteCharBuffer).limit(Character.toChars(single, myWriteCharBuffer.array(), 0));
        myUTF8Encoder.reset();
        myUTF8Encoder.encode(myWriteCharBuffer, myWriteByteBuffer, true);
        myUTF8Encoder.flush(myWriteByteBuffer);
        byte[] bb = myWriteByteBuffer.array();
        int len = myWriteByteBuffer.position();
        this.write(bb, 0, len, 0);
    }

    /**
     * Once the return code has arrived, writes fail with "Has result" instead of reaching a
     * finished script.
     */
    private void write(byte[] buf, int offset, int length, int channel) throws IOException {
        synchronized (this) {
            if (this.hasRetCode) {
                throw new IOException("Has result");
            } else {
                SMDaemon.write(this.ptmOutput, buf, offset, length, channel);
            }
        }
    }

    public boolean kill() {
        try {
            // Signal 9 goes through the daemon of the mode the script runs in. The result is true
            // only when that daemon reports status 0.
            return (this.rootMode ? SMDaemon.rootDaemon : SMDaemon.userDaemon).executeCommand(null, "killpid", "9", "" + this.pid) == 0;
        } catch (SMDaemon$NOROOTException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An interrupt is printed and the wait continues, so this returns only after a channel-1 frame
     * arrives.
     */
    public int getRetCode() {
        synchronized (this) {
            while (!this.hasRetCode) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return this.retCode;
        }
    }

    /**
     * Waits for the return code without going through getRetCode, which subclasses override with
     * work of their own. An interrupt ends the wait with ScriptCtlException.
     */
    static int waitProcess(SMDaemon$ScriptCtl p) throws SMDaemon$ScriptCtl$ScriptCtlException {
        synchronized (p) {
            while (!p.hasRetCode) {
                try {
                    p.wait();
                } catch (InterruptedException e) {
                    throw new SMDaemon$ScriptCtl$ScriptCtlException("Interrupted");
                }
            }
            return p.retCode;
        }
    }

    public boolean isRunning() {
        // True until the return code frame is processed by read.
        return !this.hasRetCode;
    }

    /**
     * A channel-1 frame of 16 bytes: rows, columns, then 1 and 1, each a 4-byte big-endian int.
     * Write errors are only printed.
     */
    public void setPtyWindowSize(int row, int col) {
        byte[] buf = new byte[16];
        Misc.putBigEndianInt(buf, 0, row);
        Misc.putBigEndianInt(buf, 4, col);
        Misc.putBigEndianInt(buf, 8, 1);
        Misc.putBigEndianInt(buf, 12, 1);

        try {
            this.write(buf, 0, buf.length, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void setPtyUTF8Mode(boolean UTF8Mode) {
        // One byte on channel 3: 1 for UTF-8 mode, 0 otherwise; write errors are only printed.
        byte[] buf = new byte[]{(byte) (UTF8Mode ? 1 : 0)};

        try {
            this.write(buf, 0, buf.length, 3);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void requestFromBuffer() throws IOException {
        // A null buffer sends a bare channel-2 header with length 0.
        this.write((byte[]) null, 0, 0, 2);
    }

    public boolean isRunningAsRoot() {
        return this.rootMode;
    }

    private final CharsetEncoder mUTF8Encoder = Charset.forName("UTF-8").newEncoder();
    private final CharBuffer mWriteCharBuffer = CharBuffer.allocate(2);
    protected final BufferingIOStream gui;
    private final FileInputStream ptmInput;
    private final OutputStream ptmOutput;
    private int pid;
    /**
     * Bytes still unread in the current channel-0 frame; 0 means the next read starts with a
     * header.
     */
    private int remainingData = 0;
    private volatile boolean hasRetCode = false;
    /**
     * -7777 until a channel-1 frame sets the real code.
     */
    private int retCode = -7777;
    private final ByteBuffer mWriteByteBuffer = ByteBuffer.allocate(4);
    private final boolean rootMode;
}

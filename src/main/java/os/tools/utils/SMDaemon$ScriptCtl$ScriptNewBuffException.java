package os.tools.utils;

/**
 * The daemon starts replaying the script's output buffer (channel 2); the reader must switch to a
 * fresh terminal before reading on.
 */
public class SMDaemon$ScriptCtl$ScriptNewBuffException extends Exception {

	private static final long serialVersionUID = 1L;

	public SMDaemon$ScriptCtl$ScriptNewBuffException() {
		super();
	}
}

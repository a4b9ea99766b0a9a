package os.tools.utils;

/**
 * A script could not be started or controlled by the daemon.
 */
public class SMDaemon$ScriptCtl$ScriptCtlException extends Exception {

	private static final long serialVersionUID = 1L;

	public SMDaemon$ScriptCtl$ScriptCtlException(String message) {
		super(message);
	}
}

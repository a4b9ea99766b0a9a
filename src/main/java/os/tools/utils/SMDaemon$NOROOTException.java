package os.tools.utils;

/**
 * Root was refused while starting a root daemon; the message is shown to the user.
 */
public class SMDaemon$NOROOTException extends Exception {

	private static final long serialVersionUID = 1L;

	public SMDaemon$NOROOTException(String message) {
		super(message);
	}
}

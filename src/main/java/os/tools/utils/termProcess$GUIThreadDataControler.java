package os.tools.utils;

import java.io.FileOutputStream;

/**
 * What the console's GUI code needs from the thread that reads a script's GUI requests.
 */
public interface termProcess$GUIThreadDataControler {

	/** A reply to the pending request has been written. */
	void guiDataShownIface();

	void hideGUI();

	/** Stream that carries the replies back to the script. */
	FileOutputStream getGuiOutputStream();
}

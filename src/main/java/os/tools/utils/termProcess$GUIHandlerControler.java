package os.tools.utils;

import android.content.Context;

import os.tools.console.GUIFragmentControler;

/**
 * Connects a script's GUI reader thread with the console that shows its requests. A controller
 * with a parent takes the context and console from it.
 */
public abstract class termProcess$GUIHandlerControler {

	private final termProcess$GUIHandlerControler parent;
	private GuiThread guiThread = null;
	// not this: a script's reader thread holds its androidShellPty's monitor while output runs
	private final Object lock = new Object();

	public termProcess$GUIHandlerControler() {
		this(null);
	}

	public termProcess$GUIHandlerControler(termProcess$GUIHandlerControler parent) {
		this.parent = parent;
	}

	public abstract GUIFragmentControler getGuiActivity();

	public abstract Context getContext();

	/** Returns true when the script's console is shown; otherwise the request waits. */
	public abstract boolean askVisible(boolean visible, String launcher);

	public abstract void guiDataShown();

	public abstract void guiDataRequest();

	public abstract void hideGui();

	protected Context getParentContext() {
		return parent.getContext();
	}

	protected GUIFragmentControler getParentGuiActivity() {
		return parent.getGuiActivity();
	}

	/**
	 * The script's console became visible: a request still waiting is shown now.
	 */
	public void notifyIsVisible() {
		GuiThread t;
		synchronized (lock) {
			t = guiThread;
		}
		if (t != null && t.hasGuiData()) {
			t.notifyIsVisible();
		}
	}

	/**
	 * A request arrived on t. Returns whether it can be shown at once.
	 */
	boolean checkVisible(GuiThread t, String launcher) {
		synchronized (lock) {
			guiThread = t;
		}
		guiDataRequest();
		return askVisible(true, launcher);
	}

	void guiDataShownLocal() {
		guiDataShown();
	}

	/**
	 * The reader t has ended; with hide its dialog is taken down too.
	 */
	void discardGuiThread(GuiThread t, boolean hide) {
		synchronized (lock) {
			if (guiThread == t) {
				guiThread = null;
			}
		}
		if (hide) {
			hideGui();
		}
		guiDataShown();
	}
}

package os.tools.console;

import android.os.Handler;

import os.tools.main.SManagerApp;

/**
 * Receives a script's data and end notices from its reader thread. The calls come while the
 * running list is locked, so they only post work: updateStatus runs on the handler's thread, or
 * on the main thread when getHandler() is null.
 */
public abstract class ScriptStatusHandler {

	public abstract void updateStatus(int newStatus);

	public abstract void updatePriority();

	public abstract Handler getHandler();

	/** Output arrived. The console redraws from the emulator's own update callback. */
	public void notifyData() {
	}

	public void notifyEnd(final int retCode) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				updateStatus(retCode);
			}
		};
		Handler h = getHandler();
		if (h != null)
			h.post(r);
		else
			SManagerApp.post(r);
	}
}

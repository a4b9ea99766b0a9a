package os.tools.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts the app sends about its scripts, for other apps to follow.
 */
class Intents {

	/** Boolean extra: the script had a GUI connection. */
	static final String extra_GUI = "os.devwom.smanager.extra.GUI";
	static final String extra_TITLE = "os.devwom.smanager.extra.TITLE";
	static final String extra_MSG = "os.devwom.smanager.extra.MSG";
	static final String extra_DATA = "os.devwom.smanager.extra.DATA";

	enum Action {
		Finished;

		String getAction() {
			return "os.devwom.smanager.ACTION_SCRIPT_" + name().toUpperCase();
		}
	}

	static void broadcast(Context context, String title, String msg, Action action, Intent data) {
		Intent intent = new Intent(action.getAction());
		intent.putExtra(extra_TITLE, title);
		intent.putExtra(extra_MSG, msg);
		if (data != null) {
			intent.putExtra(extra_DATA, data);
		}
		context.sendBroadcast(intent);
	}
}

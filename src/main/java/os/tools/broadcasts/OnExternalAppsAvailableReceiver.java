package os.tools.broadcasts;

import os.tools.batch.onBroadcastReceiver;

/**
 * Receives sdexternalapps' EXTERNAL_APPLICATIONS_AVAILABLE and hands it to onBroadcastReceiver. It is a component of its own so that
 * SManagerApp can enable it only while something needs the event.
 */
public class OnExternalAppsAvailableReceiver extends onBroadcastReceiver {
}

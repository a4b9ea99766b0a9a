package os.tools.broadcasts;

import os.tools.batch.onBroadcastReceiver;

/**
 * Receives BOOT_COMPLETED and sdexternalapps' EXTERNAL_APPLICATIONS_AVAILABLE_AFTER_BOOT and
 * hands them to onBroadcastReceiver. It is a component of its own so that SManagerApp can enable
 * it only while something needs the event.
 */
public class OnBootUpReceiver extends onBroadcastReceiver {
}

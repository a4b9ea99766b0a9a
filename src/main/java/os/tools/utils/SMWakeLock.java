package os.tools.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU running while a script that asked for it runs. Without the flag it does nothing.
 */
class SMWakeLock {

	private final PowerManager.WakeLock lock;

	SMWakeLock(Context context, boolean useLock) {
		if (useLock) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SManager:script");
			lock.setReferenceCounted(false);
		} else {
			lock = null;
		}
	}

	void acquire() {
		if (lock != null) {
			lock.acquire();
		}
	}

	void release() {
		if (lock != null && lock.isHeld()) {
			lock.release();
		}
	}

	boolean isWakeLocker() {
		return lock != null;
	}

	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
}

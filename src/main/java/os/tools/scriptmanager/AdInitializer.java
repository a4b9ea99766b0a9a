package os.tools.scriptmanager;

/**
 * Start of the ad service for the banner of AuxFragmentActivity. The ad service is a stand-in
 * (stubs/com/google/android/gms/ads) that serves nothing, so there is nothing to start.
 */
class AdInitializer {
	static void initialize(AuxFragmentActivity activity) {
	}
}

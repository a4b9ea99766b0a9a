/*
 * Thread that hands the given runnable to the activity's runOnUiThread, so starting it moves the
 * work onto the UI thread.
 */
package os.tools.manager;

class scriptManagerActivity$8 extends Thread {
    private final scriptManagerActivity activity;
    private final Runnable runnable;

    scriptManagerActivity$8(scriptManagerActivity activity, Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;
    }

    public void run() {
        this.activity.runOnUiThread(this.runnable);
    }
}

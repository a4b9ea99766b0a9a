/*
 * Runnable that first wakes one thread waiting on the shared lock object, then asks the activity
 * to update the content shown for the given button.
 */
package os.tools.manager;

class scriptManagerActivity$23 implements Runnable {
    private final scriptManagerActivity activity;
    private final Object wait;
    private final PwdButton btn;

    scriptManagerActivity$23(scriptManagerActivity activity, Object wait,
                             PwdButton btn) {
        this.activity = activity;
        this.wait = wait;
        this.btn = btn;
    }

    public void run() {
        // Release the thread waiting for this task to start
        synchronized (this.wait) {
            // notify needs the monitor of wait, hence the synchronized block around it.
            this.wait.notify();
        }

        this.activity.onUpdateContent(this.btn);
    }
}

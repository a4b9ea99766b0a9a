/*
 * Runnable that wakes one thread waiting on the shared object, then calls the activity's
 * showWaiting for the button alone, with no new pwd given.
 */
package os.tools.manager;

class scriptManagerActivity$25 implements Runnable {
    private final scriptManagerActivity activity;
    private final Object wait;
    private final PwdButton pwdButton;

    scriptManagerActivity$25(scriptManagerActivity activity, Object wait,
                             PwdButton pwdButton) {
        this.activity = activity;
        this.wait = wait;
        this.pwdButton = pwdButton;
    }

    public void run() {
        synchronized (this.wait) {
            this.wait.notify();
        }

        this.activity.showWaiting(this.pwdButton);
    }
}

/*
 * Runnable that wakes one thread waiting on the shared object, then shows the activity's waiting
 * state for the new pwd and button. The notify comes before showWaiting, so once the monitor is
 * released the waiter can go on before showWaiting finishes.
 */
package os.tools.manager;

import os.tools.browser.Fileroot;

class scriptManagerActivity$24 implements Runnable {
    private final scriptManagerActivity activity;
    private final Object wait;
    private final Fileroot newPwd;
    private final PwdButton pwdButton;

    scriptManagerActivity$24(scriptManagerActivity activity, Object wait,
                             Fileroot newPwd, PwdButton pwdButton) {
        this.activity = activity;
        this.wait = wait;
        this.newPwd = newPwd;
        this.pwdButton = pwdButton;
    }

    public void run() {
        synchronized (this.wait) {
            this.wait.notify();
        }

        this.activity.showWaiting(this.newPwd, this.pwdButton);
    }
}

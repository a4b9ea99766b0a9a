package os.tools.manager;

import android.view.View;

class scriptManagerActivity$6 implements Runnable {
    private final scriptManagerActivity activity;

    scriptManagerActivity$6(scriptManagerActivity activity) {
        this.activity = activity;
    }

    /**
     * Scrolls the tab strip to its right end.
     */
    public void run() {
        this.activity.openedpwd_scroll.fullScroll(View.FOCUS_RIGHT);
    }
}

package os.tools.manager;

class scriptManagerActivity$6 implements Runnable {
    private final scriptManagerActivity activity;

    scriptManagerActivity$6(scriptManagerActivity activity) {
        this.activity = activity;
    }

    /**
     * 66 is View.FOCUS_RIGHT, so the tab strip scrolls to its right end.
     */
    public void run() {
        this.activity.openedpwd_scroll.fullScroll(66);
    }
}

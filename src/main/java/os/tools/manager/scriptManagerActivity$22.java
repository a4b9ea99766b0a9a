/*
 * Runnable that refreshes a button's listing after a change to path, holding the lock on the
 * opened buttons container.
 */
package os.tools.manager;

class scriptManagerActivity$22 implements Runnable {
    private final scriptManagerActivity activity;
    private final PwdButton button;
    private final String path;

    scriptManagerActivity$22(scriptManagerActivity activity, PwdButton button,
                             String path) {
        this.activity = activity;
        this.button = button;
        this.path = path;
    }

    public void run() {
        synchronized (this.activity.openedPwdButtons) {
            if (this.activity.selectedPwdButton.equals(this.button)) {
                // For the selected button, a non-null path the adapter can update in place only
                // needs a redraw; otherwise the whole directory is read again into Files.
                if (this.path != null &&
                        this.activity.myArrayAdapter.updater(this.button.dir, this.path)) {
                    this.activity.invalidateViews();
                } else {
                    this.button.readDirectory(this.activity.Files);
                }
            } else {
                // Buttons that are not selected are only flagged for reload, so their read is put
                // off.
                this.button.setNeedReload();
            }

        }
    }
}

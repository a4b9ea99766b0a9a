/*
 * Runnable that delivers a directory read for file to the button that asked for it, holding the
 * lock on the opened buttons container. If that button is the selected one, the read goes into the
 * activity's Files; elsewhere in the container it reads with a null target.
 */
package os.tools.manager;

import os.tools.browser.Fileroot;
import os.tools.plugins.FileBrowserExecutor;

class scriptManagerActivity$7 implements Runnable {
    private final scriptManagerActivity activity;
    private final FileBrowserExecutor requester;
    private final Fileroot file;

    scriptManagerActivity$7(scriptManagerActivity activity,
                            FileBrowserExecutor requester, Fileroot file) {
        this.activity = activity;
        this.requester = requester;
        this.file = file;
    }

    public void run() {
        synchronized (this.activity.openedPwdButtons) {
            // The requester is compared with the selected button by equals, so it is expected to
            // be one of the buttons.
            if (this.requester.equals(this.activity.selectedPwdButton)) {
                this.activity.selectedPwdButton.readDirectory(this.file, this.activity.Files);
            } else {
                for (int i = 0;
                     i < this.activity.openedPwdButtons.getChildCount(); ++i) {
                    // Every child equal to the requester reads again; if none matches, the request
                    // is dropped without effect.
                    if (this.activity.openedPwdButtons.getChildAt(i)
                            .equals(this.requester)) {
                        ((PwdButton) this.activity.openedPwdButtons.getChildAt(i))
                                .readDirectory(this.file, null);
                    }
                }
            }

        }
    }
}

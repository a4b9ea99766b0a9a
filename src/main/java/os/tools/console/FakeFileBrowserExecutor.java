/*
 * Lets console code that expects a file browser reach the hosting ConsoleActivity. The three
 * supported calls go straight to parent unchanged. Every browsing, listing, sorting, bookmarking
 * and closing method throws a RuntimeException with the message "UX", so reaching one of them
 * fails at once with an unchecked exception rather than acting as a no-op.
 */
package os.tools.console;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.FileBrowserExecutor$onActivityResultListener;

// Minimal FileBrowserExecutor for the console: only activity, dialog and activity-result calls are supported.
class FakeFileBrowserExecutor implements FileBrowserExecutor  {

    /**
     * Target of every forwarded call; set once at construction.
     */
    private final ConsoleActivity parent;

    public FakeFileBrowserExecutor(ConsoleActivity parent) {
        this.parent=parent;
    }


    @Override
    public Activity getActivity() {
        return parent.getActivity();
    }

    @Override
    public void showDialog(Dialog dialog) {
        parent.showDialog(dialog);
    }

    @Override
    public void startActivityForResult(Intent i, FileBrowserExecutor$onActivityResultListener callback) {
        // The intent and callback are passed on unchanged.
        parent.startActivityForResult(i, callback);
    }

    @Override
    public void readDirectory(Fileroot file) {
        // Thrown rather than returning a default, so a caller never receives a null or empty
        // result it could mistake for a real directory listing.
        throw new RuntimeException("UX");
    }

    @Override
    public void readDirectory(Uri uri) {
        throw new RuntimeException("UX");
    }

    @Override
    public void reload() {
        throw new RuntimeException("UX");
    }

    @Override
    public Fileroot getCurrentFile() {
        throw new RuntimeException("UX");
    }

    @Override
    public void showWaiting(Fileroot file) {
        throw new RuntimeException("UX");
    }

    @Override
    public FilerootException getException() {
        throw new RuntimeException("UX");
    }

    @Override
    public Fileroot[] getChildren() {
        throw new RuntimeException("UX");
    }

    @Override
    public Bitmap getRootFolderIcon() {
        throw new RuntimeException("UX");
    }

    @Override
    public String getProcesingDir() {
        throw new RuntimeException("UX");
    }

    @Override
    public void setSortOrder(Fileroot.Sort o) {
        throw new RuntimeException("UX");
    }

    @Override
    public Fileroot.Sort getShortOrder() {
        throw new RuntimeException("UX");
    }

    @Override
    public void close() {
        throw new RuntimeException("UX");
    }

    @Override
    public void bookmarkCurrent() {
        throw new RuntimeException("UX");
    }

}

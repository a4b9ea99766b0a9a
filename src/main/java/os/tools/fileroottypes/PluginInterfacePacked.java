/*
 * Plugin entry point that lets the browser open zip, tar and yaffs2 archives as folders. Each
 * query is handed to FilerootZip, FilerootTar and FilerootYaffs2 in that order, and the first type
 * that claims the input decides the result. A single instance is created when the class loads and
 * is returned by getInstance.
 */
package os.tools.fileroottypes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

import os.tools.browser.FileBrowserActivityInterface;
import os.tools.browser.Fileroot;
import os.tools.plugins.FileBrowserExecutor;
import os.tools.plugins.PluginFilerootBase;
import os.tools.plugins.PluginInterface;
import os.tools.plugins.PluginInterface$MalformedUri;
import os.tools.plugins.PluginInterface$OnSubFileroot;

public class PluginInterfacePacked extends PluginFilerootBase {
    @Override
    public boolean parsesUri(Uri uri) {
        // A null Uri is rejected before any archive type sees it.
        if(uri==null) return false;
        if(FilerootZip.parsesUri(uri)) return true;
        if(FilerootTar.parsesUri(uri)) return true;
        if(FilerootYaffs2.parsesUri(uri)) return true;
        return false;
    }

    @Override
    public Fileroot parseIntent(FileBrowserExecutor fb, Intent intent, PluginInterface$OnSubFileroot onSubFileroot) throws IOException, PluginInterface$MalformedUri {
        // Each parser returns null when the intent is not its type, so the next one is tried; a
        // null result means no packed type matched.
        Fileroot e=FilerootZip.parseIntent(fb,intent,onSubFileroot);
        if(e==null) e=FilerootTar.parseIntent(fb,intent,onSubFileroot);
        if(e==null) e=FilerootYaffs2.parseIntent(fb,intent,onSubFileroot);
        return e;
    }

    @Override
    public String getPackageName() {
        return PluginInterfacePacked.class.getPackage().getName();
    }

    @Override
    public CharSequence[] getOnLongPressOptions(Context context, Fileroot fileroot) {
        // No extra long-press options are offered for packed roots.
        return null;
    }

    @Override
    public void onSelectedItem(FileBrowserActivityInterface fbai, Fileroot fileroot, int position) {

    }

    private static final PluginInterface instance=new PluginInterfacePacked();

    public static PluginInterface getInstance() {
        return instance;
    }

    @Override
    public Bitmap getFolderIcon(Uri uri) {
        // The icon is chosen from the Uri's scheme alone.
        return FilerootPacked.getRootFolderIcon(uri.getScheme());
    }

    private PluginInterfacePacked(){
    }

    /**
     * Opens an existing fileroot as an archive using the same zip, tar, yaffs2 order, and returns
     * null when none of them accepts it.
     */
    public static Fileroot parseFile(FileBrowserExecutor fb, Fileroot e) throws IOException {
        Fileroot file = FilerootZip.parseFile(fb,e);
        if(file==null) file=FilerootTar.parseFile(fb,e);
        if(file==null) file=FilerootYaffs2.parseFile(fb,e);
        return file;
    }
}

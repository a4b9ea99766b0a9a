/*
 * Singleton plugin for local "file" URIs, built on PluginFilerootBase, that delegates parsing and
 * icons to FilerootFile.
 */
package os.tools.plugins;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException$PermissionDenied;
import os.tools.fileroottypes.FilerootFile;

public final class PluginFileroot extends PluginFilerootBase {
	/**
	 * Created eagerly with the class; the private constructor makes this the only instance.
	 */
	private static final PluginInterface instance = new PluginFileroot();

	private PluginFileroot() {

	}

	public static PluginInterface getInstance() {
		return instance;
	}

	@Override
	public final String getPackageName() {
		// Yields this class's package name, os.tools.plugins.
		return PluginFileroot.class.getPackage().getName();
	}

	@Override
	public final boolean parsesUri(Uri uri) {
		return (uri!=null && "file".equals(uri.getScheme()));
	}

	public static String getSchemeStatic() {
		return "file";
	}

	@Override
	public final Fileroot parseIntent(FileBrowserExecutor act, Intent future,
				PluginInterface$OnSubFileroot onSub) throws FilerootException$PermissionDenied {
		return  FilerootFile.parseIntent(act, future, onSub);
	}

	@Override
	public final Bitmap getFolderIcon(Uri uri) {
		// Non-file or null URIs get null, since parsesUri rejects them.
		return parsesUri(uri)?FilerootFile.getRootFolderIconStatic():null;
	}

}

/*
 * Describes one connection for listing: a display name (null becomes empty), its URI and an icon.
 * The ordering puts local-file URIs first, then groups entries by scheme, then by name.
 */
package os.tools.plugins;

import android.graphics.Bitmap;
import android.net.Uri;

public class PluginManager$connectionInfo implements Comparable<PluginManager$connectionInfo>
{
	public final Uri uri;
	public final String name;
	public final Bitmap bmp;
	
	public PluginManager$connectionInfo(String name, Uri uri, Bitmap bmp)
	{
		this.name = name == null ? "" : name;
		this.uri = uri;
		this.bmp = bmp;
	}




	@Override
	public int compareTo(PluginManager$connectionInfo another) 
	{
		String scheme = this.uri.getScheme();
		String scheme2 = another.uri.getScheme();
		
		
		if(scheme.equals(scheme2))
		{
			if(this.name.equals(another.name))
			{
				// With the same scheme and name, the URI decides, so distinct connections still
				// get a stable order.
				return this.uri.compareTo(another.uri);
			}
			return this.name.compareTo(another.name);
		}
	
		// Local files always sort first
		if(scheme.equals(PluginFileroot.getSchemeStatic())) return -1;
		else if(scheme2.equals(PluginFileroot.getSchemeStatic())) return 1;
	
		return scheme.compareTo(scheme2);
	}
}

/*
 * An InputStream that subclasses must make repositionable through seek.
 */
package os.tools.plugins;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream extends InputStream
{
	public abstract void seek(long position) throws IOException;
}

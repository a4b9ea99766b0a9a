/*
 * Source of one archive's entries for FilerootPacked: the reader thread calls initToFirstEntry,
 * then getSiguienteEntry until it returns null, and file nodes open one entry through
 * getInputStream.
 */
package os.tools.fileroottypes;

import java.io.IOException;
import java.io.InputStream;

import os.tools.fileroottypes.randominputstream.RandomInputStream;

public interface FilerootPackedRootFileInterface
{
	public RandomInputStream getRootStream();
	public abstract FilerootPacked.MyEntry getSiguienteEntry() throws IOException;
	public void close();
	public InputStream getInputStream(FilerootPacked.MyEntry me) throws IOException;
	public abstract FilerootPacked.MyEntry getNewDirEntry(String name);
	public void initToFirstEntry() throws IOException;
}

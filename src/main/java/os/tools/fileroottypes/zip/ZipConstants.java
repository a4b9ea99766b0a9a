package os.tools.fileroottypes.zip;

/**
 * Signatures and fixed header sizes of the zip format.
 */
interface ZipConstants
{
	/**
	 * Central directory header signature, "PK\1\2".
	 */
	public static final long CENSIG=0x02014b50L;
	/**
	 * Fixed part of a central directory header.
	 */
	public static final int CENHDR=46;
}

package os.tools.fileroottypes.zip;

/**
 * Signatures and fixed header sizes of the zip format.
 */
interface ZipConstants
{
	/**
	 * Local file header signature, "PK\3\4".
	 */
	public static final long LOCSIG=0x04034b50L;
	/**
	 * Central directory header signature, "PK\1\2".
	 */
	public static final long CENSIG=0x02014b50L;
	/**
	 * End of central directory signature, "PK\5\6".
	 */
	public static final long ENDSIG=0x06054b50L;
	/**
	 * Fixed part of the local header; its extra-field length sits at LOCEXT.
	 */
	public static final int LOCHDR=30;
	public static final int LOCEXT=28;
	/**
	 * Fixed part of a central directory header.
	 */
	public static final int CENHDR=46;
	/**
	 * End of central directory record without its comment.
	 */
	public static final int ENDHDR=22;
}

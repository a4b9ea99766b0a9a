package os.tools.scriptmanager;

/**
 * One own-app promotion of the banner strip: the app is promoted while neither of its two
 * packages is installed and its date ("yyyy-MM-dd") has passed.
 */
final class AdEntry {
	final String packageName1;
	final String packageName2;
	final String description;
	final int iconId;
	final String expirationDate;

	AdEntry(String packageName1, String packageName2, String description, int iconId, String expirationDate) {
		this.packageName1=packageName1;
		this.packageName2=packageName2;
		this.description=description;
		this.iconId=iconId;
		this.expirationDate=expirationDate;
	}
}

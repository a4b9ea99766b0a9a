/*
 * Declares getters for an info string, total, used and available amounts, and usage per thousand.
 */
package os.tools.utils;

public interface RootInfo {

	String getInfo();

	long getAvailable();

	long getSize();

	long getUsed();

	int getUsedPerThousand();

}

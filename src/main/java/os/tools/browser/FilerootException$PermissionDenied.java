/*
 * An IOException that only passes its detail message up to IOException.
 */
package os.tools.browser;

import java.io.IOException;

public class FilerootException$PermissionDenied extends IOException {
	public FilerootException$PermissionDenied(java.lang.String detailMessage) {
		super(detailMessage);
	}	
}

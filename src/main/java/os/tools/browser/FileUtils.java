/*
 * Formats byte counts for display and turns usage into a per-thousand ratio.
 */
package os.tools.browser;

import java.text.DecimalFormat;

public class FileUtils {

	private static char unit_chars[] = { 'b', 'K', 'M', 'G', 'T', 'P', 'E', 'Z', 'Y' };
	private static char decimalSeparator = ((DecimalFormat)DecimalFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();
	
	/**
	 * Only the last division's remainder gives the one decimal, in tenths rounded half up: 1536
	 * gives 1.5K, 2047 rounds to ten tenths and shows 2K, from 1000 up the decimal is rounded
	 * away, and zero or less gives an empty string.
	 */
	public static String byteCountToDisplaySize(long size) {
		String result;
		if(size <= 0) {
			result = "";
		} else {
			int i = 0;
			long remainder = 0; 
			while(size >= 1024) {
				remainder = (((size % 1024) * 10) + 512) / 1024 ;
				size /= 1024;
				i++;
			}
			
			if(remainder >= 10) {
				size += 1; // ceil with no dot for final user
				remainder = 0;
			}
			
			if(size >= 1000 && remainder > 0) {
				if(remainder >= 5)
					size += 1; // half up with no dot for final user
				remainder = 0;
			}
			
			StringBuilder s = new StringBuilder();
			s.append(size);
			if(remainder > 0) {
				s.append(decimalSeparator);
				s.append(remainder);
			}
			result = s.append(unit_chars[i]).toString();
		}
		return result;
	}
	
	public static int getUsedPerThousand(final long total, final long used) {
		if(total > 0) {
			return (int)(used * 1000 / total);
		} else {
			return 0;
		}
	}
}

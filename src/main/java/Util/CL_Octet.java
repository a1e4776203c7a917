/*
 * Turns a byte count given as text into a short size with one decimal, dividing by 1024 for each
 * unit up to TB.
 */
package Util;

import java.util.Locale;

/**
 * Conversion d'une taille en octets en texte lisible ("512 B", "1.5 KB", "2.0 MB").
 */
public class CL_Octet {

	private static final String[]	UNITS	= { "B", "KB", "MB", "GB", "TB" };

	/**
	 * @param _sBytes la taille en octets, en texte
	 *
	 * @return La taille lisible
	 */
	public static String convert(String _sBytes) {
		double	dSize;
		int		iUnit;

		dSize = Double.parseDouble(_sBytes);
		// Below 1024 the input text is returned as it is with B, so 512 gives 512 B. A non-number
		// makes parseDouble throw.
		if (dSize < 1024) {
			return _sBytes + " " + UNITS[0];
		}
		iUnit = 0;
		// 1536 gives 1.5 KB after one division. Above 1024 TB the loop stops at TB. Locale.ROOT
		// keeps the dot as the decimal separator.
		while (dSize >= 1024 && iUnit < UNITS.length - 1) {
			dSize /= 1024;
			iUnit++;
		}
		return String.format(Locale.ROOT, "%.1f %s", dSize, UNITS[iUnit]);
	}
}

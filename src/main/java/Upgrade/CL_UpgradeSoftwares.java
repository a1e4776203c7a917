/*
 * Reads the offered version from a file and compares it field by field with the installed version
 * string.
 */
package Upgrade;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Comparaison de la version proposée par le serveur de mise à jour avec la version installée.
 */
public class CL_UpgradeSoftwares {

	/**
	 * Holds the last text read, trimmed; it stays as before when the file can't be read.
	 */
	public static String	VERSIONUPGRADE	= "";

	/**
	 * Lit la version proposée dans _sPath (gardée dans VERSIONUPGRADE) et la compare, nombre par nombre, à
	 * _sVersion (2026.10.0 &gt; 2026.7.1).
	 *
	 * @return true si la version proposée est plus récente, false sinon ou si le fichier ne peut être lu
	 */
	public static boolean versionIsHigher(String _sPath, String _sVersion) {
		String[]	offered;
		String[]	current;
		int			iOffered;
		int			iCurrent;

		try {
			VERSIONUPGRADE = new String(Files.readAllBytes(Paths.get(_sPath)), StandardCharsets.UTF_8).trim();
			offered = VERSIONUPGRADE.split("\\.");
			current = _sVersion.split("\\.");
			// Missing fields count as 0, so 3.7 equals 3.7.0, and the first field that differs
			// decides. For 3.10.0 against 3.7.1, 3 equals 3, then 10 > 7 gives true.
			for (int i = 0; i < Math.max(offered.length, current.length); i++) {
				iOffered = i < offered.length ? Integer.parseInt(offered[i]) : 0;
				iCurrent = i < current.length ? Integer.parseInt(current[i]) : 0;
				if (iOffered != iCurrent) {
					return iOffered > iCurrent;
				}
			}
		} catch (Exception e) {
			// fichier illisible ou version mal formée
		}
		return false;
	}
}

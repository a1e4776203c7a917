/*
 * Gives the working directory from the user.dir property with a trailing slash, so callers can
 * append relative paths directly.
 */
package Util;

/**
 * Dossier du programme (le dossier de travail), où se trouvent Images/, Logs/, Upgrade/ et parameters.properties.
 */
public class CL_Path {

	/**
	 * @return Le dossier du programme, terminé par "/"
	 */
	public static String getDefault() {
		return System.getProperty("user.dir") + "/";
	}
}

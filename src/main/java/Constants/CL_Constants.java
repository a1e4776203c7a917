/*
 * Shared constants, computed once when the interface is first used.
 */
package Constants;

import Util.CL_Path;

import java.awt.Font;

/**
 * Constantes partagées de l'application (police du splash screen, fichier de version téléchargé).
 */
public interface CL_Constants {

	Font	FONT_ARIAL_PLAIN_62	= new Font("Arial", Font.PLAIN, 62);

	/**
	 * Resolves to the default folder followed by "Upgrade/easybackup.txt".
	 */
	String	PATH_UPGRADE		= CL_Path.getDefault() + "Upgrade/" + "EasyBackup".toLowerCase() + ".txt";
}

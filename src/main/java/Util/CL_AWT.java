/*
 * Builds the plain JLabel used in dialogs from a given text.
 */
package Util;

import javax.swing.JLabel;

/**
 * Création des composants AWT/Swing utilisés dans les boîtes de dialogue.
 */
public class CL_AWT {

	/**
	 * @param _sText le texte du label
	 *
	 * @return Le label
	 */
	public static JLabel createLabel(String _sText) {
		return new JLabel(_sText);
	}
}

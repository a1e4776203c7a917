/*
 * Thin wrappers that pass every argument unchanged to JOptionPane's modal confirm and message
 * dialogs; both block until the dialog is closed.
 */
package Util;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Boîtes de dialogue de l'application (JOptionPane).
 */
public class CL_OptionPane {

	/**
	 * @return L'option choisie (JOptionPane.YES_OPTION, ...)
	 */
	public static int showConfirmDialog(Component _parent, Object _message, String _sTitle, int _iOptionType) {
		return JOptionPane.showConfirmDialog(_parent, _message, _sTitle, _iOptionType);
	}

	public static void showMessageDialog(Component _parent, Object _message, String _sTitle, int _iMessageType) {
		JOptionPane.showMessageDialog(_parent, _message, _sTitle, _iMessageType);
	}
}

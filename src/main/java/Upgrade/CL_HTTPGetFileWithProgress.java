/*
 * Adds a Swing progress window to CL_HTTPGetFile by wrapping the response stream in a
 * ProgressMonitorInputStream parented to the main window.
 */
package Upgrade;

import Application.CL_Application;

import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;

/**
 * Téléchargement d'un fichier par HTTP(S), avec une fenêtre de progression au-dessus de la fenêtre principale.
 */
public class CL_HTTPGetFileWithProgress {

	/**
	 * Télécharge _sURL dans _sPath (son dossier est créé), en montrant la progression.
	 *
	 * @return true si le serveur a répondu 200 et que le fichier est écrit, sinon false (ou annulé)
	 */
	public static boolean getFile(String _sURL, String _sPath) {
		return CL_HTTPGetFile.getFile(_sURL, _sPath, (in, iLength) -> {
			ProgressMonitorInputStream	pmis;
			ProgressMonitor				monitor;

			pmis = new ProgressMonitorInputStream(CL_Application.m_controller, "EasyBackup : " + _sURL, in);
			monitor = pmis.getProgressMonitor();
			// The maximum is the announced length. Both popup delays are zero, so the window shows
			// from the first read. Cancelling makes reads throw, and getFile turns that into
			// false.
			monitor.setMaximum(iLength);
			monitor.setMillisToDecideToPopup(0);
			monitor.setMillisToPopup(0);
			return pmis;
		});
	}
}

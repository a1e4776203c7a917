/*
 * Runs on its own thread to check a remote version file. If that file lists a newer version and
 * the user agrees, it downloads the installer for the current platform, records the new version,
 * opens the installer and exits the application. The constructor starts the thread itself, so
 * creating an instance is enough to run the check. Field initializers run before the constructor
 * body, so the URLs and paths are ready when run begins. isAutomatic only decides whether an
 * up-to-date result is reported to the user.
 */
package Upgrade;

import Application.CL_Application;
import Application.Model.CL_Parameters;
import Application.Model.CL_Translations;

import Constants.CL_Constants;

import Util.CL_AWT;
import Util.CL_OptionPane;
import Util.CL_Path;
import Util.CL_Servers;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Thread utilisé pour la mise à jour automatique du logiciel à partir d'un serveur externe.
 */
public class CL_AutomaticUpgradeThread extends Thread implements CL_Constants {

	/**
	 * When true, an up-to-date result stays silent. When false, a message tells the user that no
	 * newer version exists.
	 */
	boolean	isAutomatic				= false;

	/**
	 * Windows gets this executable setup and every other system gets the jar installer below. Both
	 * are saved under the Upgrade folder of the default path.
	 */
	String	URL_AUTO_UPGRADE_WIN	= "https://" + CL_Servers.getRandomServer() + "/DOWNLOADS/" + "EasyBackup".toLowerCase() + "_win32_setup.exe";
	String	PATH_AUTO_UPGRADE_WIN	= CL_Path.getDefault() + "Upgrade/" + "EasyBackup".toLowerCase() + "_win32_setup.exe";

	String	URL_AUTO_UPGRADE_OTHER	= "https://" + CL_Servers.getRandomServer() + "/DOWNLOADS/" + "java_" + "EasyBackup".toLowerCase() + "_install.jar";
	String	PATH_AUTO_UPGRADE_OTHER	= CL_Path.getDefault() + "Upgrade/" + "java_" + "EasyBackup".toLowerCase() + "_install.jar";

	/**
	 * Constructeur de la classe.
	 */
	public CL_AutomaticUpgradeThread(boolean _isAutomatic) {
		this.isAutomatic = _isAutomatic;
		this.start();
	}

	/**
	 * Tâche associée au thread.
	 */
	@Override
	public void run() {
		// Récupère le fichier de version du logiciel
		if (CL_HTTPGetFile.getFile("https://www.updates.example/UPGRADE/easybackup.txt", PATH_UPGRADE)) {
			// Reached only when the version file was downloaded. A failed download ends run with
			// no message, whatever isAutomatic is. The dialog title and the stored parameter read
			// VERSIONUPGRADE after versionIsHigher has run.
			if (CL_UpgradeSoftwares.versionIsHigher(PATH_UPGRADE, "2026.7.1")) {
				int n = CL_OptionPane.showConfirmDialog(CL_Application.m_controller, CL_Translations.translateByID(111, CL_Application.m_sLang),
						"EasyBackup" + " " + CL_UpgradeSoftwares.VERSIONUPGRADE, JOptionPane.YES_NO_OPTION);
				if (n == JOptionPane.YES_OPTION) {
					// Matches any os.name that contains "win" once lowercased, e.g. "Windows 11".
					if (System.getProperty("os.name").toLowerCase().contains("win")) {
						// Récupère le fichier de la nouvelle version
						if (CL_HTTPGetFileWithProgress.getFile(URL_AUTO_UPGRADE_WIN, PATH_AUTO_UPGRADE_WIN)) {
							// The new version is stored before the installer is opened, so it is
							// kept even if opening fails.
							CL_Parameters.set("AUTOMATICVERSION", CL_UpgradeSoftwares.VERSIONUPGRADE);
							try {
								if (Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
									try {
										// ouvre l'installeur
										Desktop.getDesktop().open(new File(PATH_AUTO_UPGRADE_WIN));
									} catch (IOException e) {
										e.printStackTrace();
										// l'installeur reste dans Upgrade/ : l'utilisateur est prévenu avant la fin
										CL_OptionPane.showMessageDialog(CL_Application.m_controller, e.getMessage(), "EasyBackup", JOptionPane.ERROR_MESSAGE);
									}
								}
								// Runs whether the installer opened, failed to open, or OPEN is
								// unsupported. Only an exception from getDesktop or isSupported
								// reaches the catch below, and in that case the application keeps
								// running.
								System.exit(0);
							} catch (Exception e) {
								CL_OptionPane.showMessageDialog(CL_Application.m_controller, e.getMessage(), "EasyBackup", JOptionPane.ERROR_MESSAGE);
							};
						}
					} else {
						if (CL_HTTPGetFileWithProgress.getFile(URL_AUTO_UPGRADE_OTHER, PATH_AUTO_UPGRADE_OTHER)) {
							// Same sequence as the Windows branch, applied to the jar installer.
							CL_Parameters.set("AUTOMATICVERSION", CL_UpgradeSoftwares.VERSIONUPGRADE);
							try {
								if (Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
									try {
										// ouvre l'installeur
										Desktop.getDesktop().open(new File(PATH_AUTO_UPGRADE_OTHER));
									} catch (IOException e) {
										e.printStackTrace();
										// l'installeur reste dans Upgrade/ : l'utilisateur est prévenu avant la fin
										CL_OptionPane.showMessageDialog(CL_Application.m_controller, e.getMessage(), "EasyBackup", JOptionPane.ERROR_MESSAGE);
									}
								}
								System.exit(0);
							} catch (Exception e) {
								CL_OptionPane.showMessageDialog(CL_Application.m_controller, e.getMessage(), "EasyBackup", JOptionPane.ERROR_MESSAGE);
							};
						}

					}
				}
			} else {
				if (this.isAutomatic == false) {
					CL_OptionPane.showMessageDialog(CL_Application.m_controller,
						CL_AWT.createLabel(CL_Translations.translateByID(113, CL_Application.m_sLang)), "EasyBackup", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

}

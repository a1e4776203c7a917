/*
 * Starts the program: it shows the splash screen while the main window is built, then closes it
 * and creates the upgrade thread. With "save" or "restore" as first argument, each following
 * argument is a plan file read into a CL_BeanBackup and given to the thread class of its slot, in
 * argument order. All threads are started before any is joined, so the plans run at the same time.
 * Any other first argument, or none, leaves main returning with the window open.
 */
package Application;

import Application.Controller.CL_Controller;

import Bean.CL_BeanBackup;

import Logs.CL_LogSave;

import Restore.CL_RestoreBackupA1;
import Restore.CL_RestoreBackupA2;
import Restore.CL_RestoreBackupA3;
import Restore.CL_RestoreBackupA4;
import Restore.CL_RestoreBackupA5;

import Save.CL_SaveBackup1;
import Save.CL_SaveBackup2;
import Save.CL_SaveBackup3;
import Save.CL_SaveBackup4;
import Save.CL_SaveBackup5;

import SplashScreen.CL_SplashScreen;

import Upgrade.CL_AutomaticUpgradeThread;

import Util.CL_Path;

import java.awt.MediaTracker;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.swing.ImageIcon;

/**
 * Démarrage : splash screen, fenêtre principale, vérification de mise à jour, puis "save PLAN..." ou
 * "restore PLAN..." (un planning par slot, cinq au plus), qui se termine par 0 si tout a réussi, sinon 1.
 */
public class CL_Application {

	/**
	 * Language code of the default locale, passed by the save and restore threads to
	 * CL_Translations for their log lines.
	 */
	public static String		m_sLang			= Locale.getDefault().getLanguage();
	/**
	 * Assigned before any plan thread is built, so the threads read a non-null window when they
	 * pass it to their engines.
	 */
	public static CL_Controller	m_controller	= null;

	public static void main(String[] args) throws InterruptedException {
		CL_SplashScreen	splash;
		ImageIcon		icon;
		boolean			bSave;
		Thread[]		runs;
		boolean			bOK;

		splash = new CL_SplashScreen();
		icon = new ImageIcon(CL_Path.getDefault() + "Images/easybackup.gif");
		CL_SplashScreen.splashImage = icon.getImage();
		// True only when the image has fully loaded (status COMPLETE); any other status, such as a
		// missing file, leaves it false.
		CL_SplashScreen.imageLoaded = icon.getImageLoadStatus() == MediaTracker.COMPLETE;
		splash.positionAtCenter(icon.getIconWidth(), icon.getIconHeight());
		splash.setVisible(true);

		m_controller = new CL_Controller();
		m_controller.setVisible(true);
		splash.dispose();

		// Passes false only when the first argument is "upgrade", and true in every other case,
		// including no arguments.
		new CL_AutomaticUpgradeThread(!(args.length > 0 && args[0].equals("upgrade")));

		bSave = args.length > 0 && args[0].equals("save");
		if (bSave || (args.length > 0 && args[0].equals("restore"))) {
			// One argument for the mode plus one to five plan files: "save a b" has length 3 and
			// gives two threads, while "save" alone or six plans exit with code 1.
			if (args.length < 2 || args.length > 6) {
				System.err.println("save|restore PLAN... (1 to 5 plans)");
				System.exit(1);
			}
			// Thread i runs on slot i + 1, so the order of the plan files on the command line
			// decides which engine and window row each one uses.
			runs = new Thread[args.length - 1];
			try {
				for (int i = 0; i < runs.length; i++) {
					CL_BeanBackup bb = new CL_BeanBackup(args[i + 1]);
					// The range check above caps the array at five, so the default branch is only
					// ever taken for i = 4.
					runs[i] = switch (i) {
						case 0 -> bSave ? new CL_SaveBackup1(bb) : new CL_RestoreBackupA1(bb);
						case 1 -> bSave ? new CL_SaveBackup2(bb) : new CL_RestoreBackupA2(bb);
						case 2 -> bSave ? new CL_SaveBackup3(bb) : new CL_RestoreBackupA3(bb);
						case 3 -> bSave ? new CL_SaveBackup4(bb) : new CL_RestoreBackupA4(bb);
						default -> bSave ? new CL_SaveBackup5(bb) : new CL_RestoreBackupA5(bb);
					};
				}
			} catch (Exception e) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
				System.exit(1);
			}
			for (Thread run : runs) {
				run.start();
			}
			bOK = true;
			for (Thread run : runs) {
				run.join();
				// The cast holds because every class built above implements BooleanSupplier; join
				// makes the result written by run() visible here, and calling getAsBoolean()
				// before && still reads every thread's result.
				bOK = ((BooleanSupplier) run).getAsBoolean() && bOK;
			}
			// Exit code 0 only when all plans succeeded; a single failed plan gives 1.
			System.exit(bOK ? 0 : 1);
		}
	}
}

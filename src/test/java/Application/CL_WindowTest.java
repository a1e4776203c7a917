/*
 * JUnit tests that need a display. Five save threads on slots 1 to 5 run together, and each must
 * write its own row in the controller's content pane. Closing the window must raise every save and
 * restore stop flag and dispose of the window. The splash screen must paint its image and a year.
 * Plans and file trees come from the CL_TestPlans helpers.
 */
package Application;

import static Save.CL_TestPlans.plan;
import static Save.CL_TestPlans.save;
import static Save.CL_TestPlans.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Restore.CL_RestoreBackupA1;
import Restore.CL_RestoreBackupA2;
import Restore.CL_RestoreBackupA3;
import Restore.CL_RestoreBackupA4;
import Restore.CL_RestoreBackupA5;
import Restore.CL_RestoreBackupB1;
import Restore.CL_RestoreBackupB2;
import Restore.CL_RestoreBackupB3;
import Restore.CL_RestoreBackupB4;
import Restore.CL_RestoreBackupB5;

import Save.CL_SaveBackup1;
import Save.CL_SaveBackup2;
import Save.CL_SaveBackup3;
import Save.CL_SaveBackup4;
import Save.CL_SaveBackup5;

import SplashScreen.CL_SplashScreen;

import Util.CL_Path;

import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window's jobs (a display is needed): five plans at once on their own rows, stopping by closing the
 * window, and the splash screen.
 */
public class CL_WindowTest {

	@TempDir
	Path	m_dir;

	@Test
	void fivePlansRunAtOnceEachOnItsOwnRow() throws Exception {
		// Even indexes get no password and odd ones pa55word, so both engines and both formats run
		// at the same time.
		String[]		archives	= { "one.zip", "two.tar.gz", "three.zip", "four.tgz", "five.zip" };
		CL_BeanBackup[]	plans		= new CL_BeanBackup[5];
		Thread[]		runs;

		// The save threads pass CL_Application.m_controller to their engines, so it must be set
		// before they start.
		CL_Application.m_controller = new CL_Controller();
		for (int i = 0; i < 5; i++) {
			Path dir = Files.createDirectories(m_dir.resolve(archives[i]));
			tree(dir.resolve("src"));
			plans[i] = plan(dir, archives[i], i % 2 == 0 ? "" : "pa55word");
		}
		runs = new Thread[] { new CL_SaveBackup1(plans[0]), new CL_SaveBackup2(plans[1]), new CL_SaveBackup3(plans[2]),
				new CL_SaveBackup4(plans[3]), new CL_SaveBackup5(plans[4]) };
		for (Thread run : runs) {
			run.start();
		}
		for (Thread run : runs) {
			run.join();
			// join makes the m_bOK written by run visible here; the cast holds because each save
			// class implements BooleanSupplier.
			assertTrue(((BooleanSupplier) run).getAsBoolean());
		}
		// Waiting for an empty task lets the row updates queued before it run first, so the labels
		// are final when read.
		SwingUtilities.invokeAndWait(() -> { });
		for (int i = 0; i < 5; i++) {
			// Row i belongs to slot i + 1, and its text starts with that slot number, followed by
			// the translated text and the archive name.
			assertEquals((i + 1) + " : " + CL_Translations.translateByID(120, CL_Application.m_sLang) + " : " + archives[i] + " : 4",
					((JLabel) CL_Application.m_controller.getContentPane().getComponent(i)).getText());
		}
	}

	@Test
	void closingTheWindowStopsEveryRunAndClosesItsArchive() throws Exception {
		CL_Controller controller = new CL_Controller();

		// dispatchEvent runs the window's closing handling on this thread, so the flags can be
		// checked right after.
		controller.dispatchEvent(new WindowEvent(controller, WindowEvent.WINDOW_CLOSING));
		assertTrue(CL_SaveBackup1.STOP && CL_SaveBackup2.STOP && CL_SaveBackup3.STOP && CL_SaveBackup4.STOP && CL_SaveBackup5.STOP);
		assertTrue(CL_RestoreBackupA1.STOP && CL_RestoreBackupA2.STOP && CL_RestoreBackupA3.STOP && CL_RestoreBackupA4.STOP && CL_RestoreBackupA5.STOP);
		assertTrue(CL_RestoreBackupB1.STOP && CL_RestoreBackupB2.STOP && CL_RestoreBackupB3.STOP && CL_RestoreBackupB4.STOP && CL_RestoreBackupB5.STOP);
		assertFalse(controller.isDisplayable());

		// a run clears its own flag only: the window's other flags still stop the engine
		tree(m_dir.resolve("src"));
		// The save still writes and closes the zip, so ZipFile can open it and finds zero entries.
		assertFalse(save(3, plan(m_dir, "stopped.zip", "")));
		try (ZipFile zip = new ZipFile(m_dir.resolve("stopped.zip").toFile())) {
			assertEquals(0, zip.size());
		}
		// Lowers the B3 restore flag raised by the close before other tests run.
		CL_RestoreBackupB3.STOP = false;
	}

	@Test
	void theSplashScreenPaintsTheImageAndTheYear() throws Exception {
		BufferedImage	canvas	= new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		int				iWhite	= 0;

		// The static image and loaded flag are set directly, so paint draws without loading
		// anything itself.
		CL_SplashScreen.splashImage = ImageIO.read(new File(CL_Path.getDefault() + "Images/easybackup.gif"));
		CL_SplashScreen.imageLoaded = true;
		new CL_SplashScreen().paint(canvas.getGraphics());
		assertEquals(((BufferedImage) CL_SplashScreen.splashImage).getRGB(5, 5), canvas.getRGB(5, 5));
		// The year is looked for as white pixels in the band x 20 to 199, y 100 to 149, and more
		// than 100 must be found.
		for (int x = 20; x < 200; x++) {
			for (int y = 100; y < 150; y++) {
				iWhite += canvas.getRGB(x, y) == 0xFFFFFFFF ? 1 : 0;
			}
		}
		assertTrue(iWhite > 100, "white pixels of the year: " + iWhite);
	}
}

/*
 * Main window with one text row per slot; plan threads write progress into it through setProgress,
 * which hands the change to the Swing event thread. Closing the window raises the stop flag of
 * every save and restore class for all five slots together; the flags are volatile statics that
 * the running threads are left to read.
 */
package Application.Controller;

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

import Util.CL_AWT;
import Util.CL_Path;

import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Fenêtre principale : une ligne de progression par slot. Sa fermeture arrête les sauvegardes et restaurations
 * en cours ; le programme se termine quand il n'en reste plus.
 */
public class CL_Controller extends JFrame {

	private static final long	serialVersionUID	= 1L;
	/**
	 * Slot n uses row n - 1, so the slot numbers 1 to 5 match the five rows.
	 */
	private final JLabel[]		m_rows				= new JLabel[5];

	public CL_Controller() {
		JPanel	panel;

		setTitle("EasyBackup");
		setIconImage(Toolkit.getDefaultToolkit().getImage(CL_Path.getDefault() + "Images/" + "easybackup.gif"));
		// One column of five equal rows with a 4-pixel vertical gap between them.
		panel = new JPanel(new GridLayout(m_rows.length, 1, 0, 4));
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		for (int i = 0; i < m_rows.length; i++) {
			// Each row starts as just its slot prefix, for example "3 : ", until the first
			// progress update.
			m_rows[i] = CL_AWT.createLabel((i + 1) + " : ");
			panel.add(m_rows[i]);
		}
		setContentPane(panel);
		setSize(600, 200);
		setLocationRelativeTo(null);
		// DISPOSE_ON_CLOSE instead of EXIT_ON_CLOSE: the window goes away but the JVM keeps
		// running while threads are still working.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent _e) {
				// Chained assignment sets every flag to true; as the flags are volatile, threads
				// that poll them see the change.
				CL_SaveBackup1.STOP = CL_SaveBackup2.STOP = CL_SaveBackup3.STOP = CL_SaveBackup4.STOP = CL_SaveBackup5.STOP = true;
				CL_RestoreBackupA1.STOP = CL_RestoreBackupA2.STOP = CL_RestoreBackupA3.STOP = CL_RestoreBackupA4.STOP = CL_RestoreBackupA5.STOP = true;
				CL_RestoreBackupB1.STOP = CL_RestoreBackupB2.STOP = CL_RestoreBackupB3.STOP = CL_RestoreBackupB4.STOP = CL_RestoreBackupB5.STOP = true;
			}
		});
	}

	/**
	 * Affiche la progression d'un slot (appelé par les fils de progression).
	 *
	 * @param _iSlot le slot, de 1 à 5
	 * @param _sText le texte de la ligne
	 */
	public void setProgress(int _iSlot, String _sText) {
		// Progress threads call this off the Swing thread, so the label change is queued with
		// invokeLater; for example setProgress(2, "Save : 7") shows "2 : Save : 7" in the second
		// row, and a slot outside 1 to 5 throws on the event thread.
		SwingUtilities.invokeLater(() -> m_rows[_iSlot - 1].setText(_iSlot + " : " + _sText));
	}
}

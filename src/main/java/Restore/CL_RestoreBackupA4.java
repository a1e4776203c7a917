/*
 * Thread that restores one plan on slot 4 and keeps the result for main to read after join. run
 * picks the target folder, lowers the slot's stop flag, runs the plain or password engine from
 * reset through unzipFileAll to close, then logs the outcome with the folder.
 */
package Restore;

import Application.CL_Application;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Eval.CL_FileUnZip4;
import Eval.CL_FileUnZipWithPassword4;

import Logs.CL_LogRestore;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Restauration d'un planning sur le slot 4 : extrait son archive dans son dossier source avec CL_FileUnZip4,
 * ou CL_FileUnZipWithPassword4 quand le planning a un mot de passe.
 */
public class CL_RestoreBackupA4 extends Thread implements BooleanSupplier {

	public static volatile boolean	STOP	= false;

	private final CL_BeanBackup		m_bb;
	/**
	 * Stays false until run() ends; main reads it only after join, which makes the write visible.
	 */
	private boolean					m_bOK	= false;

	public CL_RestoreBackupA4(CL_BeanBackup _bb) {
		m_bb = _bb;
	}

	@Override
	public void run() {
		File		source	= new File(m_bb.getSource()).getAbsoluteFile();
		// A source that is an existing file restores into its parent: SOURCE=/data/a.txt gives
		// /data. Any other path, even one that does not exist yet, is used as is.
		String		sFolder	= source.isFile() ? source.getParent() : source.getPath();
		boolean		bOK;

		// Lowered at the start, so a flag raised before this run does not stop it.
		STOP = false;
		if (m_bb.getPassword().isEmpty()) {
			CL_FileUnZip4.reset();
			bOK = CL_FileUnZip4.unzipFileAll(CL_Application.m_controller, m_bb, m_bb.getArchive(), sFolder, m_bb.getForce(), false);
			// close runs even after a failed extraction, and a failed close also fails the
			// restore.
			bOK = CL_FileUnZip4.close() && bOK;
		} else {
			CL_FileUnZipWithPassword4.reset();
			bOK = CL_FileUnZipWithPassword4.unzipFileAll(CL_Application.m_controller, m_bb, m_bb.getArchive(), sFolder, m_bb.getForce(), false);
			bOK = CL_FileUnZipWithPassword4.close() && bOK;
		}
		m_bOK = bOK;
		// Text ID 120 and the plan's name, then ID 121 when bOK is true or 122 otherwise, with the
		// target folder as info.
		CL_LogRestore.write(0, CL_Translations.translateByID(120, CL_Application.m_sLang) + " : " + m_bb.getName() + " - "
				+ CL_Translations.translateByID(bOK ? 121 : 122, CL_Application.m_sLang), "", "", sFolder);
	}

	/**
	 * @return true si la restauration a réussi
	 */
	@Override
	public boolean getAsBoolean() {
		return m_bOK;
	}
}

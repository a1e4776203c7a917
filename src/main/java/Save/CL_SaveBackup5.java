/*
 * Runs one backup plan on its own thread for slot 5. It picks CL_FileZip5 or
 * CL_FileZipWithPassword5 by whether the plan's password is empty, then calls reset, initialize,
 * one add call and close on that engine in that order. The result is kept for getAsBoolean and
 * written to the save log with the plan's name and archive path. Callers start the thread, join
 * it, then read getAsBoolean.
 */
package Save;

import Application.CL_Application;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Eval.CL_FileZip5;
import Eval.CL_FileZipWithPassword5;

import Logs.CL_LogSave;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Sauvegarde d'un planning sur le slot 5 : archive sa source (dossier ou fichier) avec CL_FileZip5, ou
 * CL_FileZipWithPassword5 quand le planning a un mot de passe.
 */
public class CL_SaveBackup5 extends Thread implements BooleanSupplier {

	/**
	 * Stop flag shared by every run of slot 5 and changed from other threads; volatile so such a
	 * write is seen. run sets it back to false when it starts, so a stop raised before start does
	 * not carry into the run.
	 */
	public static volatile boolean	STOP	= false;

	private final CL_BeanBackup		m_bb;
	/**
	 * Stays false until run has finished, so a read before join reports failure.
	 */
	private boolean					m_bOK	= false;

	public CL_SaveBackup5(CL_BeanBackup _bb) {
		m_bb = _bb;
	}

	@Override
	public void run() {
		File		source	= new File(m_bb.getSource()).getAbsoluteFile();
		// The base passed to initialize is the source itself for a directory, or the folder
		// holding it for a single file (/data/a.txt gives /data).
		String		sBase	= source.isDirectory() ? source.getPath() : source.getParent();
		String		sEx		= m_bb.getExcludes();
		String		sIn		= m_bb.getIncludes();
		String		sExF	= m_bb.getExcludesFolders();
		String		sInF	= m_bb.getIncludesFolders();
		boolean		bOK;

		// Cleared before any engine call, so a stop left over from an earlier run of slot 5 does
		// not end this one at once.
		STOP = false;
		if (m_bb.getPassword().isEmpty()) {
			// The engine is reached only through static methods, so its state is shared by every
			// run of slot 5; reset and initialize come before any add call.
			CL_FileZip5.reset();
			bOK = CL_FileZip5.initialize(CL_Application.m_controller, m_bb, m_bb.getForce(), m_bb.getArchive(), sBase, m_bb.getLevel());
			// A single file gets only the file filters; a directory is walked by zipDirectoryAll
			// when sub-folders are wanted, else by zipOneDirectoryAll, both with folder filters
			// too. Each filter flag is true only when its list is non-empty.
			if (bOK && source.isFile()) {
				bOK = CL_FileZip5.addOneFile(source.getPath(), !sEx.isEmpty(), sEx, !sIn.isEmpty(), sIn);
			} else if (bOK && m_bb.getSubFolders()) {
				bOK = CL_FileZip5.zipDirectoryAll(source, !sEx.isEmpty(), sEx, !sIn.isEmpty(), sIn, !sExF.isEmpty(), sExF, !sInF.isEmpty(), sInF);
			} else if (bOK) {
				bOK = CL_FileZip5.zipOneDirectoryAll(source, !sEx.isEmpty(), sEx, !sIn.isEmpty(), sIn, !sExF.isEmpty(), sExF, !sInF.isEmpty(), sInF);
			}
			// close is evaluated before && bOK, so it runs even after a failed step; the run
			// succeeds only if both the work and the close did.
			bOK = CL_FileZip5.close() && bOK;
		} else {
			CL_FileZipWithPassword5.reset();
			bOK = CL_FileZipWithPassword5.initialize(CL_Application.m_controller, m_bb, m_bb.getForce(), m_bb.getArchive(), sBase, m_bb.getLevel());
			if (bOK && source.isFile()) {
				bOK = CL_FileZipWithPassword5.addOneFile(source.getPath(), !sEx.isEmpty(), sEx, !sIn.isEmpty(), sIn);
			} else if (bOK && m_bb.getSubFolders()) {
				bOK = CL_FileZipWithPassword5.zipDirectoryAll(source, !sEx.isEmpty(), sEx, !sIn.isEmpty(), sIn, !sExF.isEmpty(), sExF, !sInF.isEmpty(), sInF);
			} else if (bOK) {
				bOK = CL_FileZipWithPassword5.zipOneDirectoryAll(source, !sEx.isEmpty(), sEx, !sIn.isEmpty(), sIn, !sExF.isEmpty(), sExF, !sInF.isEmpty(), sInF);
			}
			bOK = CL_FileZipWithPassword5.close() && bOK;
		}
		m_bOK = bOK;
		// The log text joins translations chosen by id around the plan name, and the second id
		// follows the outcome.
		CL_LogSave.write(0, CL_Translations.translateByID(120, CL_Application.m_sLang) + " : " + m_bb.getName() + " - "
				+ CL_Translations.translateByID(bOK ? 121 : 122, CL_Application.m_sLang), "", "", m_bb.getArchive());
	}

	/**
	 * @return true si la sauvegarde a réussi
	 */
	@Override
	public boolean getAsBoolean() {
		// Meaningful after join, which makes the value written by run visible to the caller.
		return m_bOK;
	}
}

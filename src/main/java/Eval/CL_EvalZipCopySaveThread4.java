/*
 * Same polling loop as its parent, writing to row 4 with the file count of the slot 4 archive
 * engine.
 */
package Eval;

import Application.Controller.CL_Controller;

import Bean.CL_BeanBackup;

/**
 * Fil de progression du slot 4 : nombre de fichiers archivés (CL_FileZip4, ou CL_FileZipWithPassword4 quand
 * le planning a un mot de passe).
 */
public class CL_EvalZipCopySaveThread4 extends CL_EvalZipCopySaveThread1 {

	public CL_EvalZipCopySaveThread4(CL_Controller _controller, CL_BeanBackup _bb, String _sTitle) {
		super(_controller, _bb, _sTitle);
	}

	@Override
	protected int getSlot() {
		return 4;
	}

	@Override
	protected String getProgress() {
		// Count from CL_FileZip4 without a password, from CL_FileZipWithPassword4 with one.
		return String.valueOf(m_bb.getPassword().isEmpty() ? CL_FileZip4.getCount() : CL_FileZipWithPassword4.getCount());
	}
}

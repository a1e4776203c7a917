/*
 * Same polling loop as its parent, writing to row 3 with the file count of the slot 3 archive
 * engine.
 */
package Eval;

import Application.Controller.CL_Controller;

import Bean.CL_BeanBackup;

/**
 * Fil de progression du slot 3 : nombre de fichiers archivés (CL_FileZip3, ou CL_FileZipWithPassword3 quand
 * le planning a un mot de passe).
 */
public class CL_EvalZipCopySaveThread3 extends CL_EvalZipCopySaveThread1 {

	public CL_EvalZipCopySaveThread3(CL_Controller _controller, CL_BeanBackup _bb, String _sTitle) {
		super(_controller, _bb, _sTitle);
	}

	@Override
	protected int getSlot() {
		return 3;
	}

	@Override
	protected String getProgress() {
		// Count from CL_FileZip3 without a password, from CL_FileZipWithPassword3 with one.
		return String.valueOf(m_bb.getPassword().isEmpty() ? CL_FileZip3.getCount() : CL_FileZipWithPassword3.getCount());
	}
}

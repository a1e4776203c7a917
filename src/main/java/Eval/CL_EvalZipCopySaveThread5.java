/*
 * Same polling loop as its parent, writing to row 5 with the file count of the slot 5 archive
 * engine.
 */
package Eval;

import Application.Controller.CL_Controller;

import Bean.CL_BeanBackup;

/**
 * Fil de progression du slot 5 : nombre de fichiers archivés (CL_FileZip5, ou CL_FileZipWithPassword5 quand
 * le planning a un mot de passe).
 */
public class CL_EvalZipCopySaveThread5 extends CL_EvalZipCopySaveThread1 {

	public CL_EvalZipCopySaveThread5(CL_Controller _controller, CL_BeanBackup _bb, String _sTitle) {
		super(_controller, _bb, _sTitle);
	}

	@Override
	protected int getSlot() {
		return 5;
	}

	@Override
	protected String getProgress() {
		// Count from CL_FileZip5 without a password, from CL_FileZipWithPassword5 with one.
		return String.valueOf(m_bb.getPassword().isEmpty() ? CL_FileZip5.getCount() : CL_FileZipWithPassword5.getCount());
	}
}

/*
 * Same polling loop as its parent, writing to row 2 with the file count of the slot 2 archive
 * engine.
 */
package Eval;

import Application.Controller.CL_Controller;

import Bean.CL_BeanBackup;

/**
 * Fil de progression du slot 2 : nombre de fichiers archivés (CL_FileZip2, ou CL_FileZipWithPassword2 quand
 * le planning a un mot de passe).
 */
public class CL_EvalZipCopySaveThread2 extends CL_EvalZipCopySaveThread1 {

	public CL_EvalZipCopySaveThread2(CL_Controller _controller, CL_BeanBackup _bb, String _sTitle) {
		super(_controller, _bb, _sTitle);
	}

	@Override
	protected int getSlot() {
		return 2;
	}

	@Override
	protected String getProgress() {
		// Count from CL_FileZip2 without a password, from CL_FileZipWithPassword2 with one.
		return String.valueOf(m_bb.getPassword().isEmpty() ? CL_FileZip2.getCount() : CL_FileZipWithPassword2.getCount());
	}
}

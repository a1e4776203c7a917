/*
 * Progress thread for extraction on slot 2: it keeps the slot number, title and polling loop of
 * its parent and changes only the text shown.
 */
package Eval;

import Application.Controller.CL_Controller;

import Bean.CL_BeanBackup;

/**
 * Fil de progression des extractions du slot 2 : fichiers extraits / total (CL_FileUnZip2, ou
 * CL_FileUnZipWithPassword2 quand le planning a un mot de passe).
 */
public class CL_EvalUnzipThread2 extends CL_EvalZipCopySaveThread2 {

	public CL_EvalUnzipThread2(CL_Controller _controller, CL_BeanBackup _bb, String _sTitle) {
		super(_controller, _bb, _sTitle);
	}

	@Override
	protected String getProgress() {
		// Shows extracted files over total, for example "12 / 40"; the plan's password picks the
		// same engine that the slot 2 restore uses.
		if (m_bb.getPassword().isEmpty()) {
			return CL_FileUnZip2.getCount() + " / " + CL_FileUnZip2.getSize();
		}
		return CL_FileUnZipWithPassword2.getCount() + " / " + CL_FileUnZipWithPassword2.getSize();
	}
}

/*
 * Progress thread for extraction on slot 3: it keeps the slot number, title and polling loop of
 * its parent and changes only the text shown.
 */
package Eval;

import Application.Controller.CL_Controller;

import Bean.CL_BeanBackup;

/**
 * Fil de progression des extractions du slot 3 : fichiers extraits / total (CL_FileUnZip3, ou
 * CL_FileUnZipWithPassword3 quand le planning a un mot de passe).
 */
public class CL_EvalUnzipThread3 extends CL_EvalZipCopySaveThread3 {

	public CL_EvalUnzipThread3(CL_Controller _controller, CL_BeanBackup _bb, String _sTitle) {
		super(_controller, _bb, _sTitle);
	}

	@Override
	protected String getProgress() {
		// Shows extracted files over total, for example "12 / 40"; the plan's password picks the
		// same engine that the slot 3 restore uses.
		if (m_bb.getPassword().isEmpty()) {
			return CL_FileUnZip3.getCount() + " / " + CL_FileUnZip3.getSize();
		}
		return CL_FileUnZipWithPassword3.getCount() + " / " + CL_FileUnZipWithPassword3.getSize();
	}
}

/*
 * Progress thread for extraction on slot 5: it keeps the slot number, title and polling loop of
 * its parent and changes only the text shown.
 */
package Eval;

import Application.Controller.CL_Controller;

import Bean.CL_BeanBackup;

/**
 * Fil de progression des extractions du slot 5 : fichiers extraits / total (CL_FileUnZip5, ou
 * CL_FileUnZipWithPassword5 quand le planning a un mot de passe).
 */
public class CL_EvalUnzipThread5 extends CL_EvalZipCopySaveThread5 {

	public CL_EvalUnzipThread5(CL_Controller _controller, CL_BeanBackup _bb, String _sTitle) {
		super(_controller, _bb, _sTitle);
	}

	@Override
	protected String getProgress() {
		// Shows extracted files over total, for example "12 / 40"; the plan's password picks the
		// same engine that the slot 5 restore uses.
		if (m_bb.getPassword().isEmpty()) {
			return CL_FileUnZip5.getCount() + " / " + CL_FileUnZip5.getSize();
		}
		return CL_FileUnZipWithPassword5.getCount() + " / " + CL_FileUnZipWithPassword5.getSize();
	}
}

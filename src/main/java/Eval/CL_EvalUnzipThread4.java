/*
 * Progress thread for extraction on slot 4: it keeps the slot number, title and polling loop of
 * its parent and changes only the text shown.
 */
package Eval;

import Application.Controller.CL_Controller;

import Bean.CL_BeanBackup;

/**
 * Fil de progression des extractions du slot 4 : fichiers extraits / total (CL_FileUnZip4, ou
 * CL_FileUnZipWithPassword4 quand le planning a un mot de passe).
 */
public class CL_EvalUnzipThread4 extends CL_EvalZipCopySaveThread4 {

	public CL_EvalUnzipThread4(CL_Controller _controller, CL_BeanBackup _bb, String _sTitle) {
		super(_controller, _bb, _sTitle);
	}

	@Override
	protected String getProgress() {
		// Shows extracted files over total, for example "12 / 40"; the plan's password picks the
		// same engine that the slot 4 restore uses.
		if (m_bb.getPassword().isEmpty()) {
			return CL_FileUnZip4.getCount() + " / " + CL_FileUnZip4.getSize();
		}
		return CL_FileUnZipWithPassword4.getCount() + " / " + CL_FileUnZipWithPassword4.getSize();
	}
}

/*
 * Polling thread that writes a slot's progress into the main window. startThread raises the run
 * flag and starts the loop; stopThread lowers it, interrupts the sleep, waits for the loop to end
 * and writes a final value. Subclasses change only getSlot and getProgress.
 */
package Eval;

import Application.Controller.CL_Controller;

import Bean.CL_BeanBackup;

/**
 * Fil de progression du slot 1 : toutes les demi-secondes, affiche dans la ligne du slot le titre et le
 * nombre de fichiers archivés (CL_FileZip1, ou CL_FileZipWithPassword1 quand le planning a un mot de passe).
 */
public class CL_EvalZipCopySaveThread1 extends Thread {

	/**
	 * Protected so subclasses can read the plan's password when they choose which engine to count.
	 */
	protected final CL_BeanBackup	m_bb;
	private final CL_Controller		m_controller;
	private final String			m_sTitle;
	/**
	 * Volatile so the loop in run() sees the false written by stopThread from another thread.
	 */
	private volatile boolean		m_bRun		= false;

	public CL_EvalZipCopySaveThread1(CL_Controller _controller, CL_BeanBackup _bb, String _sTitle) {
		m_controller = _controller;
		m_bb = _bb;
		m_sTitle = _sTitle;
	}

	/**
	 * The flag must be raised before start(): calling start() directly leaves it false, and run()
	 * returns without showing anything.
	 */
	public void startThread() {
		m_bRun = true;
		start();
	}

	/**
	 * Arrête le fil et affiche le chiffre final.
	 */
	public void stopThread() {
		m_bRun = false;
		// The interrupt cuts the 500 ms sleep short, so join does not wait out the rest of it.
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Shown after join, so the final count overwrites any value from the loop.
		show();
	}

	@Override
	public void run() {
		while (m_bRun) {
			show();
			try {
				sleep(500);
			} catch (InterruptedException e) {
				// stopThread
			}
		}
	}

	private void show() {
		// With no window, nothing is shown and the loop only sleeps.
		if (m_controller != null) {
			m_controller.setProgress(getSlot(), m_sTitle + " : " + getProgress());
		}
	}

	protected int getSlot() {
		return 1;
	}

	protected String getProgress() {
		// Number of files archived so far, taken from the engine chosen by whether the plan has a
		// password.
		return String.valueOf(m_bb.getPassword().isEmpty() ? CL_FileZip1.getCount() : CL_FileZipWithPassword1.getCount());
	}
}

/*
 * Holds only a volatile static flag, which CL_Controller sets to true on close.
 */
package Restore;

/**
 * Drapeau d'arrêt de la seconde restauration du slot 2, lu par le moteur et levé par la fenêtre principale.
 */
public class CL_RestoreBackupB2 {

	public static volatile boolean	STOP	= false;
}

/*
 * Keeps its own current source and destination, then hands the line to CL_LogSave.append, so both
 * logs share one lock and one line format.
 */
package Logs;

/**
 * Journal des restaurations (Logs/restore.log).
 */
public class CL_LogRestore {

	public static String	m_sCurrentFileSource1		= "...";
	public static String	m_sCurrentFileDestination1	= "...";

	/**
	 * Écrit une ligne datée dans Logs/restore.log et sur la sortie standard. Une source ou une
	 * destination non vide devient le fichier courant.
	 */
	public static void write(int _iLevel, String _sMessage, String _sSource, String _sDestination, String _sInfo) {
		// An empty source or destination keeps the previous value, which starts as "...".
		if (!_sSource.isEmpty()) {
			m_sCurrentFileSource1 = _sSource;
		}
		if (!_sDestination.isEmpty()) {
			m_sCurrentFileDestination1 = _sDestination;
		}
		CL_LogSave.append("restore.log", _iLevel, _sMessage, _sInfo);
	}
}

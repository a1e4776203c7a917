/*
 * write records the current source and destination, then append formats a timestamped line, prints
 * it and adds it to the log file. Restore logging calls append too, so both logs go through the
 * same lock.
 */
package Logs;

import Util.CL_Path;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Journal des sauvegardes (Logs/save.log). Son écriture sert aussi au journal des restaurations.
 */
public class CL_LogSave {

	public static String	m_sCurrentFileSource1		= "...";
	public static String	m_sCurrentFileDestination1	= "...";

	/**
	 * Écrit une ligne datée dans Logs/save.log et sur la sortie standard. Une source ou une
	 * destination non vide devient le fichier courant.
	 */
	public static void write(int _iLevel, String _sMessage, String _sSource, String _sDestination, String _sInfo) {
		// Callers pass "" to leave the current file unchanged; the restore log keeps its own pair
		// of fields.
		if (!_sSource.isEmpty()) {
			m_sCurrentFileSource1 = _sSource;
		}
		if (!_sDestination.isEmpty()) {
			m_sCurrentFileDestination1 = _sDestination;
		}
		append("save.log", _iLevel, _sMessage, _sInfo);
	}

	/**
	 * Ajoute une ligne datée au journal Logs/_sLog et l'affiche sur la sortie standard, un slot à la fois.
	 */
	static synchronized void append(String _sLog, int _iLevel, String _sMessage, String _sInfo) {
		String		sLine;
		File		file;

		// Timestamp, level in brackets, message, then the info after a space only when it is not
		// empty: level 0, message "M" and info "" give "<timestamp> [0] M".
		sLine = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + _iLevel + "] " + _sMessage + (_sInfo.isEmpty() ? "" : " " + _sInfo);
		System.out.println(sLine);

		file = new File(CL_Path.getDefault() + "Logs/" + _sLog);
		// Creates the Logs folder on first use; its result is not checked, so a failure shows up
		// only when the FileWriter is opened.
		file.getParentFile().mkdirs();
		// Opened in append mode, so earlier lines are kept.
		try (FileWriter fw = new FileWriter(file, true)) {
			fw.write(sLine + System.lineSeparator());
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
}

/*
 * Writes one key of parameters.properties in the default folder by reading the whole file,
 * changing that key and writing the file back.
 */
package Application.Model;

import Util.CL_Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Paramètres de l'application, enregistrés dans parameters.properties.
 */
public class CL_Parameters {

	/**
	 * Enregistre un paramètre.
	 *
	 * @param _sKey la clé
	 * @param _sValue la valeur
	 */
	public static synchronized void set(String _sKey, String _sValue) {
		Properties	properties;
		File		file;

		properties = new Properties();
		file = new File(CL_Path.getDefault() + "parameters.properties");
		try {
			// A missing file starts from empty properties, so the first call creates the file with
			// just one key.
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					properties.load(in);
				}
			}
			properties.setProperty(_sKey, _sValue);
			// Rewrites the whole file; keys loaded above are kept and only the given key changes.
			try (OutputStream out = new FileOutputStream(file)) {
				properties.store(out, "Backup");
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}
}

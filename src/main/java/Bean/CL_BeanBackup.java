/*
 * Holds one plan file loaded once at construction; every getter reads the same properties, trims
 * the value and treats a missing key as empty. Numbers default to 0 and flags to false, so a plan
 * file only needs the keys it uses.
 */
package Bean;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Un planning de sauvegarde, lu depuis un fichier .properties (NAME, SOURCE, ARCHIVE, PASSWORD, ENCODING,
 * LEVEL, FORCE, SUBFOLDERS, EXCLUDES, INCLUDES, EXCLUDESFOLDERS, INCLUDESFOLDERS).
 */
public class CL_BeanBackup {

	private final Properties	m_properties	= new Properties();

	/**
	 * Lit le planning.
	 *
	 * @param _sPath le chemin du fichier .properties
	 */
	public CL_BeanBackup(String _sPath) throws IOException {
		// The file is read as UTF-8; a missing or unreadable file throws IOException to the
		// caller, which in main ends the program.
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(_sPath), StandardCharsets.UTF_8)) {
			m_properties.load(reader);
		}
	}

	private String get(String _sKey) {
		// Trimming lets values with stray spaces, such as "SOURCE = /data ", match as "/data".
		return m_properties.getProperty(_sKey, "").trim();
	}

	private int getInt(String _sKey) {
		// An empty or missing value gives 0; "9" gives 9, and text that is not a whole number
		// throws NumberFormatException.
		return get(_sKey).isEmpty() ? 0 : Integer.parseInt(get(_sKey));
	}

	public String getName() {
		return get("NAME");
	}

	public String getSource() {
		return get("SOURCE");
	}

	public String getArchive() {
		return get("ARCHIVE");
	}

	public String getPassword() {
		return get("PASSWORD");
	}

	public int getEncoding() {
		return getInt("ENCODING");
	}

	public int getLevel() {
		return getInt("LEVEL");
	}

	public boolean getForce() {
		// Only "true", in any letter case, gives true; "yes", "1" or a missing key give false.
		return Boolean.parseBoolean(get("FORCE"));
	}

	public boolean getSubFolders() {
		return Boolean.parseBoolean(get("SUBFOLDERS"));
	}

	public String getExcludes() {
		return get("EXCLUDES");
	}

	public String getIncludes() {
		return get("INCLUDES");
	}

	public String getExcludesFolders() {
		return get("EXCLUDESFOLDERS");
	}

	public String getIncludesFolders() {
		return get("INCLUDESFOLDERS");
	}
}

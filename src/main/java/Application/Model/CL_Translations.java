/*
 * Looks up texts by numeric ID in per-language property files on the classpath, loading each
 * language once and caching it. A lookup tries the requested language, then English, then falls
 * back to the empty string.
 */
package Application.Model;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Textes traduits, lus depuis Translations/LANGUE.properties (classpath), l'anglais par défaut.
 */
public class CL_Translations {

	/**
	 * Cache of loaded languages, written only inside the synchronized load, so slots translating
	 * at once share one instance per language.
	 */
	private static final Map<String, Properties>	m_translations	= new HashMap<>();

	/**
	 * @param _iID le numéro du texte
	 * @param _sLang la langue (fr, en, ...)
	 *
	 * @return Le texte dans la langue, sinon en anglais
	 */
	public static String translateByID(int _iID, String _sLang) {
		// The English default is worked out even when the requested language has the text; ID 120
		// missing in "fr" returns English's 120, and missing in both returns "".
		return load(_sLang).getProperty(String.valueOf(_iID), load("en").getProperty(String.valueOf(_iID), ""));
	}

	private static synchronized Properties load(String _sLang) {
		Properties	properties;

		properties = m_translations.get(_sLang);
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = CL_Translations.class.getResourceAsStream("/Translations/" + _sLang + ".properties")) {
				if (in != null) {
					// Read through a UTF-8 reader, because Properties.load(InputStream) would
					// decode the bytes as ISO-8859-1.
					properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
			// Stored even when the resource is missing or fails to load, so an unknown language is
			// cached as empty and not looked up again.
			m_translations.put(_sLang, properties);
		}
		return properties;
	}
}

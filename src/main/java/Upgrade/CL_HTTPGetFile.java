/*
 * Downloads a URL to a file through HttpURLConnection. The response stream can pass through a
 * wrapper that also receives the announced length, which is how the progress variant adds its
 * window.
 */
package Upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BiFunction;

/**
 * Téléchargement d'un fichier par HTTP(S).
 */
public class CL_HTTPGetFile {

	/**
	 * Télécharge _sURL dans _sPath (son dossier est créé).
	 *
	 * @return true si le serveur a répondu 200 et que le fichier est écrit, sinon false
	 */
	public static boolean getFile(String _sURL, String _sPath) {
		// The identity wrapper hands the stream on unchanged.
		return getFile(_sURL, _sPath, (in, iLength) -> in);
	}

	/**
	 * Comme getFile(String, String), le flux reçu passant par _wrapper (avec la taille annoncée).
	 */
	static boolean getFile(String _sURL, String _sPath, BiFunction<InputStream, Integer, InputStream> _wrapper) {
		HttpURLConnection	connection	= null;
		File				file;

		try {
			connection = (HttpURLConnection) new URL(_sURL).openConnection();
			// The connection waits at most 10 s and each read at most 30 s; a timeout throws and
			// ends as false.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			// Returns before the file or its folders are created when the status is not 200.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			file = new File(_sPath);
			file.getAbsoluteFile().getParentFile().mkdirs();
			// getContentLength is -1 when the server sends no length, and the wrapper receives it
			// as it is. Both streams are closed before true is returned.
			try (InputStream in = _wrapper.apply(connection.getInputStream(), connection.getContentLength());
					OutputStream out = new FileOutputStream(file)) {
				in.transferTo(out);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// connection stays null if the URL could not be opened.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

/*
 * Stand-in for the update server www.updates.example, which can't be had here: a small HTTPS file
 * server (the JDK's com.sun.net.httpserver) on 127.0.0.1 port 443 that serves the files of the folder
 * given on its command line (404 for a file that isn't there). Nothing about versions is hard-coded:
 * what it serves is what the folder holds. The program is pointed at it by settings alone, with
 * -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore (see README).
 *
 * java stubs/CL_UpdateServer.java FOLDER KEYSTORE.p12 PASSWORD
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serveur HTTPS de remplacement du serveur de mise à jour : sert les fichiers d'un dossier.
 */
public class CL_UpdateServer {

	public static void main(String[] args) throws Exception {
		Path				root	= Paths.get(args[0]).toAbsolutePath().normalize();
		char[]				password	= args[2].toCharArray();
		KeyStore			keyStore	= KeyStore.getInstance("PKCS12");
		KeyManagerFactory	kmf		= KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		SSLContext			ssl		= SSLContext.getInstance("TLS");
		HttpsServer			server	= HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);

		try (InputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, password);
		}
		kmf.init(keyStore, password);
		ssl.init(kmf.getKeyManagers(), null, null);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("Serving " + root + " on https://127.0.0.1:443/");
	}
}

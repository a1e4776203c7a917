/*
 * Serves a fixed version text from a JDK HttpServer on loopback and checks that
 * CL_HTTPGetFile.getFile fails for an unknown path and succeeds for the served one. It then checks
 * that CL_UpgradeSoftwares.versionIsHigher compares the downloaded version with the installed one
 * and stores it in VERSIONUPGRADE. A second test feeds version files written directly.
 */
package Upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The upgrade check's helpers: downloading the offered version from a local server, then comparing it.
 */
public class CL_UpgradeTest {

	@TempDir
	Path	m_dir;

	@Test
	void theOfferedVersionIsDownloadedAndFoundHigher() throws Exception {
		// Port 0 lets the system pick a free port, read back on the next line.
		HttpServer	server	= HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String		sURL	= "http://127.0.0.1:" + server.getAddress().getPort() + "/UPGRADE/";
		// The Upgrade sub-folder does not exist yet, so the test needs getFile to create it.
		Path		file	= m_dir.resolve("Upgrade/easybackup.txt");

		server.createContext("/UPGRADE/easybackup.txt", exchange -> {
			// The trailing newline is absent from the expected VERSIONUPGRADE, so it must be
			// dropped on reading.
			byte[] body = "2026.10.0\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// No context matches missing.txt, so the server answers 404, and getFile must report
			// false.
			assertFalse(CL_HTTPGetFile.getFile(sURL + "missing.txt", m_dir.resolve("missing.txt").toString()));
			assertTrue(CL_HTTPGetFile.getFile(sURL + "easybackup.txt", file.toString()));
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			server.stop(0);
		}
		// 2026.10.0 beats 2026.7.1 only if numbers compare as integers: 10 > 7, whereas the string
		// "10" sorts before "7".
		assertTrue(CL_UpgradeSoftwares.versionIsHigher(file.toString(), "2026.7.1"));
		assertEquals("2026.10.0", CL_UpgradeSoftwares.VERSIONUPGRADE);
	}

	@Test
	void versionsCompareNumberByNumber() throws Exception {
		Path file = m_dir.resolve("version.txt");

		Files.writeString(file, "2026.7.1");
		assertFalse(CL_UpgradeSoftwares.versionIsHigher(file.toString(), "2026.7.1"));
		assertFalse(CL_UpgradeSoftwares.versionIsHigher(file.toString(), "2026.10"));
		// 2026.7.1 against 2026.7: the extra number makes the file's version higher.
		assertTrue(CL_UpgradeSoftwares.versionIsHigher(file.toString(), "2026.7"));
		assertTrue(CL_UpgradeSoftwares.versionIsHigher(file.toString(), "2025.12.9"));
		// A missing file gives false rather than an exception.
		assertFalse(CL_UpgradeSoftwares.versionIsHigher(m_dir.resolve("none.txt").toString(), "1.0"));
	}
}

/*
 * JUnit tests where a save or a restore must return false, most followed by a check that the slot
 * still works. They cover a wrong password on zip and tar.gz, an archive under a missing folder, a
 * restore target that can't be a folder, and a restore stopped in the middle of a file by raising
 * the stop flags from a wrapped System.out.
 */
package Restore;

import static Save.CL_TestPlans.contents;
import static Save.CL_TestPlans.empty;
import static Save.CL_TestPlans.plan;
import static Save.CL_TestPlans.restore;
import static Save.CL_TestPlans.save;
import static Save.CL_TestPlans.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Util.CL_Path;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs that must fail: a wrong password (zip and tar.gz), an archive in a missing folder, a folder that
 * can't be made and a restore stopped in the middle of a file; the next run on the slot succeeds.
 */
public class CL_RestoreFailureTest {

	@TempDir
	Path	m_dir;

	@Test
	void aWrongPasswordFails() throws Exception {
		for (String sArchive : new String[] { "secret.zip", "secret.tar.gz" }) {
			Path	dir	= Files.createDirectories(m_dir.resolve(sArchive));
			// Zip goes to slot 4 and tar.gz to slot 5, so one loop covers both formats on two
			// slots.
			int		iSlot	= sArchive.endsWith(".zip") ? 4 : 5;

			tree(dir.resolve("src"));
			assertTrue(save(iSlot, plan(dir, sArchive, "right")), sArchive);
			assertFalse(restore(iSlot, plan(dir, sArchive, "wrong")), sArchive);
		}
	}

	@Test
	void anArchiveInAMissingFolderFailsWithALogLine() throws Exception {
		Path	log	= Paths.get(CL_Path.getDefault(), "Logs", "save.log");

		tree(m_dir.resolve("src"));
		// The missing folder is not created, so opening the archive fails; the save log must hold
		// that error text with the path.
		assertFalse(save(2, plan(m_dir, "missing/a.zip", "")));
		assertTrue(Files.readAllLines(log).stream().anyMatch(s -> s.contains("missing/a.zip (No such file or directory)")));
		// The same case for the password engine, on slot 3.
		assertFalse(save(3, plan(m_dir, "missing/a.zip", "pa55word")));
	}

	@ParameterizedTest
	@ValueSource(ints = { 1, 2, 3, 4, 5 })
	void aFolderThatCantBeMadeFailsAndTheNextRestoreSucceeds(int _iSlot) throws Exception {
		for (String sArchive : new String[] { "plain.zip", "plain.tar.gz", "secret.zip", "secret.tgz" }) {
			Path	dir			= Files.createDirectories(m_dir.resolve(sArchive));
			String	sPassword	= sArchive.startsWith("secret") ? "pa55word" : "";

			tree(dir.resolve("src"));
			assertTrue(save(_iSlot, plan(dir, sArchive, sPassword)), sArchive);
			// SOURCE points below src/a.txt, which is a file, so the folder can't be made and the
			// restore fails. The following restore with the usual source must succeed.
			assertFalse(restore(_iSlot, plan(dir, sArchive, sPassword, "SOURCE=" + dir.resolve("src/a.txt/sub"))), sArchive);
			assertTrue(restore(_iSlot, plan(dir, sArchive, sPassword)), sArchive);
		}
	}

	@ParameterizedTest
	@ValueSource(ints = { 1, 2, 3, 4, 5 })
	void aRestoreStoppedInAFileFailsAndTheNextOneWritesTheFileAgain(int _iSlot) throws Exception {
		// The real stream is kept so it can be put back in finally.
		PrintStream	out	= System.out;

		for (String sArchive : new String[] { "plain.zip", "plain.tar.gz", "secret.zip", "secret.tgz" }) {
			Path				dir			= Files.createDirectories(m_dir.resolve(sArchive));
			String				sPassword	= sArchive.startsWith("secret") ? "pa55word" : "";
			Map<String, String>	before;

			tree(dir.resolve("src"));
			before = contents(dir.resolve("src"));
			assertTrue(save(_iSlot, plan(dir, sArchive, sPassword)), sArchive);
			empty(dir.resolve("src"));
			// the window's stop, raised when the extraction of the 3.5 KB file is logged
			System.setOut(new PrintStream(out) {
				@Override
				public void println(String _sLine) {
					if (_sLine.contains("d.bin")) {
						// All five B flags are raised because the slot under test is a parameter.
						CL_RestoreBackupB1.STOP = CL_RestoreBackupB2.STOP = CL_RestoreBackupB3.STOP = CL_RestoreBackupB4.STOP = CL_RestoreBackupB5.STOP = true;
					}
					super.println(_sLine);
				}
			});
			try {
				assertFalse(restore(_iSlot, plan(dir, sArchive, sPassword)), sArchive);
			} finally {
				System.setOut(out);
				// Done in finally, so a failed assertion can't leave the flags raised for the next
				// archive or test.
				CL_RestoreBackupB1.STOP = CL_RestoreBackupB2.STOP = CL_RestoreBackupB3.STOP = CL_RestoreBackupB4.STOP = CL_RestoreBackupB5.STOP = false;
			}
			// The next restore must write d.bin again in full, so the tree must match the snapshot
			// taken before the save.
			assertTrue(restore(_iSlot, plan(dir, sArchive, sPassword)), sArchive);
			assertEquals(before, contents(dir.resolve("src")), sArchive);
		}
	}
}

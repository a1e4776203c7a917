package Restore;

import static Save.CL_TestPlans.plan;
import static Save.CL_TestPlans.restore;
import static Save.CL_TestPlans.save;
import static Save.CL_TestPlans.tree;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Util.CL_Path;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs that must fail: a wrong password (zip and tar.gz) and an archive in a missing folder.
 */
public class CL_RestoreFailureTest {

	@TempDir
	Path	m_dir;

	@Test
	void aWrongPasswordFails() throws Exception {
		for (String sArchive : new String[] { "secret.zip", "secret.tar.gz" }) {
			Path	dir	= Files.createDirectories(m_dir.resolve(sArchive));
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
		assertFalse(save(2, plan(m_dir, "missing/a.zip", "")));
		assertTrue(Files.readAllLines(log).stream().anyMatch(s -> s.contains("missing/a.zip (No such file or directory)")));
		assertFalse(save(3, plan(m_dir, "missing/a.zip", "pa55word")));
	}
}

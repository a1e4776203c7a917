/*
 * JUnit round trips through the save and restore engines by way of CL_TestPlans. For each slot, a
 * tree is saved to zip and tar.gz with and without a password, emptied, restored and compared on
 * contents and dates. Other tests build archives directly with zip4j, java.util.zip or
 * commons-compress to feed the restore, or read a saved archive back to check which entries it
 * holds.
 */
package Save;

import static Save.CL_TestPlans.contents;
import static Save.CL_TestPlans.empty;
import static Save.CL_TestPlans.files;
import static Save.CL_TestPlans.plan;
import static Save.CL_TestPlans.restore;
import static Save.CL_TestPlans.save;
import static Save.CL_TestPlans.tree;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import Bean.CL_BeanBackup;

import Logs.CL_LogSave;

import Util.CL_TarGzArchiver;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Save then restore on each slot (zip and tar.gz, with and without a password), a password
 * zip with folder entries, a base at the root and a stop during the last file, then the filters, the
 * overwrite rule and the refused entries.
 */
public class CL_SaveRestoreTest {

	@TempDir
	Path	m_dir;

	@ParameterizedTest
	@ValueSource(ints = { 1, 2, 3, 4, 5 })
	void saveThenRestoreGivesBackTheFilesAndTheirDates(int _iSlot) throws Exception {
		for (String sArchive : new String[] { "plain.zip", "plain.tar.gz", "secret.zip", "secret.tgz" }) {
			Path			dir		= Files.createDirectories(m_dir.resolve(sArchive));
			Path			src		= dir.resolve("src");
			// The secret prefix selects the password, so secret.zip and secret.tgz go through the
			// password engines.
			CL_BeanBackup	bb		= plan(dir, sArchive, sArchive.startsWith("secret") ? "pa55word" : "");
			Map<String, String>	before;

			tree(src);
			before = contents(src);
			assertTrue(save(_iSlot, bb), sArchive);
			empty(src);
			assertTrue(restore(_iSlot, bb), sArchive);
			assertEquals(before, contents(src), sArchive);
			for (String sFile : before.keySet()) {
				// Dates must come back within 2 s of OLD_TIME, a margin that covers the 2-second
				// time step of zip entries.
				assertTrue(Math.abs(src.resolve(sFile).toFile().lastModified() - CL_TestPlans.OLD_TIME) < 2000, sArchive + " " + sFile);
			}
		}
	}

	@ParameterizedTest
	@ValueSource(ints = { 1, 2, 3, 4, 5 })
	void aPasswordZipWithFolderEntriesIsRestored(int _iSlot) throws Exception {
		Path			made	= m_dir.resolve("made");
		ZipParameters	zp		= new ZipParameters();

		tree(made);
		// AES-256 entries with the root folder left out, so entry names start below made and must
		// restore into src under the same names.
		zp.setEncryptFiles(true);
		zp.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		zp.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		zp.setPassword("pa55word");
		zp.setIncludeRootFolder(false);
		// zip4j writes the folder entries sub/ and sub/deep/ before the files in them
		new ZipFile(m_dir.resolve("dirs.zip").toFile()).addFolder(made.toFile(), zp);

		// The archive was not made by the engines, so this checks that restore accepts folder
		// entries placed before their files.
		assertTrue(restore(_iSlot, plan(m_dir, "dirs.zip", "pa55word")));
		assertEquals(contents(made), contents(m_dir.resolve("src")));
	}

	/** The entry names of a zip, with or without a password. */
	private Set<String> entries(Path _zip) throws Exception {
		Set<String> names = new TreeSet<>();
		for (Object header : new ZipFile(_zip.toFile()).getFileHeaders()) {
			// A leading slash is stripped so names compare equal to plain relative paths.
			names.add(((FileHeader) header).getFileName().replaceFirst("^/", ""));
		}
		return names;
	}

	/** The entry names of a zip or of a tar.gz, with or without a password. */
	private Set<String> names(Path _archive, String _sPassword) throws Exception {
		Set<String> names = new TreeSet<>();

		if (_archive.toString().endsWith(".zip")) {
			return entries(_archive);
		}
		// The password goes to CL_TarGzArchiver.openForRead, so one call serves plain and
		// protected tar.gz.
		try (TarArchiveInputStream tais = CL_TarGzArchiver.openForRead(_archive.toString(), _sPassword)) {
			for (TarArchiveEntry e; (e = tais.getNextEntry()) != null;) {
				names.add(e.getName().replaceFirst("^/", ""));
			}
		}
		return names;
	}

	/** SOURCE "/" without sub-folders and an ending that only this file has: only the root's own files are looked at. */
	@ParameterizedTest
	@ValueSource(ints = { 1, 2, 3, 4, 5 })
	void aBaseAtTheRootGivesThePathBelowIt(int _iSlot) throws Exception {
		// The name comes from the temp folder's unique name, so it won't clash with an existing
		// root file, and its ending lets INCLUDES select it alone.
		String	sName	= m_dir.getFileName() + ".root";
		Path	file	= Path.of("/", sName);

		// Skipped rather than failed where the root folder can't be written.
		assumeTrue(Files.isWritable(file.getParent()), "the root folder is not writable");
		Files.writeString(file, "root");
		try {
			for (String sArchive : new String[] { "plain.zip", "plain.tar.gz", "secret.zip", "secret.tgz" }) {
				String sPassword = sArchive.startsWith("secret") ? "pa55word" : "";
				assertTrue(save(_iSlot, plan(m_dir, sArchive, sPassword, "SOURCE=/", "SUBFOLDERS=false", "INCLUDES=" + sName)), sArchive);
				// The only entry must be the bare file name, since with / as base no leading part
				// of the path remains.
				assertEquals(Set.of(sName), names(m_dir.resolve(sArchive), sPassword), sArchive);
			}
		} finally {
			// Deleted in finally so a failing assertion doesn't leave the file in the root folder.
			Files.delete(file);
		}
	}

	/** A stop while the last file is copied leaves it cut short in the zip, so the run must fail. */
	@ParameterizedTest
	@ValueSource(ints = { 1, 2, 3, 4, 5 })
	void aStopDuringTheLastFileFailsTheRun(int _iSlot) throws Exception {
		Path			big		= Files.createDirectories(m_dir.resolve("src")).resolve("big.bin");
		CL_BeanBackup	bb		= plan(m_dir, "big.zip", "");
		boolean[]		bOK		= { true };
		// If save throws, bOK stays true and the final assertFalse fails.
		Thread			run		= new Thread(() -> bOK[0] = assertDoesNotThrow(() -> save(_iSlot, bb)));

		try (RandomAccessFile raf = new RandomAccessFile(big.toFile(), "rw")) {
			// 1 << 30 bytes keeps the copy running long enough for the flags to be raised during
			// it.
			raf.setLength(1L << 30); // sparse: a gigabyte to read, nothing on the disk
		}
		run.start();
		// Polls the log's current-file field until it names big.bin with the [ZIP] prefix, or
		// until the thread ends.
		while (!CL_LogSave.m_sCurrentFileSource1.equals("[ZIP] " + big) && run.isAlive()) {
			Thread.sleep(1);
		}
		// All five save flags are raised because the slot is a parameter, then lowered after join
		// so later tests start clear.
		CL_SaveBackup1.STOP = CL_SaveBackup2.STOP = CL_SaveBackup3.STOP = CL_SaveBackup4.STOP = CL_SaveBackup5.STOP = true;
		run.join();
		CL_SaveBackup1.STOP = CL_SaveBackup2.STOP = CL_SaveBackup3.STOP = CL_SaveBackup4.STOP = CL_SaveBackup5.STOP = false;
		assertFalse(bOK[0]);
	}

	@Test
	void filtersExcludeBeforeIncludeAndMatchWholeFolderNames() throws Exception {
		// files takes name and content pairs, so a.txt holds a and keep/keep/h.txt holds h.
		files(m_dir.resolve("src"), "a.txt", "a", "b.log", "b", "c.tmp", "c", "skip/d.txt", "d", "skipper/e.txt", "e", "keep/f.txt", "f",
				"keep/inner/g.txt", "g", "keep/keep/h.txt", "h");

		// Excludes win over includes, so b.log, in both lists, is left out. The folder filter
		// matches the whole name, so skip/d.txt is dropped while skipper/e.txt stays.
		assertTrue(save(1, plan(m_dir, "ex.zip", "", "EXCLUDES=.tmp;.log", "INCLUDES=.txt;.log", "EXCLUDESFOLDERS=skip")));
		assertEquals(Set.of("a.txt", "skipper/e.txt", "keep/f.txt", "keep/inner/g.txt", "keep/keep/h.txt"), entries(m_dir.resolve("ex.zip")));

		assertTrue(save(1, plan(m_dir, "in.zip", "", "INCLUDESFOLDERS=keep")));
		assertEquals(Set.of("a.txt", "b.log", "c.tmp", "keep/f.txt", "keep/keep/h.txt"), entries(m_dir.resolve("in.zip")));

		assertTrue(save(1, plan(m_dir, "top.zip", "", "SUBFOLDERS=false")));
		// Without sub-folders, only the files directly in src are saved.
		assertEquals(Set.of("a.txt", "b.log", "c.tmp"), entries(m_dir.resolve("top.zip")));
	}

	@Test
	void restoreKeepsALocalFileThatIsNotOlderUnlessForced() throws Exception {
		for (String sArchive : new String[] { "rule.zip", "rule.tar.gz" }) {
			Path	dir	= Files.createDirectories(m_dir.resolve(sArchive));
			Path	src	= dir.resolve("src");

			files(src, "newer.txt", "saved", "older.txt", "saved", "gone.txt", "saved");
			assertTrue(save(2, plan(dir, sArchive, "")));
			// newer.txt is written after the save, so it is newer than its saved copy and must be
			// kept. older.txt is set an hour before OLD_TIME and must be replaced. gone.txt is
			// deleted and must come back.
			Files.writeString(src.resolve("newer.txt"), "local");
			Files.writeString(src.resolve("older.txt"), "local");
			src.resolve("older.txt").toFile().setLastModified(CL_TestPlans.OLD_TIME - 3600000);
			Files.delete(src.resolve("gone.txt"));

			assertTrue(restore(2, plan(dir, sArchive, "")));
			assertEquals(Map.of("newer.txt", "local", "older.txt", "saved", "gone.txt", "saved"), contents(src), sArchive);

			// FORCE=true overwrites even a local file that is newer.
			assertTrue(restore(2, plan(dir, sArchive, "", "FORCE=true")));
			assertEquals("saved", Files.readString(src.resolve("newer.txt")), sArchive);
		}
	}

	@Test
	void entriesThatLeaveTheFolderAreRefused() throws Exception {
		Path	src	= Files.createDirectories(m_dir.resolve("src"));

		// Each archive holds one entry that climbs out with ../ and one plain entry, and each
		// entry's content is its own name.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(m_dir.resolve("evil.zip").toFile()))) {
			for (String sName : new String[] { "../evil.txt", "good.txt" }) {
				zos.putNextEntry(new ZipEntry(sName));
				zos.write(sName.getBytes());
			}
		}
		try (TarArchiveOutputStream taos = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(m_dir.resolve("evil.tgz").toFile())))) {
			for (String sName : new String[] { "../evil2.txt", "good2.txt" }) {
				TarArchiveEntry entry = new TarArchiveEntry(sName);
				// A tar entry needs its size before its data; the ASCII names have one byte per
				// character.
				entry.setSize(sName.length());
				taos.putArchiveEntry(entry);
				taos.write(sName.getBytes());
				taos.closeArchiveEntry();
			}
		}

		// Restore still returns true: the climbing entries are skipped, and nothing appears in
		// m_dir, the folder above src.
		assertTrue(restore(3, plan(m_dir, "evil.zip", "")));
		assertTrue(restore(4, plan(m_dir, "evil.tgz", "")));
		assertEquals(Map.of("good.txt", "good.txt", "good2.txt", "good2.txt"), contents(src));
		assertFalse(Files.exists(m_dir.resolve("evil.txt")));
		assertFalse(Files.exists(m_dir.resolve("evil2.txt")));
	}
}

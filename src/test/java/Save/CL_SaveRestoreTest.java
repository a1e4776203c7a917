package Save;

import static Save.CL_TestPlans.contents;
import static Save.CL_TestPlans.empty;
import static Save.CL_TestPlans.files;
import static Save.CL_TestPlans.plan;
import static Save.CL_TestPlans.restore;
import static Save.CL_TestPlans.save;
import static Save.CL_TestPlans.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Bean.CL_BeanBackup;

import Eval.CL_FileUnZipWithPassword1;
import Eval.CL_FileUnZipWithPassword2;
import Eval.CL_FileUnZipWithPassword3;
import Eval.CL_FileUnZipWithPassword4;
import Eval.CL_FileUnZipWithPassword5;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Jobs 1 to 4 on each slot (save then restore, zip and tar.gz, with and without a password), then the
 * filters, the overwrite rule and the refused entries.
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
			CL_BeanBackup	bb		= plan(dir, sArchive, sArchive.startsWith("secret") ? "pa55word" : "");
			Map<String, String>	before;

			tree(src);
			before = contents(src);
			assertTrue(save(_iSlot, bb), sArchive);
			empty(src);
			assertTrue(restore(_iSlot, bb), sArchive);
			assertEquals(before, contents(src), sArchive);
			if (sArchive.startsWith("secret")) {
				assertEquals("4 / 4", progress(_iSlot), sArchive);
			}
			for (String sFile : before.keySet()) {
				assertTrue(Math.abs(src.resolve(sFile).toFile().lastModified() - CL_TestPlans.OLD_TIME) < 2000, sArchive + " " + sFile);
			}
		}
	}

	/** Files done and total of slot _iSlot's password engine, as its progress row shows them. */
	private static String progress(int _iSlot) {
		return switch (_iSlot) {
			case 1 -> CL_FileUnZipWithPassword1.getCount() + " / " + CL_FileUnZipWithPassword1.getSize();
			case 2 -> CL_FileUnZipWithPassword2.getCount() + " / " + CL_FileUnZipWithPassword2.getSize();
			case 3 -> CL_FileUnZipWithPassword3.getCount() + " / " + CL_FileUnZipWithPassword3.getSize();
			case 4 -> CL_FileUnZipWithPassword4.getCount() + " / " + CL_FileUnZipWithPassword4.getSize();
			default -> CL_FileUnZipWithPassword5.getCount() + " / " + CL_FileUnZipWithPassword5.getSize();
		};
	}

	@ParameterizedTest
	@ValueSource(ints = { 1, 2, 3, 4, 5 })
	void aPasswordZipWithFolderEntriesIsRestored(int _iSlot) throws Exception {
		Path			made	= m_dir.resolve("made");
		ZipParameters	zp		= new ZipParameters();

		tree(made);
		zp.setEncryptFiles(true);
		zp.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		zp.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		zp.setPassword("pa55word");
		zp.setIncludeRootFolder(false);
		// zip4j writes the folder entries sub/ and sub/deep/ before the files in them
		new net.lingala.zip4j.core.ZipFile(m_dir.resolve("dirs.zip").toFile()).addFolder(made.toFile(), zp);

		assertTrue(restore(_iSlot, plan(m_dir, "dirs.zip", "pa55word")));
		assertEquals(contents(made), contents(m_dir.resolve("src")));
		assertEquals("6 / 6", progress(_iSlot));
	}

	private Set<String> entries(Path _zip) throws IOException {
		Set<String> names = new TreeSet<>();
		try (ZipFile zip = new ZipFile(_zip.toFile())) {
			zip.stream().forEach(e -> names.add(e.getName().replaceFirst("^/", "")));
		}
		return names;
	}

	@Test
	void filtersExcludeBeforeIncludeAndMatchWholeFolderNames() throws Exception {
		files(m_dir.resolve("src"), "a.txt", "a", "b.log", "b", "c.tmp", "c", "skip/d.txt", "d", "skipper/e.txt", "e", "keep/f.txt", "f",
				"keep/inner/g.txt", "g", "keep/keep/h.txt", "h");

		assertTrue(save(1, plan(m_dir, "ex.zip", "", "EXCLUDES=.tmp;.log", "INCLUDES=.txt;.log", "EXCLUDESFOLDERS=skip")));
		assertEquals(Set.of("a.txt", "skipper/e.txt", "keep/f.txt", "keep/inner/g.txt", "keep/keep/h.txt"), entries(m_dir.resolve("ex.zip")));

		assertTrue(save(1, plan(m_dir, "in.zip", "", "INCLUDESFOLDERS=keep")));
		assertEquals(Set.of("a.txt", "b.log", "c.tmp", "keep/f.txt", "keep/keep/h.txt"), entries(m_dir.resolve("in.zip")));

		assertTrue(save(1, plan(m_dir, "top.zip", "", "SUBFOLDERS=false")));
		assertEquals(Set.of("a.txt", "b.log", "c.tmp"), entries(m_dir.resolve("top.zip")));
	}

	@Test
	void restoreKeepsALocalFileThatIsNotOlderUnlessForced() throws Exception {
		for (String sArchive : new String[] { "rule.zip", "rule.tar.gz" }) {
			Path	dir	= Files.createDirectories(m_dir.resolve(sArchive));
			Path	src	= dir.resolve("src");

			files(src, "newer.txt", "saved", "older.txt", "saved", "gone.txt", "saved");
			assertTrue(save(2, plan(dir, sArchive, "")));
			Files.writeString(src.resolve("newer.txt"), "local");
			Files.writeString(src.resolve("older.txt"), "local");
			src.resolve("older.txt").toFile().setLastModified(CL_TestPlans.OLD_TIME - 3600000);
			Files.delete(src.resolve("gone.txt"));

			assertTrue(restore(2, plan(dir, sArchive, "")));
			assertEquals(Map.of("newer.txt", "local", "older.txt", "saved", "gone.txt", "saved"), contents(src), sArchive);

			assertTrue(restore(2, plan(dir, sArchive, "", "FORCE=true")));
			assertEquals("saved", Files.readString(src.resolve("newer.txt")), sArchive);
		}
	}

	@Test
	void entriesThatLeaveTheFolderAreRefused() throws Exception {
		Path	src	= Files.createDirectories(m_dir.resolve("src"));

		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(m_dir.resolve("evil.zip").toFile()))) {
			for (String sName : new String[] { "../evil.txt", "good.txt" }) {
				zos.putNextEntry(new ZipEntry(sName));
				zos.write(sName.getBytes());
			}
		}
		try (TarArchiveOutputStream taos = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(m_dir.resolve("evil.tgz").toFile())))) {
			for (String sName : new String[] { "../evil2.txt", "good2.txt" }) {
				TarArchiveEntry entry = new TarArchiveEntry(sName);
				entry.setSize(sName.length());
				taos.putArchiveEntry(entry);
				taos.write(sName.getBytes());
				taos.closeArchiveEntry();
			}
		}

		assertTrue(restore(3, plan(m_dir, "evil.zip", "")));
		assertTrue(restore(4, plan(m_dir, "evil.tgz", "")));
		assertEquals(Map.of("good.txt", "good.txt", "good2.txt", "good2.txt"), contents(src));
		assertFalse(Files.exists(m_dir.resolve("evil.txt")));
		assertFalse(Files.exists(m_dir.resolve("evil2.txt")));
	}
}

/*
 * Builds fixtures for the save and restore tests: files with a fixed old date, a plan file loaded
 * into CL_BeanBackup, a slot's save or restore thread run to its end, and a snapshot or wipe of a
 * folder. The plan points SOURCE at _dir/src, so the tree must be written there for a save to find
 * it. A round trip saves, empties src, restores, then compares contents() taken before and after.
 */
package Save;

import static org.junit.jupiter.api.Assertions.assertTrue;

import Bean.CL_BeanBackup;

import Restore.CL_RestoreBackupA1;
import Restore.CL_RestoreBackupA2;
import Restore.CL_RestoreBackupA3;
import Restore.CL_RestoreBackupA4;
import Restore.CL_RestoreBackupA5;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Test helper: a small source tree, plan files, and a slot's save or restore run as CL_Application runs them.
 */
public class CL_TestPlans {

	/** An old, even-second date given to every file of the tree (zip keeps two-second precision). */
	public static final long	OLD_TIME	= 1577934246000L;

	/**
	 * Writes the files (path relative to _dir, then content) with OLD_TIME as their date.
	 */
	public static void files(Path _dir, String... _sFiles) throws IOException {
		// Arguments come in pairs, so the step is two; an odd count makes _sFiles[i + 1] throw
		// after the earlier files are already written.
		for (int i = 0; i < _sFiles.length; i += 2) {
			Path file = _dir.resolve(_sFiles[i]);
			// Needed for nested names such as sub/deep/d.bin; for a top-level name the parent is
			// _dir itself.
			Files.createDirectories(file.getParent());
			Files.write(file, _sFiles[i + 1].getBytes(StandardCharsets.UTF_8));
			// Set after the write, because writing stamps the current time.
			file.toFile().setLastModified(OLD_TIME);
		}
	}

	/** The small tree: two files at the top, one in a sub-folder, one two levels down. */
	public static void tree(Path _dir) throws IOException {
		// "delta".repeat(700) gives a repetitive 3500-byte file, far larger than the others.
		files(_dir, "a.txt", "alpha", "b.log", "bravo", "sub/c.txt", "charlie", "sub/deep/d.bin", "delta".repeat(700));
	}

	/**
	 * Writes a plan file in _dir (SOURCE _dir/src, ARCHIVE _dir/_sArchive, sub-folders on) with the
	 * given KEY=VALUE overrides, and loads it.
	 */
	public static CL_BeanBackup plan(Path _dir, String _sArchive, String _sPassword, String... _sKeys) throws IOException {
		// _sArchive is both the NAME and the archive's file name under _dir; the overrides are
		// appended after these defaults, so a repeated key appears twice and CL_BeanBackup decides
		// which copy counts.
		List<String>	lines	= new ArrayList<>(List.of("NAME=" + _sArchive, "SOURCE=" + _dir.resolve("src"), "ARCHIVE=" + _dir.resolve(_sArchive),
				"PASSWORD=" + _sPassword, "ENCODING=2", "LEVEL=2", "FORCE=false", "SUBFOLDERS=true"));
		// A temporary name keeps several plans in one folder apart, and the plan sits beside src
		// rather than in it, so it is never part of the saved tree.
		Path			plan	= Files.createTempFile(_dir, "plan", ".properties");

		lines.addAll(List.of(_sKeys));
		Files.write(plan, lines);
		return new CL_BeanBackup(plan.toString());
	}

	/** Runs the save of slot _iSlot and tells whether it succeeded. */
	public static boolean save(int _iSlot, CL_BeanBackup _bb) throws InterruptedException {
		// Any slot other than 1 to 4, including 0 or a negative number, runs slot 5.
		return run(switch (_iSlot) {
			case 1 -> new CL_SaveBackup1(_bb);
			case 2 -> new CL_SaveBackup2(_bb);
			case 3 -> new CL_SaveBackup3(_bb);
			case 4 -> new CL_SaveBackup4(_bb);
			default -> new CL_SaveBackup5(_bb);
		});
	}

	/** Runs the restore of slot _iSlot and tells whether it succeeded. */
	public static boolean restore(int _iSlot, CL_BeanBackup _bb) throws InterruptedException {
		return run(switch (_iSlot) {
			case 1 -> new CL_RestoreBackupA1(_bb);
			case 2 -> new CL_RestoreBackupA2(_bb);
			case 3 -> new CL_RestoreBackupA3(_bb);
			case 4 -> new CL_RestoreBackupA4(_bb);
			default -> new CL_RestoreBackupA5(_bb);
		});
	}

	/**
	 * The bound accepts only objects that are both a Thread and a BooleanSupplier; join before
	 * getAsBoolean means the result is read only after the run ends, and join makes the thread's
	 * writes visible here.
	 */
	private static <T extends Thread & BooleanSupplier> boolean run(T _run) throws InterruptedException {
		_run.start();
		_run.join();
		return _run.getAsBoolean();
	}

	/** The files under _dir: relative path to content. */
	public static Map<String, String> contents(Path _dir) throws IOException {
		Map<String, String> map = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(_dir)) {
			// Casting the stream's iterator to Iterable allows a plain loop, so the IOException
			// from readString can propagate, which a forEach lambda could not do.
			for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				// ISO_8859_1 maps every byte to one char, so binary content never fails to decode
				// and compares byte for byte; keys use the platform separator, and the TreeMap
				// keeps them sorted.
				map.put(_dir.relativize(file).toString(), Files.readString(file, StandardCharsets.ISO_8859_1));
			}
		}
		return map;
	}

	/** Empties _dir, keeping the folder itself. */
	public static void empty(Path _dir) throws IOException {
		try (Stream<Path> walk = Files.walk(_dir)) {
			// Reverse order puts every child before its folder, so each folder is already empty
			// when deleted; File.delete reports failure only by its return value, hence the check
			// below.
			walk.sorted((a, b) -> b.compareTo(a)).filter(p -> !p.equals(_dir)).map(Path::toFile).forEach(File::delete);
		}
		assertTrue(contents(_dir).isEmpty());
	}
}

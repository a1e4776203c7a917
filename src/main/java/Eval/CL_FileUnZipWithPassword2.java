/*
 * Extracts a ZIP or tar.gz backup archive, opened with the backup's password, into a folder, and
 * logs each written file to the save or restore log. unzipFileAll opens the archive and keeps it,
 * its format, path, password and entry total in static fields, runs a CL_EvalUnzipThread2 around
 * the work when a controller is given, then calls unzipFile, which picks the ZIP or tar.gz loop.
 * Both loops share the bOKuz success flag and the m_lCount counter, and end early once a STOP flag
 * of CL_SaveBackup2, CL_RestoreBackupA2 or CL_RestoreBackupB2 is set. Only reset() clears
 * m_lCount, and close() stops the thread and closes the tar stream after a run.
 */
package Eval;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Constants.CL_Constants;

import Logs.CL_LogRestore;
import Logs.CL_LogSave;

import Restore.CL_RestoreBackupA2;
import Restore.CL_RestoreBackupB2;

import Save.CL_SaveBackup2;

import Util.CL_ArchiveFormat;
import Util.CL_Octet;
import Util.CL_TarGzArchiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;
import net.lingala.zip4j.util.Zip4jUtil;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class CL_FileUnZipWithPassword2 implements CL_Constants {

	/**
	 * Entries handled since the last reset(); unzipFileAll does not clear it, so consecutive
	 * archives add up unless reset() is called between them.
	 */
	public static long				m_lCount			= 0;
	/**
	 * Entry total of the archive last opened by unzipFileAll: the header count for ZIP, or the
	 * result of CL_TarGzArchiver.countEntries for tar.gz.
	 */
	private static long				m_lSize				= 0;
	private static CL_EvalUnzipThread2	m_ect				= null;
	private static ZipFile			zf					= null;
	private static TarArchiveInputStream taris= null;
	private static String			m_sZipFile			= null;
	private static String			m_sPassword			= null;
	private static CL_ArchiveFormat	m_format			= CL_ArchiveFormat.ZIP;
	/**
	 * Overall success flag, set to true by unzipFileAll and afterwards only lowered by the loops,
	 * so one failed entry makes the whole run false.
	 */
	private static boolean			bOKuz				= true;

	/**
	 * Décompresse l'archive (zip ou tar.gz) dans le dossier cible.
	 * 
	 * @param _bb
	 *            bak
	 * @return true si OK
	 */
	public static boolean unzipFileAll(CL_Controller _controller, CL_BeanBackup _bb, String zipFile, String outFolder, boolean _bForce, boolean _bSave) {
		boolean ok = true;
		// Reset here rather than in unzipFile, so a direct call to unzipFile keeps any earlier
		// failure.
		bOKuz = true;
		CL_LogSave.m_sCurrentFileSource1 = "...";
		CL_LogSave.m_sCurrentFileDestination1 = "...";
		CL_LogRestore.m_sCurrentFileSource1 = "...";
		CL_LogRestore.m_sCurrentFileDestination1 = "...";
		try {
			m_sZipFile = zipFile;
			m_sPassword = _bb.getPassword();
			m_format = CL_ArchiveFormat.fromPath(zipFile);

			// The tar.gz archive is read twice: once to count entries, then as the stream that
			// unzipFileTarGz consumes.
			if (m_format == CL_ArchiveFormat.TAR_GZ) {
				m_lSize = CL_TarGzArchiver.countEntries(zipFile, m_sPassword);
				taris = CL_TarGzArchiver.openForRead(zipFile, m_sPassword);
			} else {
				zf = new ZipFile(zipFile);
				// The password is set only when the ZIP reports encryption; a plain ZIP is read as
				// is.
				if (zf.isEncrypted()) {
					zf.setPassword(m_sPassword);
				}
				m_lSize = zf.getFileHeaders().size();
			}

			// With a null controller no thread is created; _bForce only picks message 84 or 120
			// for the thread's label.
			if (_controller != null) {
				if (_bForce) {
					m_ect = new CL_EvalUnzipThread2(_controller, _bb, CL_Translations.translateByID(84, CL_Application.m_sLang) + " : " + _bb.getName());
				} else {
					m_ect = new CL_EvalUnzipThread2(_controller, _bb, CL_Translations.translateByID(120, CL_Application.m_sLang) + " : " + _bb.getName());
				}
			}
			if (_controller != null) {
				m_ect.startThread();
			}
			// Exceptions from opening the archive land in the catch below; failures during
			// extraction are handled in the loops and show up only as a false result.
			ok = unzipFile(outFolder, _bForce, _bSave);
			if (_controller != null) {
				m_ect.stopThread();
			}
		} catch (Exception e) {
			if (_bSave) {
				// Logs the archive path and its size on disk as formatted by CL_Octet.convert.
				CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + zipFile + " - " + CL_Octet.convert(new File(zipFile).length() + ""), "", "", "");
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			} else {
				CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + zipFile + " - " + CL_Octet.convert(new File(zipFile).length() + ""), "", "", "");
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			}
			ok = false;
		}
		return ok;
	}

	/**
	 * Needs unzipFileAll to have set m_format and opened zf or taris first; returns false without
	 * touching the disk if a stop is already requested.
	 */
	public static boolean unzipFile(String outFolder, boolean _bForce, boolean _bSave) {

		if (CL_SaveBackup2.STOP) {
			return false;
		}
		if (CL_RestoreBackupA2.STOP || CL_RestoreBackupB2.STOP) {
			return false;
		}
		if (!new File(outFolder).exists()) {
			new File(outFolder).mkdirs();
		}

		// If the folder could not be created, nothing is extracted and false is returned.
		if (new File(outFolder).exists()) {
			if (m_format == CL_ArchiveFormat.TAR_GZ) {
				unzipFileTarGz(outFolder, _bForce, _bSave);
			} else {
				unzipFileZip(outFolder, _bForce, _bSave);
			}
		} else {
			bOKuz = false;
		}

		Thread.yield();
		// False if any entry failed or a stop was requested, even when every file written before
		// the stop is complete.
		return bOKuz && !CL_SaveBackup2.STOP && !CL_RestoreBackupA2.STOP && !CL_RestoreBackupB2.STOP;
	}

	/**
	 * Walks the ZIP headers in order, streaming each file entry to its path under outFolder in 1
	 * KB chunks, then copying its attributes and timestamp.
	 */
	private static void unzipFileZip(String outFolder, boolean _bForce, boolean _bSave) {
		try {
			final List<FileHeader> fh = zf.getFileHeaders();
			int i = 0;
			while (i < fh.size() && !CL_SaveBackup2.STOP && !CL_RestoreBackupA2.STOP && !CL_RestoreBackupB2.STOP) {
				m_lCount++;

				final File outFile = new File(outFolder, fh.get(i).getFileName());

				// Directory entries and entries outside the folder are skipped but still count in
				// m_lCount, so the count can reach the header total even when nothing is written.
				if (fh.get(i).isDirectory() || !isInsideTargetFolder(outFolder, outFile)) {
					i++;
					continue;
				}

				// Parents are created per file, so entries stored without their own directory
				// headers still land in nested folders.
				final File parent = outFile.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}

				if (_bSave) {
					CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath() + " - " + CL_Octet.convert(fh.get(i).getCompressedSize() + ""), "[UNZIPc] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
				} else {
					CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath() + " - " + CL_Octet.convert(fh.get(i).getCompressedSize() + ""), "[UNZIPc] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
				}

				ZipInputStream zis = null;
				FileOutputStream fos = null;
				try {
					final byte[] buffer = new byte[1024];
					int len;
					// A wrong password surfaces as an exception caught below, which marks failure
					// and moves on to the attribute step.
					zis = zf.getInputStream(fh.get(i));
					fos = new FileOutputStream(outFile);
					// A stop ends the copy mid-file and leaves a partly written file; the outer
					// loop condition then ends the walk.
					while ((len = zis.read(buffer)) > 0 && !CL_SaveBackup2.STOP && !CL_RestoreBackupA2.STOP && !CL_RestoreBackupB2.STOP) {
						fos.write(buffer, 0, len);
					}
				} catch (Exception e) {
					if (_bSave) {
						CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
					} else {
						CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
					}
					bOKuz = false;
				} catch (OutOfMemoryError e) {
					if (_bSave) {
						CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
					} else {
						CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
					}
					bOKuz = false;
				} finally {
					if (zis != null) {
						try {
							zis.close();
						} catch (Exception e2) {
							bOKuz = false;
						}
					}
					zis = null;
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e2) {
							bOKuz = false;
						}
					}
					fos = null;
				}

				// Runs even after a failed copy; an exception from these two calls reaches the
				// outer catch and ends the walk over the remaining headers.
				UnzipUtil.applyFileAttributes(fh.get(i), outFile);
				// The header stores the time in DOS format, converted here to Java milliseconds.
				outFile.setLastModified(Zip4jUtil.dosToJavaTme(fh.get(i).getLastModFileTime()));
				i++;
			}
		} catch (Exception e) {
			if (_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			}
			bOKuz = false;
		} catch (OutOfMemoryError e) {
			if (_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			}
			bOKuz = false;
		}
	}

	/**
	 * Reads entries in sequence from the stream opened by unzipFileAll, which is consumed, so each
	 * opening allows one pass.
	 */
	private static void unzipFileTarGz(String outFolder, boolean _bForce, boolean _bSave) {
		try {
			TarArchiveEntry entry = taris.getNextEntry();
			while (entry != null && !CL_SaveBackup2.STOP && !CL_RestoreBackupA2.STOP && !CL_RestoreBackupB2.STOP) {
				// Unlike the ZIP loop, directories are skipped before counting, so m_lCount here
				// covers file entries only.
				if (entry.isDirectory()) {
					entry = taris.getNextEntry();
					continue;
				}

				m_lCount++;
				final File outFile = new File(outFolder, entry.getName());

				if (!isInsideTargetFolder(outFolder, outFile)) {
					entry = taris.getNextEntry();
					continue;
				}

				final File parent = outFile.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}

				if (_bSave) {
					CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZc] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
				} else {
					CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZc] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
				}

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(outFile);
					final byte[] buffer = new byte[1024];
					int len;
					// The tar stream returns data of the current entry only and stops at its end,
					// so the next getNextEntry starts at the following header.
					while ((len = taris.read(buffer)) > 0 && !CL_SaveBackup2.STOP && !CL_RestoreBackupA2.STOP && !CL_RestoreBackupB2.STOP) {
						fos.write(buffer, 0, len);
					}
				} catch (Exception e) {
					if (_bSave) {
						CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
					} else {
						CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
					}
					bOKuz = false;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e2) {
							bOKuz = false;
						}
					}
					fos = null;
				}

				// Only the modification time is applied on this path; no other attributes are
				// copied.
				outFile.setLastModified(entry.getModTime().getTime());
				entry = taris.getNextEntry();
			}
		} catch (Exception e) {
			if (_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			}
			bOKuz = false;
		} catch (OutOfMemoryError e) {
			if (_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			}
			bOKuz = false;
		}
	}

	// Vérifie que la cible reste à l'intérieur du dossier de sortie
	private static boolean isInsideTargetFolder(String _sOutFolder, File _fTarget) {
		try {
			// The trailing separator makes a sibling such as /data/outX fail the prefix test for
			// /data/out, and rejects a target equal to the folder itself.
			final String sCanonicalOut = new File(_sOutFolder).getCanonicalPath() + File.separator;
			// Canonical paths resolve ".." and links: entry "../x" under /data/out becomes
			// /data/x, which lacks the prefix "/data/out/" and is skipped.
			final String sCanonicalTarget = _fTarget.getCanonicalPath();
			return sCanonicalTarget.startsWith(sCanonicalOut);
		} catch (Exception e) {
			// A path that cannot be resolved is treated as outside, so its entry is skipped.
			return false;
		}
	}

	/**
	 * Returns false only when closing the tar stream throws; zf is left open to the next
	 * unzipFileAll.
	 */
	public static boolean close() {
		boolean bOK = true;
		if (m_ect != null) {
			m_ect.stopThread();
		}
		if (taris != null) {
			try {
				taris.close();
			} catch (Exception e) {
				bOK = false;
			}
			taris = null;
		}
		return bOK;
	}

	public static void reset() {
		// Only the counter is cleared; size, archive and flags keep their values until the next
		// unzipFileAll.
		m_lCount = 0;
	}

	/**
	 * @return the m_lCount
	 */
	public static long getCount() {
		return m_lCount;
	}

	/**
	 * @return the m_lSize
	 */
	public static long getSize() {
		return m_lSize;
	}
}

/*
 * Extracts a ZIP or TAR.GZ archive, optionally password protected, into a folder and writes each
 * extracted file to the save log or the restore log. unzipFileAll opens the archive into static
 * fields (the ZIP handle or TAR stream, the format, the password and the entry total). When a
 * controller is given, it also runs a progress thread around unzipFile, which sends the work to
 * the extractor for the archive's format. Every field is static, so overlapping calls would
 * overwrite each other's archive and result flag. Stop flags from the save and restore classes are
 * checked before each entry and between buffer writes, and any failure clears the shared bOKuz
 * flag.
 */
package Eval;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Constants.CL_Constants;

import Logs.CL_LogRestore;
import Logs.CL_LogSave;

import Restore.CL_RestoreBackupA3;
import Restore.CL_RestoreBackupB3;

import Save.CL_SaveBackup3;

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

public class CL_FileUnZipWithPassword3 implements CL_Constants{

	/**
	 * Incremented once for each ZIP header, including directories and rejected paths, and once for
	 * each non-directory TAR entry. unzipFileAll never clears it, so it keeps growing across
	 * archives until reset is called.
	 */
	public static long m_lCount = 0;
	/**
	 * Entry total used with getCount for progress: the ZIP header count, which includes
	 * directories, or whatever CL_TarGzArchiver.countEntries reports.
	 */
	private static long m_lSize = 0;
	private static CL_EvalUnzipThread3 m_ect = null;

	/**
	 * Only the field for the current format is opened; close releases taris and leaves zf
	 * untouched.
	 */
	private static ZipFile zf = null;
	private static TarArchiveInputStream taris = null;
	private static String m_sZipFile = null;
	private static String m_sPassword = null;
	private static CL_ArchiveFormat m_format = CL_ArchiveFormat.ZIP;
	/**
	 * Result flag shared by both extractors; unzipFileAll sets it to true and any failure sets it
	 * to false, with nothing turning it back to true mid-run.
	 */
	private static boolean bOKuz = true;


	public static boolean unzipFileAll(CL_Controller _controller, CL_BeanBackup _bb, String zipFile, String outFolder, boolean _bForce, boolean _bSave) {

		boolean ok = true;
		bOKuz = true;
		// Placeholder current-file names for both logs, set before the archive is opened.
		CL_LogSave.m_sCurrentFileSource1 = "...";
		CL_LogSave.m_sCurrentFileDestination1 = "...";
		CL_LogRestore.m_sCurrentFileSource1 = "...";
		CL_LogRestore.m_sCurrentFileDestination1 = "...";

		try {
			m_sZipFile = zipFile;
			m_sPassword = _bb.getPassword();
			m_format = CL_ArchiveFormat.fromPath(zipFile);

			// Any path that CL_ArchiveFormat.fromPath does not classify as TAR_GZ is opened as a
			// ZIP.
			if (m_format == CL_ArchiveFormat.TAR_GZ) {
				m_lSize = CL_TarGzArchiver.countEntries(zipFile, m_sPassword);
				taris = CL_TarGzArchiver.openForRead(zipFile, m_sPassword);
			} else {
				zf = new ZipFile(zipFile);
				// The password is applied only to encrypted ZIPs; plain ZIPs ignore it.
				if (zf.isEncrypted()) {
					zf.setPassword(m_sPassword);
				}
				m_lSize = zf.getFileHeaders().size();
			}

			if (_controller != null) {
				// Forced runs label the progress thread with translation 84 and other runs with
				// translation 120, each followed by the backup name.
				if (_bForce) {
					m_ect = new CL_EvalUnzipThread3(_controller, _bb, CL_Translations.translateByID(84, CL_Application.m_sLang) + " : " + _bb.getName());
				} else {
					m_ect = new CL_EvalUnzipThread3(_controller, _bb, CL_Translations.translateByID(120, CL_Application.m_sLang) + " : " + _bb.getName());
				}
			}

			// If unzipFile throws, stopThread here is skipped and the thread keeps running until
			// close is called.
			if (_controller != null) m_ect.startThread();
			ok = unzipFile(outFolder, _bForce, _bSave);
			if (_controller != null) m_ect.stopThread();
		}
		catch (Exception e) {
            // Opening failures, such as a missing or corrupt archive, log the archive path and its
            // on-disk size with the exception message, then return false.
            if (_bSave) {
                CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + zipFile + " - " + CL_Octet.convert(new File(zipFile).length() + ""),"","","");
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(),"","","");
            } else {
                CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + zipFile + " - " + CL_Octet.convert(new File(zipFile).length() + ""),"","","");
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(),"","","");
            }
            ok = false;
        }

        return ok;
	}

	/**
	 * Returns false at once if any save or restore stop flag is set, before the output folder is
	 * created. Otherwise returns the flag that either extractor sets false on an entry or stream
	 * failure, and false after a stop.
	 */
	public static boolean unzipFile(String outFolder, boolean _bForce, boolean _bSave) {

		if (CL_SaveBackup3.STOP) return false;
		if (CL_RestoreBackupA3.STOP || CL_RestoreBackupB3.STOP) return false;

        // check if our extract path exist, otherwise create it first
        if (!new File(outFolder).exists()) {
			// mkdirs can fail, for example without write permission; the exists check that follows
			// catches this case.
			new File(outFolder).mkdirs();
        }

        /**
		 * Désarchivage
		 */
		if (new File(outFolder).exists()) {
			if (m_format == CL_ArchiveFormat.TAR_GZ) {
				unzipFileTarGz(outFolder, _bForce, _bSave);
			} else {
				unzipFileZip(outFolder, _bForce, _bSave);
			}
		} else {
			// The output folder could not be created, so nothing is extracted and the run is
			// reported as failed.
			bOKuz = false;
		}
		Thread.yield();

		// A stop raised after the last entry still yields false; for example, every file is
		// written but CL_RestoreBackupA3.STOP becomes true during Thread.yield.
		return bOKuz && !CL_SaveBackup3.STOP && !CL_RestoreBackupA3.STOP && !CL_RestoreBackupB3.STOP;
	}

	/**
	 * Implementation ZIP : traitement du flux ZIP chiffré (zip4j).
	 */
	@SuppressWarnings("unchecked")
	private static void unzipFileZip(String outFolder, boolean _bForce, boolean _bSave) {
		try {
			// Get the list of file headers from the zip file
			List<FileHeader> fh = zf.getFileHeaders();

			for(int i = 0; i < fh.size(); i++) {
				if (CL_SaveBackup3.STOP) break;
				if (CL_RestoreBackupA3.STOP || CL_RestoreBackupB3.STOP) break;

				// The count is taken before the directory and path checks, so skipped entries
				// still move progress forward.
				m_lCount ++ ;

				// Verifier le nom du fichier de manière sécurisée
				File outFile = new File(outFolder, fh.get(i).getFileName());

				// Sauter les répertoires et empêcher les chemins malveillants qui sortent du dossier
				if (fh.get(i).isDirectory() || !isInsideTargetFolder(outFolder, outFile)) {
					// On le saute à l'extraction pour éviter une intrusion.
					continue;
				}

				// Parents are created per file because TAR and ZIP directory entries are skipped and a
				// ZIP may list a file before its folder.
				File parent = outFile.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}

                // The logged size is the entry's compressed size, not the size written to disk.
                if (_bSave) {
					CL_LogSave.write(0,CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath() + " - " + CL_Octet.convert(fh.get(i).getCompressedSize() + ""),"[UNZIPc] " + outFile.getPath(),"[FROM] " + m_sZipFile,"");
				} else {
					CL_LogRestore.write(0,CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath() + " - " + CL_Octet.convert(fh.get(i).getCompressedSize() + ""),"[UNZIPc] " + outFile.getPath(),"[FROM] " + m_sZipFile,"");
				}

				ZipInputStream zis = null;
				FileOutputStream fos = null;

				try {
					byte[] buffer = new byte[1024];

					// Obtenir un inputstream
					zis = zf.getInputStream(fh.get(i));

					fos = new FileOutputStream(outFile);

					int len;
					// A stop breaks out partway through, leaving a truncated file; it is still
					// closed and stamped with the entry's attributes below.
					while ((len = zis.read(buffer)) > 0) {
						if (CL_SaveBackup3.STOP) break;
						if (CL_RestoreBackupA3.STOP || CL_RestoreBackupB3.STOP) break;
						fos.write(buffer, 0, len);
					}
				}
				catch (Exception e) {
					if (_bSave) {
						CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(),"","","");
					} else {
						CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(),"","","");
					}
					// An error on one entry is logged and marks failure, but extraction goes on
					// with the next header.
					bOKuz = false;
				}

	            catch (OutOfMemoryError e) {
	            	if (_bSave) {
						CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(),"","","");
					} else {
						CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(),"","","");
					}
	            	bOKuz = false;
	            }
				// Close
                finally {
                    // Both streams are closed on every path; a close failure counts as an
                    // extraction failure even when the copy succeeded.
                    if (zis != null) {
                        try {
                            zis.close();
                        }
                        catch (Exception e) {
                        	bOKuz = false;
                        }
                        zis = null;
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        }
                        catch (Exception e) {
                        	bOKuz = false;
                        }
                        fos = null;
                    }
                }

                // Set the file attributes like file date/time etc.
				UnzipUtil.applyFileAttributes(fh.get(i), outFile);
				// Runs after applyFileAttributes and converts the header's DOS timestamp into Java
				// milliseconds for the modification time.
				outFile.setLastModified(Zip4jUtil.dosToJavaTme(fh.get(i).getLastModFileTime()));
			}
		}
		catch (Exception e) {
			// Errors outside a single entry, such as the attribute calls, abort all remaining
			// entries.
			if (_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(),"","","");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(),"","","");
			}
			bOKuz = false;
		}

        catch (OutOfMemoryError e) {
        	if (_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(),"","","");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(),"","","");
			}
        	bOKuz = false;
        }
	}

	/**
	 * Implementation TAR.GZ : extraction par apache commons compress.
	 */
	private static void unzipFileTarGz(String outFolder, boolean _bForce, boolean _bSave) {
		try {
			// TAR is read one entry after another from a single stream, so each entry's data must
			// be consumed or skipped before getNextEntry moves on.
			TarArchiveEntry entry = taris.getNextEntry();
			while (entry != null) {
				if (CL_SaveBackup3.STOP) break;
				if (CL_RestoreBackupA3.STOP || CL_RestoreBackupB3.STOP) break;

				// On n'extrait que les fichiers (les repertoires sont crees via les fichiers)
				if (!entry.isDirectory()) {
					m_lCount ++ ;

					File outFile = new File(outFolder, entry.getName());

					// Empecher les chemins malveillants qui sortent du dossier cible
					if (!isInsideTargetFolder(outFolder, outFile)) {
						// The stream must advance before continue; otherwise the loop would
						// process the same rejected entry forever.
						entry = taris.getNextEntry();
						continue;
					}

					File parent = outFile.getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}

					if (_bSave) {
						CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZc] " + outFile.getPath(), "[FROM] " + m_sZipFile,"");
					} else {
						CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZc] " + outFile.getPath(), "[FROM] " + m_sZipFile,"");
					}

					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(outFile);
						byte[] buffer = new byte[1024];
						int len;
						// taris.read returns only the current entry's bytes and signals end of
						// data at the entry boundary, so this loop never runs into the next file.
						while ((len = taris.read(buffer)) > 0) {
							if (CL_SaveBackup3.STOP) break;
							if (CL_RestoreBackupA3.STOP || CL_RestoreBackupB3.STOP) break;
							fos.write(buffer, 0, len);
						}
					}
					catch (Exception e) {
						if (_bSave) {
							CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
						} else {
							CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
						}
						// One failed entry is logged and marks failure, and the loop still moves
						// on to the next entry.
						bOKuz = false;
					}
					finally {
						if (fos != null) {
							try { fos.close(); } catch (Exception e) { bOKuz = false; }
							fos = null;
						}
					}

					// Restaurer la date de modification (mtime du tar)
					outFile.setLastModified(entry.getModTime().getTime());
				}
				// Directory entries fall straight through to here; their folders come from the
				// mkdirs calls for the files inside them.
				entry = taris.getNextEntry();
			}
		}
		catch (Exception e) {
			if (_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			}
			bOKuz = false;
		}
		catch (OutOfMemoryError e) {
			if (_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			}
			bOKuz = false;
		}
	}

	/**
	 * Verifie que le fichier cible est bien dans le dossier cible (evite les chemins "../").
	 */
	private static boolean isInsideTargetFolder(String _sOutFolder, File _fTarget) {
		try {
			// Canonical paths resolve ".." and symbolic links. With output /data/out, entry "../x"
			// becomes /data/x and is rejected. The trailing separator stops a sibling from
			// matching by prefix: /data/outside/x does not start with "/data/out/".
			String sCanonicalOut = new File(_sOutFolder).getCanonicalPath() + File.separator;
			String sCanonicalTarget = _fTarget.getCanonicalPath();
			return sCanonicalTarget.startsWith(sCanonicalOut);
		} catch (Exception e) {
			// If either path cannot be resolved, the entry is treated as outside the folder and
			// skipped.
			return false;
		}
	}

	/**
	 * Stops the progress thread if one was created and closes the TAR stream. It returns false
	 * only when closing the stream throws.
	 */
	public static boolean close() {
		boolean bOK = true;

		if (m_ect != null) {
			m_ect.stopThread();
		}
		if (taris != null) {
			try {
				taris.close();
			}
			catch (Exception e){
				bOK = false;
			}
			taris = null;
		}

		return bOK;
	}

	/**
	 * Clears only the entry counter; size, format and the archive handles keep their last values.
	 */
	public static void reset() {
		m_lCount = 0;
	}

	public static long getCount() {
		return m_lCount;
	}

	/**
	 * Total entries of the last archive opened by unzipFileAll, for use with getCount in progress
	 * display.
	 */
	public static long getSize() {
		return m_lSize;
	}
}

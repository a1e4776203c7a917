package Eval;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Constants.CL_Constants;

import Logs.CL_LogRestore;
import Logs.CL_LogSave;

import Restore.CL_RestoreBackupA4;
import Restore.CL_RestoreBackupB4;

import Save.CL_SaveBackup4;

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

/**
 * This class is for evaluate zip file with password.
 */
public class CL_FileUnZipWithPassword4 implements CL_Constants {
	/**
	 * Static state: only one extraction can run at a time, and counters accumulate across calls
	 * until reset().
	 */
	public static long					m_lCount		= 0;
	private static long					m_lSize			= 0;
	private static CL_EvalUnzipThread4	m_ect			= null;
	private static ZipFile				zf				= null;
	private static TarArchiveInputStream	taris			= null;
	private static String				m_sZipFile		= null;
	private static String				m_sPassword		= null;
	private static CL_ArchiveFormat		m_format		= CL_ArchiveFormat.ZIP;
	/** Extraction result flag, set to false on any error. */
	private static boolean				bOKuz			= true;
	
	/**
	 * Unzips the contents of the specified zip archive to the specified output directory
	 * @param _controller
	 * @param _bb
	 * @param zipFile Full path for the input zip file
	 * @param outFolder	Directory to where the zip file should be extracted
	 * @return
	 */
	public static boolean unzipFileAll(CL_Controller _controller, CL_BeanBackup _bb, String zipFile, String outFolder, boolean _bForce, boolean _bSave) {
		boolean	ok	= true;
		bOKuz = true;
		// Defined curent files eval
		CL_LogSave.m_sCurrentFileSource1					= "...";
		CL_LogSave.m_sCurrentFileDestination1				= "...";
		CL_LogRestore.m_sCurrentFileSource1					= "...";
		CL_LogRestore.m_sCurrentFileDestination1			= "...";
		
		try {
			// Open the zip file/count entries
			m_sZipFile											= zipFile;
			m_sPassword											= _bb.getPassword();
			m_format											= CL_ArchiveFormat.fromPath(zipFile);
			if (m_format == CL_ArchiveFormat.TAR_GZ) {
				// Counting reads the archive once, and openForRead opens a second pass for
				// extraction.
				m_lSize											= CL_TarGzArchiver.countEntries(zipFile, m_sPassword);
				// This stream stays open after this method returns and is released only by
				// close().
				taris											= CL_TarGzArchiver.openForRead(zipFile, m_sPassword);
			} else {
				zf												= new ZipFile(zipFile);
				// A password is only applied when the archive reports encryption.
				if (zf.isEncrypted()) {
					zf.setPassword(m_sPassword);
				}
				// Size counts all headers, directories included.
				m_lSize											= zf.getFileHeaders().size();
			}
			
			// Display info progress
			if (_controller != null) {
				if (_bForce) {
					m_ect										= new CL_EvalUnzipThread4(_controller, _bb, CL_Translations.translateByID(84, CL_Application.m_sLang) + " : " + _bb.getName());
				} else {
					m_ect										= new CL_EvalUnzipThread4(_controller, _bb, CL_Translations.translateByID(120, CL_Application.m_sLang) + " : " + _bb.getName());
				}
			}
				
			// Start thread management of the processing progress bar.
			if (_controller != null) {
				// m_ect exists only when a controller was given, so the same guard applies here.
				m_ect.startThread();
			}
				
			// Start unzip
			ok													= unzipFile(outFolder, _bForce, _bSave);
				
			// Closing Unzip Thread
			if (_controller != null) {
				// Not reached when an exception is thrown above. close() also stops the thread.
				m_ect.stopThread();
			}
		} catch (Exception e) {
			if (_bSave) {
				CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + zipFile + " - " + CL_Octet.convert("" + (new File(zipFile)).length()), "", "", "");
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			} else {
				CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + zipFile  + " - " + CL_Octet.convert("" + (new File(zipFile)).length()), "", "", "");
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			}
			// Opening or counting failed, so no extraction result is available.
			ok													= false;
		}
		return ok;
	}

	/**
	 * Extracts the entire contents of zipFile to outFolder
	 * @param outFolder
	 * @param _bForce
	 */
	public static boolean unzipFile(String outFolder, boolean _bForce, boolean _bSave) {
		// Test Stop order
		if (CL_SaveBackup4.STOP) {
			return false;
		}
		if (CL_RestoreBackupA4.STOP) {
			return false;
		}
		if (CL_RestoreBackupB4.STOP) {
			return false;
		}
		
		// Create output folder if needed
		if (!(new File(outFolder)).exists()) {
			(new File(outFolder)).mkdirs();
		}
		
		// If mkdirs failed, nothing is extracted and false is returned.
		if ((new File(outFolder)).exists() ) {
			if (m_format == CL_ArchiveFormat.TAR_GZ) {
				unzipFileTarGz(outFolder, _bForce, _bSave);
			} else {
				unzipFileZip(outFolder, _bForce, _bSave);
			}
		} else {
			bOKuz = false;
		}
		Thread.yield();
		// Result comes from the shared flag and the stop flags. Errors are logged and flagged, not
		// thrown.
		return bOKuz && !CL_SaveBackup4.STOP && !CL_RestoreBackupA4.STOP && !CL_RestoreBackupB4.STOP;
	}

	private static void unzipFileZip(String outFolder, boolean _bForce, boolean _bSave) {
		try {
			// Get list files zip file
			List<FileHeader> fh		= zf.getFileHeaders();
			// Unzip each file in the zip file
			for (int i = 0; i < fh.size() && !CL_SaveBackup4.STOP && !CL_RestoreBackupA4.STOP && !CL_RestoreBackupB4.STOP; i++ ) {
				
				// Increment count files evals
				m_lCount++;
					
				// Defines the output file
				File outFile		= new File(outFolder, fh.get(i).getFileName());
				// Directory entries (folders come from the files' parents) and entries that escape the
				// output folder are skipped, but they were already counted above.
				if (fh.get(i).isDirectory() || !isInsideTargetFolder(outFolder, outFile)) {
					continue;
				}
				File parent			= outFile.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
					
				if (_bSave) {
					// Start logs to save mode
					CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath() + " - " + CL_Octet.convert("" + fh.get(i).getCompressedSize()), "[UNZIPc] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
				} else {
					// Start logs to restore mode
					CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath() + " - " + CL_Octet.convert("" + fh.get(i).getCompressedSize()), "[UNZIPc] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
				}
				
				ZipInputStream	zis	= null;
				FileOutputStream	fos	= null;
				// Set input stream
				try {
					byte[] buffer	= new byte[1024];
					zis				= zf.getInputStream(fh.get(i));
					fos				= new FileOutputStream(outFile);
					int len;
					while ((len = zis.read(buffer)) > 0 && !CL_SaveBackup4.STOP && !CL_RestoreBackupA4.STOP && !CL_RestoreBackupB4.STOP) {
						fos.write(buffer, 0, len);
					}
				} catch (Exception e) {
					if (_bSave) {
						CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
					} else {
						CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
					}
					bOKuz			= false;
				} catch (OutOfMemoryError e) {
					if (_bSave) {
						CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
					} else {
						CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
					}
					bOKuz			= false;
				} finally {
					// Close input and output streams
					if (zis	!= null) {
						try {
							zis.close();
						} catch (Exception e) {
							bOKuz	= false;
						}
					}
					zis				= null;
					if (fos	!= null) {
						try {
							fos.close();
						} catch (Exception e) {
							bOKuz	= false;
						}
					}
					fos				= null;
				}
				
				// Sets the file attributes, file modification time etc for the output file
				UnzipUtil.applyFileAttributes(fh.get(i), outFile);
				// This runs after the streams are closed, so the timestamp sticks. It also runs
				// when extraction of this entry failed.
				outFile.setLastModified(Zip4jUtil.dosToJavaTme(fh.get(i).getLastModFileTime()));
			}
		} catch (Exception e) {
			if (_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			}
			bOKuz				= false;
		} catch (OutOfMemoryError e) {
			if (_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			}
			bOKuz				= false;
		}
	}

	private static void unzipFileTarGz(String outFolder, boolean _bForce, boolean _bSave) {
		try {
			TarArchiveEntry entry	= taris.getNextEntry();
			while (entry != null && !CL_SaveBackup4.STOP && !CL_RestoreBackupA4.STOP && !CL_RestoreBackupB4.STOP) {
				if (!entry.isDirectory()) {
					// Increment count files evals
					m_lCount++;
					
					File outFile	= new File(outFolder, entry.getName());
					if (!isInsideTargetFolder(outFolder, outFile)) {
						// The tar stream is sequential, so the next entry must be fetched before
						// continuing. Otherwise the loop would test the same entry forever.
						entry = taris.getNextEntry();
						continue;
					}
					File parent		= outFile.getParentFile();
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
						fos			= new FileOutputStream(outFile);
						byte[] buffer = new byte[1024];
						int len;
						// read() returns data only for the current tar entry and -1 at its end.
						// The stop flags are checked per 1024-byte block, so a stop can leave a
						// partly written file.
						while ((len = taris.read(buffer)) > 0 && !CL_SaveBackup4.STOP && !CL_RestoreBackupA4.STOP && !CL_RestoreBackupB4.STOP) {
							fos.write(buffer, 0, len);
						}
					} catch (Exception e) {
						if (_bSave) {
							CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
						} else {
							CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
						}
						bOKuz	= false;
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (Exception e) {
								bOKuz = false;
							}
						}
						fos		= null;
					}
					// The modification time is set after the stream is closed, so writing does not
					// overwrite it.
					outFile.setLastModified(entry.getModTime().getTime() );
				}
				entry				= taris.getNextEntry();
			}
		} catch (Exception e) {
			if (_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			}
			bOKuz					= false;
		} catch (OutOfMemoryError e) {
			if (_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			}
			bOKuz					= false;
		}
	}

	/**
	 * Checks that the target file lies inside the output folder (rejects path traversal entries).
	 */
	private static boolean isInsideTargetFolder(String _sOutFolder, File _fTarget) {
		// Canonical paths resolve ".." and symbolic links before the comparison, so entries like
		// "../x" that escape the folder are skipped.
		try {
			// The trailing separator stops a sibling folder from matching by prefix: with output
			// "/data/out", the target "/data/output/x" is rejected. The folder path itself is
			// rejected too.
			String sCanonicalOut = new File(_sOutFolder).getCanonicalPath() + File.separator;
			String sCanonicalTarget = _fTarget.getCanonicalPath();
			return sCanonicalTarget.startsWith(sCanonicalOut);
		} catch (Exception e) {
			// An unresolvable path counts as outside, so the entry is skipped rather than written.
			return false;
		}
	}
	
	/**
	 * Close file unzip.
	 * @return
	 */
	public static boolean close() {
		// Test if all is OK
		boolean	bOK			= true;
		// Closing Unzip Thread
		if (m_ect != null) {
			// Stops the progress thread even if unzipFileAll left early through an exception.
			m_ect.stopThread();
		}
		// Closing File Unzip
		if (taris != null) {
			try {
				// Releases the tar stream opened in unzipFileAll, after the stream has been read.
				taris.close();
			} catch (Exception e) {
				bOK		= false;
			}
			taris		= null;
		}
		
		return bOK;
	}
	
	/**
	 * Reset count
	 */
	public static void reset() {
		m_lCount	= 0;
	}
	
	/**
	 * Return count
	 * @return
	 */
	public static long getCount() {
		return m_lCount;
	}
	
	/**
	 * Return size
	 * @return
	 */
	public static long getSize() {
		return m_lSize;
	}
}

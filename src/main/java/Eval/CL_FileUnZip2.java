/*
 * Extracts a ZIP or tar.gz archive into a folder for backup save and restore runs, logging each
 * file to the save log or the restore log. unzipFileAll opens the archive into static streams
 * chosen from the path's format, records the entry count, starts a progress thread when a
 * controller is given, then calls unzipFile, which runs the ZIP or the tar.gz loop. All state is
 * static and shared between calls: the streams, the counters and the bOKuz result flag that any
 * failed step clears. The streams stay open after a run, so close must be called afterwards. A
 * stop flag set in any of three save or restore classes ends the run early and makes it fail.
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Uncompress file(s)
 *
 *
 */
public class CL_FileUnZip2 implements CL_Constants{

	
	
	
	/** Count entries */
	public static long m_lCount = 0;
	/**
	 * Number of entries in the archive, not bytes: ZipFile.size() for ZIP or
	 * CL_TarGzArchiver.countEntries for tar.gz; getSize returns it.
	 */
	private static long m_lSize = 0;
	
	/**
	 * Set only when unzipFileAll gets a controller; close stops whichever thread is held here.
	 */
	private static CL_EvalUnzipThread2 m_ect = null;
	
	/**
	 * For ZIP, zf is used only for its entry count, while entries and their data are read in order
	 * from zis over fis.
	 */
	private static ZipInputStream zis = null;
	private static FileInputStream fis = null;
	private static ZipFile zf = null;
	/**
	 * Read stream for tar.gz archives; used only when m_format is TAR_GZ.
	 */
	private static TarArchiveInputStream taris = null;
	/**
	 * Archive path written into the "[FROM]" column of every per-file log line.
	 */
	private static String m_sZipFile = null;
	/**
	 * Set by unzipFileAll; decides which loop unzipFile runs, so unzipFile must follow
	 * unzipFileAll.
	 */
	private static CL_ArchiveFormat m_format = CL_ArchiveFormat.ZIP;

	/**
	 * Result of the current run: set true at its start, set false by any failed folder creation,
	 * write, close or read.
	 */
	private static boolean bOKuz = true;
	
	// Method for unzipping
	/**
	 * Unzip file op unzip
	 * @param _controller
	 * @param _bb
	 * @param zipFile
	 * @param outFolder
	 * @param _bForce
	 * @param _bSave
	 * @return
	 */
	public static boolean unzipFileAll(CL_Controller _controller, CL_BeanBackup _bb, String zipFile, String outFolder, boolean _bForce, boolean _bSave) {
		
		boolean ok = true;
		// Reset here so that a failure from an earlier run does not fail this one.
		bOKuz = true;
		
		// Current-file fields of both logs are set to a placeholder until files are extracted.
		CL_LogSave.m_sCurrentFileSource1 = "...";
		CL_LogSave.m_sCurrentFileDestination1 = "...";
		CL_LogRestore.m_sCurrentFileSource1 = "...";
		CL_LogRestore.m_sCurrentFileDestination1 = "...";
		
		try {
			m_sZipFile = zipFile;
			// A tar.gz archive is counted first with a separate pass, then opened again for
			// reading from its start.
			m_format = CL_ArchiveFormat.fromPath(zipFile);
			if(m_format == CL_ArchiveFormat.TAR_GZ) {
				m_lSize = CL_TarGzArchiver.countEntries(zipFile, null);
				taris = CL_TarGzArchiver.openForRead(zipFile, null);
			} else {
				m_sZipFile = zipFile;
				zf = new ZipFile(zipFile);
				fis = new FileInputStream(zipFile);
				zis = new ZipInputStream(fis);
				m_lSize = zf.size();
			}
			// The progress text is translation 84 when forcing and 120 otherwise, followed by the
			// backup name, so _bb must be non-null whenever a controller is given.
			if(_controller != null) {
				if(_bForce) {
					m_ect = new CL_EvalUnzipThread2(_controller, _bb, CL_Translations.translateByID(84, CL_Application.m_sLang) + " : " + _bb.getName());
				} else {
					m_ect = new CL_EvalUnzipThread2(_controller, _bb, CL_Translations.translateByID(120, CL_Application.m_sLang) + " : " + _bb.getName());
				}
			}
			
			// The thread starts only after the archive opened, so an opening failure never leaves
			// it running.
			if(_controller != null) m_ect.startThread();
			
			ok = unzipFile(outFolder, _bForce, _bSave);
		
			if(_controller != null) m_ect.stopThread();
		
		} catch (Exception e) {
			// Any failure while opening lands here; streams already opened before it are left for
			// close to release.
			if(_bSave) {
				// The failure line reports the archive and its size.
				CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + zipFile + " - " + CL_Octet.convert(new File(zipFile).length() + ""), "", "", "");
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
			} else {
				CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + zipFile + " - " + CL_Octet.convert(new File(zipFile).length() + ""), "", "", "");
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
			}
			ok = false;
		}
		
		return ok;
	
	}
	
	/**
	 * Unzip file per file
	 * @param outFolder
	 * @param _bForce
	 * @param _bSave
	 * @return
	 */
	public static boolean unzipFile(String outFolder, boolean _bForce, boolean _bSave) {
	
		// A stop before extraction returns false at once, without creating the output folder.
		if(CL_SaveBackup2.STOP) return false;
		if(CL_RestoreBackupA2.STOP) return false;
		if(CL_RestoreBackupB2.STOP) return false;
			
		if(!new File(outFolder).exists()) new File(outFolder).mkdirs();
		
		// If mkdirs failed, nothing is extracted and the run fails.
		if(new File(outFolder).exists()) {
			if(m_format == CL_ArchiveFormat.TAR_GZ) {
				unzipFileTarGz(outFolder, _bForce, _bSave);
			} else {
				unzipFileZip(outFolder, _bForce, _bSave);
			}
		} else {
			bOKuz = false;
		}
		
		// Lets other threads, such as the progress thread, run before the result is computed.
		Thread.yield();
		
		// bOKuz is set again at each unzipFileAll and cleared by any failed entry; a stop
		// fails the run too.
		return bOKuz && !CL_SaveBackup2.STOP && !CL_RestoreBackupA2.STOP && !CL_RestoreBackupB2.STOP;
}

	/**
	 * Unzip des fichiers de l'archive zip
	 * @param outFolder
	 * @param _bForce
	 * @param _bSave
	 */
	private static void unzipFileZip(String outFolder, boolean _bForce, boolean _bSave) {
		try {
			// Entries are read in stream order; directory entries are skipped, and folders are
			// made only when a file needs its parent.
			ZipEntry zipEntry = zis.getNextEntry();
			while(zipEntry != null) {
				
				// A stop also breaks out of the write loops below. The partly written file is
				// then closed and deleted, so that the next run writes it again.
				if(CL_SaveBackup2.STOP) break;
				if(CL_RestoreBackupA2.STOP) break;
				if(CL_RestoreBackupB2.STOP) break;
					
				if(!(zipEntry.isDirectory())) {
									
					// Counts every file entry, including ones skipped by the path check or kept as
					// already up to date.
					m_lCount++;
					File outFile = new File(outFolder, zipEntry.getName());
					// Entry names that resolve outside outFolder, for example "../x" or an
					// absolute path, are skipped without logging and without clearing bOKuz.
					if(!isInsideTargetFolder(outFolder, outFile)) {
						zipEntry = zis.getNextEntry();
						continue;
					}
					File parent = outFile.getParentFile();
					// A failed mkdirs clears bOKuz but the loop goes on; opening the output file
					// will then fail and be logged.
					if(parent != null && !parent.exists()) bOKuz = parent.mkdirs() && bOKuz;
					
					// Extraction si le fichier n'existe pas
					if(!outFile.exists() && !_bForce) {
						if(_bSave) {
							CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
						} else {
							CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
						}
						int len;
						// Copies in 1024-byte blocks; ZipInputStream.read returns -1 at the end of
						// the current entry, so only this entry's data is written.
						byte[] buffer = new byte[1024];
						FileOutputStream fos = null;
						boolean bCopied = false;
						try {
							fos = new FileOutputStream(outFile);
							while((len = zis.read(buffer)) > 0) {
		
								if(CL_SaveBackup2.STOP) break;
								if(CL_RestoreBackupA2.STOP) break;
								if(CL_RestoreBackupB2.STOP) break;
									
								fos.write(buffer, 0, len);
							}
							// A stop leaves the loop with a block still read (len > 0).
							bCopied = len <= 0;
						} catch (Exception e) {
							if(_bSave) {
								CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
							} else {
								CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
							}
							bOKuz = false;
						} finally {
							if(fos != null) {
								try {
									fos.close();
								} catch (Exception e) {
									bOKuz = false;
								}
								if(!bCopied) outFile.delete();
							}
							fos = null;
						}
						// Giving the file the entry's time makes a later run compare equal and
						// keep it instead of rewriting it.
						if(bCopied) outFile.setLastModified(zipEntry.getTime());
					} else if(outFile.lastModified() >= zipEntry.getTime() && !_bForce) {
						if(_bSave) {
							CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
							CL_LogSave.write(0, CL_Translations.translateByID(80, CL_Application.m_sLang), "", "", "");
						} else {
							CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
							CL_LogRestore.write(0, CL_Translations.translateByID(80, CL_Application.m_sLang), "", "", "");
						}
					} else {
						if(_bSave) {
							CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
						} else {
							CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
						}

						// Same copy as above, but over an existing file, which FileOutputStream
						// truncates first.
						int len;
						byte[] buffer = new byte[1024];
						FileOutputStream fos = null;
						boolean bCopied = false;
						try {
							fos = new FileOutputStream(outFile);
							while((len = zis.read(buffer)) > 0) {
		
								if(CL_SaveBackup2.STOP) break;
								if(CL_RestoreBackupA2.STOP) break;
								if(CL_RestoreBackupB2.STOP) break;
									
								fos.write(buffer, 0, len);
								
							}
							bCopied = len <= 0;
						} catch (Exception e) {
							if(_bSave) {
								CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
							} else {
								CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
							}
							bOKuz = false;
						} finally {
							if(fos != null) {
								try {
									fos.close();
								} catch (Exception e) {
									bOKuz = false;
								}
								if(!bCopied) outFile.delete();
							}
							fos = null;
						}
						if(bCopied) outFile.setLastModified(zipEntry.getTime());
					}
				}
				// getNextEntry skips any unread data of the current entry before moving on.
				zipEntry = zis.getNextEntry();
			}
		} catch(Exception e) {
			if(_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
			}
			bOKuz = false;
		} catch(OutOfMemoryError e) {
			if(_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
			}
			bOKuz = false;
		}
	
	}
	
	/**
	 * Unpack fichiers de l'archive tar.gz
	 * @param outFolder
	 * @param _bForce
	 * @param _bSave
	 */
	private static void unzipFileTarGz(String outFolder, boolean _bForce, boolean _bSave) {
		try {
			// Same flow as the ZIP loop, logged with "[UNTARGZ]" and using the entry's
			// modification time for comparison and timestamping.
			TarArchiveEntry entry = taris.getNextEntry();
			while(entry != null) {

				if(CL_SaveBackup2.STOP) break;
				if(CL_RestoreBackupA2.STOP) break;
				if(CL_RestoreBackupB2.STOP) break;
					
				if(!entry.isDirectory()) {
					m_lCount++;
					File outFile = new File(outFolder, entry.getName());
					if(!isInsideTargetFolder(outFolder, outFile)) {
						entry = taris.getNextEntry();
						continue;
					}
					File parent = outFile.getParentFile();
					if(parent != null && !parent.exists()) bOKuz = parent.mkdirs() && bOKuz;
					if(!outFile.exists() && !_bForce) {
						if(_bSave) {
							CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
						} else {
							CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
						}
						FileOutputStream fos = null;
						boolean bCopied = false;
						try {
							fos = new FileOutputStream(outFile);
							byte[] buffer = new byte[1024];
							int len;
							// TarArchiveInputStream.read returns -1 at the end of the current
							// entry, so the copy stops at this entry's size.
							while((len = taris.read(buffer)) > 0) {
								if(CL_SaveBackup2.STOP) break;
								if(CL_RestoreBackupA2.STOP) break;
								if(CL_RestoreBackupB2.STOP) break;
								fos.write(buffer, 0, len);
							}
							bCopied = len <= 0;
						} catch (Exception e) {
							if(_bSave) {
								CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
							} else {
								CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
							}
							bOKuz = false;
						} finally {
							if(fos != null) {
								try {
									fos.close();
								} catch (Exception e) {
									bOKuz = false;
								}
								if(!bCopied) outFile.delete();
							}
							fos = null;
						}
						if(bCopied) outFile.setLastModified(entry.getModTime().getTime());
					} else if(outFile.lastModified() >= entry.getModTime().getTime() && !_bForce) {
						if(_bSave) {
							CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
							CL_LogSave.write(0, CL_Translations.translateByID(80, CL_Application.m_sLang), "", "", "");
						} else {
							CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
							CL_LogRestore.write(0, CL_Translations.translateByID(80, CL_Application.m_sLang), "", "", "");
						}
					} else {
						if(_bSave) {
							CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
						} else {
							CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
						}
						FileOutputStream fos = null;
						boolean bCopied = false;
						try {
							fos = new FileOutputStream(outFile);
							byte[] buffer = new byte[1024];
							int len;
							while((len = taris.read(buffer)) > 0) {
								if(CL_SaveBackup2.STOP) break;
								if(CL_RestoreBackupA2.STOP) break;
								if(CL_RestoreBackupB2.STOP) break;
								fos.write(buffer, 0, len);
							}
							bCopied = len <= 0;
						} catch (Exception e) {
							if(_bSave) {
								CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
							} else {
								CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
							}
							bOKuz = false;
						} finally {
							if(fos != null) {
								try {
									fos.close();
								} catch (Exception e) {
									bOKuz = false;
								}
								if(!bCopied) outFile.delete();
							}
							fos = null;
						}
						// Only a complete copy gets the entry's time; an incomplete one was
						// deleted in the finally block.
						if(bCopied) outFile.setLastModified(entry.getModTime().getTime());
					}
				}
				entry = taris.getNextEntry();
			}
		} catch(Exception e) {
			if(_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
			}
			bOKuz = false;
		} catch(OutOfMemoryError e) {
			if(_bSave) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
			} else {
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage() + "", "", "", "");
			}
			bOKuz = false;
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
	 * so "/data/out2/f" does not count as inside "/data/out"; example: "/data/out" with "../etc/x"
	 * gives "/data/etc/x", which fails the prefix test. Any error while resolving returns false,
	 * so the entry is skipped.
	 */
	private static boolean isInsideTargetFolder(String _sOutFolder, File _fTarget) {
		try {
			String sCanonicalOut = new File(_sOutFolder).getCanonicalPath() + File.separator;
			String sCanonicalTarget = _fTarget.getCanonicalPath();
			return sCanonicalTarget.startsWith(sCanonicalOut);
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Close inputs
	 * @return
	 */
	public static boolean close() {
		
		// Each resource is closed even if an earlier one failed; the result is false if any close
		// threw. Fields are set to null, so a second call does nothing more than stop the thread
		// again.
		boolean bOK = true;
		
		if(m_ect != null) m_ect.stopThread();
		
		if(zis != null) {
			try {
				// closeEntry comes before close so that an open ZIP entry is released first.
				zis.closeEntry();
			} catch (Exception e) {
				bOK = false;
			}
			try {
				zis.close();
			} catch (Exception e) {
				bOK = false;
			}
			zis = null;
		}
		if(fis != null) {
			try {
				fis.close();
			} catch (Exception e) {
				bOK = false;
			}
			fis = null;
		}
		if(zf != null) {
			try {
				zf.close();
			} catch (Exception e) {
				bOK = false;
			}
			zf = null;
		}
		if(taris != null) {
			try {
				taris.close();
			} catch (Exception e) {
				bOK = false;
			}
			taris = null;
		}
		
		return bOK;
	}

	/**
	 * Reset File count
	 */
	public static void reset() {
		// Clears only the file count; the entry count in m_lSize is replaced by the next
		// unzipFileAll.
		m_lCount = 0;
	}
	
	/**
	 * Get File count(s) unzipped
	 */
	public static long getCount() {
		// Grows across runs until reset, counting file entries seen rather than files actually
		// written.
		return m_lCount;
	}
	
	/**
	 * Get File size count(s)
	 * @return
	 */
	public static long getSize() {
		return m_lSize;
	}
	
}

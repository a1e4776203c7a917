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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Unzip files to specified path
 *
 */
public class CL_FileUnZip3 implements CL_Constants {
	
	// Counter : global total of files unzipped
	public static long 										m_lCount 			= 0;
	// Number of entries in the archive
	private static long 									m_lSize 			= 0;
	// Evaluation thread
	private static CL_EvalUnzipThread3						m_ect 				= null;
	// Objects
	private static ZipInputStream 							zis 				= null;
	/**
	 * This stream is opened separately from zf because ZipInputStream reads entries only in
	 * sequence.
	 */
	private static FileInputStream 							fis 				= null;
	private static ZipFile 									zf 					= null;
	/**
	 * Only TAR_GZ archives use this stream. zis, fis and zf are used only for zip archives.
	 */
	private static org.apache.commons.compress.archivers.tar.TarArchiveInputStream
																taris 				= null;
	/**
	 * This holds the archive path for the "[FROM]" part of each log line.
	 */
	private static String									m_sZipFile			= null;
	/**
	 * This is set on every unzipFileAll call and decides which reader unzipFile uses. All state is
	 * static, so only one archive can be processed at a time.
	 */
	private static CL_ArchiveFormat							m_format			= CL_ArchiveFormat.ZIP;
	// Result
	private static boolean 									bOKuz 				= true;
	
	/**
	 * Flush unzip result to another folder
	 * @param _controller controller, null if no evaluation thread
	 * @param _bb backup bean
	 * @param zipFile full path of zip file
	 * @param outFolder full path of result folder
	 * @param _bForce force unzip mode, overwrite all files
	 * @param _bSave if true save operation else restore operation
	 * @return true if OK
	 */
	public static boolean unzipFileAll(final CL_Controller _controller, final CL_BeanBackup _bb, final String zipFile, final String outFolder, final boolean _bForce, final boolean _bSave) {
		
		boolean ok = true;
		bOKuz = true;
		
		CL_LogSave.m_sCurrentFileSource1 			= "...";
		CL_LogSave.m_sCurrentFileDestination1 		= "...";
		CL_LogRestore.m_sCurrentFileSource1 		= "...";
		CL_LogRestore.m_sCurrentFileDestination1 	= "...";
		
		try {
			
			m_sZipFile = zipFile;
			// Only TAR_GZ uses the tar stream. Every other format goes through the zip path.
			m_format = CL_ArchiveFormat.fromPath(zipFile);
			
			if (m_format == CL_ArchiveFormat.TAR_GZ) {
				
				// m_lSize is filled before the evaluation thread is created and started.
				m_lSize = CL_TarGzArchiver.countEntries(zipFile,null);
				
				taris = CL_TarGzArchiver.openForRead(zipFile,null);
				
			} else {
			
				m_sZipFile = zipFile;
				// create a zipfile object to get the number of entries
				zf = new ZipFile(zipFile);
				// create a FileInputStream object which will be used to create
				// the ZipInputStream object
				fis = new FileInputStream(zipFile);
				// create a ZipInputStream
				zis = new ZipInputStream(fis);
				// ZipFile is opened only to read the entry count. Entries themselves are read in
				// order from the ZipInputStream over a separate FileInputStream.
				m_lSize = zf.size();
				
			}
			
			// evaluation thread
			if (_controller != null) {
				// Forced runs label the thread with translation 84, others with 120.
				if (_bForce) {
					m_ect = new CL_EvalUnzipThread3(_controller, _bb, CL_Translations.translateByID(84, CL_Application.m_sLang) + " : " + _bb.getName());
				} else {
					m_ect = new CL_EvalUnzipThread3(_controller, _bb, CL_Translations.translateByID(120, CL_Application.m_sLang) + " : " + _bb.getName());
				}
			}

			// start rec eval thread
			if (_controller != null) {
				// m_ect is built only when a controller is given, so every use of it sits behind
				// the same null check.
				m_ect.startThread();
			}
			
			// The streams opened above stay open after this call returns. close() must be called
			// to release them and to stop the thread.
			ok = unzipFile(outFolder, _bForce, _bSave);
			
			// stop rec eval thread
			if (_controller != null) {
				m_ect.stopThread();
			}
			
		} catch (Exception e) {
						
			if (_bSave) {
				CL_LogSave.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + zipFile + " - " + CL_Octet.convert((new File(zipFile)).length()+""),"","","");
				CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
			} else {
				CL_LogRestore.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + zipFile + " - " + CL_Octet.convert((new File(zipFile)).length()+""),"","","");
				CL_LogRestore.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
			}
				
			// Any failure opening or counting the archive ends the call with false, and no
			// extraction is done.
			ok = false;
		}

		return ok;
		
	}
	
	/**
	 * Flush unzip result to another folder
	 * @param outFolder full path of result folder
	 * @param _bForce force unzip will ovewrite all files
	 * @param _bSave if true save operation else restore operation
	 * @return true if OK
	 */
	public static boolean unzipFile(final String outFolder, final boolean _bForce, final boolean _bSave) {
		
		// A pending stop from the save or either restore job aborts before any file is touched.
		if (CL_SaveBackup3.STOP) {
			return false;
		}
		if (CL_RestoreBackupA3.STOP || CL_RestoreBackupB3.STOP) {
			return false;
		}
		// create output folder if necessary
		if (!(new File(outFolder)).exists()) {
			(new File(outFolder)).mkdirs();
		}
		// unzip only if the output folder exists, else the run fails
		if ((new File(outFolder)).exists()) {
			if (m_format == CL_ArchiveFormat.TAR_GZ) {
				unzipFileTarGz(outFolder,_bForce,_bSave);
			} else {
				unzipFileZip(outFolder,_bForce,_bSave);
			}
		} else {
			bOKuz = false;
		}
		// Other threads, such as the evaluation thread, get a chance to run before the result is
		// returned.
		Thread.yield();
		
		// The result is the shared static flag, set at each unzipFileAll and cleared by any
		// failure. A stop fails the run too.
		return bOKuz && !CL_SaveBackup3.STOP && !CL_RestoreBackupA3.STOP && !CL_RestoreBackupB3.STOP;
	}
	
	/**
	 * Flush unzip result to another folder
	 * @param outFolder full path of result folder
	 * @param _bForce force unzip will ovewrite all files
	 * @param _bSave if true save operation else restore operation
	 */
	private static void unzipFileZip(final String outFolder, final boolean _bForce, final boolean _bSave) {
		
		try {
			
			ZipEntry zipEntry = zis.getNextEntry();
		      
			// loop till there are no more entries
			while (zipEntry != null && !CL_SaveBackup3.STOP && !CL_RestoreBackupA3.STOP && !CL_RestoreBackupB3.STOP) {
				
				if (zipEntry.isDirectory()) {
					
					// skip directory
					
				} else {
				
					m_lCount++;
					final File outFile = new File(outFolder, zipEntry.getName());
	
					// Bloquer les chemins traversants (ZipSlip/path traversal)
					if (!isInsideTargetFolder(outFolder, outFile)) {
						zipEntry = zis.getNextEntry();
						continue;
					}
	
					// create parent directories if necessary
					final File parent = outFile.getParentFile();
					if (parent != null && !parent.exists()) {
						// &= keeps any earlier failure. A failed mkdirs marks the run as failed,
						// but the write is still attempted.
						bOKuz &= parent.mkdirs();
					}
	
					// There are three cases. A missing file without force is extracted. An
					// existing file at least as new as the entry is skipped. Anything else,
					// including every entry under force, overwrites the file.
					if (!outFile.exists() && !_bForce) {
						// Ecrit le log l'image du fichier à restaurer
						if (_bSave) {
							CL_LogSave.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNZIP] "+outFile.getPath() , "[FROM] "+m_sZipFile, "");
						} else {
							CL_LogRestore.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNZIP] "+outFile.getPath() ,"[FROM] "+m_sZipFile, "");
						}
						// Buffer for read/write
						final byte[] buffer = new byte[1024];
						FileOutputStream fos = null;
						boolean bCopied = false;
						try {
							fos = new FileOutputStream(outFile);
							int len = 0;
							// Any of the three STOP flags ends the copy loop, the entry loop and,
							// through unzipFile, the whole run.
							while ( ( len = zis.read(buffer) ) > 0 && !CL_SaveBackup3.STOP && !CL_RestoreBackupA3.STOP && !CL_RestoreBackupB3.STOP) {
								fos.write(buffer,0,len);
							}
							// A stop leaves the loop with a block still read (len > 0); a cut copy is
							// deleted below.
							bCopied = len <= 0;
						} catch (Exception e) {
							if (_bSave) {
								CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
							} else {
								CL_LogRestore.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
							}
							bOKuz = false;
						} finally {
							// close the streams
							if (fos != null) {
								try {
									fos.close();
								} catch (Exception e) {
									bOKuz = false;
								}
								if (!bCopied) outFile.delete();
							}
							fos = null;
						}
						// apply the entry date to the extracted file
						if (bCopied) outFile.setLastModified(zipEntry.getTime());
					// Skip
					} else if (outFile.lastModified() >= zipEntry.getTime() && !_bForce) {
						if (_bSave) {
							CL_LogSave.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNZIP] "+outFile.getPath() , "[FROM] "+m_sZipFile, "");
							CL_LogSave.write(0,CL_Translations.translateByID(80,CL_Application.m_sLang),"","","");
						} else {
							CL_LogRestore.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNZIP] "+outFile.getPath() , "[FROM] "+m_sZipFile, "");
							CL_LogRestore.write(0,CL_Translations.translateByID(80,CL_Application.m_sLang),"","","");
						}
					} else {
						
						if (_bSave) {
							CL_LogSave.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNZIP] "+outFile.getPath() , "[FROM] "+m_sZipFile, "");
						} else {
							CL_LogRestore.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNZIP] "+outFile.getPath() , "[FROM] "+m_sZipFile, "");
						}
						// Buffer for read/write
						final byte[] buffer = new byte[1024];
						FileOutputStream fos = null;
						boolean bCopied = false;
						try {
							fos = new FileOutputStream(outFile);
							int len = 0;
							while ( ( len = zis.read(buffer) ) > 0 && !CL_SaveBackup3.STOP && !CL_RestoreBackupA3.STOP && !CL_RestoreBackupB3.STOP) {
								fos.write(buffer,0,len);
							}
							bCopied = len <= 0;
						} catch (Exception e) {
							if (_bSave) {
								CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
							} else {
								CL_LogRestore.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
							}
							bOKuz = false;
						} finally {
							// close the streams
							if (fos != null) {
								try {
									fos.close();
								} catch (Exception e) {
									bOKuz = false;
								}
								if (!bCopied) outFile.delete();
							}
							fos = null;
						}

						// apply the entry date to the extracted file
						if (bCopied) outFile.setLastModified(zipEntry.getTime());
					}
				}
				
				// Get the next ZipEntry object in the zipinputStream
				zipEntry = zis.getNextEntry();
				
			}
			
		} catch (Exception e) {
						
			if (_bSave) {
				CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
			} else {
				CL_LogRestore.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
			}
			bOKuz = false;
				
		} catch (OutOfMemoryError e) {
			if (_bSave) {
				CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
			} else {
				CL_LogRestore.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
			}
			bOKuz = false;
		}

	}

	private static void unzipFileTarGz(final String outFolder, final boolean _bForce, final boolean _bSave) {
		
		try {
			
			org.apache.commons.compress.archivers.tar.TarArchiveEntry entry = taris.getNextEntry();
		      
			// loop till there are no more entries
			while (entry != null && !CL_SaveBackup3.STOP && !CL_RestoreBackupA3.STOP && !CL_RestoreBackupB3.STOP) {
				
				if (entry.isDirectory()) {
					
					// skip directory
					
				} else {
				
					m_lCount++;
					final File outFile = new File(outFolder, entry.getName());
	
					// Bloquer les chemins traversants (ZipSlip/path traversal)
					if (!isInsideTargetFolder(outFolder, outFile)) {
						entry = taris.getNextEntry();
						continue;
					}
	
					// create parent directories if necessary
					final File parent = outFile.getParentFile();
					if (parent != null && !parent.exists()) {
						bOKuz &= parent.mkdirs();
					}
	
					if (!outFile.exists() && !_bForce) {
						// Ecrit le log l'image du fichier à restaurer
						if (_bSave) {
							CL_LogSave.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNTARGZ] "+outFile.getPath() , "[FROM] "+m_sZipFile, "");
						} else {
							CL_LogRestore.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNTARGZ] "+outFile.getPath() ,"[FROM] "+m_sZipFile, "");
						}
						FileOutputStream fos = null;
						boolean bCopied = false;
						try {
							fos = new FileOutputStream(outFile);
							// Buffer for read/write
							final byte[] buffer = new byte[1024];
							int len = 0;
							while ( ( len = taris.read(buffer) ) > 0 && !CL_SaveBackup3.STOP && !CL_RestoreBackupA3.STOP && !CL_RestoreBackupB3.STOP) {
								fos.write(buffer,0,len);
							}
							bCopied = len <= 0;
						} catch (Exception e) {
							if (_bSave) {
								CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
							} else {
								CL_LogRestore.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
							}
							bOKuz = false;
						} finally {
							// close the streams
							if (fos != null) {
								try {
									fos.close();
								} catch (Exception e) {
									bOKuz = false;
								}
								if (!bCopied) outFile.delete();
							}
							fos = null;
						}
						// apply the entry date to the extracted file
						if (bCopied) outFile.setLastModified(entry.getModTime().getTime());
					// Skip
					} else if (outFile.lastModified() >= entry.getModTime().getTime() && !_bForce) {
						if (_bSave) {
							CL_LogSave.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNTARGZ] "+outFile.getPath() , "[FROM] "+m_sZipFile, "");
							CL_LogSave.write(0,CL_Translations.translateByID(80,CL_Application.m_sLang),"","","");
						} else {
							CL_LogRestore.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNTARGZ] "+outFile.getPath() , "[FROM] "+m_sZipFile, "");
							CL_LogRestore.write(0,CL_Translations.translateByID(80,CL_Application.m_sLang),"","","");
						}
					} else {
						
						if (_bSave) {
							CL_LogSave.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNTARGZ] "+outFile.getPath() , "[FROM] "+m_sZipFile, "");
						} else {
							CL_LogRestore.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNTARGZ] "+outFile.getPath() , "[FROM] "+m_sZipFile, "");
						}
						FileOutputStream fos = null;
						boolean bCopied = false;
						try {
							fos = new FileOutputStream(outFile);
							// Buffer for read/write
							final byte[] buffer = new byte[1024];
							int len = 0;
							while ( ( len = taris.read(buffer) ) > 0 && !CL_SaveBackup3.STOP && !CL_RestoreBackupA3.STOP && !CL_RestoreBackupB3.STOP) {
								fos.write(buffer,0,len);
							}
							bCopied = len <= 0;
						} catch (Exception e) {
							if (_bSave) {
								CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
							} else {
								CL_LogRestore.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
							}
							bOKuz = false;
						} finally {
							// close the streams
							if (fos != null) {
								try {
									fos.close();
								} catch (Exception e) {
									bOKuz = false;
								}
								if (!bCopied) outFile.delete();
							}
							fos = null;
						}

						// apply the entry date to the extracted file
						if (bCopied) outFile.setLastModified(entry.getModTime().getTime());
					}
				}
				
				// Get the next entry in the tar input stream
				entry = taris.getNextEntry();
				
			}
			
		} catch (Exception e) {
						
			if (_bSave) {
				CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
			} else {
				CL_LogRestore.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
			}
			bOKuz = false;
				
		} catch (OutOfMemoryError e) {
			if (_bSave) {
				CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
			} else {
				CL_LogRestore.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
			}
			bOKuz = false;
		}

	}

	/**
	 * Vérifie que le chemin cible reste dans le dossier de sortie.
	 */
	private static boolean isInsideTargetFolder(final String _sOutFolder, final File _fTarget) {
		try {
			final String sCanonicalOut = new File(_sOutFolder).getCanonicalPath() + File.separator;
			final String sCanonicalTarget = _fTarget.getCanonicalPath();
			// The separator appended to the output folder means a sibling such as "out2" never
			// matches "out". Canonical paths resolve ".." and links before comparing. A target
			// equal to the folder itself fails the test.
			return sCanonicalTarget.startsWith(sCanonicalOut);
		} catch (Exception e) {
			// If either path cannot be resolved, the entry is treated as outside and is skipped.
			return false;
		}
	}
	
	/**
	 * close all
	 * @return true if OK
	 */
	public static boolean close() {
		
		boolean bOK = true;
		
		// arret eval recursive thread
		if (m_ect != null) {
			// The thread is stopped here as well, covering runs where unzipFileAll did not reach
			// its own stop.
			m_ect.stopThread();
		}

		// Each close sits in its own try, so one failure does not prevent closing the rest. The
		// references are nulled, so a second call does nothing.
		if (zis != null) {
			try {
				// The current entry is closed before the stream that holds it.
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
		if (fis != null) {
			try {
				fis.close();
			} catch (Exception e) {
				bOK = false;
			}
			fis = null;
		}
		if (zf != null) {
			try {
				zf.close();
			} catch (Exception e) {
				bOK = false;
			}
			zf = null;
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

	/**
	 * Reset counters
	 */
	public static void reset(){
				
		m_lCount = 0;
		
	}

	/**
	 * @return m_lCount
	 */
	public static long getCount(){
				
		return m_lCount;
		
	}

	/**
	 * @return m_lSize
	 */
	public static long getSize(){
				
		return m_lSize;
		
	}

}

/*
 * Builds one archive, ZIP or TAR.GZ as chosen from the output path, from single files or directory
 * trees, and keeps all of its state in static fields. initialize must run first: it resets the log
 * labels, stores the base directory with a trailing slash, opens the output stream and starts the
 * copy thread. The directory walkers hand each file to addFile, which filters by path suffix and
 * names the entry relative to the base directory; addOneFile instead names the entry by the bare
 * file name. Both write through writeEntry and count files in m_lCount. close stops the thread and
 * closes the streams, and calling initialize again before close replaces the previous streams.
 */
package Eval;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Logs.CL_LogRestore;
import Logs.CL_LogSave;

import Restore.CL_RestoreBackupA1;
import Restore.CL_RestoreBackupB1;

import Save.CL_SaveBackup1;

import Util.CL_ArchiveFormat;
import Util.CL_Octet;
import Util.CL_TarGzArchiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class CL_FileZip1 {
	
	// =========================
	// ATTRIBUTES
	// =========================
	private static ZipOutputStream zos = null ;
	/**
	 * Underlying file stream of the ZIP output; it stays null when the format is TAR.GZ.
	 */
	private static FileOutputStream fos = null;
	/**
	 * Output stream used only for TAR.GZ archives.
	 */
	private static TarArchiveOutputStream taos = null;
	/**
	 * Number of files passed to writeEntry, counted whether or not the write succeeded; excluded
	 * and filtered-out files are not counted.
	 */
	public static long m_lCount = 0;
	/**
	 * Always ends with "/" once initialize has run, because addFile cuts entry names at positions
	 * derived from this string.
	 */
	private static String m_sBaseDirectory = null;
	private static String m_sZipFile = null;
	/**
	 * Tells writeEntry which stream to write to; it stays ZIP until initialize reads the path.
	 */
	private static CL_ArchiveFormat m_format = CL_ArchiveFormat.ZIP;
	
	// =========================
	// THREAD DE COPIE
	// =========================
	private static CL_EvalZipCopySaveThread1 m_ect = null;
	
	
	
	
	
	// =============================================
	// INITIALISATION : allocation des ressources
	//	    
	//   @return boolean : ok:true/nok:false
	// =============================================
	public static boolean initialize(CL_Controller _controller,
														CL_BeanBackup _bb,
														boolean _bForce,
														String _sPathZip,
														String _sBaseDirectory,
														int _iLevel) {
		boolean bOK = true;
		
		// Both the save and the restore log labels are reset before any file is processed.
		CL_LogSave.m_sCurrentFileSource1 = "...";
		CL_LogSave.m_sCurrentFileDestination1 = "...";
		CL_LogRestore.m_sCurrentFileSource1 = "...";
		CL_LogRestore.m_sCurrentFileDestination1 = "...";
		
		// On positionne le base-directory
		m_sBaseDirectory = _sBaseDirectory;
		// A null base directory throws here, outside the try, so initialize does not return false
		// for it. For example, "/data/src" becomes "/data/src/".
		if (!m_sBaseDirectory.endsWith("/"))
			m_sBaseDirectory = m_sBaseDirectory + "/";
		
		try {
			// On initialise l'Output
			m_sZipFile = _sPathZip;
			// The format comes from the path alone; anything not recognised as TAR.GZ is written
			// as ZIP.
			m_format = CL_ArchiveFormat.fromPath(_sPathZip);
			if(m_format == CL_ArchiveFormat.TAR_GZ){
				taos = CL_TarGzArchiver.openForWrite(_sPathZip, null, _iLevel);
			}
			else {
				// fos is kept in its own field so close can release it as well.
				fos = new FileOutputStream(_sPathZip);
				zos = new ZipOutputStream(fos);
				zos.setMethod(ZipOutputStream.DEFLATED);
				// Only levels 0, 1 and 2 are mapped; any other value leaves the ZipOutputStream
				// default compression level.
				if (_iLevel==0 ) zos.setLevel( Deflater.NO_COMPRESSION ) ;
		        else if (_iLevel==1 ) zos.setLevel( Deflater.BEST_SPEED ) ;
		        else if (_iLevel==2 ) zos.setLevel( Deflater.BEST_COMPRESSION ) ;
			}
	        
	        // On lance le thread de copie
			if (_bForce)
				m_ect = new CL_EvalZipCopySaveThread1(_controller, _bb, CL_Translations.translateByID(84,CL_Application.m_sLang) + " : " + _bb.getName());
			else 
				m_ect = new CL_EvalZipCopySaveThread1(_controller, _bb, CL_Translations.translateByID(120,CL_Application.m_sLang) + " : " + _bb.getName());
			// The thread starts only after the output is open; if opening throws, no thread is
			// created. The thread title uses translation 84 when _bForce is set and 120 otherwise.
			m_ect.startThread();
		}
		catch (Exception e) {
			// Any stream that was opened before the failure stays in its field, so close still
			// releases it.
			CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			bOK = false;
		}
		
        return(bOK);
	}
	
	
	// ========================================
	// ZIP DES DOSSIERS ET FICHIERS RECURSIF
	//	          
	//  @return : ok:true/ko:false
	// ========================================
	public static boolean zipDirectoryAll(File in,
													boolean _bExcludes,
	        										String _sExcludes,
	        										boolean _bIncludes,
	        										String _sIncludes,
	        										boolean _bExcludesDossier,
	        										String _sExcludesDossier,
	        										boolean _bIncludesDossier,
	        										String _sIncludesDossier) {
		boolean bOK = true;
	    
	    // Only the children of in are processed, so the folder filters never apply to in itself.
	    // If listFiles returns null because in is not a directory or cannot be read, nothing is
	    // done and the result is true.
	    File[] childs = in.listFiles();
	    if (childs != null) {
	    	for (int i=0; i<childs.length; i++) {
		    	// bOK comes after the call so that every child is still processed after an earlier
		    	// failure.
		    	bOK = zipDirectory(childs[i], _bExcludes, _sExcludes, _bIncludes, _sIncludes, _bExcludesDossier, _sExcludesDossier, _bIncludesDossier, _sIncludesDossier) && bOK;
		    }
		}

	    // RETOUR
	    return bOK;
	}
	
	
	// =====================================
	// ZIP DU DOSSIER ET DES FICHIERS SI OK
	//          
	//  @return : ok:true/ko:false
	// =====================================
	public static boolean zipDirectory(File in,
													boolean _bExcludes,
									    			String _sExcludes,
									    			boolean _bIncludes,
									    			String _sIncludes,
									    			boolean _bExcludesDossier,
									    			String _sExcludesDossier,
									    			boolean _bIncludesDossier,
									    			String _sIncludesDossier) {
		boolean bOK = true;
		
		// Hidden files and folders are skipped and count as a success.
		if (in.isHidden())
			return bOK;
		
		// Dossier ou fichier ?
		if(in.isDirectory()) {
			
			// On controle :
			// - Si dossier à exclure
			if (_bExcludesDossier) {
				// Folder names in the list are separated by ";" and compared whole and
				// case-insensitively; for example, "Temp;build" skips the folder "temp" and its
				// whole subtree, and the result is true.
				String[] s = _sExcludesDossier.split(";");
				for (int i=0 ; i<s.length ; i++) {
					if (in.getName().toLowerCase().equals(s[i].toLowerCase()))
						return true;
				}
			}
			// - Si dossier à inclure seulement
			if (_bIncludesDossier) {
				// The include list is checked again at every level of the recursion. With the list
				// "src", the folder src/main is therefore skipped unless "main" is listed too.
				boolean bIncludeDossier = false;
				String[] s = _sIncludesDossier.split(";");
				for (int i=0 ; i<s.length ; i++) {
					if (in.getName().toLowerCase().equals(s[i].toLowerCase()))
						bIncludeDossier = true;
				}
				if (!bIncludeDossier)
					return true;
			}
		    
		    File[] childs = in.listFiles();
		    if (childs != null) {
		    	for (int i=0; i<childs.length; i++) {
			    	// On zip les fichiers et dossiers visibles
			    	if (!childs[i].isHidden())
			    		bOK = zipDirectory(childs[i], _bExcludes, _sExcludes, _bIncludes, _sIncludes, _bExcludesDossier, _sExcludesDossier, _bIncludesDossier, _sIncludesDossier) && bOK;
			    }
		   }
		}
		else {
			// On zip le fichier
		    bOK = addFile(in.getPath(), _bExcludes, _sExcludes, _bIncludes, _sIncludes) && bOK;
		    // Yields after each file so that other threads, such as the copy thread, get to run
		    // during long walks.
		    Thread.yield();
		}
	    
	    // RETOUR
	    return(bOK);
	}
	
	
	// ========================================
	// ZIP LES FICHIERS D'UN DOSSIER
	//	          
	//  @return : ok:true/ko:false
	// ========================================
	public static boolean zipOneDirectoryAll(File in,
														boolean _bExcludes,
		        										String _sExcludes,
		                                        		boolean _bIncludes,
		                                        		String _sIncludes,
		                                        		boolean _bExcludesDossier,
		        										String _sExcludesDossier,
		        										boolean _bIncludesDossier,
		        										String _sIncludesDossier) {
		boolean bOK = true;
	    
	    // Only the visible files directly inside in are added; subfolders are ignored and the
	    // folder filters are not used.
	    File[] childs = in.listFiles();
	    if (childs != null) {
	    	for (int i=0; i<childs.length; i++) {
	    		
	    		// On zip que les fichiers visibles
	    		if (!childs[i].isHidden() && childs[i].isFile())
	    			bOK = addFile(childs[i].getPath(), _bExcludes, _sExcludes, _bIncludes, _sIncludes) && bOK;
		    }
	    }

	    // RETOUR
	    return bOK;
	}
	
	
	// ========================
	// AJOUT D'UN FICHIER
	//          
	// @return : ok:true/ko:false
	// ========================
	public static boolean addFile(String _sPath, 
											boolean _bExcludes,
							    			String _sExcludes,
							    			boolean _bIncludes,
							    			String _sIncludes) {
		boolean bOK = true;
		boolean bWrite;
		
		// On n'ajoute pas cachés
		if (new File(_sPath).isHidden())
			return bOK;
		
		// On retourne si l'on quitte la copie
		if (CL_SaveBackup1.STOP)
			return false;
		// A stop requested by the save or by either restore makes the file fail without writing
		// anything.
		if (CL_RestoreBackupA1.STOP)
			return false;
		if (CL_RestoreBackupB1.STOP)
			return false;
		
		// On controle si l'on exclut qq chose
		if (_bExcludes) {
			// Exclusion matches the end of the full path, case-insensitively: ".tmp" excludes
			// "a/b.TMP". An excluded file returns true and is not counted.
			String[] s = _sExcludes.split(";");
			for (int i=0 ; i<s.length ; i++) {
				if ( _sPath.toLowerCase().endsWith(s[i].toLowerCase()) )
					return true;
			}
		}
		// On controle si l'on inclut l'extension
		bWrite = true;
		// When an include list is active, the file is written only if its path ends with one of
		// the listed suffixes.
		if (_bIncludes) {
			boolean bInclude = false;
			String[] s = _sIncludes.split(";");
			for (int i=0 ; i<s.length ; i++) {
				if ( _sPath.toLowerCase().endsWith(s[i].toLowerCase()) )
					bInclude = true;
			}
			bWrite = bInclude;
		}
		if (bWrite) {
			// TRACE
			CL_LogSave.write(0, CL_Translations.translateByID(78,CL_Application.m_sLang)+" "+_sPath+" - "+CL_Octet.convert(String.valueOf(new File(_sPath).length())), "[ZIP] " + _sPath, "[TO] " + m_sZipFile, "");
				
			// ZIP LE FICHIER
			// OPTION : CHEMIN RELATIF ABSOLU (aka CHEMIN RELATIF RELATIF)
			// - Pas de base-directory ==> src\test\Fic.txt
			// - Base-directory ==> test\Fic.txt
			String sEntryName;
			// The path must start with the base directory. Base "/data/src/" has a parent, so the
			// cut is at index 9, and "/data/src/test/Fic.txt" gives "/test/Fic.txt". For the root
			// "/" the cut is at index 0, so the full path is kept.
			if(new File(m_sBaseDirectory).getParentFile()==null)
				sEntryName = _sPath.substring((m_sBaseDirectory.lastIndexOf("/")),_sPath.length());
			else
				sEntryName = _sPath.substring((m_sBaseDirectory.length()-1),_sPath.length());
			
			// m_lCount is incremented on the next line even when writeEntry fails.
			bOK = writeEntry(_sPath, sEntryName) && bOK;
			m_lCount+=1;
		}
		Thread.yield();
		
		// RETOUR
		return(bOK);
	}
	
	
	// ========================
	// AJOUT D'UN FICHIER
	//	          
	// @return : ok:true/ko:false
	// ========================
	public static boolean addOneFile(String _sPath, 
												boolean _bExcludes,
								    			String _sExcludes,
								    			boolean _bIncludes,
								    			String _sIncludes) {
		// Unlike addFile, there is no hidden-file check, and the entry is named only by the file
		// name. For ZIP, two files with the same name make putNextEntry throw, and the second file
		// fails.
		boolean bOK = true;
		boolean bWrite;
		
		// On retourne si l'on quitte la copie
		if (CL_SaveBackup1.STOP)
			return false;
		if (CL_RestoreBackupA1.STOP)
			return false;
		if (CL_RestoreBackupB1.STOP)
			return false;
		
		// On controle si l'on exclut qq chose
		if (_bExcludes) {
			String[] s = _sExcludes.split(";");
			for (int i=0 ; i<s.length ; i++) {
				if ( _sPath.toLowerCase().endsWith(s[i].toLowerCase()) )
					return true;
			}
		}
		// On controle si l'on inclut l'extension
		bWrite = true;
		if (_bIncludes) {
			boolean bInclude = false;
			String[] s = _sIncludes.split(";");
			for (int i=0 ; i<s.length ; i++) {
				if ( _sPath.toLowerCase().endsWith(s[i].toLowerCase()) )
					bInclude = true;
			}
			bWrite = bInclude;
		}
		if (bWrite) {
			// TRACE
			CL_LogSave.write(0, CL_Translations.translateByID(78,CL_Application.m_sLang)+" "+_sPath+" - "+CL_Octet.convert(String.valueOf(new File(_sPath).length())), "[ZIP] " + _sPath, "[TO] " + m_sZipFile, "");
			
			// ZIP LE FICHIER
			bOK = writeEntry(_sPath, new File(_sPath).getName()) && bOK;
			m_lCount+=1;
		}
		Thread.yield();
		
		// RETOUR
		return(bOK);
	}
	
	/** Écrit une entrée vers l'archive courante (ZIP ou TAR.GZ). */
	private static boolean writeEntry(String _sPath, String _sEntryName) {
		boolean bOK = true;
		// TAR.GZ writing is handed to the archiver; an OutOfMemoryError there fails the file
		// without a log line.
		if (m_format == CL_ArchiveFormat.TAR_GZ) {
			try {
				CL_TarGzArchiver.writeEntry(taos, new File(_sPath), _sEntryName);
			} catch (Exception e) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
				bOK = false;
			} catch (OutOfMemoryError e) {
				bOK = false;
			}
			return bOK;
		}
		ZipEntry zipEntry = null;
		FileInputStream fis = null;
		try {
			fis  = new FileInputStream(_sPath);
			// The entry takes the file's last-modified time.
			zipEntry = new ZipEntry(_sEntryName);
			zipEntry.setTime( new File(_sPath).lastModified() );
			zos.putNextEntry(zipEntry);
			// read returns -1 at end of file, which ends the loop.
			byte[] bytes = new byte[1024];
			int length;
			while((length = fis.read(bytes)) >= 0) {
				// The stop flags are checked once per 1024-byte block. A stop ends the copy
				// mid-file, the entry then holds only the blocks already written, and the file fails.
				if (CL_SaveBackup1.STOP || CL_RestoreBackupA1.STOP || CL_RestoreBackupB1.STOP) { bOK = false; break; }
				zos.write(bytes, 0, length);
			}
		} catch (Exception e) {
			CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			bOK = false;
		} catch (OutOfMemoryError e) {
			CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			bOK = false;
		} finally {
			// Only the input file is closed here. The ZIP entry stays open until the next
			// putNextEntry or the close of zos finishes it.
			if (fis != null) {
				try { fis.close(); } catch (Exception e) { }
				fis = null;
			}
		}
		return bOK;
	}
	
	// ====================
	// CLOS ET LIBERE
	//             
	// @return : ok:true/ko:false
	// ====================
	public static boolean close() {
		// The copy thread is stopped before the streams are closed.
		boolean bOK = true;

		// ARRET DU THREAD DE COPIE
		if (m_ect!=null)
			m_ect.stopThread();
		
		// Clos
		if (zos!=null) {
			try {
				// Closing zos writes the ZIP central directory into fos, which is why fos is
				// closed after it.
				zos.close();
			} catch (Exception e1) {
				bOK = false;
			}
			// Each field is set to null after closing, so a second call to close skips that
			// stream.
			zos = null;
		}
		if (fos!=null) {
			try {
				fos.close();
			} catch (Exception e1) {
				bOK = false;
			}
			fos = null;
		}
		if (taos!=null) {
			try {
				taos.close();
			} catch (Exception e1) {
				bOK = false;
			}
			taos = null;
		}
		
		// RETOUR
		return bOK;
	}
	
	// ====================
	// RESET LE COMPTE
	//             
	// @return : aucun
	// ====================
	public static void reset() {
		// initialize does not reset the count, so it keeps adding up across archives until reset
		// is called.
		m_lCount = 0;
	}
	
	// ====================
	// RETOURNE LE COMPTE
	//             
	// @return : le compte
	// ====================
	public static long getCount() {
		return m_lCount;
	}

} // FIN CL_FileZip1

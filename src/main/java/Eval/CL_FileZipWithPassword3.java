package Eval;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Logs.CL_LogRestore;
import Logs.CL_LogSave;

import Restore.CL_RestoreBackupA3;
import Restore.CL_RestoreBackupB3;

import Save.CL_SaveBackup3;

import Util.CL_ArchiveFormat;
import Util.CL_Octet;
import Util.CL_TarGzArchiver;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * All state is static, so only one archive can be built at a time. initialize must run before any
 * add call, and close must run after the last one.
 */
public class CL_FileZipWithPassword3 {
	// Object ZIP
	private static ZipFile zf = null;
	private static ZipParameters zipParameters = null;
	// Object TAR.GZ
	private static TarArchiveOutputStream taos = null;

	public static long m_lCount = 0;
	private static String m_sBaseDirectory = null;
	private static String m_sZipFile = null;
	private static String m_sPassword = null;
	private static CL_ArchiveFormat m_format = CL_ArchiveFormat.ZIP;
	private static CL_EvalZipCopySaveThread3 m_ect = null;
	
	// Initialisation de l'archive et du thread de suivi
	public static boolean initialize(CL_Controller _controller, CL_BeanBackup _bb, boolean _bForce, String _sPathZip, String _sBaseDirectory, int _iLevel) {
 		boolean bOK = true;

 		CL_LogSave.m_sCurrentFileSource1 = "...";
 		CL_LogSave.m_sCurrentFileDestination1 = "...";
 		CL_LogRestore.m_sCurrentFileSource1 = "...";
 		CL_LogRestore.m_sCurrentFileDestination1 = "...";
		m_sBaseDirectory = _sBaseDirectory;
		// The trailing slash is needed by the entry-name arithmetic in addFile, which keeps the
		// slash just before the relative part.
		if (!m_sBaseDirectory.endsWith("/")) {
			m_sBaseDirectory += "/";
		}
		try {
			m_sZipFile = _sPathZip;
			m_sPassword = _bb.getPassword();
			m_format = CL_ArchiveFormat.fromPath(_sPathZip);

			if (m_format == CL_ArchiveFormat.TAR_GZ) {
				// TAR.GZ => streaming
				taos = CL_TarGzArchiver.openForWrite(_sPathZip, m_sPassword, _iLevel);
			} else {
		 		// Create a new ZIP File
				zf = new ZipFile(_sPathZip);
				// initialize parameters
				zipParameters = new ZipParameters();
				zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // DEFLATE or STORE
				// The ZIP level is fixed at normal; _iLevel only reaches the TAR.GZ writer.
				zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
				// set encryption
				zipParameters.setEncryptFiles(true);
				zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
				// An encoding other than 0, 1 or 2 sets no key strength here.
				if (_bb.getEncoding() == 0) {
					zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128);
				} else if (_bb.getEncoding() == 1) {
					zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_192);
				} else if (_bb.getEncoding() == 2) {
					zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
				}
				zipParameters.setPassword(m_sPassword);
			}
		 	// Lancement du thread de suivi
		 	if (_bForce) {
			 	// Message 84 is used for a forced run and message 120 otherwise.
			 	m_ect = new CL_EvalZipCopySaveThread3(_controller, _bb, CL_Translations.translateByID(84, CL_Application.m_sLang)+" : "+_bb.getName());
		 	} else {
			 	m_ect = new CL_EvalZipCopySaveThread3(_controller, _bb, CL_Translations.translateByID(120, CL_Application.m_sLang)+" : "+_bb.getName());
		 	}
		 	m_ect.startThread();
		} catch (Exception e) {
			CL_LogSave.write(0, ">>>>>>>>>>>>> "+e.getMessage(), "", "", "");
			bOK = false;
		}
		return bOK;
	}
	
	// Zip the content of the given dir
	public static boolean zipDirectoryAll(final File in, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes, 
			boolean _bExcludesDossier, String _sExcludesDossier, boolean _bIncludesDossier, String _sIncludesDossier) {
		boolean bOK = true;

		// Récupération de la liste des fichiers de l'arborescence courante
		File[] childs = in.listFiles();
		if (childs != null) {
			for (int i = 0; i < childs.length; i++) {
				if (!childs[i].isHidden()) {
					// The call comes before "&& bOK" so every child is still processed after an
					// earlier failure, and any failure makes the result false.
					bOK = zipDirectory(childs[i], _bExcludes, _sExcludes, _bIncludes, _sIncludes, _bExcludesDossier, _sExcludesDossier, _bIncludesDossier, _sIncludesDossier) && bOK;
				}
			}
		}
		return bOK;
	}
	
	// Zip the given file or dir recursively
	public static boolean zipDirectory(final File in, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes, 
			boolean _bExcludesDossier, String _sExcludesDossier, boolean _bIncludesDossier, String _sIncludesDossier) {
		boolean bOK = true;

		if (in.isHidden()) {
			return bOK;
		}
		if (in.isDirectory()) {
			// EXCLUDES FOLDERS
			if (_bExcludesDossier) {
				String[] s = _sExcludesDossier.split(";");
				for(int i = 0; i < s.length; i++) {
					// Folder names must match exactly, ignoring case. Exclusion is checked first,
					// so a name in both lists is skipped.
					if (in.getName().toLowerCase().equals(s[i].toLowerCase())) {
						// dossier non transferé
						return true;
					}
				}
			}
			// INCLUDES FOLDERS
			if (_bIncludesDossier) {
				boolean bIncludeDossier = false;
				String[] s = _sIncludesDossier.split(";");
				for(int i = 0; i < s.length; i++) {
					if (in.getName().toLowerCase().equals(s[i].toLowerCase())) {
						// dossier inclus => transfert à  faire
						bIncludeDossier = true;
					}
				}
				// Includes are checked at every directory level, so a subfolder is skipped unless
				// its own name is also listed.
				if (!bIncludeDossier) {
					// dossier non inclus
					return true;
				}
			}
			
			// Récupération de la liste des fichiers de l'arborescence courante
			File[] childs = in.listFiles();
			if (childs != null) {
				for (int i = 0; i < childs.length; i++) {
					if (!childs[i].isHidden()) {
						bOK = zipDirectory(childs[i], _bExcludes, _sExcludes, _bIncludes, _sIncludes, _bExcludesDossier, _sExcludesDossier, _bIncludesDossier, _sIncludesDossier) && bOK;
					}
				}
			}
		} else {
			bOK = addFile(in.getPath(), _bExcludes, _sExcludes, _bIncludes, _sIncludes) && bOK;
			Thread.yield();
		}
		return bOK;
	}
	
	public static boolean zipOneDirectoryAll(final File in, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes, 
			boolean _bExcludesDossier, String _sExcludesDossier, boolean _bIncludesDossier, String _sIncludesDossier) {
		boolean bOK = true;

		// Récupération de la liste des fichiers de l'arborescence courante
		File[] childs = in.listFiles();
		if (childs != null) {
			for (int i = 0; i < childs.length; i++) {
				// Only direct files are added; subdirectories are not descended into.
				if (!childs[i].isHidden() && childs[i].isFile()) {
					bOK = addFile(childs[i].getPath(), _bExcludes, _sExcludes, _bIncludes, _sIncludes) && bOK;
				}
			}
		}
		return bOK;
	}

	// Add one file
	public static boolean addFile(final String _sPath, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes) {
		boolean bOK = true;

		if (new File(_sPath).isHidden()) {
			// fichier non transferé
			return bOK;
		}
		// A stop request returns false, while a filtered-out file returns true, so callers can
		// tell the two apart.
		if (CL_SaveBackup3.STOP) {
			// On refuse toutes les écritures de fichier
			return false;
		}
		if (CL_RestoreBackupA3.STOP || CL_RestoreBackupB3.STOP) {
			// On refuse toutes les écritures de fichier
			return false;
		}
		
		// EXCLUDES
		if (_bExcludes) {
			String[] s = _sExcludes.split(";");
			for(int i = 0; i < s.length; i++) {
				// This is a case-insensitive suffix match on the whole path, so an entry may be an
				// extension or a full file name.
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) {
					// fichier non transferé
					return true;
				}
			}
		}
		// INCLUDES
		boolean bWrite = true;
		if (_bIncludes) {
			boolean bInclude = false;
			String[] s = _sIncludes.split(";");
			for(int i = 0; i < s.length; i++) {
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) {
					// fichier inclus => transfert ok
					bInclude = true;
				}
			}
			// When includes are on, a file matching no suffix is skipped and still counts as
			// success.
			bWrite = bInclude;
		}
		if (bWrite) {
			// INFOS
			CL_LogSave.write(0, CL_Translations.translateByID(78, CL_Application.m_sLang)+" "+_sPath+" - "+CL_Octet.convert(new File(_sPath).length()+""), "[ZIPc] "+_sPath, "[TO] "+m_sZipFile, "");
			/*
			 *  Folder structure kept relative to the base directory.
			 *  
			 *  BaseFolderSrc : c:/data/
			 *  sPath : c:/data/a/b/c/toto.txt (sTarGzEntryName = /a/b/c/toto.txt)
			 *  RootFolderInZip : /a/b/c/
			 *  FileName : toto.txt
			 * */ 
			// Ajout du fichier à  traiter
			String sRootFolderInZip = "";
			if (new File(m_sBaseDirectory).getParentFile() == null) {
				// Cas d'un répertoire parent situé à  la racine du disque
				sRootFolderInZip = _sPath.substring(m_sBaseDirectory.lastIndexOf("/"), _sPath.length()-new File(_sPath).getName().length());
			} else {
				// With base "c:/data/" (length 8) and path "c:/data/a/b/c/toto.txt", the substring
				// runs from index 7 and gives "/a/b/c/".
				sRootFolderInZip = _sPath.substring(m_sBaseDirectory.length()-1, _sPath.length()-new File(_sPath).getName().length());
			}
			// Write
			bOK = writeEntry(_sPath, sRootFolderInZip, sRootFolderInZip + new File(_sPath).getName()) && bOK;
			// The count is raised even if writeEntry failed.
			m_lCount++;
		}
		Thread.yield();

		return bOK;
	}

	// Add One file
	public static boolean addOneFile(final String _sPath, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes) {
		boolean bOK = true;
		
		if (CL_SaveBackup3.STOP) {
			// On refuse toutes les écritures de fichier
			return false;
		}
		if (CL_RestoreBackupA3.STOP || CL_RestoreBackupB3.STOP) {
			// On refuse toutes les écritures de fichier
			return false;
		}

		// EXCLUDES
		if (_bExcludes) {
			String[] s = _sExcludes.split(";");
			for(int i = 0; i < s.length; i++) {
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) {
					// fichier non transferé
					return true;
				}
			}
		}
		// INCLUDES
		boolean bWrite = true;
		if (_bIncludes) {
			boolean bInclude = false;
			String[] s = _sIncludes.split(";");
			for(int i = 0; i < s.length; i++) {
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) {
					// fichier inclus => transfert ok
					bInclude = true;
				}
			}
			bWrite = bInclude;
		}
		if (bWrite) {
			// INFOS
			CL_LogSave.write(0, CL_Translations.translateByID(78, CL_Application.m_sLang)+" "+_sPath+" - "+CL_Octet.convert(new File(_sPath).length()+""), "[ZIPc] "+_sPath, "[TO] "+m_sZipFile, "");
			/*
			 *  File added at the root of the archive.
			 *  
			 *  sPath : c:/data/a/b/c/toto.txt (sTarGzEntryName = toto.txt)
			 *  RootFolderInZip : 
			 *  FileName : toto.txt
			 * */ 
			// Ajout du fichier à  traiter
			bOK = writeEntry(_sPath, "", new File(_sPath).getName()) && bOK;
			m_lCount++;
		}
		Thread.yield();

		return bOK;
	}

	/**
	 * TAR.GZ uses the full entry name. ZIP uses the root folder plus the file's own name.
	 */
	private static boolean writeEntry(String _sPath, String _sRootFolderInZip, String _sTarGzEntryName) {
		boolean bOK = true;

		if (m_format == CL_ArchiveFormat.TAR_GZ) {
			try {
				CL_TarGzArchiver.writeEntry(taos, new File(_sPath), _sTarGzEntryName);
			} catch (Exception e) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> "+e.getMessage(), "", "", "");
				bOK = false;
			} catch (OutOfMemoryError e) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> "+e.getMessage(), "", "", "");
				bOK = false;
			}
			return bOK;
		}
		try {
			// The shared parameters are changed before each add, so adds must not overlap.
			zipParameters.setRootFolderInZip(_sRootFolderInZip);
		 	// Ajout du fichier à  traiter
		 	zf.addFile(new File(_sPath), zipParameters);
		} catch (Exception e) {
			CL_LogSave.write(0, ">>>>>>>>>>>>> "+e.getMessage(), "", "", "");
			bOK = false;
		} catch (OutOfMemoryError e) {
			CL_LogSave.write(0, ">>>>>>>>>>>>> "+e.getMessage(), "", "", "");
			bOK = false;
		}	
		return bOK;
	}

	// Close file process
	public static boolean close() {
		boolean bOK = true;

		// Stop thread copy / save
		if (m_ect != null) {
			// The progress thread is stopped first, even if closing the stream then fails.
			m_ect.stopThread();
		}
		// TAR.GZ
		if (taos != null) {
			try{
				taos.close();
			} catch (Exception e) {
				bOK = false;
			}
			// Clearing the field makes a second close skip the stream.
			taos = null;
		}
		return bOK;
	}

	/**
	 * Only the counter is reset; archive handles and settings stay until the next initialize.
	 */
	public static void reset() {
		m_lCount = 0;
	}

	public static long getCount() {
		return m_lCount;
	}
}

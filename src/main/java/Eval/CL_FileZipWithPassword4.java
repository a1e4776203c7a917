/*
 * Writes selected files into one archive, either a password-protected AES zip built with zip4j or
 * a tar.gz stream, with the format chosen from the destination path. initialize must run first: it
 * stores the base directory, password and format, opens the writer and starts a progress thread.
 * The traversal methods skip hidden entries and filter folder names, then hand each file to
 * addFile or addOneFile. Those methods apply suffix filters, log the file, compute its path inside
 * the archive, call writeEntry and bump the counter. All state is static, so only one archive can
 * be in progress at once, and close ends it.
 */
package Eval;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Logs.CL_LogRestore;
import Logs.CL_LogSave;

import Restore.CL_RestoreBackupA4;
import Restore.CL_RestoreBackupB4;

import Save.CL_SaveBackup4;

import Util.CL_ArchiveFormat;
import Util.CL_Octet;
import Util.CL_TarGzArchiver;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class CL_FileZipWithPassword4 {
	
	
	/**
	 * Zip writer and its shared parameters, used only when the format is not TAR_GZ.
	 */
	private static ZipFile zf = null;
	private static ZipParameters zipParameters = null;
	/**
	 * Open tar.gz stream, non-null only between initialize and close for TAR_GZ paths.
	 */
	private static TarArchiveOutputStream taos = null;
	/**
	 * Number of files handed to writeEntry since the last reset, including ones whose write
	 * failed.
	 */
	public static long m_lCount = 0;
	private static String m_sBaseDirectory = null;
	private static String m_sZipFile = null;
	private static String m_sPassword = null;
	private static CL_ArchiveFormat m_format = CL_ArchiveFormat.ZIP;
	
	
	// Threads
	private static CL_EvalZipCopySaveThread4 m_ect = null;
	
	/**
	 * Returns false if opening the writer or starting the thread throws; the exception message is
	 * logged rather than rethrown.
	 */
	public static boolean initialize(CL_Controller _controller, CL_BeanBackup  _bb, boolean _bForce, String  _sPathZip, String  _sBaseDirectory, int _iLevel) {
		boolean bOK = true;
		
		CL_LogSave.m_sCurrentFileSource1 = "...";
		CL_LogSave.m_sCurrentFileDestination1 = "...";
		
		CL_LogRestore.m_sCurrentFileSource1 = "...";
		CL_LogRestore.m_sCurrentFileDestination1 = "...";
		
		//
		// Base directory;
		//
		m_sBaseDirectory = _sBaseDirectory;
		// The trailing slash is needed for the substring offsets in addFile, e.g. "/data" becomes
		// "/data/".
		if (!m_sBaseDirectory.endsWith("/")) m_sBaseDirectory = m_sBaseDirectory + "/";
		
		try {
			m_sZipFile = _sPathZip;
			m_sPassword = _bb.getPassword();
			m_format = CL_ArchiveFormat.fromPath(_sPathZip);
			if (m_format == CL_ArchiveFormat.TAR_GZ) {
				taos = CL_TarGzArchiver.openForWrite(_sPathZip, m_sPassword, _iLevel);
			} else {
				zf = new ZipFile(_sPathZip);
				zipParameters = new ZipParameters();
				zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
				zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
				zipParameters.setEncryptFiles(true);
				zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
				// Encoding 0, 1 and 2 select 128, 192 and 256-bit AES; any other value sets no key
				// strength here.
				if (_bb.getEncoding() == 0) zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128);
				else if (_bb.getEncoding() == 1) zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_192);
				else if (_bb.getEncoding() == 2) zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
				zipParameters.setPassword(m_sPassword);
			}
			// _bForce only picks which translated label (84 or 120) titles the progress thread.
			if (_bForce) {
				m_ect = new CL_EvalZipCopySaveThread4(_controller,  _bb, CL_Translations.translateByID(84, CL_Application.m_sLang) + " : "+ _bb.getName());
			} else {
				m_ect = new CL_EvalZipCopySaveThread4(_controller,  _bb,  CL_Translations.translateByID(120, CL_Application.m_sLang) + " : "+ _bb.getName());
			}
			// The thread starts only after the writer opened; if opening throws, no new thread is
			// started.
			m_ect.startThread();
		} catch (Exception e) {
			CL_LogSave.write(0,">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			bOK = false;
		}
		
		return bOK;
	}
	
	
	
	/**
	 * Folder filters are not applied to in itself, only to its children. Putting the call before
	 * "&& bOK" makes every child get processed even after an earlier failure.
	 */
	public static boolean zipDirectoryAll(File in, boolean _bExcludes, String _sExcludes,  boolean _bIncludes, String _sIncludes,  boolean _bExcludesDossier, String _sExcludesDossier,  boolean _bIncludesDossier, String _sIncludesDossier) {
		boolean bOK = true;
		File[] childs = in.listFiles();
		if (childs != null) {
			for(int i=0;i<childs.length;i++) if (!childs[i].isHidden()) {
				bOK = zipDirectory(childs[i], _bExcludes,  _sExcludes,  _bIncludes,  _sIncludes, _bExcludesDossier,  _sExcludesDossier, _bIncludesDossier, _sIncludesDossier)  && bOK;
			}
		}
		return bOK;
	}
	
	
	
	
	public static boolean zipDirectory(File  in, boolean _bExcludes, String _sExcludes,  boolean _bIncludes, String _sIncludes, boolean _bExcludesDossier, String _sExcludesDossier,  boolean _bIncludesDossier, String _sIncludesDossier) {
		boolean bOK = true;
		if (in.isHidden()) return bOK;
		if (in.isDirectory()) {
			if (_bExcludesDossier) {
				String[] s = _sExcludesDossier.split(";");
				for(int i=0;i<s.length;i++) {
					// Folder names match case-insensitively and exactly; an excluded folder counts
					// as success.
					if (in.getName().toLowerCase().equals(s[i].toLowerCase())) {return true;}
				}
			}
			
			// The include list is checked again at every directory level, so with "src" listed,
			// "src/main" is skipped unless "main" is listed too.
			if (_bIncludesDossier) {
				boolean bIncludeDossier = false;
				String[] s = _sIncludesDossier.split(";");
				for(int i=0;i<s.length;i++) {
					if (in.getName().toLowerCase().equals(s[i].toLowerCase())) {
						bIncludeDossier = true;
					}
				}
				if (!bIncludeDossier) {
					return true;
				}
			}
			File[] childs = in.listFiles();
			if (childs != null) {
				for(int i=0;i<childs.length;i++) if (!childs[i].isHidden()) {
					bOK = zipDirectory(childs[i], _bExcludes,  _sExcludes,  _bIncludes,  _sIncludes,  _bExcludesDossier,  _sExcludesDossier, _bIncludesDossier, _sIncludesDossier)  && bOK;
				}
			}
		} else {
			bOK = addFile(in.getPath(), _bExcludes, _sExcludes, _bIncludes, _sIncludes)  && bOK;
			Thread.yield();
		}
		
		return bOK;
	}
	
	
	
	
	
	/**
	 * Adds only the direct files of in; subdirectories are ignored and no folder filters apply.
	 */
	public static boolean zipOneDirectoryAll(File in, boolean _bExcludes, String _sExcludes,  boolean _bIncludes, String _sIncludes, boolean _bExcludesDossier, String _sExcludesDossier,  boolean _bIncludesDossier, String _sIncludesDossier) {
		boolean bOK = true;
		File[] childs = in.listFiles();
		if (childs != null) {
			for(int i=0;i<childs.length;i++) if (!childs[i].isHidden()) {
				if (childs[i].isFile()) bOK = addFile(childs[i].getPath(), _bExcludes, _sExcludes, _bIncludes, _sIncludes)  && bOK;
			}
		}
		return bOK;
	}
	
	
	
	
	
	public static boolean addFile(String _sPath, boolean _bExcludes, String _sExcludes,  boolean _bIncludes, String _sIncludes) {
		boolean bOK = true;
		
		
		
		// A hidden file is skipped and reported as success, while a raised STOP flag reports
		// failure.
		if (new File(_sPath).isHidden()) return bOK;
		if (CL_SaveBackup4.STOP) return false;
		if (CL_RestoreBackupA4.STOP || CL_RestoreBackupB4.STOP) return false;
		
		// Filters are case-insensitive suffix matches, and an exclude match returns before the
		// include list is read.
		if (_bExcludes) {
			String[] s = _sExcludes.split(";");
			for(int i=0;i<s.length;i++) 
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) {
				return true;
			}
		}
		
		boolean bWrite = true;
		if (_bIncludes) {
			boolean bInclude = false;
			String[] s = _sIncludes.split(";");
			for(int i=0;i<s.length;i++) 
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) {
					bInclude = true;
				}
			bWrite = bInclude;
		}
		
		
		if (bWrite) {
			CL_LogSave.write(0, CL_Translations.translateByID(78, CL_Application.m_sLang) + " "+_sPath + " - " + CL_Octet.convert(new File(_sPath).length()+""), "[ZIPc] " + _sPath, "[TO] " + m_sZipFile, "");
			
			// Chemin source relatif settings
			String sRootFolderInZip;
			// Takes the folder part of _sPath after the base directory, keeping a leading slash.
			// With base "/data/" (parent "/") and path "/data/a/b.txt", substring(5, 8) gives
			// "/a/", so the tar entry is "/a/b.txt". When the base has no parent, such as "/", the
			// cut starts at its last slash instead.
			if (new File(m_sBaseDirectory).getParentFile() == null) {
				sRootFolderInZip = _sPath.substring(m_sBaseDirectory.lastIndexOf("/"), (_sPath.length() - new File(_sPath).getName().length()));
			} else {
				sRootFolderInZip = _sPath.substring(m_sBaseDirectory.length()-1 , (_sPath.length() - new File(_sPath).getName().length()));
			}
			
			// write entry in destination zip	
			bOK = writeEntry(_sPath, sRootFolderInZip, sRootFolderInZip + new File(_sPath).getName())  && bOK;
			
			// Counted even when writeEntry returned false.
			m_lCount++;
			
		}
		
		// Yielding after each file lets the progress thread and other work run during long
		// traversals.
		Thread.yield();
		return bOK;
	}
	
	
	/**
	 * Uses the same STOP and suffix filters as addFile but skips no hidden files and stores the
	 * file at the archive root under its bare name.
	 */
	public static boolean addOneFile(String _sPath, boolean _bExcludes, String _sExcludes,  boolean _bIncludes, String _sIncludes) {
		
		boolean bOK = true;
		if (CL_SaveBackup4.STOP) return false;
		if (CL_RestoreBackupA4.STOP || CL_RestoreBackupB4.STOP) return false;
		
		if (_bExcludes) {
			String[] s = _sExcludes.split(";");
			for(int i=0;i<s.length;i++) 
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) {
				return true;
			}
		}
		
		boolean bWrite = true;
		if (_bIncludes) {
			boolean bInclude = false;
			String[] s = _sIncludes.split(";");
			for(int i=0;i<s.length;i++) 
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) {
					bInclude = true;
				}
			bWrite = bInclude;
		}
		
		
		if (bWrite) {
			CL_LogSave.write(0, CL_Translations.translateByID(78, CL_Application.m_sLang) + " "+_sPath + " - " + CL_Octet.convert(new File(_sPath).length()+""), "[ZIPc] " + _sPath, "[TO] " + m_sZipFile, "");
			bOK = writeEntry(_sPath, "", new File(_sPath).getName())  && bOK;
			m_lCount++;
		}
		
		Thread.yield();
		return bOK;
	}
	
	/**
	 * The tar branch uses the full entry name, while the zip branch passes only the folder and
	 * lets zip4j append the file name. OutOfMemoryError is caught separately because it is not an
	 * Exception.
	 */
	private static boolean writeEntry(String _sPath, String _sRootFolderInZip, String _sTarGzEntryName) {
		boolean bOK = true;
		if (m_format == CL_ArchiveFormat.TAR_GZ) {
			try {
				CL_TarGzArchiver.writeEntry(taos, new File(_sPath), _sTarGzEntryName);
			} catch (Exception e) {
				CL_LogSave.write(0,">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
				bOK = false;
			} catch (OutOfMemoryError e) {
				CL_LogSave.write(0,">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
				bOK = false;
			}
			return bOK;
		}
		try {
			// zipParameters is shared by every file, so the root folder must be reset before each
			// add.
			zipParameters.setRootFolderInZip(_sRootFolderInZip);
			zf.addFile(new File(_sPath), zipParameters);
		} catch (Exception e) {
			CL_LogSave.write(0,">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			bOK = false;
		} catch (OutOfMemoryError e) {
			CL_LogSave.write(0,">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			bOK = false;
		}
		return bOK;
	}
	
	
	/**
	 * Stops the progress thread and closes the tar stream, which completes the tar.gz. Nulling
	 * taos makes a second call a no-op for that stream.
	 */
	public static boolean close() {
		boolean bOK = true;
		if (m_ect != null)
			m_ect.stopThread();
		if (taos != null) {
			try {taos.close();} catch(Exception e1) {bOK = false;}
			taos = null;
		}
		return bOK;
	}
	
	
	
	/**
	 * Clears only the counter; the writer and settings are replaced by the next initialize.
	 */
	public static void reset() {
		m_lCount = 0;
	}
	
	
	public static long getCount() {
		return m_lCount;
	}
	
}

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

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Writes files into a password protected archive (AES ZIP or TAR.GZ).
 */
public class CL_FileZipWithPassword1 {

	/** The zf. */
	private static ZipFile zf = null;
	
	/** The zip parameters. */
	private static ZipParameters zipParameters = null;
	
	/** The tar gz archive output stream. */
	private static TarArchiveOutputStream	taos = null;
	
	/** The m_l count. */
	public static long m_lCount = 0;
		
	/** The m_s base directory. */
	private static String m_sBaseDirectory = null;
	
	/** The m_s zip file. */
	private static String m_sZipFile = null;
	
	/** The m_s password. */
	private static String m_sPassword = null;
	
	/** The archive format used for @m_sZipFile. */
	private static CL_ArchiveFormat m_format = CL_ArchiveFormat.ZIP;
	
	/** The m_ect. */
	private static CL_EvalZipCopySaveThread1 m_ect = null;
		
	/**
	 * Initialize.
	 *
	 * @param _controller the _controller
	 * @param _bb the _bb
	 * @param _bForce the _b force
	 * @param _sPathZip the _s path zip
	 * @param _sBaseDirectory the _s base directory
	 * @param _iLevel the _i level
	 */
	public static boolean initialize(
		CL_Controller _controller,
		CL_BeanBackup _bb,
		boolean _bForce,
		String _sPathZip,
		String _sBaseDirectory,
		int _iLevel
	) {

		boolean bOK = true;

		// The placeholders clear the current file shown for both save and restore.
		CL_LogSave.m_sCurrentFileSource1 = "...";
		CL_LogSave.m_sCurrentFileDestination1 = "...";
		CL_LogRestore.m_sCurrentFileSource1 = "...";
		CL_LogRestore.m_sCurrentFileDestination1 = "...";

		m_sBaseDirectory = _sBaseDirectory;
		// The trailing slash is required by the length - 1 and lastIndexOf arithmetic in addFile.
		if (!m_sBaseDirectory.endsWith("/")) {
			m_sBaseDirectory += "/";
		}

		try {
			// Make the archive (ZIP or TAR.GZ)
			m_sZipFile = _sPathZip;
			m_sPassword = _bb.getPassword();
			// The path decides the format. Only the matching one of zf or taos is set up and used
			// afterwards.
			m_format = CL_ArchiveFormat.fromPath(_sPathZip);
			if (m_format == CL_ArchiveFormat.TAR_GZ) {
				// The level applies only to TAR.GZ. ZIP always uses normal deflate.
				taos = CL_TarGzArchiver.openForWrite(_sPathZip, m_sPassword, _iLevel);
			} else {
				zf = new ZipFile(_sPathZip);
				zipParameters = new ZipParameters();
				zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
				zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
				// Set the encryption flag to true
				zipParameters.setEncryptFiles(true);
				// Set the encryption method to AES Zip Encryption
				zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
				// AES_STRENGTH_128 = 1
				// AES_STRENGTH_192 = 2
				// AES_STRENGTH_256 = 3
				if (_bb.getEncoding() == 0) {
					// An encoding value other than 0, 1 or 2 sets no key strength here.
					zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128);
				} else if (_bb.getEncoding() == 1) {
					zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_192);
				} else if (_bb.getEncoding() == 2) {
					zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
				}
				// Set password
				zipParameters.setPassword(m_sPassword);
			}
			// _bForce only changes the translated title of the progress thread.
			if (_bForce) {
				m_ect = new CL_EvalZipCopySaveThread1(		
						_controller,
						_bb,
						CL_Translations.translateByID(84, CL_Application.m_sLang) + " : " + _bb.getName()
						);
			} else {
				m_ect = new CL_EvalZipCopySaveThread1(
						_controller,
						_bb,
						CL_Translations.translateByID(120, CL_Application.m_sLang) + " : " + _bb.getName()
						);
			}
			m_ect.startThread();
		} catch (Exception e) {
			// Any setup failure is logged and reported as false. The thread is then not started by
			// this call.
			CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			bOK = false;
		}
		return bOK;
	}

	/**
	 * Zip directory all.
	 *
	 * @param in the in
	 * @param _bExcludes the _bExcludes
	 * @param _sExcludes the _sExcludes
	 * @param _bIncludes the _bIncludes
	 * @param _sIncludes the _sIncludes
	 * @param _bExcludesDossier the _b excludes dossier
	 * @param _sExcludesDossier the _s excludes dossier
	 * @param _bIncludesDossier the _b includes dossier
	 * @param _sIncludesDossier the _s includes dossier
	 */
	public static boolean zipDirectoryAll(
		final File 	in,
		boolean _bExcludes,
		String _sExcludes,
		boolean _bIncludes,
		String _sIncludes,
		boolean _bExcludesDossier,
		String _sExcludesDossier,
		boolean _bIncludesDossier,
		String _sIncludesDossier
	) {
		
		boolean bOK = true;
		// listFiles gives null for a non-directory or an I/O error; that counts as success.
		File[] childs = in.listFiles();

		if (childs != null)			
			for (int i=0; i < childs.length; i++) {
				// The call sits left of "&& bOK", so one failure never short-circuits later
				// siblings. Every child is still tried.
				if (!childs[i].isHidden())
					bOK = zipDirectory(childs[i],_bExcludes,_sExcludes,_bIncludes,_sIncludes,_bExcludesDossier,_sExcludesDossier,_bIncludesDossier,_sIncludesDossier) && bOK;
			}
		else
			return bOK;

		return bOK;

	}

	/**
	 * Zip directory.
	 *
	 * @param in the in
	 * @param _bExcludes the _bExcludes
	 * @param _sExcludes the _sExcludes
	 * @param _bIncludes the _bIncludes
	 * @param _sIncludes the _sIncludes
	 * @param _bExcludesDossier the _b excludes dossier
	 * @param _sExcludesDossier the _s excludes dossier
	 * @param _bIncludesDossier the _b includes dossier
	 * @param _sIncludesDossier the _s includes dossier
	 */
	public static boolean zipDirectory(
		File in,
		boolean _bExcludes,
		String _sExcludes,
		boolean _bIncludes,
		String _sIncludes,
		boolean _bExcludesDossier,
		String _sExcludesDossier,
		boolean _bIncludesDossier,
		String _sIncludesDossier
	) {    	

		boolean bOK = true;

		// Test si le fichier est cache
		if (in.isHidden()) return bOK;

		// Exclusion dossier
		String[] s;
		// Folder filters match the whole folder name, case-insensitively. A skipped folder counts
		// as success.
		if (in.isDirectory()) {

			// Exclude
			if (_bExcludesDossier) {
				s = _sExcludesDossier.split(";");
				for (int i=0;i<s.length;i++) {
					if (in.getName().toLowerCase().equals(s[i].toLowerCase())) {
						return true;
					}
				}
			}

			// Include
			if (_bIncludesDossier) {
				boolean bIncludeDossier = false;
				s = _sIncludesDossier.split(";");
				for (int i=0;i<s.length;i++) {
					if (in.getName().toLowerCase().equals(s[i].toLowerCase())) {
						bIncludeDossier = true;
					}
				}
				// When the include list is active, an unlisted folder is dropped with all its
				// subfolders, even listed ones below it.
				if (!bIncludeDossier) return true;
			}

		}

		if (in.isDirectory()) {
			File[] childs = in.listFiles();

			if (childs != null)			
				for (int i=0; i < childs.length; i++) {
					// Same ordering as above: a failed child does not stop the remaining siblings.
					if (!childs[i].isHidden())
						bOK = zipDirectory(childs[i],_bExcludes,_sExcludes,_bIncludes,_sIncludes,_bExcludesDossier,_sExcludesDossier,_bIncludesDossier,_sIncludesDossier) && bOK;
				}
			else
				return bOK;
		} else {
			// Keep the call before "&& bOK" so the file is written even after an earlier failure.
			bOK = addFile(in.getPath(),_bExcludes,_sExcludes,_bIncludes,_sIncludes) && bOK;

			// Give resources CPU a chance
			Thread.yield();
		}

		return bOK;
	}
	
	/**
	 * Zip one directory and all files at the first level of it.
	 *
	 * @param in the in
	 * @param _bExcludes the _bExcludes
	 * @param _sExcludes the _sExcludes
	 * @param _bIncludes the _bIncludes
	 * @param _sIncludes the _sIncludes
	 * @param _bExcludesDossier the _b excludes dossier
	 * @param _sExcludesDossier the _s excludes dossier
	 * @param _bIncludesDossier the _b includes dossier
	 * @param _sIncludesDossier the _s includes dossier
	 */
	public static boolean zipOneDirectoryAll(
		File 	in,
		boolean _bExcludes,
		String _sExcludes,
		boolean _bIncludes,
		String _sIncludes,
		boolean _bExcludesDossier,
		String _sExcludesDossier,
		boolean _bIncludesDossier,
		String _sIncludesDossier
	) {    	

		boolean bOK = true;
		File[] childs = in.listFiles();

		if (childs != null)			
			for (int i=0; i < childs.length; i++) {
				// Only plain files at the first level are added. Subfolders and the folder filters
				// are not used.
				if (!childs[i].isHidden() && childs[i].isFile())
					bOK = addFile(childs[i].getPath(),_bExcludes,_sExcludes,_bIncludes,_sIncludes) && bOK;
			}
		else
			return bOK;

		return bOK;

	}

	/**
	 * Adds the file.
	 *
	 * @param _sPath the _s path
	 * @param _bExcludes the _bExcludes
	 * @param _sExcludes the _sExcludes
	 * @param _bIncludes the _bIncludes
	 * @param _sIncludes the _sIncludes
	 */
	public static boolean addFile(
		String _sPath,
		boolean _bExcludes,
		String _sExcludes,
		boolean _bIncludes,
		String _sIncludes
	) {

		boolean bOK = true;

		// Test si le fichier est cache
		if (new File(_sPath).isHidden()) return bOK;

		// Arret ?
		if (CL_SaveBackup1.STOP) return false;
		// Any stop flag fails this file. Callers keep looping, but each further file returns false
		// at once.
		if (CL_RestoreBackupA1.STOP) return false;
		if (CL_RestoreBackupB1.STOP) return false;

		String[] s;

		// Exclude
		if (_bExcludes) {
			// Exclusion runs first, so a path matching both lists is left out. Items match as path
			// suffixes, ignoring case.
			s = _sExcludes.split(";");
			for (int i=0;i<s.length;i++) {
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) {
					return true;
				}
			}
		}

		// Include
		boolean bWrite = true;
		if (_bIncludes) {
			boolean bInclude = false;
			s = _sIncludes.split(";");
			for (int i=0;i<s.length;i++) {
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) {
					bInclude = true;
				}
			}
			// With includes on, only paths ending in a listed suffix are written.
			bWrite = bInclude;
		}

		if (bWrite) {

			// LOG
			CL_LogSave.write(
					0,
					CL_Translations.translateByID(78, CL_Application.m_sLang) + " " + _sPath + " - " +
					CL_Octet.convert(new File(_sPath).length() + ""),
					"[ZIPc] " + _sPath,
					"[TO] " + m_sZipFile,
					""
			);

			String sRootFolderInZip;
			if (new File(m_sBaseDirectory).getParentFile() == null) {
				// With no parent, the folder is cut from the last "/" of the base directory
				// instead of its full length.
				sRootFolderInZip = _sPath.substring( m_sBaseDirectory.lastIndexOf("/"), _sPath.length() - (new File( _sPath ).getName()).length() );
			} else {
				// The base directory always ends in "/", so starting at length - 1 keeps that
				// slash. For example, base "/home/u/docs/" (13 chars) and file
				// "/home/u/docs/a/b.txt" give substring(12, 15) = "/a/". A file directly in the
				// base gives "/".
				sRootFolderInZip = _sPath.substring( m_sBaseDirectory.length() - 1, _sPath.length() - (new File( _sPath ).getName()).length() );
			}
			// The TAR.GZ entry name is the folder plus the file name, for example "/a/b.txt". ZIP
			// gets the folder and file separately.
			bOK = writeEntry(_sPath, sRootFolderInZip, sRootFolderInZip + new File( _sPath ).getName()) && bOK;

			// This counts every file handed to writeEntry, including ones whose write failed.
			// Filtered files are not counted.
			m_lCount++;

		}

		// Give resources CPU a chance
		Thread.yield();

		return bOK;

	}
	
	/**
	 * Add only one file, with no sub-folders.
	 *
	 * @param _sPath the _s path
	 * @param _bExcludes the _bExcludes
	 * @param _sExcludes the _sExcludes
	 * @param _bIncludes the _bIncludes
	 * @param _sIncludes the _sIncludes
	 */
	public static boolean addOneFile(
			String _sPath,
			boolean _bExcludes,
			String _sExcludes,
			boolean _bIncludes,
			String _sIncludes
		) {

			// Unlike addFile, hidden files are not skipped here.
			boolean bOK = true;

			// Arret ?
			if (CL_SaveBackup1.STOP) return false;
			if (CL_RestoreBackupA1.STOP) return false;
			if (CL_RestoreBackupB1.STOP) return false;

			String[] s;

			// Exclude
			if (_bExcludes) {
				s = _sExcludes.split(";");
				for (int i=0;i<s.length;i++) {
					if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) {
						return true;
					}
				}
			}

			// Include
			boolean bWrite = true;
			if (_bIncludes) {
				boolean bInclude = false;
				s = _sIncludes.split(";");
				for (int i=0;i<s.length;i++) {
					if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) {
						bInclude = true;
					}
				}
				bWrite = bInclude;
			}

			if (bWrite) {

				// LOG
				CL_LogSave.write(
						0,
						CL_Translations.translateByID(78, CL_Application.m_sLang) + " " + _sPath + " - " +
						CL_Octet.convert(new File(_sPath).length() + ""),
						"[ZIPc] " + _sPath,
						"[TO] " + m_sZipFile,
						""
				);

				// The file goes to the archive root with only its bare name, whatever folder it
				// came from.
				bOK = writeEntry(_sPath, "", new File( _sPath ).getName()) && bOK;

				m_lCount++;

			}

			// Give resources CPU a chance
			Thread.yield();

			return bOK;

	}

	/**
	 * Writes a file entry into either @zf (ZIP) or @taos (TAR.GZ),
	 * based on the active archive format.
	 */
	private static boolean writeEntry(
		String _sPath,
		String _sRootFolderInZip,
		String _sTarGzEntryName
	) {

		boolean bOK = true;

		if (m_format == CL_ArchiveFormat.TAR_GZ) {
			try {
				CL_TarGzArchiver.writeEntry(taos, new File( _sPath ), _sTarGzEntryName);
			} catch (Exception e) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
				bOK = false;
			} catch (OutOfMemoryError e) {
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
				bOK = false;
			}
			return bOK;
		}

		try {
			// The parameters object is shared by all entries, so the root folder must be set
			// before every add.
			zipParameters.setRootFolderInZip( _sRootFolderInZip );
			zf.addFile( new File( _sPath ), zipParameters );
		} catch (Exception e) {
			CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			bOK = false;
		} catch (OutOfMemoryError e) {
			CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			bOK = false;
		} 
		return bOK;
	}
	
	/**
	 * Close.
	 */
	public static boolean close() {

		boolean bOK = true;

		if (m_ect != null)
			m_ect.stopThread();

		// Only the TAR.GZ stream is held open here. It is nulled so a second close does nothing.
		if (taos != null) {
			try {
				taos.close();
			} catch (Exception e1) {
				bOK = false;
			}
			taos = null;
		}

		return bOK;

	}
	
	/**
	 * Reset.
	 */
	public static void reset() {
		// Only the counter is cleared. Archive, format and password stay until the next
		// initialize.
		m_lCount = 0;
	}
	
	/**
	 * Gets the count.
	 *
	 * @return the count
	 */
	public static long getCount() {
		return m_lCount;
	}

	
}

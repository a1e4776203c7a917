/*
 * Builds one password-protected archive from files on disk: an AES-encrypted ZIP through zip4j, or
 * a tar.gz through CL_TarGzArchiver, depending on the archive path. All state is static, so
 * initialize must run first to set the base directory, target, password and format, and to start a
 * progress thread. The directory walkers and the two add methods then filter each file by
 * semicolon-separated suffix and folder-name lists, and pass every kept file to writeEntry. close
 * stops the thread and closes the tar stream; m_lCount tallies entries until reset.
 */
package Eval;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Logs.CL_LogRestore;
import Logs.CL_LogSave;

import Restore.CL_RestoreBackupA2;
import Restore.CL_RestoreBackupB2;

import Save.CL_SaveBackup2;

import Util.CL_ArchiveFormat;
import Util.CL_Octet;
import Util.CL_TarGzArchiver;

import java.io.File;

public class CL_FileZipWithPassword2
{
	/**
	 * Only the ZIP path uses zf and zipParameters; only the TAR_GZ path uses taos.
	 */
	private static net.lingala.zip4j.core.ZipFile zf = null;
	private static net.lingala.zip4j.model.ZipParameters zipParameters = null;
	private static org.apache.commons.compress.archivers.tar.TarArchiveOutputStream taos = null;
	
	/**
	 * Goes up once for every file that passed the filters and reached writeEntry, even if that
	 * write failed.
	 */
	public static long m_lCount = 0;
	
	/**
	 * Ends with "/" after initialize, so the offsets in addFile can cut the archive-relative
	 * folder out of each full path.
	 */
	private static String m_sBaseDirectory = null;
	private static String m_sZipFile = null;
	private static String m_sPassword = null;
	private static CL_ArchiveFormat m_format = CL_ArchiveFormat.ZIP;
	/**
	 * Progress thread started in initialize and stopped in close.
	 */
	private static CL_EvalZipCopySaveThread2 m_ect = null;
	
	public static boolean initialize(CL_Controller _controller, CL_BeanBackup _bb, boolean _bForce, String _sPathZip, String _sBaseDirectory, int _iLevel)
	{
		boolean bOK = true;
		
		// Clears the current-file labels of both the save log and the restore log before a new
		// run.
		CL_LogSave.m_sCurrentFileSource1 = "...";
		CL_LogSave.m_sCurrentFileDestination1 = "...";
		
		CL_LogRestore.m_sCurrentFileSource1 = "...";
		CL_LogRestore.m_sCurrentFileDestination1 = "...";
		
		m_sBaseDirectory = _sBaseDirectory;
		
		// For example, "/home/u/docs" becomes "/home/u/docs/".
		if (!m_sBaseDirectory.endsWith("/") == true)
			m_sBaseDirectory = m_sBaseDirectory + "/";
		
		try
		{
			m_sZipFile = _sPathZip;
			
			m_sPassword = _bb.getPassword();
			m_format = CL_ArchiveFormat.fromPath(_sPathZip);
			if (m_format == CL_ArchiveFormat.TAR_GZ)
			{
				// Only the tar.gz stream receives _iLevel; the ZIP branch always uses the normal
				// deflate level.
				taos = CL_TarGzArchiver.openForWrite(_sPathZip, m_sPassword, _iLevel);
			}
			else
			{
				zf = new net.lingala.zip4j.core.ZipFile(_sPathZip);

				zipParameters = new net.lingala.zip4j.model.ZipParameters();
				zipParameters.setCompressionMethod(net.lingala.zip4j.util.Zip4jConstants.COMP_DEFLATE);
				zipParameters.setCompressionLevel(net.lingala.zip4j.util.Zip4jConstants.DEFLATE_LEVEL_NORMAL);
				zipParameters.setEncryptFiles(true);
				zipParameters.setEncryptionMethod(net.lingala.zip4j.util.Zip4jConstants.ENC_METHOD_AES);
				
				// Encoding 0, 1 and 2 select AES-128, AES-192 and AES-256. Any other value leaves
				// ZipParameters' own default key strength.
				if (_bb.getEncoding() == 0)
				{
					zipParameters.setAesKeyStrength(net.lingala.zip4j.util.Zip4jConstants.AES_STRENGTH_128);
				}
				else if (_bb.getEncoding() == 1)
				{
					zipParameters.setAesKeyStrength(net.lingala.zip4j.util.Zip4jConstants.AES_STRENGTH_192);
				}
				else if (_bb.getEncoding() == 2)
				{
					zipParameters.setAesKeyStrength(net.lingala.zip4j.util.Zip4jConstants.AES_STRENGTH_256);
				}
				
				zipParameters.setPassword(m_sPassword);
			}
			
			// The thread label uses translation 84 when _bForce is set and 120 otherwise, followed
			// by the backup name.
			if (_bForce == true)
				m_ect = new CL_EvalZipCopySaveThread2(_controller, _bb, CL_Translations.translateByID(84, CL_Application.m_sLang) + " : " + _bb.getName());
			else
				m_ect = new CL_EvalZipCopySaveThread2(_controller, _bb, CL_Translations.translateByID(120, CL_Application.m_sLang) + " : " + _bb.getName());
			m_ect.startThread();
		}
		catch (Exception e)
		{
			// Any failure while opening the archive or starting the thread is logged and reported
			// as false.
			CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			
			bOK = false;
		}
		
		return bOK;
	}
	
	
	public static boolean zipDirectoryAll(File in, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes, boolean _bExcludesDossier, String _sExcludesDossier, boolean _bIncludesDossier, String _sIncludesDossier)
	{
		boolean bOK = true;
		
		File[] childs = in.listFiles();
		
		if (childs == null)
			return bOK;
			
		for (int i = 0; i < childs.length; i++)
		{
			// zipDirectory is evaluated before "&& bOK", so later children are still archived
			// after an earlier failure. The folder filters are never tested against the root
			// itself.
			if (childs[i].isHidden() == false)
				bOK = zipDirectory(childs[i], _bExcludes, _sExcludes, _bIncludes, _sIncludes, _bExcludesDossier, _sExcludesDossier, _bIncludesDossier, _sIncludesDossier) && bOK;
		}
			
		return bOK;
	}
	
	public static boolean zipDirectory(File in, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes, boolean _bExcludesDossier, String _sExcludesDossier, boolean _bIncludesDossier, String _sIncludesDossier)
	{
		boolean bOK = true;
		
		if (in.isHidden() == true)
			return bOK;
		
		if (in.isDirectory() == true)
		{
			// Folder names are compared whole and case-insensitively. A skipped folder counts as
			// success.
			if (_bExcludesDossier == true)
			{
				String s[] = _sExcludesDossier.split(";");
				for (int i = 0; i < s.length; i++)
				{
					if (in.getName().toLowerCase().equals(s[i].toLowerCase()) == true)
					{
						return true;
					}
				}
			}
			
			// The include list is checked at every depth. With "src" listed, the folder "src/main"
			// is still skipped because its own name "main" is not in the list.
			if (_bIncludesDossier == true)
			{
				boolean bIncludeDossier = false;
				
				String s[] = _sIncludesDossier.split(";");
				for (int i = 0; i < s.length; i++)
				{
					if (in.getName().toLowerCase().equals(s[i].toLowerCase()) == true)
					{
						bIncludeDossier = true;
						break;
					}
				}
				
				if (bIncludeDossier == false)
				{
					return true;
				}
			}
			
			File[] childs = in.listFiles();
			
			if (childs == null)
				return bOK;
				
			for (int i = 0; i < childs.length; i++)
			{
				if (childs[i].isHidden() == false)
					bOK = zipDirectory(childs[i], _bExcludes, _sExcludes, _bIncludes, _sIncludes, _bExcludesDossier, _sExcludesDossier, _bIncludesDossier, _sIncludesDossier) && bOK;
			}
		} 
		
		else
		{
			bOK = addFile(in.getPath(), _bExcludes, _sExcludes, _bIncludes, _sIncludes) && bOK;
			
			// Yields between files to give other threads, such as the progress thread, a chance to
			// run.
			Thread.yield();
		}
		
		return bOK;
	}
	
	/**
	 * Adds only the regular files directly inside in; subfolders and the folder filters are
	 * ignored.
	 */
	public static boolean zipOneDirectoryAll(File in, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes, boolean _bExcludesDossier, String _sExcludesDossier, boolean _bIncludesDossier, String _sIncludesDossier)
	{
		boolean bOK = true;
		
		File[] childs = in.listFiles();
		
		if (childs == null)
			return bOK;
			
		for (int i = 0; i < childs.length; i++)
		{
			if (childs[i].isHidden() == false && childs[i].isFile() == true)
				bOK = addFile(childs[i].getPath(), _bExcludes, _sExcludes, _bIncludes, _sIncludes) && bOK;
		}
			
		return bOK;
	}
	
	public static boolean addFile(String _sPath, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes)
	{
		boolean bOK = true;
		
		if (new File(_sPath).isHidden() == true)
			return bOK;
		
		// The stop flags are read before each file, so an abort request ends the walk with false.
		if (CL_SaveBackup2.STOP == true)
			return false;
		if (CL_RestoreBackupA2.STOP == true || CL_RestoreBackupB2.STOP == true)
			return false;
		
		// Matches by case-insensitive suffix: ".tmp" excludes "a.TMP". An empty segment, as in
		// "a;;b", matches every path.
		if (_bExcludes == true)
		{
			String s[] = _sExcludes.split(";");
			for (int i = 0; i < s.length; i++)
			{
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase()) == true)
				{
					return true;
				}
			}
		}
		
		boolean bWrite = true;
		// When includes are on, a file is written only if its path ends with one of the listed
		// suffixes.
		if (_bIncludes == true)
		{
			bWrite = false;
			
			String s[] = _sIncludes.split(";");
			for (int i = 0; i < s.length; i++)
			{
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase()) == true)
				{
					bWrite = true;
				}
			}
		}
		
		if (bWrite == true)
		{
			CL_LogSave.write(0, CL_Translations.translateByID(78, CL_Application.m_sLang) + " " + _sPath + " - " + CL_Octet.convert("" + new File(_sPath).length()), "[ZIPc] " + _sPath, "[TO] " + m_sZipFile, "");
			
			String sRootFolderInZip;
			// A null parent means the base is a filesystem root such as "/". Then the cut starts
			// at the base's last "/": base "/" and path "/x/y.txt" give "/x/".
			if (new File(m_sBaseDirectory).getParentFile() == null)
				sRootFolderInZip = _sPath.substring(m_sBaseDirectory.lastIndexOf("/"), _sPath.length()-new File(_sPath).getName().length());
			else
				sRootFolderInZip = _sPath.substring(m_sBaseDirectory.length()-1, _sPath.length()-new File(_sPath).getName().length());
			
			// The tar entry name is that folder plus the file name, for example "/a/b.txt".
			String sTarGzEntryName = sRootFolderInZip + new File(_sPath).getName();
			bOK = writeEntry(_sPath, sRootFolderInZip, sTarGzEntryName) && bOK;
			
			m_lCount++;
		}
			
		Thread.yield();

		return bOK;
	}
	
	/**
	 * Unlike addFile, this skips the hidden-file test and puts the file at the archive root under
	 * its bare name.
	 */
	public static boolean addOneFile(String _sPath, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes)
	{
		boolean bOK = true;
		
		if (CL_SaveBackup2.STOP == true)
			return false;
		if (CL_RestoreBackupA2.STOP == true || CL_RestoreBackupB2.STOP == true)
			return false;
		
		if (_bExcludes == true)
		{
			String s[] = _sExcludes.split(";");
			for (int i = 0; i < s.length; i++)
			{
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase()) == true)
				{
					return true;
				}
			}
		}
		
		boolean bWrite = true;
		if (_bIncludes == true)
		{
			bWrite = false;
			
			String s[] = _sIncludes.split(";");
			for (int i = 0; i < s.length; i++)
			{
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase()) == true)
				{
					bWrite = true;
				}
			}
		}
		
		if (bWrite == true)
		{
			CL_LogSave.write(0, CL_Translations.translateByID(78, CL_Application.m_sLang) + " " + _sPath + " - " + CL_Octet.convert("" + new File(_sPath).length()), "[ZIPc] " + _sPath, "[TO] " + m_sZipFile, "");
				
			bOK = writeEntry(_sPath, "", new File(_sPath).getName()) && bOK;
			
			m_lCount++;
		}
			
		Thread.yield();

		return bOK;
	}
	
	/**
	 * Catching OutOfMemoryError as well means a file too large to process fails only its own
	 * entry, not the whole run.
	 */
	private static boolean writeEntry(String _sPath, String _sRootFolderInZip, String _sTarGzEntryName)
	{
		boolean bOK = true;
		
		if (m_format == CL_ArchiveFormat.TAR_GZ)
		{
			try
			{
				CL_TarGzArchiver.writeEntry(taos, new File(_sPath), _sTarGzEntryName);
			}
			catch (Exception e)
			{
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
				
				bOK = false;
			}
			catch (OutOfMemoryError e)
			{
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
				
				bOK = false;
			}
			
			return bOK;
		}
		
		try
		{
			// zipParameters is shared, so the root folder must be set again before every add.
			zipParameters.setRootFolderInZip(_sRootFolderInZip);
			zf.addFile(new File(_sPath), zipParameters);
		}
		catch (Exception e)
		{
			CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			
			bOK = false;
		}
		catch (OutOfMemoryError e)
		{
			CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			
			bOK = false;
		}
		
		return bOK;
	}
	
	public static boolean close()
	{
		boolean bOK = true;
		
		// taos is set to null after closing, so a second call to close skips the stream. A failed
		// close returns false.
		if (m_ect != null)
			m_ect.stopThread();
		
		if (taos != null)
		{
			try
			{
				taos.close();
			}
			catch (Exception e1)
			{
				bOK = false;
			}
			taos = null;
		}
		
		return bOK;
	}
	
	public static void reset()
	{
		// Clears only the counter; the archive and format state stay as set by the last
		// initialize.
		m_lCount = 0;
	}
	
	public static long getCount()
	{
		return m_lCount;
	}
	
}

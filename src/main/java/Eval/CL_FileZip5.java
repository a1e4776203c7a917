/*
 * Writes files into one archive, either ZIP or tar.gz, chosen from the archive path, and keeps all
 * its state in static fields, so only one archive can be open at a time. The order of calls is
 * initialize, then the zip or add methods, then close. initialize opens the output stream and
 * starts a progress thread. The directory walkers filter hidden entries and folders, and addFile
 * and addOneFile filter by file suffix before passing each file to writeEntry, which streams it
 * into the open archive. The STOP flags of the save and restore classes abort work between files
 * and during copying.
 */
package Eval;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Logs.CL_LogRestore;
import Logs.CL_LogSave;

import Restore.CL_RestoreBackupA5;
import Restore.CL_RestoreBackupB5;

import Save.CL_SaveBackup5;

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

public class CL_FileZip5 
{
	/**
	 * zos and fos are set only for ZIP output and taos only for tar.gz, so writeEntry and close
	 * must check which one is open.
	 */
	private static ZipOutputStream 			zos 		= null;
	private static FileOutputStream			fos			= null;
	//---
	private static TarArchiveOutputStream	taos		= null;
	//---
	public static long 						m_lCount 	= 0;
	/**
	 * After initialize this always ends with "/", and addFile cuts entry names relative to it.
	 */
	private static String 					m_sBaseDirectory = null;
	private static String					m_sZipFile	= null;
	private static CL_ArchiveFormat			m_format	= CL_ArchiveFormat.ZIP;
	/**
	 * Started at the end of initialize and stopped first in close.
	 */
	private static CL_EvalZipCopySaveThread5 			m_ect		= null;
	//----------------------------------------------------
	public static boolean initialize(CL_Controller _controller, CL_BeanBackup _bb, boolean _bForce, String _sPathZip, String _sBaseDirectory, int _iLevel)
	//----------------------------------------------------
	{
		boolean bOK = true;
		//---
		CL_LogSave.m_sCurrentFileSource1 			= "...";
		CL_LogSave.m_sCurrentFileDestination1 		= "...";
		CL_LogRestore.m_sCurrentFileSource1 	= "...";
		CL_LogRestore.m_sCurrentFileDestination1 = "...";
		//---
		m_sBaseDirectory = _sBaseDirectory;
		// The trailing slash makes the entry-name substring in addFile start at a separator: base
		// "/home/u/docs" becomes "/home/u/docs/" (length 13), so path "/home/u/docs/a.txt" gives
		// entry "/a.txt" from index 12.
		if (m_sBaseDirectory.endsWith("/") == false)
		{
			m_sBaseDirectory += "/";
		}
		// Any failure here, such as an unwritable path, is logged and makes the method return
		// false; close() still releases whatever stream was already opened.
		try
		{
			m_sZipFile = _sPathZip;
			m_format = CL_ArchiveFormat.fromPath(_sPathZip);
			if (m_format == CL_ArchiveFormat.TAR_GZ)
			{
				taos	= CL_TarGzArchiver.openForWrite(_sPathZip, null, _iLevel);
			}
			else
			{
				fos		= new FileOutputStream(_sPathZip);
				zos		= new ZipOutputStream(fos);
				zos.setMethod(ZipOutputStream.DEFLATED);
				// Levels 0, 1 and 2 map to none, fastest and best; any other value keeps the
				// ZipOutputStream default level.
				if (_iLevel == 0)
				{
					zos.setLevel(Deflater.NO_COMPRESSION);
				}
				else if (_iLevel == 1)
				{
					zos.setLevel(Deflater.BEST_SPEED);
				}
				else if (_iLevel == 2)
				{
					zos.setLevel(Deflater.BEST_COMPRESSION);
				}
			}
			// thread
			if (_bForce)
			{
				m_ect = new CL_EvalZipCopySaveThread5(_controller, _bb, CL_Translations.translateByID(84, CL_Application.m_sLang) + " : " + _bb.getName());
			}
			else
			{
				m_ect = new CL_EvalZipCopySaveThread5(_controller, _bb, CL_Translations.translateByID(120, CL_Application.m_sLang) + " : " + _bb.getName());
			}
			m_ect.startThread();
		}
		catch (Exception e)
		{
			CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			bOK = false;
		}
		return bOK;
	}
	//----------------------------------------------------
	// list les repertoires de premier niv
	//----------------------------------------------------
	public static boolean zipDirectoryAll(File in, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes, boolean _bExcludesDossier, String _sExcludesDossier, boolean _bIncludesDossier, String _sIncludesDossier)
	//----------------------------------------------------
	{
		boolean	bOK = true;
		// Only the children of the given directory are walked, not the directory itself; a null
		// listing (unreadable or not a directory) returns true.
		File[] childs = in.listFiles();
		if (childs != null)
		{
			for (int i=0;i<childs.length;i++)
			{
				// The call comes before && bOK so that one failed child does not short-circuit the
				// remaining children, while any failure still makes the result false.
				bOK = zipDirectory(childs[i], _bExcludes, _sExcludes, _bIncludes, _sIncludes, _bExcludesDossier, _sExcludesDossier, _bIncludesDossier, _sIncludesDossier) && bOK;
			}
		}
		return bOK;
	}
	//----------------------------------------------------
	public static boolean zipDirectory(File in, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes, boolean _bExcludesDossier, String _sExcludesDossier, boolean _bIncludesDossier, String _sIncludesDossier)
	//----------------------------------------------------
	{
		boolean	bOK = true;
		// repertoires cache, masque
		if (in.isHidden())
		{
			return bOK;
		}
		//---
		if (in.isDirectory())
		{
			if (_bExcludesDossier)
			{
				// The folder exclude list is semicolon-separated and matches the folder name
				// exactly, ignoring case; a match skips the whole subtree and returns true.
				String[] s = _sExcludesDossier.split(";");
				for (int i=0;i<s.length;i++)
				{
					if (in.getName().toLowerCase().equals(s[i].toLowerCase()))
					{
						return true;
					}
				}
			}
			// When folder includes are set, every directory at every depth must match a listed
			// name, so nested subfolders must be listed too or they are not walked.
			if (_bIncludesDossier)
			{
				boolean bIncludeDossier = false;
				String[] s = _sIncludesDossier.split(";");
				for (int i=0;i<s.length;i++)
				{
					if (in.getName().toLowerCase().equals(s[i].toLowerCase()))
					{
						bIncludeDossier = true;
					}
				}
				if (bIncludeDossier == false)
				{
					return true;
				}
			}
			//---
			File[] childs = in.listFiles();
			if (childs != null)
			{
				for (int i=0;i<childs.length;i++)
				{
					if (childs[i].isHidden() == false)
					{
						bOK = zipDirectory(childs[i], _bExcludes, _sExcludes, _bIncludes, _sIncludes, _bExcludesDossier, _sExcludesDossier, _bIncludesDossier, _sIncludesDossier) && bOK;
					}
				}
			}
		}
		else
		{
			// Files reach addFile with their full path, which must begin with the base directory
			// for the entry name to be correct.
			bOK = addFile(in.getPath(), _bExcludes, _sExcludes, _bIncludes, _sIncludes) && bOK;
			Thread.yield();
		}
		return bOK;
	}
	//----------------------------------------------------
	public static boolean zipOneDirectoryAll(File in, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes, boolean _bExcludesDossier, String _sExcludesDossier, boolean _bIncludesDossier, String _sIncludesDossier)
	//----------------------------------------------------
	{
		boolean	bOK = true;
		// Only the direct, non-hidden files of the directory are added; subdirectories are
		// ignored.
		File[] childs = in.listFiles();
		if (childs != null)
		{
			for (int i=0;i<childs.length;i++)
			{
				if (childs[i].isHidden() == false)
				{
					if (childs[i].isFile())
					{
						bOK = addFile(childs[i].getPath(), _bExcludes, _sExcludes, _bIncludes, _sIncludes) && bOK;
					}
				}
			}
		}
		return bOK;
	}
	//----------------------------------------------------
	public static boolean addFile(String _sPath, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes)
	//----------------------------------------------------
	{
		boolean bOK = true;
		// masque
		if (new File(_sPath).isHidden())
		{
			return bOK;
		}
		//----
		if (CL_SaveBackup5.STOP)
		{
			return false;
		}
		if (CL_RestoreBackupA5.STOP)
		{
			return false;
		}
		if (CL_RestoreBackupB5.STOP)
		{
			return false;
		}
		// Excludes match by path suffix, ignoring case, so ".tmp" excludes "A.TMP"; an empty
		// token, as in "a;;b", matches every path. An excluded file returns true and is not
		// counted as a failure.
		if (_bExcludes)
		{
			String[] s = _sExcludes.split(";");
			for (int i=0;i<s.length;i++)
			{
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase()))
				{
					return true;
				}
			}
		}
		//---
		boolean bWrite = true;
		// When includes are set, the path must end with at least one listed suffix or the file is
		// skipped, still returning true.
		if (_bIncludes)
		{
			boolean bInclude = false;
			String[] s = _sIncludes.split(";");
			for (int i=0;i<s.length;i++)
			{
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase()))
				{
					bInclude = true;
				}
			}
			bWrite = bInclude;
		}
		//---
		if (bWrite)
		{
			//---
			CL_LogSave.write(0, CL_Translations.translateByID(78, CL_Application.m_sLang) + " " + _sPath + " - " + CL_Octet.convert("" + new File(_sPath).length()), "[ZIP] " + _sPath, "[TO] " + m_sZipFile, "");
			//---
			String sEntryName = "";
			// A base without a parent, such as "/", makes lastIndexOf("/") return 0, so the entry
			// name is the full path; otherwise the name keeps the base's trailing slash, as in
			// "/a.txt".
			if (new File(m_sBaseDirectory).getParentFile() == null)
			{
				sEntryName = _sPath.substring(m_sBaseDirectory.lastIndexOf("/"), _sPath.length());
			}
			else
			{
				sEntryName = _sPath.substring(m_sBaseDirectory.length() - 1, _sPath.length());
			}
			bOK = writeEntry(_sPath, sEntryName) && bOK;
			// The count grows even when writeEntry failed, so it counts files attempted, not files
			// stored.
			m_lCount++;
		}
		//---
		Thread.yield();
		return bOK;
	}
	//----------------------------------------------------
	public static boolean addOneFile(String _sPath, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes)
	//----------------------------------------------------
	{
		boolean bOK = true;
		// Unlike addFile, hidden files are not skipped here.
		if (CL_SaveBackup5.STOP)
		{
			return false;
		}
		if (CL_RestoreBackupA5.STOP)
		{
			return false;
		}
		if (CL_RestoreBackupB5.STOP)
		{
			return false;
		}
		if (_bExcludes)
		{
			String[] s = _sExcludes.split(";");
			for (int i=0;i<s.length;i++)
			{
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase()))
				{
					return true;
				}
			}
		}
		//---
		boolean bWrite = true;
		if (_bIncludes)
		{
			boolean bInclude = false;
			String[] s = _sIncludes.split(";");
			for (int i=0;i<s.length;i++)
			{
				if (_sPath.toLowerCase().endsWith(s[i].toLowerCase()))
				{
					bInclude = true;
				}
			}
			bWrite = bInclude;
		}
		//---
		if (bWrite)
		{
			//---
			CL_LogSave.write(0, CL_Translations.translateByID(78, CL_Application.m_sLang) + " " + _sPath + " - " + CL_Octet.convert("" + new File(_sPath).length()), "[ZIP] " + _sPath, "[TO] " + m_sZipFile, "");
			//---
			bOK = writeEntry(_sPath, new File(_sPath).getName()) && bOK;
			m_lCount++;
		}
		//---
		Thread.yield();
		return bOK;
	}
	//=====================================================
	private static boolean writeEntry(String _sPath, String _sEntryName)
	//=====================================================
	{
		boolean bOK = true;
		//---
		if (m_format == CL_ArchiveFormat.TAR_GZ)
		{
			// tar.gz entries are written by CL_TarGzArchiver; an OutOfMemoryError returns false
			// here without a log line.
			try
			{
				CL_TarGzArchiver.writeEntry(taos, new File(_sPath), _sEntryName);
			}
			catch (Exception e)
			{
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
				bOK = false;
			}
			catch (OutOfMemoryError e)
			{
				bOK = false;
			}
			return bOK;
		}
		//---
		ZipEntry zipEntry = null;
		FileInputStream 	fis 	= null;
		try
		{
			fis	= new FileInputStream(_sPath);
			zipEntry = new ZipEntry(_sEntryName);
			// The entry keeps the source file's modification time.
			zipEntry.setTime(new File(_sPath).lastModified());
			zos.putNextEntry(zipEntry);
			//---
			byte[] bytes = new byte[1024];
			int length;
			// The file is copied in 1 KB chunks, and the STOP flags are checked before each chunk.
			// Stopping leaves the entry partly written and returns false; the next putNextEntry or
			// close finishes the open entry.
			while ((length = fis.read(bytes)) >= 0)
			{
				if (CL_SaveBackup5.STOP)
				{
					bOK = false;
					break;
				}
				if (CL_RestoreBackupA5.STOP)
				{
					bOK = false;
					break;
				}
				if (CL_RestoreBackupB5.STOP)
				{
					bOK = false;
					break;
				}
				zos.write(bytes, 0, length);
			}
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
		finally
		{
			// The input file is closed on every path, including failure and stop.
			if (fis != null)
			{
				try {fis.close();} catch (Exception e) {}
				fis = null;
			}
		}
		return bOK;
	}
	//----------------------------------------------------
	public static boolean close()
	//----------------------------------------------------
	{
		boolean bOK = true;
		//---
		if (m_ect != null)
		{
			// The progress thread is stopped before the streams are closed.
			m_ect.stopThread();
		}
		//---
		if (zos != null)
		{
			try
			{
				// Closing zos writes the ZIP central directory; without it the archive cannot be
				// read.
				zos.close();
			}
			catch (Exception e1) {bOK = false;}
			// Each stream is nulled after closing, so a repeated close does nothing and a later
			// initialize starts fresh.
			zos = null;
		}
		if (fos != null)
		{
			try
			{
				fos.close();
			}
			catch (Exception e1) {bOK = false;}
			fos = null;
		}
		if (taos != null)
		{
			try
			{
				taos.close();
			}
			catch (Exception e1) {bOK = false;}
			taos = null;
		}
		//---
		return bOK;
	}
	//----------------------------------------------------
	public static void reset()
	//----------------------------------------------------
	{
		// Only the file count is cleared; the streams and the base directory are left untouched.
		m_lCount = 0;
	}
	//----------------------------------------------------
	public static long getCount()
	//----------------------------------------------------
	{
		return m_lCount;
	}
}

/*
 * Writes a chosen set of files into one archive, ZIP or tar.gz, with the format picked from the
 * archive path. All state is held in static fields shared by every call, so only one archive can
 * be open at a time. initialize opens the output and starts a progress thread. The directory and
 * file methods then walk the files, filter them by name suffix and folder name, and hand each kept
 * file to writeEntry. close stops the thread and closes the streams, so it must follow initialize.
 * A stop flag in the save or restore classes makes every later file fail.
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class CL_FileZip2
{
	/**
	 * initialize opens either zos with fos or taos, depending on m_format; close closes whichever
	 * of them is non-null.
	 */
	private static ZipOutputStream zos = null;
	private static FileOutputStream fos = null;
	private static TarArchiveOutputStream taos = null;
	/**
	 * Public counter of files handed to writeEntry, raised even when the write fails; only reset
	 * clears it.
	 */
	public static long m_lCount = 0;
	/**
	 * After initialize this always ends with "/", which the entry-name arithmetic in addFile
	 * relies on.
	 */
	private static String m_sBaseDirectory = null;
	private static String m_sZipFile = null;
	private static CL_ArchiveFormat m_format = CL_ArchiveFormat.ZIP;
	/**
	 * Progress thread created by each initialize call and stopped by close.
	 */
	private static CL_EvalZipCopySaveThread2 m_ect = null;
	
	
	/**
	 * Returns false and logs the message if the archive cannot be opened; the progress thread is
	 * started only after the stream opened without error.
	 */
	public static boolean initialize(CL_Controller _controller,CL_BeanBackup _bb,boolean _bForce,String _sPathZip,String _sBaseDirectory,int _iLevel)
	{
		boolean bOK = true;
		// Puts a placeholder into the current source and destination labels of both logs before
		// any file is processed.
		CL_LogSave.m_sCurrentFileSource1="...";
		CL_LogSave.m_sCurrentFileDestination1="...";
		CL_LogRestore.m_sCurrentFileSource1="...";
		CL_LogRestore.m_sCurrentFileDestination1="...";
		m_sBaseDirectory = _sBaseDirectory;
		// Example: "/home/u" becomes "/home/u/" (length 8), so addFile cuts "/home/u/a.txt" at
		// index 7 and gets "/a.txt".
		if(!m_sBaseDirectory.endsWith("/"))
			m_sBaseDirectory += "/";
    	try
    	{
    		m_sZipFile = _sPathZip;
    		// Any path that fromPath does not report as TAR_GZ is written as ZIP.
    		m_format = CL_ArchiveFormat.fromPath(_sPathZip);
    		if(m_format == CL_ArchiveFormat.TAR_GZ)
    		{
    			taos = CL_TarGzArchiver.openForWrite(_sPathZip, null, _iLevel);
    		}
    		else
    		{
	    		fos = new FileOutputStream(_sPathZip);
	    		zos = new ZipOutputStream(fos);
	    		zos.setMethod(ZipOutputStream.DEFLATED);
	        	// Levels 0, 1 and 2 map to none, fastest and best; any other value keeps the
	        	// Deflater default.
	        	if(_iLevel == 0)
	        		zos.setLevel(Deflater.NO_COMPRESSION);
	    		else if(_iLevel == 1)
	        		zos.setLevel(Deflater.BEST_SPEED);
	    		else if(_iLevel == 2)
	        		zos.setLevel(Deflater.BEST_COMPRESSION);
    		}
    		// _bForce only selects which translated label, ID 84 or 120, the progress thread
    		// shows.
    		if(_bForce)
            	m_ect = new CL_EvalZipCopySaveThread2(_controller,_bb,CL_Translations.translateByID(84,CL_Application.m_sLang)+" : "+_bb.getName());
            else
            	m_ect = new CL_EvalZipCopySaveThread2(_controller,_bb,CL_Translations.translateByID(120,CL_Application.m_sLang)+" : "+_bb.getName());
            m_ect.startThread();
			
    	}
        catch (Exception e)
        {
            CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
            bOK = false;
        }
        return bOK;
	}
	
	/**
	 * Processes each child of in but not in itself, so folder filters never apply to the root.
	 */
	public static boolean zipDirectoryAll(File in, boolean _bExcludes,String _sExcludes,boolean _bIncludes,String _sIncludes,boolean _bExcludesDossier,String _sExcludesDossier,boolean _bIncludesDossier,String _sIncludesDossier)
	{
		boolean bOK = true;
		File[] childs = in.listFiles();
		if(childs == null)
			return bOK;
		for(int i=0;i<childs.length;i++)
			bOK = zipDirectory(childs[i],_bExcludes,_sExcludes,_bIncludes,_sIncludes,_bExcludesDossier,_sExcludesDossier,_bIncludesDossier,_sIncludesDossier) && bOK;
		return bOK;
	}
	
	/**
	 * Hidden entries and filtered-out folders return true, skipping the whole subtree without
	 * counting as a failure.
	 */
	public static boolean zipDirectory(File in, boolean _bExcludes,String _sExcludes,boolean _bIncludes,String _sIncludes,boolean _bExcludesDossier,String _sExcludesDossier,boolean _bIncludesDossier,String _sIncludesDossier)
	{
		boolean bOK = true;
		if(in.isHidden())
    		return bOK;
		if(in.isDirectory())
		{
			if(_bExcludesDossier)
			{
				boolean bExcludeDossier = false;
				// Folder names must match an item exactly, ignoring case; "build;Target" skips a
				// folder named "target" but not "targets".
				String[] s = _sExcludesDossier.split(";");
				for(int i=0;i<s.length;i++)
				{
					if(in.getName().toLowerCase().equals(s[i].toLowerCase()))
					{
						bExcludeDossier = true;
						break;
					}
				}
				if(bExcludeDossier)
				{
					return true;
				}
			}
			// The include list is checked again at every level of the recursion, so a nested
			// folder is only entered if its own name is also in the list.
			if(_bIncludesDossier)
			{
				boolean bIncludeDossier = false;
				String[] s = _sIncludesDossier.split(";");
				for(int i=0;i<s.length;i++)
				{
					if(in.getName().toLowerCase().equals(s[i].toLowerCase()))
					{
						bIncludeDossier = true;
					}
				}
				if(!bIncludeDossier)
				{
					return true;
				}
			}
			File[] childs = in.listFiles();
			if(childs == null)
				return bOK;
			for(int i=0;i<childs.length;i++)
			{
				if(childs[i].isHidden())
		    		continue;
				bOK = zipDirectory(childs[i],_bExcludes,_sExcludes,_bIncludes,_sIncludes,_bExcludesDossier,_sExcludesDossier,_bIncludesDossier,_sIncludesDossier) && bOK;
			}
		}
		else
		{
			bOK = addFile(in.getPath(),_bExcludes,_sExcludes,_bIncludes,_sIncludes) && bOK;
			// Lets the progress thread run between files.
			Thread.yield();
		}
		return bOK;
	}
	
	/**
	 * Adds only the plain files directly inside in; subfolders and folder filters are ignored.
	 */
	public static boolean zipOneDirectoryAll(File in, boolean _bExcludes,String _sExcludes,boolean _bIncludes,String _sIncludes,boolean _bExcludesDossier,String _sExcludesDossier,boolean _bIncludesDossier,String _sIncludesDossier)
	{
		boolean bOK = true;
		File[] childs = in.listFiles();
		if(childs == null)
			return bOK;
		for(int i=0;i<childs.length;i++)
		{
			if(childs[i].isHidden())
	    		continue;
			if(childs[i].isFile())
				bOK = addFile(childs[i].getPath(),_bExcludes,_sExcludes,_bIncludes,_sIncludes) && bOK;
		}
		return bOK;
	}
	
	/**
	 * A stop flag returns false, which the callers' AND carries upward. Exclusion is tested first
	 * and wins over inclusion.
	 */
	public static boolean addFile(String _sPath,boolean _bExcludes,String _sExcludes,boolean _bIncludes,String _sIncludes)
	{
		boolean bOK = true;
		if(new File(_sPath).isHidden())
    		return bOK;
		if(CL_SaveBackup2.STOP)
    		return false;
		if(CL_RestoreBackupA2.STOP || CL_RestoreBackupB2.STOP)
    		return false;
		if(_bExcludes)
		{
			// Matching is a case-insensitive suffix test on the full path, so ".tmp" excludes
			// "/a/B.TMP".
			String[] s = _sExcludes.split(";");
			for(int i=0;i<s.length;i++)
				if(_sPath.toLowerCase().endsWith(s[i].toLowerCase()))
					return true;
		}
		boolean bWrite = true;
		if(_bIncludes)
		{
			boolean bInclude = false;
			String[] s = _sIncludes.split(";");
			for(int i=0;i<s.length;i++)
				if(_sPath.toLowerCase().endsWith(s[i].toLowerCase()))
					bInclude = true;
			bWrite = bInclude;
		}
		if(bWrite)
		{
        	CL_LogSave.write(0,CL_Translations.translateByID(78, CL_Application.m_sLang)+" "+_sPath+" - "+CL_Octet.convert(""+new File(_sPath).length()),"[ZIP] "+_sPath,"[TO] "+m_sZipFile,"");
            String sEntryName;
            // For a root base of "/", lastIndexOf gives 0 and the full path becomes the entry
            // name. Otherwise the cut starts at the base's trailing slash, which assumes _sPath
            // begins with the base directory.
            if(new File(m_sBaseDirectory).getParentFile() == null)
        		sEntryName = _sPath.substring(m_sBaseDirectory.lastIndexOf("/"),_sPath.length());
            else
        		sEntryName = _sPath.substring(m_sBaseDirectory.length()-1,_sPath.length());
            bOK = writeEntry(_sPath,sEntryName) && bOK;
			m_lCount++;
		}
		Thread.yield();
        return bOK;
	}
	
	/**
	 * Same stop checks and filters as addFile, but with no hidden check. The entry name is just
	 * the file name, so the file lands at the archive root.
	 */
	public static boolean addOneFile(String _sPath,boolean _bExcludes,String _sExcludes,boolean _bIncludes,String _sIncludes)
	{
		boolean bOK = true;
		if(CL_SaveBackup2.STOP)
    		return false;
		if(CL_RestoreBackupA2.STOP || CL_RestoreBackupB2.STOP)
    		return false;
		if(_bExcludes)
		{
			String[] s = _sExcludes.split(";");
			for(int i=0;i<s.length;i++)
				if(_sPath.toLowerCase().endsWith(s[i].toLowerCase()))
					return true;
		}
		boolean bWrite = true;
		if(_bIncludes)
		{
			boolean bInclude = false;
			String[] s = _sIncludes.split(";");
			for(int i=0;i<s.length;i++)
				if(_sPath.toLowerCase().endsWith(s[i].toLowerCase()))
					bInclude = true;
			bWrite = bInclude;
		}
		if(bWrite)
		{
        	CL_LogSave.write(0,CL_Translations.translateByID(78, CL_Application.m_sLang)+" "+_sPath+" - "+CL_Octet.convert(""+new File(_sPath).length()),"[ZIP] "+_sPath,"[TO] "+m_sZipFile,"");
			bOK = writeEntry(_sPath,new File(_sPath).getName()) && bOK;
			m_lCount++;
		}
		Thread.yield();
        return bOK;
	}
	
	/**
	 * Returns false on any exception or OutOfMemoryError, so one bad file does not stop the walk.
	 */
	private static boolean writeEntry(String _sPath,String _sEntryName)
	{
		boolean bOK = true;
		FileInputStream fis = null;
		if(m_format == CL_ArchiveFormat.TAR_GZ)
		{
			try {
				CL_TarGzArchiver.writeEntry(taos, new File(_sPath), _sEntryName);
			}
			catch (Exception e)
	        {
	            CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
	            bOK = false;
	        }
	        catch (OutOfMemoryError e)
	        {
	            // Returns false without logging, unlike the ZIP branch below.
	            bOK = false;
	        }
			return bOK;
		}
		ZipEntry zipEntry = null;
		byte[] bytes = null;
		try
		{
	        // The source is opened before putNextEntry, so a missing file fails before any entry
	        // is added.
	        fis = new FileInputStream(_sPath);
			zipEntry = new ZipEntry(_sEntryName);
			// The entry keeps the source file's modification time.
			zipEntry.setTime(new File(_sPath).lastModified());
			zos.putNextEntry(zipEntry);
			// Copies in chunks of 1024 bytes; the entry is closed by the next putNextEntry or by
			// close.
			bytes = new byte[1024];
			int length;
			// read returns -1 at end of file; a stop request breaks out early, leaves the entry
			// partly written and fails the file.
			while ((length = fis.read(bytes)) >= 0)
			{
	    		if(CL_SaveBackup2.STOP)
	        		{bOK = false; break;}
	    		if(CL_RestoreBackupA2.STOP || CL_RestoreBackupB2.STOP)
	        		{bOK = false; break;}
				zos.write(bytes, 0, length);
			}
		}
        catch (Exception e)
        {
            CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
            bOK = false;
        }
        catch (OutOfMemoryError e)
        {
            CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
            bOK = false;
        }
        finally 
        {
			// close specifics Ressources beacuse exceptions can be thrown
        	if(fis != null)
        	{
        		try { fis.close();} catch (Exception e1){}
				fis = null;
        	}
		}
        return bOK;
	}
	
	/**
	 * zos is closed before fos because closing it writes the ZIP central directory into fos. Each
	 * failure sets false, but the remaining streams are still closed. Fields are nulled, so a
	 * second call does nothing.
	 */
	public static boolean close()
	{
		boolean bOK = true;
		if(m_ect != null)
			m_ect.stopThread();
		if(zos != null)
		{
			try { zos.close();} catch (Exception e1){bOK = false;}
			zos = null;
		}
		if(fos != null)
		{
			try { fos.close();} catch (Exception e1){bOK = false;}
			fos = null;
		}
		if(taos != null)
		{
			try { taos.close();} catch (Exception e1){bOK = false;}
			taos = null;
		}
		return bOK;
	}
	
	public static void reset()
	{
		// Clears only the counter and leaves streams and settings as they are.
		m_lCount = 0;
	}
	
	public static long getCount()
	{
		return m_lCount;
	}
}

/*
 * Extracts every file from a ZIP or tar.gz archive into a folder, for a save or a restore run, and
 * writes each step to the matching log. unzipFileAll opens the archive into static stream fields
 * and records its entry count. It may start a progress thread, then hands off to unzipFile, which
 * picks the ZIP or tar.gz loop from the format found in the path. Both loops copy each file entry
 * in 1024-byte blocks, skipping entries that resolve outside the folder and, unless forced,
 * existing files at least as new as the entry. They also stop between entries or blocks when any
 * of three stop flags is set. Failures clear a shared flag instead of throwing, the streams stay
 * open until close() is called, and getCount and getSize expose progress.
 */
package Eval;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Constants.CL_Constants;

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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * All members are static, so the class holds one extraction at a time: each unzipFileAll call
 * overwrites the stream fields, and close() is what releases them.
 */
public class CL_FileUnZip5 implements CL_Constants
{
	/**
	 * Files reached so far, directories excluded. It is counted before the outside-folder check,
	 * so skipped entries count too, and only reset() zeroes it, so otherwise it sums over calls.
	 */
	public static long				m_lCount = 0;
	
    /**
     * Entry total for progress. For ZIP it is ZipFile.size(), which also counts directory entries
     * that m_lCount never counts.
     */
    private static long				m_lSize = 0;
    /**
     * Progress thread. It is left in place after a run and stopped again by close().
     */
    private static CL_EvalUnzipThread5	m_ect = null;
    
    private static ZipInputStream	zis = null;	// Input stream zip compressed file
    /**
     * Underlying stream of zis, kept so close() can close it separately.
     */
    private static FileInputStream	fis = null;
    /**
     * Opened only to read the entry count; the entries themselves are read through zis.
     */
    private static ZipFile			zf = null;
    private static TarArchiveInputStream taris = null;
    /**
     * Archive path, used in the [FROM] part of log lines.
     */
    private static String			m_sZipFile = null;
    private static CL_ArchiveFormat	m_format = CL_ArchiveFormat.ZIP;
    /**
     * Overall success of the current extraction. unzipFileAll sets it true at its start, and
     * afterwards any failing step can only clear it.
     */
    private static boolean			bOKuz = true;
    
    public static boolean unzipFileAll(CL_Controller _controller,CL_BeanBackup _bb,String zipFile,String outFolder,boolean _bForce,boolean _bSave)
    {
    	boolean ok = true;
    	// Resetting here keeps a failure from an earlier run from leaking into this one.
    	bOKuz = true;
    	
		// Blanks the current-file display fields of both logs before anything is read.
		CL_LogSave.m_sCurrentFileSource1 = "...";
		CL_LogSave.m_sCurrentFileDestination1 = "...";
		CL_LogRestore.m_sCurrentFileSource1 = "...";
		CL_LogRestore.m_sCurrentFileDestination1 = "...";
    	
    	try
    	{
    		m_sZipFile = zipFile;
    		// The format is decided from the path argument only, and the same value later picks
    		// the loop in unzipFile.
    		m_format = CL_ArchiveFormat.fromPath(zipFile);
    		if(m_format == CL_ArchiveFormat.TAR_GZ)
    		{
    			m_lSize = CL_TarGzArchiver.countEntries(zipFile,null);
    			taris = CL_TarGzArchiver.openForRead(zipFile,null);
    		}
    		else
    		{
	    		m_sZipFile = zipFile;
	    		// Both a ZipFile and a ZipInputStream are opened: the first for the count, the
	    		// second for the sequential read.
	    		zf = new ZipFile(zipFile); 
	    		fis = new FileInputStream(zipFile);
				zis = new ZipInputStream(fis);
				m_lSize = zf.size();
    		}
    		// Without a controller no progress thread is created. With _bForce the thread's label
    		// is message 84, otherwise message 120, followed by the backup name.
    		if(_controller != null)
    		{
    			if(_bForce)
    				m_ect = new CL_EvalUnzipThread5(_controller,_bb,CL_Translations.translateByID(84,CL_Application.m_sLang) + " : " + _bb.getName());
    			else
    				m_ect = new CL_EvalUnzipThread5(_controller,_bb,CL_Translations.translateByID(120,CL_Application.m_sLang) + " : " + _bb.getName());
    		}
			if(_controller != null) m_ect.startThread();
    		// If this throws, the stopThread call below is skipped, but close() stops the thread
    		// as well.
    		ok = CL_FileUnZip5.unzipFile(outFolder,_bForce,_bSave);
			if(_controller != null) m_ect.stopThread();
    	}
    	catch(Exception e)
    	{
    		// A failure opening the archive is logged with the archive path and its size on disk,
    		// then the exception message, in the save or restore log chosen by _bSave.
    		if(_bSave)
    		{
    			CL_LogSave.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + zipFile + " - " +
    					 CL_Octet.convert(String.valueOf(new File(zipFile).length())),"","","");
    			CL_LogSave.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
    		}
    		else
    		{
    			CL_LogRestore.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + zipFile + " - " +
	   					 CL_Octet.convert(String.valueOf(new File(zipFile).length())),"","","");
    			CL_LogRestore.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
    		}
    		ok = false;
    	}
    	return ok;
    }

    /**
     * Returns false at once if any stop flag is set, without reading the archive. Otherwise it
     * returns bOKuz, which every extraction step can clear, and false after a stop.
     */
    public static boolean unzipFile(String outFolder,boolean _bForce,boolean _bSave) 
    {
		if(CL_SaveBackup5.STOP) return false;
		if(CL_RestoreBackupA5.STOP) return false;
		if(CL_RestoreBackupB5.STOP) return false;
		
		if(!new File(outFolder).exists() ) new File(outFolder).mkdirs();
		// If the folder still cannot be created, nothing is extracted and the run fails.
		if(new File(outFolder).exists() )
		{
			// m_format was set by unzipFileAll, so unzipFile relies on having been called after
			// that method opened the matching stream.
			if(m_format == CL_ArchiveFormat.TAR_GZ)
				unzipFileTarGz(outFolder,_bForce,_bSave);
			else
				unzipFileZip(outFolder,_bForce,_bSave);
		}
		else
			bOKuz = false;
		// Hints the scheduler to let other threads, such as the progress thread, run.
		Thread.yield();
		// The stop flags are read again because the loops leave on a stop with a plain break and
		// do not clear bOKuz. Without this a stopped run would report success.
		return bOKuz && !CL_SaveBackup5.STOP && !CL_RestoreBackupA5.STOP && !CL_RestoreBackupB5.STOP;
    }
    
    /**
     * Reads zis entry by entry and decides for each file. It writes the file when missing, skips
     * it when the existing copy is at least as new as the entry, and overwrites it otherwise or
     * whenever _bForce is set. For example, with _bForce false and an entry time of 1500 ms, a
     * file last modified at 2000 ms is skipped, while one at 1000 ms is rewritten.
     */
    private static void unzipFileZip(String outFolder,boolean _bForce,boolean _bSave)
    {
    	FileOutputStream fos = null;
    	
    	try
    	{
	    	ZipEntry zipEntry = zis.getNextEntry();
	    	while(zipEntry != null) 
	    	{
	    		// Checked once per entry; a stop leaves the remaining entries unread.
	    		if(CL_SaveBackup5.STOP) break;
	    		if(CL_RestoreBackupA5.STOP) break;
	    		if(CL_RestoreBackupB5.STOP) break;
	    		
	    		if(!zipEntry.isDirectory())
	    		{
	    			m_lCount++;
		            File outFile = new File(outFolder,zipEntry.getName());
		            // Skip entries that would be written outside the target folder
		            if(!isInsideTargetFolder(outFolder,outFile))
		            {
		            	// Advancing here is required because continue bypasses the getNextEntry at
		            	// the end of the loop.
		            	zipEntry = zis.getNextEntry();
		            	continue;
		            }
		            File parent = outFile.getParentFile();
		            // A failed mkdirs clears bOKuz, but the entry is still tried; opening the file
		            // then throws, and the error is logged below.
		            if(parent != null && !parent.exists()) bOKuz = parent.mkdirs() && bOKuz;
		            // This branch runs only without _bForce. With _bForce a missing file falls
		            // through to the last branch, which writes it the same way.
		            if( (!outFile.exists())  && !_bForce )
		            {
			            if(_bSave)
			            {
				            CL_LogSave.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNZIP] " + outFile.getPath(),"[FROM] " + m_sZipFile,"");
			            }
			            else 
			            {
				            CL_LogRestore.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNZIP] " + outFile.getPath(),"[FROM] " + m_sZipFile,"");
			            }
			            // The stop flags are checked between 1024-byte blocks, so a large file can
			            // be cut short.
			            byte[] buffer = new byte[1024];
			            fos = null;
			            boolean bCopied = false;
			            try
			            {
				            fos = new FileOutputStream(outFile);
				            int len;
				            // read returns -1 at the end of the current entry, not of the archive,
				            // so each loop copies exactly one file. An empty entry ends at once
				            // and still yields an empty file.
				            while ((len = zis.read(buffer)) > 0) 
				            {
				            	if(CL_SaveBackup5.STOP) break;
				            	if(CL_RestoreBackupA5.STOP) break;
				            	if(CL_RestoreBackupB5.STOP) break;
				            	
			                    fos.write(buffer, 0, len);
				            }
				            // A stop leaves the loop with a block still read (len > 0).
				            bCopied = (len <= 0);
			            }
			            catch(Exception e)
			            {
				            if(_bSave) CL_LogSave.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
				            else CL_LogRestore.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
			            	bOKuz = false;
			            }
			            finally
			            {
				            if(fos != null)
				            {
				            	try
				            	{
				            		fos.close();
				            	}
				            	catch(Exception e){bOKuz = false;}
				            	// A partial file is removed whenever the copy did not finish,
				            	// whether from a stop or an exception. If the stream never opened,
				            	// fos is null and nothing is deleted.
				            	if(!bCopied) outFile.delete();
				            }
				            fos = null;
			            }
			            // The file gets the entry's time so the next run's comparison treats it as
			            // current. For example, an entry time of 1000 ms is stored as 1000, and
			            // 1000 >= 1000 then skips it.
			            // A copy cut short by a stop or an error is deleted instead, so the next run
			            // writes it again.
			            if(bCopied) outFile.setLastModified(zipEntry.getTime());
		            }
		            else if((outFile.lastModified() >= zipEntry.getTime() ) && !_bForce)
		            {
			            if(_bSave)
			            {
				            CL_LogSave.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNZIP] " + outFile.getPath(),"[FROM] " + m_sZipFile,"");
				            CL_LogSave.write(0,CL_Translations.translateByID(80,CL_Application.m_sLang),"","","");
			            }
			            else
			            {
				            CL_LogRestore.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNZIP] " + outFile.getPath(),"[FROM] " + m_sZipFile,"");
				            CL_LogRestore.write(0,CL_Translations.translateByID(80,CL_Application.m_sLang),"","","");
			            }
		            }
		            else
		            {
			            if(_bSave)
			            {
				            CL_LogSave.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNZIP] " + outFile.getPath(),"[FROM] " + m_sZipFile,"");
			            }
			            else
			            {
				            CL_LogRestore.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNZIP] " + outFile.getPath(),"[FROM] " + m_sZipFile,"");
			            }
			            // Same copy as above, but here it can overwrite an existing file, which
			            // FileOutputStream truncates as soon as it opens.
			            byte[] buffer = new byte[1024];
			            fos = null;
			            boolean bCopied = false;
			            try
			            {
				            fos = new FileOutputStream(outFile);
				            int len;
				            while ((len = zis.read(buffer)) > 0) 
				            {
				            	if(CL_SaveBackup5.STOP) break;
				            	if(CL_RestoreBackupA5.STOP) break;
				            	if(CL_RestoreBackupB5.STOP) break;
				            	
				                fos.write(buffer, 0, len);
				            }
				            bCopied = (len <= 0);
			            }
			            catch(Exception e)
			            {
				            if(_bSave) CL_LogSave.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
				            else CL_LogRestore.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
			            	bOKuz = false;
			            }
			            finally
			            {
				            if(fos != null)
				            {
				            	try
				            	{
				            		fos.close();
				            	}
				            	catch(Exception e){bOKuz = false;}
				            	if(!bCopied) outFile.delete();
				            }
				            fos = null;
			            }
			            if(bCopied) outFile.setLastModified(zipEntry.getTime());
		            }
	    		}
	    		// Also reached after a directory entry, which is never written itself; folders
	    		// only appear as parents of extracted files.
	    		zipEntry = zis.getNextEntry();
	        }
    	}
    	catch(Exception e)
    	{
            // An error reading the archive ends the whole loop, and files already written stay in
            // place.
            if(_bSave) CL_LogSave.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
            else CL_LogRestore.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
        	bOKuz = false;
    	}
    	catch(OutOfMemoryError e)
    	{
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
            if(_bSave) CL_LogSave.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
            else CL_LogRestore.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
        	bOKuz = false;
    	}
    }

    /**
     * Tar counterpart of unzipFileZip with the same three branches, same stop checks and same
     * deletion of partial files; entry times come from getModTime().
     */
    private static void unzipFileTarGz(String outFolder,boolean _bForce,boolean _bSave)
    {
    	FileOutputStream fos = null;
    	
    	try
    	{
	    	TarArchiveEntry entry = taris.getNextEntry();
	    	while(entry != null) 
	    	{
	    		if(CL_SaveBackup5.STOP) break;
	    		if(CL_RestoreBackupA5.STOP) break;
	    		if(CL_RestoreBackupB5.STOP) break;
	    		
	    		if(!entry.isDirectory())
	    		{
	    			m_lCount++;
		            File outFile = new File(outFolder,entry.getName());
		            // Skip entries that would be written outside the target folder
		            if(!isInsideTargetFolder(outFolder,outFile))
		            {
		            	entry = taris.getNextEntry();
		            	continue;
		            }
		            File parent = outFile.getParentFile();
		            if(parent != null && !parent.exists()) bOKuz = parent.mkdirs() && bOKuz;
		            if( (!outFile.exists())  && !_bForce )
		            {
			            if(_bSave)
			            {
				            CL_LogSave.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNTARGZ] " + outFile.getPath(),"[FROM] " + m_sZipFile,"");
			            }
			            else 
			            {
				            CL_LogRestore.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNTARGZ] " + outFile.getPath(),"[FROM] " + m_sZipFile,"");
			            }
			            fos = null;
			            boolean bCopied = false;
			            try
			            {
				            fos = new FileOutputStream(outFile);
				            byte[] buffer = new byte[1024];
				            int len;
				            // TarArchiveInputStream.read also stops at the end of the current
				            // entry, so each file is copied on its own.
				            while ((len = taris.read(buffer)) > 0) 
				            {
				            	if(CL_SaveBackup5.STOP) break;
				            	if(CL_RestoreBackupA5.STOP) break;
				            	if(CL_RestoreBackupB5.STOP) break;
				            	
			                    fos.write(buffer, 0, len);
				            }
				            bCopied = (len <= 0);
			            }
			            catch(Exception e)
			            {
				            if(_bSave) CL_LogSave.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
				            else CL_LogRestore.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
			            	bOKuz = false;
			            }
			            finally
			            {
				            if(fos != null)
				            {
				            	try
				            	{
				            		fos.close();
				            	}
				            	catch(Exception e){bOKuz = false;}
				            	if(!bCopied) outFile.delete();
				            }
				            fos = null;
			            }
			            // getModTime returns a Date, and its getTime() gives milliseconds, the
			            // unit File.setLastModified expects.
			            if(bCopied) outFile.setLastModified(entry.getModTime().getTime());
		            }
		            else if((outFile.lastModified() >= entry.getModTime().getTime() ) && !_bForce)
		            {
			            if(_bSave)
			            {
				            CL_LogSave.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNTARGZ] " + outFile.getPath(),"[FROM] " + m_sZipFile,"");
				            CL_LogSave.write(0,CL_Translations.translateByID(80,CL_Application.m_sLang),"","","");
			            }
			            else
			            {
				            CL_LogRestore.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNTARGZ] " + outFile.getPath(),"[FROM] " + m_sZipFile,"");
				            CL_LogRestore.write(0,CL_Translations.translateByID(80,CL_Application.m_sLang),"","","");
			            }
		            }
		            else
		            {
			            if(_bSave)
			            {
				            CL_LogSave.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNTARGZ] " + outFile.getPath(),"[FROM] " + m_sZipFile,"");
			            }
			            else
			            {
				            CL_LogRestore.write(0,CL_Translations.translateByID(79,CL_Application.m_sLang) + " " + outFile.getPath(),"[UNTARGZ] " + outFile.getPath(),"[FROM] " + m_sZipFile,"");
			            }
			            fos = null;
			            boolean bCopied = false;
			            try
			            {
				            fos = new FileOutputStream(outFile);
				            byte[] buffer = new byte[1024];
				            int len;
				            while ((len = taris.read(buffer)) > 0) 
				            {
				            	if(CL_SaveBackup5.STOP) break;
				            	if(CL_RestoreBackupA5.STOP) break;
				            	if(CL_RestoreBackupB5.STOP) break;
				            	
				                fos.write(buffer, 0, len);
				            }
				            bCopied = (len <= 0);
			            }
			            catch(Exception e)
			            {
				            if(_bSave) CL_LogSave.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
				            else CL_LogRestore.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
			            	bOKuz = false;
			            }
			            finally
			            {
				            if(fos != null)
				            {
				            	try
				            	{
				            		fos.close();
				            	}
				            	catch(Exception e){bOKuz = false;}
				            	if(!bCopied) outFile.delete();
				            }
				            fos = null;
			            }
			            if(bCopied) outFile.setLastModified(entry.getModTime().getTime());
		            }
	    		}
	    		entry = taris.getNextEntry();
	        }
    	}
    	catch(Exception e)
    	{
            if(_bSave) CL_LogSave.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
            else CL_LogRestore.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
        	bOKuz = false;
    	}
    	catch(OutOfMemoryError e)
    	{
            if(_bSave) CL_LogSave.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
            else CL_LogRestore.write(0,">>>>>>>>>>>>> " + e.getMessage(),"","","");
        	bOKuz = false;
    	}
    }
    
    /**
     * Canonical paths resolve '..' and symbolic links before comparing. The separator is appended
     * so a sibling folder sharing the prefix fails: /data/out becomes '/data/out/', and the entry
     * '../out2/a' resolves to '/data/out2/a', which does not start with it. Any error resolving
     * the paths counts as outside.
     */
    private static boolean isInsideTargetFolder(String _sOutFolder,File _fTarget)
    {
    	try
    	{
    		String sCanonicalOut = new File(_sOutFolder).getCanonicalPath() + File.separator;
    		String sCanonicalTarget = _fTarget.getCanonicalPath();
    		return sCanonicalTarget.startsWith(sCanonicalOut);
    	}
    	catch(Exception e){return false;}
    }
    
    /**
     * Stops the progress thread and closes every stream left open by unzipFileAll, each in its own
     * try so one failure does not keep the others open. Returns false if any close failed. The
     * stream fields are nulled, so a second call only stops the thread again.
     */
    public static boolean  close()
    {
		boolean bOK = true;

		if(m_ect != null) m_ect.stopThread();

		if(zis != null)
		{
			// closeEntry ends any entry still open before the stream itself is closed.
			try{zis.closeEntry();}
			catch(Exception e){bOK = false;}
			try{zis.close();}
			catch(Exception e){bOK = false;}
			zis = null;
		}
		if(fis != null)
		{
			try{fis.close();}
			catch(Exception e){bOK = false;}
			fis = null;
		}
		if(zf != null)
		{
			try{zf.close();}
			catch(Exception e){bOK = false;}
			zf = null;
		}
		if(taris != null)
		{
			try{taris.close();}
			catch(Exception e){bOK = false;}
			taris = null;
		}
		
		return bOK;
	}
    
    public static void reset()
    {
    	// Only the file counter is zeroed; m_lSize is replaced at the next unzipFileAll.
    	m_lCount = 0;
    }
    public static long getCount()
    {
    	return m_lCount;
    }
    public static long getSize()
    {
    	return m_lSize;
    }

}

/*
 * Writes a backup's files into one archive, ZIP or tar.gz depending on the archive path, which is
 * held in static streams, so only one archive can be open at a time. The order of calls is
 * initialize, then the zip or add methods, then close; reset clears the file count between runs.
 * The directory methods walk the tree and pass each file to addFile or addOneFile. Those apply the
 * suffix filters, log the file, count it and hand it to writeEntry. Every step checks the three
 * STOP flags, so a stop request fails the remaining files.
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class CL_FileZip4 
{
	private static ZipOutputStream 			zos   	= null;
	private static FileOutputStream			fos   	= null;
	private static TarArchiveOutputStream	taos	= null;
	/**
	 * Number of files written since the last reset; close does not clear it.
	 */
	public  static long 					m_lCount                  = 0;
	private static String 					m_sBaseDirectory          = null;
	private static String 					m_sZipFile          	  = null;
	private static CL_ArchiveFormat         m_format                  = CL_ArchiveFormat.ZIP;

	private static CL_EvalZipCopySaveThread4	m_ect              	  = null;

	
	
	/**
	 * Opens the archive stream and starts the progress thread, and returns false if either step
	 * throws. _sBaseDirectory must be non-null because it is read outside the try.
	 */
	public static boolean initialize(CL_Controller _controller, CL_BeanBackup _bb, boolean _bForce, String _sPathZip, String _sBaseDirectory, int _iLevel)
	{
		boolean bOK = true;
		
		CL_LogSave.m_sCurrentFileSource1      = "...";
		CL_LogSave.m_sCurrentFileDestination1 = "...";
		
		CL_LogRestore.m_sCurrentFileSource1      = "...";
		CL_LogRestore.m_sCurrentFileDestination1 = "...";
		
		m_sBaseDirectory         = _sBaseDirectory;
		// A trailing slash is needed so that addFile can cut the base off and keep one leading
		// slash in each entry name.
		if(!m_sBaseDirectory.endsWith("/")) m_sBaseDirectory += "/"; 
		
		try
		{
			m_sZipFile = _sPathZip;
			m_format = CL_ArchiveFormat.fromPath(_sPathZip);
			if(m_format == CL_ArchiveFormat.TAR_GZ) {
				taos = CL_TarGzArchiver.openForWrite(_sPathZip, null, _iLevel);
			}
			else {
				fos = new FileOutputStream(_sPathZip);
				zos = new ZipOutputStream(fos);
				zos.setMethod(ZipOutputStream.DEFLATED);
				// Only levels 0, 1 and 2 are mapped; any other value keeps the deflater's default
				// level.
				if(_iLevel == 0) zos.setLevel(Deflater.NO_COMPRESSION);
				if(_iLevel == 1) zos.setLevel(Deflater.BEST_SPEED);
				if(_iLevel == 2) zos.setLevel(Deflater.BEST_COMPRESSION);
			}
				                  	
            // The thread's label is the translation for ID 84 when forced, or ID 120 otherwise,
            // followed by " : " and the backup name.
            if(_bForce){
                m_ect = new CL_EvalZipCopySaveThread4(_controller, _bb, CL_Translations.translateByID(84, CL_Application.m_sLang)+" : "+_bb.getName());
            }else{
                m_ect = new CL_EvalZipCopySaveThread4(_controller, _bb, CL_Translations.translateByID(120, CL_Application.m_sLang)+" : "+_bb.getName());
            }
            m_ect.startThread();
		}catch (Exception e){
			CL_LogSave.write(0, ">>>>>>>>>>>>> "+e.getMessage(), "", "", "");
			bOK = false;
		}
		
		return bOK;
	}
	
	/**
	 * Archives the contents of in but not in itself, so the folder filters never apply to the root
	 * folder.
	 */
	public static boolean zipDirectoryAll(final File in, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes, boolean _bExcludesDossier, String _sExcludesDossier, boolean _bIncludesDossier, String _sIncludesDossier)
	{
		boolean bOK = true;
		
		File[] childs = in.listFiles();
		if(childs != null) {
			for(int i = 0; i < childs.length; i++){
				// The call comes before && bOK so that a failed child does not stop the later
				// children from being archived.
				bOK = zipDirectory(childs[i], _bExcludes, _sExcludes, _bIncludes, _sIncludes, _bExcludesDossier, _sExcludesDossier, _bIncludesDossier, _sIncludesDossier) && bOK;
			}
		}
		
		return bOK;
	}
	
	/**
	 * Skipping a hidden item or a filtered folder counts as success. Folder names match whole
	 * names, ignoring case, against the ";"-separated lists.
	 */
	public static boolean zipDirectory(final File in, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes, boolean _bExcludesDossier, String _sExcludesDossier, boolean _bIncludesDossier, String _sIncludesDossier)
	{
		boolean bOK = true;
		
		if(in.isHidden()) return bOK;
		
		if(in.isDirectory()) {
			if(_bExcludesDossier) {
				String[] s = _sExcludesDossier.split(";");
				for(int i = 0; i < s.length; i++) {
					if(in.getName().toLowerCase().equals(s[i].toLowerCase())) return true;
				}
			}
			
			if(_bIncludesDossier) {
				boolean bIncludeDossier = false;
					
				String[] s = _sIncludesDossier.split(";");
				for(int i = 0; i < s.length; i++) {
					if(in.getName().toLowerCase().equals(s[i].toLowerCase())) bIncludeDossier = true;
				}
				
				// With the include list active, a folder that is not named in it is dropped
				// together with its whole subtree, including subfolders that would match.
				if(!bIncludeDossier) return true;
			}
			
			File[] childs = in.listFiles();
			if(childs != null) {
				for(int i = 0; i < childs.length; i++){
					if(!childs[i].isHidden()) {
						bOK = zipDirectory(childs[i], _bExcludes, _sExcludes, _bIncludes, _sIncludes, _bExcludesDossier, _sExcludesDossier, _bIncludesDossier, _sIncludesDossier) && bOK;
					}
				}
			}
		}
		else{
			bOK = addFile(in.getPath(), _bExcludes, _sExcludes, _bIncludes, _sIncludes) && bOK;
			Thread.yield();
		}
		
		return bOK;
	}
	
	/**
	 * Adds only the plain files directly inside in, without recursion and without any folder
	 * filters.
	 */
	public static boolean zipOneDirectoryAll(final File in, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes, boolean _bExcludesDossier, String _sExcludesDossier, boolean _bIncludesDossier, String _sIncludesDossier)
	{
		boolean bOK = true;
		
		File[] childs = in.listFiles();
		if(childs != null) {
			for(int i = 0; i < childs.length; i++){
				if(!childs[i].isHidden() && childs[i].isFile()) {
					bOK = addFile(childs[i].getPath(), _bExcludes, _sExcludes, _bIncludes, _sIncludes) && bOK;
				}
			}
		}
		
		return bOK;
	}
	
	/**
	 * Returns true when the file is skipped by a filter, and returns false only on a stop request
	 * or a failed write. Suffixes are matched by endsWith, ignoring case, so ".TXT" matches
	 * "a.txt".
	 */
	public static boolean addFile(String _sPath, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes)
	{
		boolean bOK = true;
		
		if(new File(_sPath).isHidden()) return bOK;
		
		if(CL_SaveBackup4.STOP)       return false;
		if(CL_RestoreBackupA4.STOP)   return false;
		if(CL_RestoreBackupB4.STOP)   return false;
		
		if(_bExcludes) {
			String[] s = _sExcludes.split(";");
			for(int i = 0; i < s.length; i++) {
				// An exclude match wins over any include match.
				if(_sPath.toLowerCase().endsWith(s[i].toLowerCase())) return true;
			}
		}
		
		boolean bWrite = true;
		
		if(_bIncludes) {
			boolean bInclude = false;
			
			String[] s = _sIncludes.split(";");
			for(int i = 0; i < s.length; i++) {
				if(_sPath.toLowerCase().endsWith(s[i].toLowerCase())) bInclude = true;
			}
			
			bWrite = bInclude;
		}
		
		if(bWrite){
			CL_LogSave.write(0, 
				   CL_Translations.translateByID(78, CL_Application.m_sLang)+" "+
				   _sPath+" - "+
				   CL_Octet.convert(new File(_sPath).length() + "")
				   ,
				   "[ZIP] "+_sPath, 
				   "[TO] "+m_sZipFile,
				   ""
				   ); 
					
			String sEntryName;
			// Example: with base "/home/user/docs/", the path "/home/user/docs/a/b.txt" gives the
			// entry "/a/b.txt". A base of "/" has no parent, so lastIndexOf returns 0 and the
			// whole path becomes the entry name.
			if(new File(m_sBaseDirectory).getParentFile() == null) sEntryName = _sPath.substring(m_sBaseDirectory.lastIndexOf("/"), _sPath.length());
			else                                                                      sEntryName = _sPath.substring(m_sBaseDirectory.length()-1, _sPath.length());
			bOK = writeEntry(_sPath, sEntryName) && bOK;

			m_lCount++;
		}
		
		// Yields after each file so that the progress thread gets CPU time.
		Thread.yield();
		
		return bOK;
	}
		
	/**
	 * Unlike addFile, it skips the hidden-file check and names the entry with the bare file name,
	 * so the folder path is lost.
	 */
	public static boolean addOneFile(String _sPath, boolean _bExcludes, String _sExcludes, boolean _bIncludes, String _sIncludes)
	{
		boolean bOK = true;
		
		if(CL_SaveBackup4.STOP)     return false;
		if(CL_RestoreBackupA4.STOP) return false;
		if(CL_RestoreBackupB4.STOP) return false;
		
		if(_bExcludes) {
			String[] s = _sExcludes.split(";");
			for(int i = 0; i < s.length; i++) {
				if(_sPath.toLowerCase().endsWith(s[i].toLowerCase())) return true;
			}
		}
		
		boolean bWrite = true;
		
		if(_bIncludes) {
			boolean bInclude = false;
			
			String[] s = _sIncludes.split(";");
			for(int i = 0; i < s.length; i++) {
				if(_sPath.toLowerCase().endsWith(s[i].toLowerCase())) bInclude = true;
			}
			
			bWrite = bInclude;
		}
		
		if(bWrite){
			CL_LogSave.write(0, 
				   CL_Translations.translateByID(78, CL_Application.m_sLang)+" "+
				   _sPath+" - "+
				   CL_Octet.convert(new File(_sPath).length() + "")
				   ,
				   "[ZIP] "+_sPath, 
				   "[TO] "+m_sZipFile,
				   ""
				   ); 
			
			bOK = writeEntry(_sPath, new File(_sPath).getName()) && bOK;

			m_lCount++;
		}
		
		Thread.yield();
		
		return bOK;
	}
	
	/**
	 * Returns false on an exception or an out-of-memory error, and the archive stays open for the
	 * next entries. The tar.gz branch logs only exceptions.
	 */
	private static boolean writeEntry(String _sPath, String _sEntryName) {
		boolean bOK = true;
		
		if(m_format == CL_ArchiveFormat.TAR_GZ) {
			try {
				CL_TarGzArchiver.writeEntry(taos, new File(_sPath), _sEntryName);
			}
			catch (Exception e){
				CL_LogSave.write(0, ">>>>>>>>>>>>> "+e.getMessage(), "", "", "");
				bOK = false;
			}
			catch (OutOfMemoryError e){
				bOK = false;
			}
			return bOK;
		}

		ZipEntry zipEntry = null;
		FileInputStream fis = null;

		try{
			fis = new FileInputStream(_sPath);
			zipEntry = new ZipEntry(_sEntryName);
			// Keeps the source file's modification time in the archive.
			zipEntry.setTime(new File(_sPath).lastModified());
			zos.putNextEntry(zipEntry);

			byte[] bytes = new byte[1024];
			int length;
			// A stop request ends the copy early and fails the file; the entry keeps the bytes
			// written so far.
			while((length = fis.read(bytes)) >= 0){
				if(CL_SaveBackup4.STOP)     {bOK = false; break;}
				if(CL_RestoreBackupA4.STOP) {bOK = false; break;}
				if(CL_RestoreBackupB4.STOP) {bOK = false; break;}
				
				zos.write(bytes, 0, length);
			}
		}
		catch (Exception e){
			CL_LogSave.write(0, ">>>>>>>>>>>>> "+e.getMessage(), "", "", "");
			bOK = false;
		}
		catch (OutOfMemoryError e){
			CL_LogSave.write(0, ">>>>>>>>>>>>> "+e.getMessage(), "", "", "");
			bOK = false;
		}
		finally{
			if(fis != null){
				try{fis.close();}catch (Exception e1){}
				fis = null;
 			}
		}
		return bOK;
	}

	/**
	 * Stops the progress thread first, then closes the streams. zos is closed before fos because
	 * it wraps fos and must write its remaining data through it. Each stream is set to null, so a
	 * second call does nothing to them.
	 */
	public static boolean close()
	{	
		boolean bOK = true;
		
		if(m_ect != null) m_ect.stopThread();
			
		if(zos != null){
			try{zos.close();} catch (Exception e1){bOK = false;}
			zos = null;
		}
		if(fos != null){
			try{fos.close(); } catch (Exception e1){bOK = false;}
			fos = null;
		}
		if(taos != null) {
			try{taos.close();} catch (Exception e1){bOK = false;}
			taos = null;
		}
		
		return bOK;
	}
	
	public static void reset()
	{
		m_lCount  = 0;
	}
	
	public static long getCount(){return m_lCount;}
}

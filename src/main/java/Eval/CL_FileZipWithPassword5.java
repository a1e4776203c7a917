/*
 * Builds one password-protected archive per backup run, either a tar.gz stream or a zip4j
 * AES-encrypted zip, with the format chosen from the archive path. All state is static, so only
 * one archive can be open at a time. initialize must be called first: it sets the base directory,
 * the format, the writer and the progress thread. The directory walkers and addFile/addOneFile
 * then filter paths and pass each kept file to writeEntry, which writes it in the current format.
 * close stops the thread and ends the tar stream; m_lCount tracks how many files were written.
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

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class CL_FileZipWithPassword5 
{
	/**
	 * zf and zipParameters are set only for the zip format and taos only for tar.gz, so each is
	 * null in the other mode.
	 */
	private static ZipFile zf=null;
	private static ZipParameters zipParameters=null;
	private static TarArchiveOutputStream taos = null;
	/**
	 * Counts every file passed to writeEntry, including writes that failed; reset() sets it back
	 * to zero between runs.
	 */
	public static long m_lCount=0;
	private static String m_sBaseDirectory=null;
	private static String m_sZipFile=null;
	private static String m_sPassword=null;
	/**
	 * Set by initialize from the archive path; writeEntry branches on it.
	 */
	private static CL_ArchiveFormat m_format = CL_ArchiveFormat.ZIP;
	 
	private static CL_EvalZipCopySaveThread5 m_ect=null;
	 
	// si l'archive existe, elle n'est pas créé, mais on continue d'alimenter l'archive
	public static  boolean initialize(CL_Controller _controller,CL_BeanBackup _bb,boolean _bForce,String _sPathZip,String _sBaseDirectory,int _iLevel)
	{
		boolean bOK=true;
		
		CL_LogSave.m_sCurrentFileSource1="...";
		CL_LogSave.m_sCurrentFileDestination1="...";
		CL_LogRestore.m_sCurrentFileSource1="...";
		CL_LogRestore.m_sCurrentFileDestination1="...";
		
		m_sBaseDirectory=_sBaseDirectory;
		// The trailing slash matters because addFile cuts entry paths from index length-1, which
		// must land on this slash.
		if(!m_sBaseDirectory.endsWith("/")){m_sBaseDirectory=m_sBaseDirectory+"/";}

		try
		{
			m_sZipFile=_sPathZip;
			m_sPassword = _bb.getPassword();
			m_format = CL_ArchiveFormat.fromPath(_sPathZip);

			if(m_format==CL_ArchiveFormat.TAR_GZ)
			{
				// Only tar.gz uses _iLevel; the zip branch always uses the normal level.
				taos = CL_TarGzArchiver.openForWrite(_sPathZip, m_sPassword, _iLevel);
			}
			else
			{
				zf=new ZipFile(_sPathZip);
				zipParameters=new ZipParameters();
				zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
				zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
				zipParameters.setEncryptFiles(true);
				zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);

				// Encoding 0, 1 and 2 select 128-, 192- and 256-bit AES; any other value leaves
				// the ZipParameters default key strength.
				if(_bb.getEncoding()==0){zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128);}
				else if(_bb.getEncoding()==1){zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_192);}
				else if(_bb.getEncoding()==2){zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);}

				zipParameters.setPassword(m_sPassword);
			}

			// _bForce only chooses which translated label the progress thread shows; the thread is
			// started either way.
			if(_bForce)
			{
				
				m_ect = new CL_EvalZipCopySaveThread5(_controller,_bb,CL_Translations.translateByID(84,CL_Application.m_sLang)+" : "+_bb.getName()); 
								
			}
			else
			{
				m_ect = new CL_EvalZipCopySaveThread5(_controller,_bb,CL_Translations.translateByID(120,CL_Application.m_sLang)+" : "+_bb.getName());
			}
			m_ect.startThread();
			
		}
		catch (Exception e) 
		{
			// Any exception skips the remaining steps of the try block, so the progress thread may
			// not be started; the caller only sees false.
			CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
			bOK=false;
		}
		
		return bOK;
	}
	
	
	
	
	/**
	 * Walks the children of in without applying the folder filters to in itself, so the chosen
	 * root is always entered.
	 */
	public static boolean zipDirectoryAll(File in,boolean _bExcludes,String _sExcludes,boolean _bIncludes,String _sIncludes,
			boolean _bExcludesDossier,String _sExcludesDossier,boolean _bIncludesDossier,String _sIncludesDossier)
	{
		boolean bOK=true;
		
		File[] childs = in.listFiles();
		// listFiles returns null when in is not a readable directory; the walk then adds nothing
		// and still reports true.
		if(childs==null){
			
		}
		else
		{
			for(int i=0; i<childs.length; i++) 
			{
				if(childs[i].isHidden()==false)
				{
					// The call sits left of &&, so every child is still visited after an earlier
					// failure.
					bOK=zipDirectory(childs[i], _bExcludes, _sExcludes, _bIncludes, _sIncludes, _bExcludesDossier, _sExcludesDossier, _bIncludesDossier, _sIncludesDossier)&&bOK;
				}
			}
		}
		return bOK;
	}


	public static boolean zipDirectory(File in,boolean _bExcludes,String _sExcludes,boolean _bIncludes,String _sIncludes,
			boolean _bExcludesDossier,String _sExcludesDossier,boolean _bIncludesDossier,String _sIncludesDossier)
	{
		boolean bOK=true;
		if(in.isHidden()){return bOK;}
		if(in.isDirectory())
		{
			if (_bExcludesDossier)
			{
				// Folder exclusion is an exact, case-insensitive name match, and returning true
				// means a skipped folder does not count as an error.
				String[] s = _sExcludesDossier.split(";");
				for (int i=0;i<s.length;i++)
				{
					if (in.getName().toLowerCase().equals(s[i].toLowerCase())) 
					{
						return true;
					}
				}
			}

			// When folder includes are on, a directory must match a listed name or its whole
			// subtree is skipped, and this test repeats at every level.
			if (_bIncludesDossier)
			{
				boolean bIncludeDossier= false;
				String[] s = _sIncludesDossier.split(";");
				for (int i=0;i<s.length;i++)
				{
					if (in.getName().toLowerCase().equals(s[i].toLowerCase())) 
					{
						bIncludeDossier= true;
					}
				}
				if(bIncludeDossier==false)
				{
					return true;
				}
			}

			File[] childs = in.listFiles();
			if(childs==null){
				
			}
			else
			{
				for(int i=0; i<childs.length; i++) 
				{
					if(childs[i].isHidden()==false)
					{
						bOK=zipDirectory(childs[i], _bExcludes, _sExcludes, _bIncludes, _sIncludes, _bExcludesDossier, _sExcludesDossier, _bIncludesDossier, _sIncludesDossier)&&bOK;
					}
				}
			}
		}
		else
		{
			bOK=addFile(in.getPath(), _bExcludes, _sExcludes, _bIncludes, _sIncludes)&&bOK;
			Thread.yield();
		}
		return bOK;
	}
	
	/**
	 * Adds only the files directly inside in; subdirectories are ignored and the folder filters
	 * are not used.
	 */
	public static boolean zipOneDirectoryAll(File in,boolean _bExcludes,String _sExcludes,boolean _bIncludes,String _sIncludes,
			boolean _bExcludesDossier,String _sExcludesDossier,boolean _bIncludesDossier,String _sIncludesDossier)
	{
		boolean bOK=true;
		
		File[] childs = in.listFiles();
		if(childs==null){
			
		}
		else
		{
			for(int i=0; i<childs.length; i++) 
			{
				if(childs[i].isHidden()==false)
				{
					if(childs[i].isFile())
					{
						bOK=addFile(childs[i].getPath(), _bExcludes, _sExcludes, _bIncludes, _sIncludes)&&bOK;
					}
				}
			}
		}
		return bOK;
	}
	

	
	public static boolean addFile(String _sPath,boolean _bExcludes,String _sExcludes,boolean _bIncludes,String _sIncludes)
	{
		boolean bOK=true;

		if(new File(_sPath).isHidden()){return bOK;}

		// A stop request from the save or either restore task aborts with false, and callers
		// propagate that up the walk.
		if(CL_SaveBackup5.STOP)
		{
			return false;
		}
		else
		{
			if(CL_RestoreBackupA5.STOP||
					CL_RestoreBackupB5.STOP)
			{
				return false;
			}

			// Exclusions are checked before inclusions, so a suffix found in both lists is
			// excluded.
			if(_bExcludes) 
			{
				String[] s = _sExcludes.split(";");
				for (int i=0;i<s.length;i++)
				{
					// Suffix match, case-insensitive: an entry ".TMP" excludes "/d/a.tmp".
					if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) 
					{
						return true;
					}
				}
			}

			boolean bWrite=true;
			if(_bIncludes) 
			{
				bWrite=false;
				String[] s = _sIncludes.split(";");
				for (int i=0;i<s.length;i++)
				{
					if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) 
					{
						bWrite= true;
					}
				}
			}
			if(bWrite)
			{
				CL_LogSave.write(0,CL_Translations.translateByID(78,CL_Application.m_sLang)+" "+_sPath+" - "+CL_Octet.convert(new File(_sPath).length()+""),"[ZIPc] "+_sPath,"[TO] "+m_sZipFile,"");

				String sRootFolderInZip;
				// Example for base "/" (no parent): for path "/x/y.txt", substring(0, 8-5) gives
				// "/x/".
				if(new File(m_sBaseDirectory).getParentFile()==null)
				{
					sRootFolderInZip =_sPath.substring(m_sBaseDirectory.lastIndexOf("/"),_sPath.length()-new File(_sPath).getName().length());
				}
				else
				{
					// Example for base "/home/u/docs/" (13 chars): for path
					// "/home/u/docs/a/b.txt", substring(12, 20-5) gives "/a/", so the tar entry is
					// "/a/b.txt".
					sRootFolderInZip =_sPath.substring(m_sBaseDirectory.length()-1,_sPath.length()-new File(_sPath).getName().length());
				}

				// Zip uses the folder as its root folder in the archive; tar.gz uses the folder
				// plus the file name as the entry name.
				bOK = writeEntry(_sPath, sRootFolderInZip, sRootFolderInZip + new File(_sPath).getName()) && bOK;
			     m_lCount++;
			    
			}
			Thread.yield();
		}

		return bOK;
	}


	/**
	 * Unlike addFile, this method does not skip hidden files and stores the file at the archive
	 * root under its bare name.
	 */
	public static boolean addOneFile(String _sPath,boolean _bExcludes,String _sExcludes,boolean _bIncludes,String _sIncludes)
	{
		boolean bOK=true;
		if(CL_SaveBackup5.STOP)
		{
			return false;
		}
		else
		{
			if(CL_RestoreBackupA5.STOP||
					CL_RestoreBackupB5.STOP)
			{
				return false;
			}

			if(_bExcludes) 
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

			boolean bWrite=true;
			if(_bIncludes) 
			{
				bWrite=false;
				String[] s = _sIncludes.split(";");
				for (int i=0;i<s.length;i++)
				{
					if (_sPath.toLowerCase().endsWith(s[i].toLowerCase())) 
					{
						bWrite= true;
					}
				}
			}
			if(bWrite)
			{
				CL_LogSave.write(0,CL_Translations.translateByID(78,CL_Application.m_sLang)+" "+_sPath+" - "+CL_Octet.convert(new File(_sPath).length()+""),"[ZIPc] "+_sPath,"[TO] "+m_sZipFile,"");

				bOK = writeEntry(_sPath, "", new File(_sPath).getName()) && bOK;
			     m_lCount++;
			    

			}
			Thread.yield();
		}

		return bOK;
	}
	
	private static boolean writeEntry(String _sPath, String _sRootFolderInZip, String _sTarGzEntryName)
	{
		boolean bOK = true;

		if(m_format==CL_ArchiveFormat.TAR_GZ)
		{
			try
			{
				// The tar branch returns here, so the zip parameters below are never touched in
				// tar.gz mode.
				CL_TarGzArchiver.writeEntry(taos, new File(_sPath), _sTarGzEntryName);
			}
			catch(java.lang.Exception e)
			{
				CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
				bOK=false;
			}
			catch(java.lang.OutOfMemoryError e)
			{
				CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
				bOK=false;
			}
			return bOK;
		}

		try
		{
		    // zipParameters is shared, so the root folder is overwritten before every file.
		    zipParameters.setRootFolderInZip(_sRootFolderInZip);
		    zf.addFile(new File(_sPath), zipParameters);
		}
		catch(java.lang.Exception e)
		{
			CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
			bOK=false;
		}
		catch(java.lang.OutOfMemoryError e)
		{
			CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"","","");
			bOK=false;
		}
		return bOK;
	}
	
	public static boolean close()
	{

		boolean bOK=true;
		
		// The progress thread is stopped first; only the tar stream needs closing here, and taos
		// is cleared even when close fails, so a second call does nothing.
		if(m_ect!=null){m_ect.stopThread();}
		
		if(taos != null)
		{
			try
			{
				taos.close();
			}
			catch(Exception e)
			{
				bOK=false;
			}
			taos = null;
		}
		
		return bOK;
        
	}
	
	public static void reset()
	{
		m_lCount=0;
	}
	
	public static long getCount()
	{
		return m_lCount;
	}
}

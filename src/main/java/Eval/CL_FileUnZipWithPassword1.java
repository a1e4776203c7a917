/*
 * Extracts a ZIP archive (opened with zip4j, with the backup's password applied when it is
 * encrypted) or a tar.gz archive into a folder, and logs each written file to the save log or the
 * restore log depending on the caller's flag. unzipFileAll opens the archive into static fields,
 * records the entry total and starts an optional progress thread. It then calls unzipFile, which
 * prepares the target folder and dispatches on the format to a per-entry extractor. The extractors
 * skip entries that resolve outside the target folder and clear a shared success flag on errors
 * instead of throwing. Stop flags owned by three other classes are polled between entries and
 * between buffer reads; close releases the tar stream and reset zeroes the progress counter.
 */
package Eval;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Constants.CL_Constants;

import Logs.CL_LogRestore;
import Logs.CL_LogSave;

import Restore.CL_RestoreBackupA1;
import Restore.CL_RestoreBackupB1;

import Save.CL_SaveBackup1;

import Util.CL_ArchiveFormat;
import Util.CL_Octet;
import Util.CL_TarGzArchiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;
import net.lingala.zip4j.util.Zip4jUtil;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * All state is static, so only one extraction runs at a time. unzipFileAll sets zf, taris,
 * m_format and m_sZipFile before unzipFile reads them, so unzipFile must not be called first.
 */
public class CL_FileUnZipWithPassword1 implements CL_Constants
{
	// ---------------------------------------------------------------
	// Variables
	// ---------------------------------------------------------------

   // Compteur et total
   public static long					 m_lCount 			        = 0;
   /**
    * Total used for progress. For ZIP it is the number of file headers, directory headers
    * included; for tar.gz it is whatever CL_TarGzArchiver.countEntries returns.
    */
   private static long             m_lSize                 = 0;

	/**
	 * Progress thread. It is created only when unzipFileAll receives a controller, stopped by
	 * unzipFileAll after extraction, and stopped again by close.
	 */
	private static CL_EvalUnzipThread1   m_ect     
                                          = null;
   

   /**
    * Archive handle used for ZIP input. unzipFileZip reads its headers and obtains one input
    * stream per entry from it.
    */
   private static ZipFile          zf                      = null;
   /**
    * Sequential tar stream read by unzipFileTarGz. Only close() closes it and sets it back to
    * null.
    */
   private static TarArchiveInputStream taris              = null;

   /**
    * Archive path. It appears in the "[FROM]" part of every per-entry log line.
    */
   private static String           m_sZipFile              = null;
   private static String           m_sPassword             = null;
   /**
    * Selects the extraction branch in unzipFile. It defaults to ZIP until unzipFileAll derives it
    * from the path.
    */
   private static CL_ArchiveFormat  m_format                = CL_ArchiveFormat.ZIP;


   /**
    * Accumulated result of a run. It is set true at the start of unzipFileAll, and every failure
    * sets it false without resetting it. One bad entry therefore makes the run fail while later
    * entries are still extracted.
    */
   private static boolean bOKuz							= true;

	/* ******************************************************* */
	/* unzipFileAll														*/
	/* ******************************************************* */
	public static boolean unzipFileAll(CL_Controller _controller,
                                      CL_BeanBackup _bb,
                                      String        zipFile,
                                      String        outFolder,
                                      boolean       _bForce,
                                      boolean      _bSave)
   {
		boolean ok = true;
		bOKuz = true;
		
		// Resets the "current file" fields of both logs to a placeholder, so a previous run's file
		// names do not show while this archive is being opened.
		CL_LogSave.m_sCurrentFileSource1			= "...";
		CL_LogSave.m_sCurrentFileDestination1  = "...";

		CL_LogRestore.m_sCurrentFileSource1			= "...";
		CL_LogRestore.m_sCurrentFileDestination1 	= "...";

      try
      {
         m_sZipFile        = zipFile;
         m_sPassword       = _bb.getPassword();

         m_format          = CL_ArchiveFormat.fromPath(zipFile);

         // For tar.gz the count comes from a separate call made before the stream that
         // unzipFileTarGz consumes is opened.
         if (m_format == CL_ArchiveFormat.TAR_GZ) 
         {
            m_lSize = CL_TarGzArchiver.countEntries(m_sZipFile, m_sPassword);
            taris   = CL_TarGzArchiver.openForRead(m_sZipFile, m_sPassword);
         } 
         else 
         {
            zf = new ZipFile(m_sZipFile);
            if (zf.isEncrypted()) 
            {
               // The password is applied only when zip4j reports encryption, so plain archives
               // open whether or not the backup has a password.
               zf.setPassword(m_sPassword);
            }
            m_lSize = zf.getFileHeaders().size();
         }
		
          // Créer le thread de comptage
			if (_controller != null) 
			{
            // _bForce only chooses the translated label shown by the progress thread (translation
            // 84 or 120), followed by the backup name.
            if(_bForce)
					m_ect = new CL_EvalUnzipThread1(_controller, _bb, CL_Translations.translateByID(84, CL_Application.m_sLang) + " : " + _bb.getName());
				else
					m_ect = new CL_EvalUnzipThread1(_controller, _bb, CL_Translations.translateByID(120, CL_Application.m_sLang) + " : " + _bb.getName());
			}
											
			if (_controller != null) 
				m_ect.startThread();

         // Errors inside unzipFile are recorded in bOKuz and do not throw, so this catch block
         // mainly handles failures while opening the archive.
         ok	= unzipFile(outFolder, _bForce, _bSave);   
         
         if (_controller != null) 
				m_ect.stopThread();
			
         
		}
		catch (Exception e) 
		{
			if(_bSave)
			{
				// On failure the log shows the archive path and its on-disk size formatted by
				// CL_Octet.convert, followed by the exception message. _bSave selects the save log
				// or the restore log.
				CL_LogSave.write(0, CL_Translations.translateByID(79	, CL_Application.m_sLang) + " " + zipFile + " - " + CL_Octet.convert(new File(zipFile).length()+""), "", "", "");
				CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			}
			else
			{
				CL_LogRestore.write(0, CL_Translations.translateByID(79	, CL_Application.m_sLang) + " " + zipFile + " - " + CL_Octet.convert(new File(zipFile).length()+""), "", "", "");
				CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
			}
			ok = false;
		}

		return ok;
	}
	
	/* ******************************************************* */
	/* unzipFile														*/
	/* ******************************************************* */
	public static boolean unzipFile(String outFolder,
                                   boolean _bForce,
                                   boolean _bSave)
	{
      // Checking the stop flags first means a stopped run returns false without creating the
      // output folder.
      if(CL_SaveBackup1.STOP)
         return false;

      if(CL_RestoreBackupA1.STOP || CL_RestoreBackupB1.STOP)
         return false;

      // Missing folders are created with all their parents.
      File dirToC = new File(outFolder);
      if(dirToC.exists() == false)
         dirToC.mkdirs();

      // If mkdirs failed, nothing is extracted and the method returns false.
      if (dirToC.exists()) 
      {
            if (m_format == CL_ArchiveFormat.TAR_GZ) 
            {
                unzipFileTarGz(outFolder, _bForce, _bSave);
            } 
            else 
            {
                unzipFileZip(outFolder, _bForce, _bSave);
            }
        }
        else
        {
            bOKuz = false;
        }

        // Gives other threads, such as the progress thread, a chance to run before the result is
        // computed.
        Thread.yield();

  	   // A stop flag forces false even if every entry was written. For example, if bOKuz is still
  	   // true but CL_SaveBackup1.STOP was set during the copy, the method returns false.
  	   return bOKuz && !CL_SaveBackup1.STOP && !CL_RestoreBackupA1.STOP && !CL_RestoreBackupB1.STOP;
	}

  /* ******************************************************** */
  /* unzipFileZip                                             */
  /* ******************************************************** */
    private static void unzipFileZip(String outFolder,
                                     boolean _bForce,
                                     boolean _bSave) 
    {
        
      try 
      {
         // Entries are extracted in header order from the already opened handle.
         List<FileHeader> fh = zf.getFileHeaders();

         for (int i = 0; i < fh.size() && !CL_SaveBackup1.STOP && !CL_RestoreBackupA1.STOP && !CL_RestoreBackupB1.STOP; i++) 
         {
            // The counter is incremented before the skip checks, so directories and rejected
            // entries still advance progress. This keeps the count in step with m_lSize, which
            // includes every header.
            m_lCount++;

            // The entry name may contain ".." segments or an absolute-looking path;
            // isInsideTargetFolder checks the resolved location next.
            File outFile = new File(outFolder, fh.get(i).getFileName());
            // Ignore les répertoires et les entrées qui sortiraient du dossier cible
            if (fh.get(i).isDirectory() || !isInsideTargetFolder(outFolder, outFile)) {
                continue;
            }
            // Directory headers are skipped, so a file's parent folders are created here when
            // needed.
            File parent = outFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            if(_bSave)
            {
               // The size in the log line is the entry's compressed size, not the extracted size.
               CL_LogSave.write(0, CL_Translations.translateByID(79	, CL_Application.m_sLang) + " " + outFile.getPath() + " - " + CL_Octet.convert((fh.get(i).getCompressedSize())+""),    
                                "[UNZIPc] " + outFile.getPath(),
                                "[FROM] " +  m_sZipFile,
                                "");
            }
            else
            {
               CL_LogRestore.write(0, CL_Translations.translateByID(79	, CL_Application.m_sLang) + " " + outFile.getPath() + " - " + CL_Octet.convert((fh.get(i).getCompressedSize())+""),        
                                "[UNZIPc] " + outFile.getPath(),
                                "[FROM] " +  m_sZipFile,
                                "");
            }

            ZipInputStream zis   = null;
            FileOutputStream fos = null;
            try 
            {
               // Copies in 1 KB chunks and tests the stop flags between chunks, so a stop ends the
               // copy part way through the entry.
               byte[] buffer  = new byte[1024];
               int len;

               // zip4j decrypts through this stream using the password set in unzipFileAll.
               zis = zf.getInputStream(fh.get(i));
          
               fos = new FileOutputStream(outFile);
               while ((len = zis.read(buffer)) > 0 && !CL_SaveBackup1.STOP && !CL_RestoreBackupA1.STOP && !CL_RestoreBackupB1.STOP) 
               {
                  fos.write(buffer, 0, len);
               }

            } 
            catch (Exception e) 
            {
               if(_bSave)
               {
                  CL_LogSave.write(0, 
                                   ">>>>>>>>>>>>> " + e.getMessage(), 
                                   "",
                                   "",
                                   "");
               }
               else
               {
                  CL_LogRestore.write(0, 
                                   ">>>>>>>>>>>>> " + e.getMessage(), 
                                   "",
                                   "",
                                   "");
               }
               bOKuz = false;
            }
            catch (OutOfMemoryError e) 
            {
               if(_bSave)
               {
                  CL_LogSave.write(0, 
                                   ">>>>>>>>>>>>> " + e.getMessage(), 
                                   "",
                                   "",
                                   "");
               }
               else
               {
                  CL_LogRestore.write(0, 
                                   ">>>>>>>>>>>>> " + e.getMessage(), 
                                   "",
                                   "",
                                   "");
               }
               bOKuz = false;
            }
            finally 
            {
               // Each stream is closed in its own try block, so a failure closing one still lets
               // the other close; close failures also mark the run as failed.
               if (zis != null) 
               {
                  try
                  {
                     zis.close();
                  }catch (Exception e) {
               
                     bOKuz = false;
                  }
               }
               zis = null;

               if (fos != null) 
               {
                  try
                  {
                     fos.close();
                  }catch (Exception e) {
               
                     bOKuz = false;
                  }
               }
               fos = null;
            }
            // Attributes and the modification time are applied after the output stream is closed,
            // so the final write does not overwrite the timestamp. The DOS time stored in the
            // header is converted to Java milliseconds.
            UnzipUtil.applyFileAttributes(fh.get(i), outFile);

            outFile.setLastModified(Zip4jUtil.dosToJavaTme(fh.get(i).getLastModFileTime()));
         }
     }
     catch (Exception e) 
     {
         // Anything thrown outside the per-entry try block ends the whole loop, and the remaining
         // entries are not extracted.
         if(_bSave)
         {
            CL_LogSave.write(0, 
                             ">>>>>>>>>>>>> " + e.getMessage(), 
                             "",
                             "",
                             "");
                             
         }
         else
         {
            CL_LogRestore.write(0, 
                             ">>>>>>>>>>>>> " + e.getMessage(), 
                             "",
                             "",
                             "");
         }
         bOKuz = false;
     }
     catch (OutOfMemoryError e) 
     {
         if(_bSave)
         {
            CL_LogSave.write(0, 
                             ">>>>>>>>>>>>> " + e.getMessage(), 
                             "",
                             "",
                             "");
         }
         else
         {
            CL_LogRestore.write(0, 
                             ">>>>>>>>>>>>> " + e.getMessage(), 
                             "",
                             "",
                             "");
         }
         bOKuz = false;
     }

  }

  /* ******************************************************** */
  /* unzipFileTarGz                                           */
  /* ******************************************************** */
  private static void unzipFileTarGz(String outFolder,
                                     boolean _bForce,
                                     boolean _bSave) 
  {
      try 
      {
         // A tar stream can only be read forward, so entries are processed strictly in archive
         // order.
         TarArchiveEntry entry = taris.getNextEntry();

         while (entry != null && !CL_SaveBackup1.STOP && !CL_RestoreBackupA1.STOP && !CL_RestoreBackupB1.STOP) 
         {
            // Directory entries are neither counted nor written; their folders come from the
            // parent creation below.
            if(entry.isDirectory() == false)
            {
               m_lCount++;

               File outFile = new File(outFolder, entry.getName());
               // Ignore les entrées qui sortiraient du dossier cible
               if (!isInsideTargetFolder(outFolder, outFile)) {
                  // The stream must be advanced before continue, because continue bypasses the
                  // advance at the bottom of the loop and the same entry would be processed
                  // forever.
                  entry = taris.getNextEntry();
                  continue;
               }
               File parent = outFile.getParentFile();
               if (parent != null && !parent.exists()) {
                  parent.mkdirs();
               }
 
               if(_bSave)
               {
                  CL_LogSave.write(0,
                                CL_Translations.translateByID(79	, CL_Application.m_sLang) + " " + outFile.getPath() ,
                                "[UNTARGZc] " + outFile.getPath(),
                                "[FROM] " +  m_sZipFile,
                                "");
               }
               else
               {
                  CL_LogRestore.write(0,
                                CL_Translations.translateByID(79	, CL_Application.m_sLang) + " " + outFile.getPath() ,
                                "[UNTARGZc] " + outFile.getPath(),
                                "[FROM] " +  m_sZipFile,
                                "");
               }
               
               FileOutputStream fos = null;   

               try 
               {
                  fos = new FileOutputStream(outFile);
                  byte[] buffer = new byte[1024];
                  int len;
                  // read returns only the current entry's bytes and returns -1 at the end of that
                  // entry, so the loop stops at the entry boundary.
                  while ((len = taris.read(buffer)) > 0 && !CL_SaveBackup1.STOP && !CL_RestoreBackupA1.STOP && !CL_RestoreBackupB1.STOP) 
                  {
                     fos.write(buffer, 0, len);
                  }
               } 
               catch (Exception e) 
               {
                  if(_bSave)
                  {
                     CL_LogSave.write(0,
                                    ">>>>>>>>>>>>> " + e.getMessage(),
                                    "", "", "");
                  }
                  else
                  {
                     CL_LogRestore.write(0,
                                    ">>>>>>>>>>>>> " + e.getMessage(),
                                    "", "", "");
                  }
                  bOKuz = false;
               } 
               finally 
               {
                  if (fos != null) 
                  {
                     try
                     {
                        fos.close();
                     }catch (Exception e) {
                  
                        bOKuz = false;
                     }
                  }

                  fos = null;
               }

               // The timestamp is set after the stream is closed, using the entry's modification
               // time in milliseconds.
               outFile.setLastModified(entry.getModTime().getTime());
            }

            // Moving to the next entry skips any unread remainder of the current one, for example
            // after a failed write.
            entry = taris.getNextEntry();
         }
      }
      catch (Exception e) 
      {
         // A read error on the stream ends extraction of all remaining entries.
         if(_bSave)
         {
            CL_LogSave.write(0,
                       ">>>>>>>>>>>>> " + e.getMessage(),
                       "", "", "");
         }
         else
         {   
            CL_LogRestore.write(0,
                       ">>>>>>>>>>>>> " + e.getMessage(),
                       "", "", "");
         }
         bOKuz = false;
      }
      catch (OutOfMemoryError e) 
      {
         if(_bSave)
         {
            CL_LogSave.write(0,
                       ">>>>>>>>>>>>> " + e.getMessage(),
                       "", "", "");
         }
         else
         {   
            CL_LogRestore.write(0,
                       ">>>>>>>>>>>>> " + e.getMessage(),
                       "", "", "");
         }
         bOKuz = false;
      }



         
   }

   /* ******************************************************** */
   /* isInsideTargetFolder                                     */
   /* ******************************************************** */
   private static boolean isInsideTargetFolder(String _sOutFolder, File _fTarget) 
   {
      // The separator is appended so that a sibling folder with a matching prefix does not pass.
      // For example, with outFolder "/data/out", the entry "../out2/x" resolves to "/data/out2/x",
      // which does not start with "/data/out/" and is skipped. Canonical paths also resolve "."
      // and ".." before the comparison.
      try 
      {
         // Comparaison sur les chemins canoniques
         String sCanonicalOut = new File(_sOutFolder).getCanonicalPath() + File.separator;
         String sCanonicalTarget = _fTarget.getCanonicalPath();

         return sCanonicalTarget.startsWith(sCanonicalOut);
      } 
      catch (Exception e) 
      {
         // A path that cannot be resolved is treated as outside the folder, so the entry is
         // skipped.
         return false;
      }
   }

	/* ******************************************************* */
	/* close																		*/
	/* ******************************************************* */
	public static boolean close()
	{
		// Returns false only when closing the tar stream throws.
		boolean bOK = true;
		
		// Arrêt du thread de comptage
		if(m_ect != null)
         m_ect.stopThread();
      
      // Clôture TarGz
      if(taris != null)
      {
         try
         {
            taris.close();
         }catch (Exception e) {
      
            bOK = false;
         }
         // Set to null so that a second close() call does nothing.
         taris = null;
      }

      return bOK;
	}
	
   /* ******************************************************* */
   /* reset															      */
   /* ******************************************************* */
   public static void reset()
   {
      // Only the counter is cleared; m_lSize is replaced by the next unzipFileAll.
      m_lCount = 0;
   }

	/* ******************************************************* */
	/* getCount															*/
	/* ******************************************************* */
	public static long getCount()
	{
		// Number of entries processed so far, read by the progress display against getSize.
		return m_lCount;
	}
	
	/* ******************************************************* */
	/* getSize                               				*/
	/* ******************************************************* */
	public static long getSize()
	{
		// Entry total set by the last unzipFileAll call.
		return m_lSize;
	}

}

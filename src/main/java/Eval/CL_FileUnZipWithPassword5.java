/*
 * Extracts a backup archive into a folder, either a password-protected ZIP read through Zip4j or a
 * TAR.GZ read through Commons Compress, and logs each file to the save log or the restore log.
 * unzipFileAll must run first: it stores the archive format, password and open reader in static
 * fields, counts the entries, and can start a progress thread before calling unzipFile. unzipFile
 * then hands off to the ZIP or TAR.GZ loop. Both loops advance a shared counter and check the
 * three STOP flags. All state is static, so one extraction runs at a time and close and reset
 * clean up between runs.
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
import java.io.FileOutputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;
import net.lingala.zip4j.util.Zip4jUtil;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class CL_FileUnZipWithPassword5 implements CL_Constants {
    /**
     * Running count of entries handled, read through getCount together with getSize to show
     * progress; unzipFileAll never clears it, so only reset sets it back to zero.
     */
    public static long                   m_lCount    = 0;
    

    /**
     * Total entry count of the current archive; for ZIP it includes directory headers.
     */
    private static long                  m_lSize     = 0;
    private static CL_EvalUnzipThread5   m_ect       = null; 
    /**
     * Only one of zf and taris is used per run, chosen by m_format; unzipFile reads whichever
     * unzipFileAll last opened.
     */
    private static ZipFile               zf          = null;
    private static TarArchiveInputStream taris       = null;
    private static String                m_sZipFile  = null;
    private static String                m_sPassword = null;
    private static CL_ArchiveFormat      m_format    = CL_ArchiveFormat.ZIP;

    /**
     * Set back to true at the start of each unzipFileAll, and to false on any failure.
     */
    private static boolean     bOKuz = true;

    /**
     * extraction d'une archive ZIP chiffrée via Zip4j ou d'une archive TAR.GZ via Commons Compress
     *
     * @param zipFile nom d'archive brute
     * @param outFolder destination sur disque
     * @param _bSave true si save false si restore
     */
    public static boolean unzipFileAll(final CL_Controller _controller, final CL_BeanBackup _bb, final String zipFile, final String outFolder, final boolean _bForce, final boolean _bSave) {

        boolean ok = true;
        bOKuz = true;
        // Both logs' current-file fields are set back to a placeholder so a new run does not show
        // the last file of a previous one.
        CL_LogSave.m_sCurrentFileSource1        = "...";
        CL_LogSave.m_sCurrentFileDestination1   = "...";
        CL_LogRestore.m_sCurrentFileSource1     = "...";
        CL_LogRestore.m_sCurrentFileDestination1= "...";

        try {
            // Init
            m_sZipFile   = zipFile;
            m_sPassword  = _bb.getPassword();
            // The format comes from the archive path alone, and it decides which reader is opened
            // here and which loop unzipFile runs later.
            m_format     = CL_ArchiveFormat.fromPath(zipFile);

            if (m_format == CL_ArchiveFormat.TAR_GZ) {
                // Entries are counted in a separate pass before the read stream is opened, so the
                // total is known for progress before extraction starts.
                m_lSize  = CL_TarGzArchiver.countEntries(zipFile, m_sPassword);
                taris    = CL_TarGzArchiver.openForRead(zipFile, m_sPassword);
            } else {
                zf       = new ZipFile(zipFile);
                // The password is applied only to encrypted archives; a plain ZIP opens without
                // it.
                if (zf.isEncrypted()){
                    zf.setPassword(m_sPassword);
                }
                m_lSize  = zf.getFileHeaders().size();
            }

        // Avec animation
        if (_controller != null) {
            // Only the label differs: message 84 for a forced extraction, message 120 otherwise,
            // each followed by the backup name.
            if (_bForce) {
                m_ect = new CL_EvalUnzipThread5(_controller, _bb, CL_Translations.translateByID(84,CL_Application.m_sLang)+" : "+_bb.getName()); // Force unzip
            } else {
                m_ect = new CL_EvalUnzipThread5(_controller, _bb, CL_Translations.translateByID(120,CL_Application.m_sLang)+" : "+_bb.getName()); // All unzip
            }         
        }

            if (_controller != null) {
                m_ect.startThread();
            }

            ok = CL_FileUnZipWithPassword5.unzipFile(outFolder, _bForce, _bSave);

            // Not reached if unzipFile throws, because the catch below then runs instead.
            if (_controller != null) {m_ect.stopThread();}

        } catch ( Exception e ) {
            // Logs the archive name and its on-disk size in readable units, then the exception
            // text, in the save or the restore log chosen by _bSave.
            if (_bSave) {
                CL_LogSave.write(0,        CL_Translations.translateByID(79,CL_Application.m_sLang)+" "+zipFile+" - "+CL_Octet.convert(""+(new File(zipFile)).length()), "", "", "");
                CL_LogSave.write(0,">>>>>>>>>>>>> "+e.getMessage(),"", "", "");
            } else {
                CL_LogRestore.write(0,     CL_Translations.translateByID(79,CL_Application.m_sLang)+" "+zipFile+" - "+CL_Octet.convert(""+(new File(zipFile)).length()), "", "", "");
                CL_LogRestore.write(0,">>>>>>>>>>>>> "+e.getMessage(),"", "", "");
            }
            ok = false;
        }

        return ok;
    }

    /**
     * Returns false at once if any save or restore STOP flag is already set; otherwise creates the
     * target folder if needed and runs the loop for m_format.
     */
    public static boolean unzipFile(final String outFolder, final boolean _bForce, final boolean _bSave) {
        if (CL_SaveBackup5.STOP) {return false;}
        if (CL_RestoreBackupA5.STOP) {return false;}
        if (CL_RestoreBackupB5.STOP) {return false;}       
        if (!(new File(outFolder)).exists()) {(new File(outFolder)).mkdirs();}
        // If mkdirs failed, nothing is extracted and false is returned.
        if ((new File(outFolder)).exists()) {
            if (m_format == CL_ArchiveFormat.TAR_GZ) {
                unzipFileTarGz(outFolder, _bForce, _bSave);
            } else {
                unzipFileZip(outFolder, _bForce, _bSave);
            }
        } else {
            bOKuz = false;
        }
        Thread.yield();
        // A stop during extraction also makes the result false: for example, if every entry was
        // written but a STOP flag was set afterwards, the call still returns false.
        return bOKuz && !CL_SaveBackup5.STOP && !CL_RestoreBackupA5.STOP && !CL_RestoreBackupB5.STOP;
    }

    /**
     * Walks the ZIP headers in order, writing each file entry through its own decrypting stream
     * and then copying its stored attributes and modification time onto the output file.
     */
    private static void unzipFileZip(final String outFolder, final boolean _bForce, final boolean _bSave) {
        try {
            List<FileHeader> fh = zf.getFileHeaders();
            // The STOP flags are checked before each entry, so a stop ends the loop between
            // entries.
            for (int i=0 ; i<fh.size() && !CL_SaveBackup5.STOP && !CL_RestoreBackupA5.STOP && !CL_RestoreBackupB5.STOP; i++) {
                // Counted first, so directories and rejected entries still advance progress.
                m_lCount++;
                File   outFile = new File(outFolder, fh.get(i).getFileName());
                // Entries whose path resolves outside outFolder are skipped without any log line,
                // but they still count toward m_lCount.
                if (fh.get(i).isDirectory() || !isInsideTargetFolder(outFolder, outFile)) {
                    continue;
                }
                File   parent  = outFile.getParentFile();
                if ((parent != null) && !parent.exists()) {
                    parent.mkdirs();
                }

                if (_bSave) {
                    CL_LogSave.write(0,     CL_Translations.translateByID(79,CL_Application.m_sLang)+" "+outFile.getPath()+" - "+CL_Octet.convert(""+fh.get(i).getCompressedSize()), "[UNZIPc] "+outFile.getPath(), "[FROM] "+m_sZipFile, "");
                } else {
                    CL_LogRestore.write(0,  CL_Translations.translateByID(79,CL_Application.m_sLang)+" "+outFile.getPath()+" - "+CL_Octet.convert(""+fh.get(i).getCompressedSize()), "[UNZIPc] "+outFile.getPath(), "[FROM] "+m_sZipFile, "");
                }

                ZipInputStream zis = null;
                FileOutputStream fos = null;

                try {
                    // A failure inside this block only marks bOKuz false; the loop goes on to the
                    // next entry.
                    byte[] buffer = new byte[1024];

                    // Lire les données du fichier courant
                    zis = zf.getInputStream(fh.get(i));
                    fos = new FileOutputStream(outFile);

                    int len;
                    // A stop during the copy ends it early and leaves a partly written file on
                    // disk.
                    while ((len = zis.read(buffer)) > 0 && !CL_SaveBackup5.STOP && !CL_RestoreBackupA5.STOP && !CL_RestoreBackupB5.STOP) {
                        fos.write(buffer, 0, len);
                    }

                } catch (Exception e) {
                    if (_bSave) {
                        CL_LogSave.write(0,     ">>>>>>>>>>>>> "+e.getMessage(),"", "", "");
                    } else {
                        CL_LogRestore.write(0,  ">>>>>>>>>>>>> "+e.getMessage(),"", "", "");
                    }
                    bOKuz = false;
                } catch (OutOfMemoryError e) {
                    if (_bSave) {
                        CL_LogSave.write(0,     ">>>>>>>>>>>>> "+e.getMessage(),"", "", "");
                    } else {
                        CL_LogRestore.write(0,  ">>>>>>>>>>>>> "+e.getMessage(),"", "", "");
                    }
                    bOKuz = false;
                } finally {
                    // Both streams are closed before the attributes are applied, and a failed
                    // close also counts as a failure.
                    if (zis != null) {try{ zis.close(); } catch (Exception e) {bOKuz=false;} ; zis = null;}
                    if (fos != null) {try{ fos.close(); } catch (Exception e) {bOKuz=false;} ; fos = null;}
                }

                UnzipUtil.applyFileAttributes(fh.get(i), outFile);
                // ZIP stores times in DOS format, so the value is converted to Java epoch
                // milliseconds before it is applied.
                outFile.setLastModified( Zip4jUtil.dosToJavaTme(fh.get(i).getLastModFileTime()));
            }            
        } catch (Exception e) {
            if (_bSave) {
                CL_LogSave.write(0,     ">>>>>>>>>>>>> "+e.getMessage(),"", "", "");
            } else {
                CL_LogRestore.write(0,  ">>>>>>>>>>>>> "+e.getMessage(),"", "", "");
            }
            bOKuz = false;
        } catch (java.lang.OutOfMemoryError ex) {
            if (_bSave) {
                CL_LogSave.write(0,     ">>>>>>>>>>>>> "+ex.getMessage(), "", "", "");
            } else {
                CL_LogRestore.write(0,  ">>>>>>>>>>>>> "+ex.getMessage(), "", "", "");
            }
            bOKuz = false;
        }
    }

    /**
     * Reads the TAR.GZ stream one entry at a time; directory entries are neither counted nor
     * written, and their folders appear only when a file beneath them is written.
     */
    private static void unzipFileTarGz(final String outFolder, final boolean _bForce, final boolean _bSave) {
        try {
            TarArchiveEntry entry = taris.getNextEntry();

            while (entry != null && !CL_SaveBackup5.STOP && !CL_RestoreBackupA5.STOP && !CL_RestoreBackupB5.STOP) {
                if (!entry.isDirectory()) {
                    m_lCount++;
                    File outFile = new File(outFolder, entry.getName());
                    if (!isInsideTargetFolder(outFolder, outFile)) {
                        // The stream must move to the next entry before continuing, or the same
                        // entry would be tested forever.
                        entry = taris.getNextEntry();
                        continue;
                    }
                    File parent  = outFile.getParentFile();
                    if ((parent != null) && !parent.exists()) {
                        parent.mkdirs();
                    }

                    if (_bSave) {
                        CL_LogSave.write(0,     CL_Translations.translateByID(79,CL_Application.m_sLang)+" "+outFile.getPath(), "[UNTARGZc] "+outFile.getPath(), "[FROM] "+m_sZipFile, "");
                    } else {
                        CL_LogRestore.write(0,  CL_Translations.translateByID(79,CL_Application.m_sLang)+" "+outFile.getPath(), "[UNTARGZc] "+outFile.getPath(), "[FROM] "+m_sZipFile, "");
                    }

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(outFile);
                        byte[] buffer = new byte[1024];
                        int len;
                        // The tar stream returns -1 at the end of the current entry, so this loop
                        // copies only the data of the entry that getNextEntry last returned.
                        while ((len = taris.read(buffer)) > 0 && !CL_SaveBackup5.STOP && !CL_RestoreBackupA5.STOP && !CL_RestoreBackupB5.STOP) {
                            fos.write(buffer, 0, len);
                        }
                    } catch (Exception e) {
                        if (_bSave) {
                            CL_LogSave.write(0,     ">>>>>>>>>>>>> "+e.getMessage(), "", "", "");
                        } else {
                            CL_LogRestore.write(0,  ">>>>>>>>>>>>> "+e.getMessage(), "", "", "");
                        }
                        bOKuz = false;
                    } finally {
                        if (fos != null) {try{ fos.close(); } catch (Exception e) {bOKuz=false;} ; fos = null;}
                    }

                    // Only the modification time is restored here; other attributes are not
                    // applied.
                    outFile.setLastModified(entry.getModTime().getTime());
                }
                entry = taris.getNextEntry();
            }
        } catch (Exception e) {
            // Any exception from getNextEntry ends the whole loop, and the remaining entries are
            // not extracted.
            if (_bSave) {
                CL_LogSave.write(0,     ">>>>>>>>>>>>> "+e.getMessage(), "", "", "");
            } else {
                CL_LogRestore.write(0,  ">>>>>>>>>>>>> "+e.getMessage(), "", "", "");
            }
            bOKuz = false;
        } catch (java.lang.OutOfMemoryError ex) {
            if (_bSave) {
                CL_LogSave.write(0,     ">>>>>>>>>>>>> "+ex.getMessage(), "", "", "");
            } else {
                CL_LogRestore.write(0,  ">>>>>>>>>>>>> "+ex.getMessage(), "", "", "");
            }
            bOKuz = false;
        }
    }

    /**
     * Compares canonical paths so that "..", symbolic links and absolute entry names are resolved
     * before the check; if the paths cannot be resolved it returns false.
     */
    private static boolean isInsideTargetFolder(final String _sOutFolder, final File _fTarget) {
        try {
            // A separator is added so that a sibling folder does not match: with outFolder
            // "/tmp/out", the path "/tmp/outer/a" fails while "/tmp/out/a" passes, and "../a"
            // resolves to "/tmp/a" and fails.
            String sCanonicalOut    = (new File(_sOutFolder)).getCanonicalPath() + File.separator;
            String sCanonicalTarget = _fTarget.getCanonicalPath();
            return sCanonicalTarget.startsWith(sCanonicalOut);
        } catch (Exception e) {
            return false;
        }
    }

   /** Fermeture de l'objet */
   public static boolean close() {        
      boolean bOK = true;
      // Stops the progress thread, which is left running if extraction threw before stopThread was
      // reached.
      if (m_ect != null) {m_ect.stopThread();}
      if (taris != null) {
         // The tar stream is cleared even when closing it fails, and the failure is reported
         // through the return value.
         try{taris.close();} catch (Exception e) {bOK=false;}
         taris = null;
      }
      return bOK;
   }

   /** Remise a zero du compteur */
   public static void reset() {
      // The caller must reset the counter between runs, since unzipFileAll keeps adding to it.
      m_lCount = 0;
   }

   /** Getter */
   public static long getCount() {return m_lCount;}
   public static long getSize()  {return m_lSize;}
   
} // class

/*
 * Writes a backup archive, a ZIP or a tar.gz chosen from the archive path, from files on disk,
 * with all state held in static fields shared by every caller. initialize must run first: it opens
 * the output stream, sets the compression level, records the base directory that entry names are
 * cut from, and starts a progress thread. The directory walkers and the two add methods apply
 * hidden, folder and extension filters and pass each kept file to writeEntry, which writes to
 * whichever stream initialize opened. close stops the thread and closes the streams, and the stop
 * flags of the save and restore classes are checked between files and during each copy.
 */
package Eval;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Logs.CL_LogRestore;
import Logs.CL_LogSave;

import Restore.CL_RestoreBackupA3;
import Restore.CL_RestoreBackupB3;

import Save.CL_SaveBackup3;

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

// ---------------------------------------------------------------------

public class CL_FileZip3
{
    // ---------------------------------------------------------------------
    /** Instance ZipOutputStream */
    // ---------------------------------------------------------------------

    private static ZipOutputStream zos = null;

    // ---------------------------------------------------------------------
    /** Instance Output */
    // ---------------------------------------------------------------------

    private static FileOutputStream fos = null;

    /**
     * tar.gz output stream, set only when the format is TAR_GZ; the ZIP branch uses zos and fos
     * instead.
     */
    private static TarArchiveOutputStream taos = null;

    /**
     * Number of files handed to writeEntry since the last reset, counted even when that write
     * fails.
     */
    public static long m_lCount = 0;

    /**
     * After initialize this always ends with "/", and its length decides where addFile cuts each
     * path to form the entry name.
     */
    private static String m_sBaseDirectory = null;

    /**
     * Archive path, used here only in log lines.
     */
    private static String m_sZipFile = null;

    /**
     * Decides which stream writeEntry writes to; it stays ZIP until initialize reads the format
     * from the path.
     */
    private static CL_ArchiveFormat m_format = CL_ArchiveFormat.ZIP;

    /**
     * Progress thread started by initialize and stopped by close.
     */
    private static CL_EvalZipCopySaveThread3 m_ect = null;

    // ---------------------------------------------------------------------
    /** Initializer */
    // ---------------------------------------------------------------------

    public static boolean initialize(CL_Controller _controller, CL_BeanBackup _bb,
                                    boolean _bForce, String _sPathZip, String _sBaseDirectory, int _iLevel)
    {
        /** Boolean de retour */
        boolean bOK = true;

        // Both the save and restore logs get placeholder current-file values before a new archive
        // starts.
        CL_LogSave.m_sCurrentFileSource1 = "...";
        CL_LogSave.m_sCurrentFileDestination1 = "...";
        CL_LogRestore.m_sCurrentFileSource1 = "...";
        CL_LogRestore.m_sCurrentFileDestination1 = "...";

        // The base must not be null, and this runs outside the try; "/home/u" becomes "/home/u/".
        m_sBaseDirectory = _sBaseDirectory;
        if (!m_sBaseDirectory.endsWith("/"))
            m_sBaseDirectory = m_sBaseDirectory + "/";

        try
        {
            m_sZipFile = _sPathZip;
            // Any format other than TAR_GZ takes the ZIP branch below.
            m_format = CL_ArchiveFormat.fromPath(_sPathZip);

            if (m_format == CL_ArchiveFormat.TAR_GZ)
            {
                // The level is passed to the archiver unchanged, with no mapping.
                taos = CL_TarGzArchiver.openForWrite(_sPathZip, null, _iLevel);
            }
            else
            {
                fos = new FileOutputStream(_sPathZip);
                zos = new ZipOutputStream(fos);

                // DEFLATED compresses each entry, so no size or CRC has to be set before an entry
                // is written.
                zos.setMethod(ZipOutputStream.DEFLATED);

                // Levels 0, 1 and 2 map to none, fastest and best; any other value keeps the
                // stream's default level.
                if (_iLevel == 0)
                    zos.setLevel(Deflater.NO_COMPRESSION);
                else if (_iLevel == 1)
                    zos.setLevel(Deflater.BEST_SPEED);
                else if (_iLevel == 2)
                    zos.setLevel(Deflater.BEST_COMPRESSION);
            }

            // _bForce only picks the thread title: translation 84 or 120, then " : " and the
            // backup name.
            if (_bForce)
                m_ect = new CL_EvalZipCopySaveThread3(_controller, _bb,
                        CL_Translations.translateByID(
                                84,
                                CL_Application.m_sLang)
                                + " : "
                                + _bb.getName());
            else
                m_ect = new CL_EvalZipCopySaveThread3(_controller, _bb,
                        CL_Translations.translateByID(
                                120,
                                CL_Application.m_sLang)
                                + " : " + _bb.getName());
            // The thread starts only after the stream opened; if opening throws, no thread starts
            // and m_ect keeps whatever an earlier call left.
            m_ect.startThread();
        }
        catch (Exception e)
        {
            // Any exception, such as an unwritable path, is logged and reported as false; a stream
            // opened before the failure stays assigned for close to release.
            CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
            bOK = false;
        }

        return bOK;
    }// end initializer()

    // ---------------------------------------------------------------------
    /** Add All Directory to the Zip */
    // ---------------------------------------------------------------------

    public static boolean zipDirectoryAll(File in,
                                         boolean _bExcludes, String _sExcludes, boolean _bIncludes,
                                         String _sIncludes, boolean _bExcludesDossier,
                                         String _sExcludesDossier, boolean _bIncludesDossier,
                                         String _sIncludesDossier)
    {
        /** Boolean de retour */
        boolean bOK = true;

        // listFiles gives null when in is not a readable directory; nothing is added and true is
        // returned.
        File[] childs = in.listFiles();

        if (childs != null)
        {
            for (int i = 0; i < childs.length; i++)
            {
                // The call comes before "&& bOK", so every child is still processed after a
                // failure, and the result is false if any child failed.
                bOK = zipDirectory(childs[i], _bExcludes, _sExcludes,
                        _bIncludes, _sIncludes, _bExcludesDossier,
                        _sExcludesDossier, _bIncludesDossier, _sIncludesDossier)
                        && bOK;
            }
        }

        return bOK;
    }// end zipDirectoryAll()

    // ---------------------------------------------------------------------
    /** Add Directory And SubDirectory to the Zip */
    // ---------------------------------------------------------------------

    public static boolean zipDirectory(File in, boolean _bExcludes,
                                       String _sExcludes, boolean _bIncludes, String _sIncludes,
                                       boolean _bExcludesDossier, String _sExcludesDossier,
                                       boolean _bIncludesDossier, String _sIncludesDossier)
    {
        /** Boolean de retour */
        boolean bOK = true;

        /** File Hidden */
        if (in.isHidden())
        {
            // Hidden files and folders are skipped and count as success.
            return bOK;
        }

        if (in.isDirectory())
        {
            if (_bExcludesDossier)
            {
                // Names in the ";"-separated list are matched whole and case-insensitively; with
                // "Temp;build", a folder named "temp" is skipped with all its contents and returns
                // true.
                String[] s = _sExcludesDossier.split(";");

                for (int i = 0; i < s.length; i++)
                {
                    if (in.getName().toLowerCase().equals(s[i].toLowerCase()))
                    {
                        return true;
                    }
                }
            }
            // The include check runs at every level, so each nested folder must also be named in
            // the list for the walk to reach it.
            if (_bIncludesDossier)
            {
                boolean bIncludeDossier = false;
                String[] s = _sIncludesDossier.split(";");

                for (int i = 0; i < s.length; i++)
                {
                    if (in.getName().toLowerCase()
                            .equals(s[i].toLowerCase()))
                    {
                        bIncludeDossier = true;
                    }
                }

                if (!bIncludeDossier)
                    return true;
            }

            // An unreadable folder gives null here and is treated as empty and successful.
            File[] childs = in.listFiles();

            if (childs != null)
            {
                for (int i = 0; i < childs.length; i++)
                {
                    // The recursive call checks hidden entries too; this test only saves the call.
                    if (!childs[i].isHidden())
                    {
                        bOK = zipDirectory(childs[i], _bExcludes, _sExcludes,
                                _bIncludes, _sIncludes, _bExcludesDossier,
                                _sExcludesDossier, _bIncludesDossier,
                                _sIncludesDossier)
                                && bOK;
                    }
                }
            }
        }
        else
        {
            // Files get only the extension filters; the folder filters apply to directories alone.
            bOK = addFile(in.getPath(), _bExcludes, _sExcludes, _bIncludes,
                    _sIncludes)
                    && bOK;

            // Yielding between files lets other threads, such as the progress thread, run during a
            // long walk.
            Thread.yield();
        }

        return bOK;
    }// end zipDirectory()

    // ---------------------------------------------------------------------
    /** Add the files of one directory, without its subdirectories, to the Zip */
    // ---------------------------------------------------------------------

    public static boolean zipOneDirectoryAll(File in, boolean _bExcludes,
                                             String _sExcludes, boolean _bIncludes, String _sIncludes,
                                             boolean _bExcludesDossier, String _sExcludesDossier,
                                             boolean _bIncludesDossier, String _sIncludesDossier)
    {
        /** Boolean de retour */
        boolean bOK = true;

        // Only non-hidden regular files directly inside in are added; subfolders and the folder
        // filters are ignored.
        File[] childs = in.listFiles();

        if (childs != null)
        {
            for (int i = 0; i < childs.length; i++)
            {
                if (!childs[i].isHidden() && childs[i].isFile())
                {
                    bOK = addFile(childs[i].getPath(), _bExcludes, _sExcludes,
                            _bIncludes, _sIncludes)
                            && bOK;
                }
            }
        }

        return bOK;
    }// zipOneDirectoryAll()

    // ---------------------------------------------------------------------
    /** Add a File to the Zip */
    // ---------------------------------------------------------------------

    public static boolean addFile(String _sPath, boolean _bExcludes,
                                  String _sExcludes, boolean _bIncludes, String _sIncludes)
    {
        /** Boolean de retour */
        boolean bOK = true;

        /** File Hidden */
        if (new File(_sPath).isHidden())
        {
            return bOK;
        }

        /** Stop request */
        if (CL_SaveBackup3.STOP)
            return false;
        // Stop is checked before filtering, so once set, each remaining file returns false without
        // being written or counted.
        if (CL_RestoreBackupA3.STOP || CL_RestoreBackupB3.STOP)
            return false;

        /** Excludes Processing */
        if (_bExcludes)
        {
            // Exclusion matches the end of the full path, case-insensitively; ".tmp" excludes
            // "/a/B.TMP", which returns true and is not counted.
            String[] s = _sExcludes.split(";");

            for (int i = 0; i < s.length; i++)
            {
                if (_sPath.toLowerCase().endsWith(s[i].toLowerCase()))
                {
                    return true;
                }
            }
        }

        /** Includes Processing */
        boolean bWrite = true;
        // With includes on, a file is written only if its path ends with at least one listed
        // suffix; others return true uncounted.
        if (_bIncludes)
        {
            boolean bInclude = false;
            String[] s = _sIncludes.split(";");

            for (int i = 0; i < s.length; i++)
            {
                if (_sPath.toLowerCase().endsWith(s[i].toLowerCase()))
                {
                    bInclude = true;
                }
            }
            bWrite = bInclude;
        }

        /**
         * If Write ==> no exclude and ==> include or no include Processing
         */
        if (bWrite)
        {
            // The log line holds a translated label, the path and the file size as formatted by
            // CL_Octet.
            CL_LogSave
                    .write(0,
                            CL_Translations.translateByID(
                                    78,
                                    CL_Application.m_sLang)
                                    + " "
                                    + _sPath
                                    + " - "
                                    + CL_Octet.convert(new File(_sPath)
                                    .length()
                                    + ""),
                            "[ZIP] " + _sPath, "[TO] " + m_sZipFile, "");

            /** Create entry */
            String sEntryName;
            // A base with no parent directory, a filesystem root, cuts at its last slash instead of
            // using its length, so "/" and path "/a/b.txt" give "/a/b.txt".
            if (new File(m_sBaseDirectory).getParentFile() == null)
            {
                sEntryName = _sPath.substring(m_sBaseDirectory
                        .lastIndexOf("/"), _sPath.length());
            }
            else
            {
                // Cutting at length minus one keeps the leading slash: base "/home/u/" (length 8)
                // and path "/home/u/docs/a.txt" give "/docs/a.txt"; the path must start with the
                // base.
                sEntryName = _sPath.substring(m_sBaseDirectory.length() - 1,
                        _sPath.length());
            }

            // The count below grows even if writeEntry returned false.
            bOK = writeEntry(_sPath, sEntryName) && bOK;

            /** Nombre de fichier zipe++ */
            m_lCount++;
        }

        Thread.yield();

        return bOK;
    }// end addFile()

    // ---------------------------------------------------------------------
    /** Just For Copy One File */
    // ---------------------------------------------------------------------

    public static boolean addOneFile(String _sPath, boolean _bExcludes,
                                     String _sExcludes, boolean _bIncludes, String _sIncludes)
    {
        /** Boolean de retour */
        boolean bOK = true;

        /** Stop request */
        if (CL_SaveBackup3.STOP)
            return false;
        // Unlike addFile, no hidden check is made and the entry is named by the file name alone,
        // placing it at the archive root.
        if (CL_RestoreBackupA3.STOP || CL_RestoreBackupB3.STOP)
            return false;

        /** Excludes Processing */
        if (_bExcludes)
        {
            String[] s = _sExcludes.split(";");

            for (int i = 0; i < s.length; i++)
            {
                if (_sPath.toLowerCase().endsWith(s[i].toLowerCase()))
                {
                    return true;
                }
            }
        }

        /** Includes Processing */
        boolean bWrite = true;
        if (_bIncludes)
        {
            boolean bInclude = false;
            String[] s = _sIncludes.split(";");

            for (int i = 0; i < s.length; i++)
            {
                if (_sPath.toLowerCase().endsWith(s[i].toLowerCase()))
                {
                    bInclude = true;
                }
            }
            bWrite = bInclude;
        }

        /**
         * If Write ==> no exclude and ==> include or no include Processing
         */
        if (bWrite)
        {
            CL_LogSave
                    .write(0,
                            CL_Translations.translateByID(
                                    78,
                                    CL_Application.m_sLang)
                                    + " "
                                    + _sPath
                                    + " - "
                                    + CL_Octet.convert(new File(_sPath)
                                    .length()
                                    + ""),
                            "[ZIP] " + _sPath, "[TO] " + m_sZipFile, "");

            // "/home/u/docs/a.txt" is stored as "a.txt"; two files with the same name give two
            // entries with that name.
            bOK = writeEntry(_sPath, new File(_sPath).getName()) && bOK;

            /** Nombre de fichier zipe++ */
            m_lCount++;
        }

        Thread.yield();

        return bOK;
    }// end addOneFile()

    private static boolean writeEntry(String _sPath, String _sEntryName)
    {
        boolean bOK = true;

        // tar.gz entries are written by CL_TarGzArchiver; exceptions are logged, while
        // OutOfMemoryError just returns false.
        if (m_format == CL_ArchiveFormat.TAR_GZ)
        {
            try
            {
                CL_TarGzArchiver.writeEntry(taos, new File(_sPath), _sEntryName);
            }
            catch (Exception e)
            {
                CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "",
                        "");
                bOK = false;
            }
            catch (OutOfMemoryError e)
            {
                bOK = false;
            }

            return bOK;
        }

        /** ZipEntry */
        ZipEntry zipEntry = null;

        /** FileInputStream */
        FileInputStream fis = null;

        try
        {
            // Opening the file before putNextEntry makes a missing or unreadable file fail before
            // any entry header is written.
            fis = new FileInputStream(_sPath);

            zipEntry = new ZipEntry(_sEntryName);

            // The time must be set before the entry header is written
            zipEntry.setTime(new File(_sPath).lastModified());

            // No closeEntry follows; the next putNextEntry or close of the stream finishes the
            // current entry.
            zos.putNextEntry(zipEntry);

            int length;
            // Stop flags are checked once per 1024-byte chunk, bounding how much is written after
            // a stop.
            byte[] bytes = new byte[1024];

            // read returns -1 only at end of file. A stop request ends the copy early and fails
            // the file; the entry keeps the bytes already written.
            while ((length = fis.read(bytes)) >= 0)
            {
                if (CL_SaveBackup3.STOP || CL_RestoreBackupA3.STOP
                        || CL_RestoreBackupB3.STOP)
                {
                    bOK = false;
                    break;
                }

                // Only the length bytes filled by this read are written, so a short last chunk
                // adds no stale data.
                zos.write(bytes, 0, length);
            }
        }
        catch (Exception e)
        {
            CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
            // An exception after putNextEntry leaves a partial entry in the archive and fails only
            // this file.
            bOK = false;
        }
        catch (OutOfMemoryError e)
        {
            CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
            bOK = false;
        }
        finally
        {
            // The input is closed on every path; a close error is ignored because the data was
            // already read.
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception e)
                {
                }
                fis = null;
            }
        }

        return bOK;
    }

    // ---------------------------------------------------------------------
    /** Finalize */
    // ---------------------------------------------------------------------

    public static boolean close()
    {
        boolean bOK = true;

        // The progress thread is stopped before the streams close.
        if (m_ect != null)
            m_ect.stopThread();

        if (zos != null)
        {
            try
            {
                // Closing zos writes the ZIP's closing directory and also closes fos, so the fos
                // close below is a second close.
                zos.close();
            }
            catch (Exception e)
            {
				bOK = false;
            }
            // Nulling each stream makes a later close call skip it.
            zos = null;
        }

        if (fos != null)
        {
            try
            {
                fos.close();
            }
            catch (Exception e)
            {
				bOK = false;
            }
            fos = null;
        }
        // Only the tar.gz branch set taos, so at most one of the two archive streams is open.
        if (taos != null)
        {
            try
            {
                taos.close();
            }
            catch (Exception e)
            {
                bOK = false;
            }
            taos = null;
        }

        // Each stream is closed even after an earlier one failed; false if any close threw.
        return bOK;
    }/// end close()

    // ---------------------------------------------------------------------
    /** Reset */
    // ---------------------------------------------------------------------

    public static void reset()
    {
        // initialize does not clear the count, so it keeps growing across archives until this is
        // called.
        m_lCount = 0;
    }// end reset()

    // ---------------------------------------------------------------------
    /** Get Count */
    // ---------------------------------------------------------------------

    public static long getCount()
    {
        // Returns the files handed to writeEntry since the last reset, failed writes included.
        return m_lCount;
    }// end getCount()

}// end class

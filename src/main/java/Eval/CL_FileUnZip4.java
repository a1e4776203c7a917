package Eval;

import Application.CL_Application;
import Application.Controller.CL_Controller;
import Application.Model.CL_Translations;

import Bean.CL_BeanBackup;

import Constants.CL_Constants;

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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * All state is static, so only one extraction can run at a time. unzipFileAll opens the streams,
 * but only close() releases them and stops the evaluation thread, so every call must be followed
 * by close().
 */
public class CL_FileUnZip4 implements CL_Constants
//==============================
//
{
/**
 * This is raised once per non-directory entry, including entries skipped by the path check. For
 * example, a ZIP holding three files and one folder leaves 3 after one pass. Only reset() sets it
 * back to zero.
 */
public  static long    m_lCount   =       0;
/**
 * This is set from the archive before extraction starts. For a ZIP it is ZipFile.size(), which
 * counts directory entries too.
 */
private static long    m_lSize    =       0;
//
//
//
private static CL_EvalUnzipThread4    m_ect     = null;
//
private static ZipInputStream         zis       = null;
private static FileInputStream        fis       = null;
//
private static ZipFile                zf        = null;
//
private static TarArchiveInputStream  taris     = null;
//
//
//
static private String                 m_sZipFile  = null;
private static CL_ArchiveFormat       m_format    = CL_ArchiveFormat.ZIP;
/**
 * unzipFileAll sets this back to true, and any failure of the run sets it to false.
 */
private static boolean                bOKuz       = true;





/**
 * Dézipper une archive (ZIP ou TAR.GZ) dans un dossier de destination
 * 
 * @param _controller l'objet de la classe CL_Controller
 * @param _bb         l'objet de la classe CL_BeanBackup
 * @param zipFile     le fichier ZIP à dézipper
 * @param outFolder   le dossier de destination
 * @param _bForce     booléen indiquant si l'on force le dezippage
 * @param _bSave      booléen indiquant si le dezip est en mode Save
 * 
 * @return true si le dezip s'est bien passé, false sinon
 */
public static boolean unzipFileAll(CL_Controller _controller, CL_BeanBackup _bb, String zipFile, String outFolder, boolean _bForce, boolean _bSave)
//------------------------------------------------------------------------------------
{
// This stays true unless opening fails or unzipFile reports a failure.
boolean   ok = true;
bOKuz = true;
//
//
//
CL_LogSave.m_sCurrentFileSource1      = "...";
CL_LogSave.m_sCurrentFileDestination1 = "...";
//
CL_LogRestore.m_sCurrentFileSource1      = "...";
CL_LogRestore.m_sCurrentFileDestination1 = "...";



try
{
	// Déterminer format à partir de l'extension
	m_sZipFile = zipFile;
	// Any path not recognised as TAR_GZ is read as a ZIP.
	m_format   = CL_ArchiveFormat.fromPath(zipFile);

	// Ouvrir flux approprié
	if (m_format == CL_ArchiveFormat.TAR_GZ)
	{
		m_lSize   = CL_TarGzArchiver.countEntries(zipFile, null);
		taris     = CL_TarGzArchiver.openForRead(zipFile, null);
	}
	else
	{
		m_sZipFile   = zipFile;
		// The ZipFile only supplies the entry count. The entries themselves are read sequentially
		// through zis, and both stay open until close().
		zf           = new ZipFile(zipFile);
		fis          = new FileInputStream(zipFile);
		zis          = new ZipInputStream(fis);
		m_lSize      = zf.size();
	}



	// Début du thread d'évaluation de la taille de l'archive à dézipper
	if (_controller != null)
	{
		// _bb must be non-null whenever a controller is given, because its name goes into the
		// thread label.
		if (_bForce) m_ect = new CL_EvalUnzipThread4(_controller, _bb, CL_Translations.translateByID(84, CL_Application.m_sLang) + " : " + _bb.getName());
		else         m_ect = new CL_EvalUnzipThread4(_controller, _bb, CL_Translations.translateByID(120, CL_Application.m_sLang) + " : " + _bb.getName());
	}
 	// This is guarded by the same condition that creates m_ect, so it cannot be null here.
 	if (_controller != null) m_ect.startThread();

    // Dézippage de l'archive
    ok = unzipFile(outFolder, _bForce, _bSave);


	// fin du thread d'évaluation de la taille de l'archive à dézipper
	if (_controller != null) m_ect.stopThread();
} //try (Exception ex) ...
catch (Exception e)
{
	// **** Log Save + Restore ****
	if (_bSave)
	{
		// The archive is logged with its size; File.length() returns 0 when it does not exist.
		CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + zipFile + " - " + CL_Octet.convert(String.valueOf(new File(zipFile).length())), "", "", "");
		CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
	}
	else
	{
		CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + zipFile + " - " + CL_Octet.convert(String.valueOf(new File(zipFile).length())), "", "", "");
		CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
	}
	// **** Log Save + Restore ****

	ok = false;
}

return(ok);
} // fin unzipFileAll















//----------------------------------------------------------
//
//     DEZIPPAGE
//
//----------------------------------------------------------


/**
 * unzipFile
 * Dézipper l'archive ouverte (ZIP ou TAR.GZ)
 * 
 * @param outFolder dossier destination
 * @param _bForce  booléen indiquant si l'on force la création
 * @param _bSave   booléen indiquant si le dézip est en mode Save
 * 
 * @return true si le dézip s'est bien passé, false sinon
 */
public static boolean unzipFile(String outFolder, boolean _bForce, boolean _bSave)
//-------------------------------------------------------------------------------------------------------------------
{
// A pending stop returns false before anything is created or opened, and bOKuz is left as it is.
if (CL_SaveBackup4.STOP)      { return false; }
if (CL_RestoreBackupA4.STOP)  { return false; }
if (CL_RestoreBackupB4.STOP)  { return false; }




// Créer le dossier cible si besoin
if (!(new File(outFolder)).exists())  (new File(outFolder)).mkdirs();


// Déléguer selon format
if ((new File(outFolder)).exists())
{
	// If the folder still cannot be created, nothing is extracted and the run fails.
	if (m_format == CL_ArchiveFormat.TAR_GZ)  unzipFileTarGz(outFolder, _bForce, _bSave);
	else                                      unzipFileZip(outFolder, _bForce, _bSave);
}
else
	bOKuz = false;


Thread.yield();

// A stop met inside the extraction loops only breaks out of them, so they are checked again here.
return bOKuz && !CL_SaveBackup4.STOP && !CL_RestoreBackupA4.STOP && !CL_RestoreBackupB4.STOP;
} // fin unzipFile












/**
 * unzipFileZip
 * Dezipper un fichier ZIP
 * 
 * @param outFolder dossier destination
 * @param _bForce  booléen indiquant si l'on force la création
 * @param _bSave   booléen indiquant si le dézip est en mode Save
 */
private static void unzipFileZip(String outFolder, boolean _bForce, boolean _bSave)
//----------------------------------------------------------------------------------
{
    try // zis.getNextEntry()
    {
         	// 1re Entrée (1er fichier) de l'archive
        ZipEntry zipEntry = zis.getNextEntry();

        while (zipEntry != null)
        {
            // Stops are checked at each entry boundary, and files already written stay on disk.
            if (CL_SaveBackup4.STOP)     break;
            if (CL_RestoreBackupA4.STOP) break;
            if (CL_RestoreBackupB4.STOP) break;



            // Directory entries are not created themselves. Folders appear only as parents of
            // files, so empty folders are not restored.
            if (!zipEntry.isDirectory())
            {
                ++m_lCount;

                File outFile  = new File(outFolder, zipEntry.getName());
                // This rejects names that resolve outside outFolder. The next entry must be
                // fetched before continue, or the loop would test the same entry forever.
                if (!isInsideTargetFolder(outFolder, outFile))
                {
                    // Chemin d'entrée ZIP invalide (zip slip) -> on ignore l'entrée
                    zipEntry = zis.getNextEntry();
                    continue;
                }
					// Créer les répertoires parents uniquement si besoin
                File parent = outFile.getParentFile();
                // If mkdirs fails, the run is marked failed but carries on. The FileOutputStream
                // below then fails and is logged.
                if (parent != null && !parent.exists())
                { bOKuz = parent.mkdirs() && bOKuz; }


				// There are three cases. If the file is missing or forced, it is written. If the
				// file exists and is at least as new as the entry, it is skipped with message 80.
				// If the file exists but is older, it is overwritten. For example, a file dated
				// 10:00 is kept for a 09:00 entry and replaced for an 11:00 entry.
				if ((!outFile.exists()) || (_bForce))
				{
					// **** Log Save + Restore ****
					if (_bSave) CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
					else        CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
					// **** Log Save + Restore ****

					byte[] buffer = new byte[1024];
					FileOutputStream fos = null;
					boolean bCopied = false;
					try // while ((len = zis.read(buffer)) ...
					{
						fos = new FileOutputStream(outFile);

						int len;
						// read returns -1 at the end of the current entry, so each file gets only
						// its own bytes.
						while ((len = zis.read(buffer)) > 0)
						{
							if (CL_SaveBackup4.STOP)     { break; }
							if (CL_RestoreBackupA4.STOP) { break; }
							if (CL_RestoreBackupB4.STOP) { break; }

							fos.write(buffer, 0, len);
						} //while
						// A stop leaves the loop with a block still read (len > 0).
						bCopied = (len <= 0);
					} //try (Exception ex) ...
					catch (Exception e)
					{
						// **** Log Save + Restore ****
						if (_bSave) CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
						else        CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
						// **** Log Save + Restore ****

						bOKuz = false;
					} //catch (Exception e)
					finally {
						// The stream is closed even after a write error, and a failed close also
						// marks the run as failed.
						if (fos != null) 
						{
							try
							{fos.close();}
							catch (Exception e)
							{ bOKuz = false; }
							if (!bCopied) outFile.delete();
							fos = null;
						}
					}

					// Stamping the entry time makes a later unforced run find the dates equal and
					// skip the file. An entry with no time gives -1, which setLastModified rejects
					// with an exception. That exception ends the whole loop through the outer
					// catch.
					// A copy cut short by a stop or an error is deleted instead, so the next run
					// writes it again.
					if (bCopied) outFile.setLastModified(zipEntry.getTime());  // force la date de modification du fichier
				} // if ((!outFile.exists()) ...
				else if ((outFile.lastModified() >= zipEntry.getTime()) && (!_bForce))
				{
					// **** Log Save + Restore ****
					if (_bSave)
					{
						CL_LogSave.write(0,  CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
						CL_LogSave.write(0,  CL_Translations.translateByID(80, CL_Application.m_sLang), "", "", "");
					}
					else
					{
						CL_LogRestore.write(0,  CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
						CL_LogRestore.write(0,  CL_Translations.translateByID(80, CL_Application.m_sLang), "", "", "");
					}
					// **** Log Save + Restore ****
				} //   if ((outFile.lastModified() >= zipEntry.getTime()) && (!_bForce))
				else
				{
					// **** Log Save + Restore ****
					if (_bSave) CL_LogSave.write(0,  CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
					else        CL_LogRestore.write(0,  CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
					// **** Log Save + Restore ****

					byte[] buffer = new byte[1024];
					FileOutputStream fos = null;
					boolean bCopied = false;
					try // while ((len = zis.read(buffer)) ...
					{
						fos = new FileOutputStream(outFile);

						int len;
						while ((len = zis.read(buffer)) > 0)
						{
							if (CL_SaveBackup4.STOP)     { break; }
							if (CL_RestoreBackupA4.STOP) { break; }
							if (CL_RestoreBackupB4.STOP) { break; }

							fos.write(buffer, 0, len);
						} //while
						bCopied = (len <= 0);
					} //try (Exception ex) ...
					catch (Exception e)
					{
						// **** Log Save + Restore ****
						if (_bSave) CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
						else        CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
						// **** Log Save + Restore ****

						bOKuz = false;
					} //catch (Exception e)
					finally {
						if (fos != null) 
						{
							try
							{fos.close();}
							catch (Exception e)
							{ bOKuz = false; }
							if (!bCopied) outFile.delete();
							fos = null;
						}
					}

					if (bCopied) outFile.setLastModified(zipEntry.getTime());  // force la date de modification du fichier
				}
            } //if (!zipEntry.isDirectory())

            
            // This advances for directory entries and written files alike.
            zipEntry = zis.getNextEntry();
        } //while ZIP with files
    } //try (Exception ex) ...
	catch (java.lang.Exception e)
	{
		// **** Log Save + Restore ****
		if (_bSave) CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
		else        CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
		// **** Log Save + Restore ****

		bOKuz = false;
	} //catch (java.lang.Exception e)
    catch (java.lang.OutOfMemoryError e)
    {
		// **** Log Save + Restore ****
		if (_bSave) CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
		else        CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
		// **** Log Save + Restore ****

		bOKuz = false;
	} //catch (java.lang.OutOfMemoryError e)
	
} // fin unzipFileZip


private static void unzipFileTarGz(String outFolder, boolean _bForce, boolean _bSave)
//---------------------------------------------------------------------------------
{
	try // taris.getNextEntry()
	{
		// This mirrors the ZIP loop, with the same skip, overwrite and date rules.
		TarArchiveEntry entry = taris.getNextEntry();
		while (entry != null)
		{
			if (CL_SaveBackup4.STOP)     break;
			if (CL_RestoreBackupA4.STOP) break;
			if (CL_RestoreBackupB4.STOP) break;

			// As with ZIP, folders are only created as parents of files.
			if (!entry.isDirectory())
			{
				++m_lCount;

				File outFile = new File(outFolder, entry.getName());
				// The next entry must be fetched before continue, or the loop would keep testing
				// this entry.
				if (!isInsideTargetFolder(outFolder, outFile))
				{
					// Chemin d'entrée invalide (zip slip) -> on ignore l'entrée
					entry = taris.getNextEntry();
					continue;
				}
				File parent = outFile.getParentFile();
				if (parent != null && !parent.exists())
				{ bOKuz = parent.mkdirs() && bOKuz; }

				if ((!outFile.exists()) || (_bForce))
				{
					// **** Log Save + Restore ****
					if (_bSave) CL_LogSave.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
					else        CL_LogRestore.write(0, CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
					// **** Log Save + Restore ****

					FileOutputStream fos = null;
					boolean bCopied = false;
					try {
						fos = new FileOutputStream(outFile);
						byte[] buffer = new byte[1024];
						int len;
						// The tar stream reads only up to the end of the current entry.
						while ((len = taris.read(buffer)) > 0)
						{
							if (CL_SaveBackup4.STOP)     break;
							if (CL_RestoreBackupA4.STOP) break;
							if (CL_RestoreBackupB4.STOP) break;
							fos.write(buffer, 0, len);
						}
						bCopied = (len <= 0);
					} catch (Exception e) {
						// **** Log Save + Restore ****
						if (_bSave) CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
						else        CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
						// **** Log Save + Restore ****

						bOKuz = false;
					} finally {
						if (fos != null) 
						{
							try
							{fos.close();}
							catch (Exception e)
							{ bOKuz = false; }
							if (!bCopied) outFile.delete();
							fos = null;
						}
					}

					// The stored time is compared by the date check on later runs.
					if (bCopied) outFile.setLastModified(entry.getModTime().getTime());
				}
				else if ((outFile.lastModified() >= entry.getModTime().getTime()) && (!_bForce))
				{
					// **** Log Save + Restore ****
					if (_bSave) {
						CL_LogSave.write(0,  CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
						CL_LogSave.write(0,  CL_Translations.translateByID(80, CL_Application.m_sLang), "", "", "");
					} else {
						CL_LogRestore.write(0,  CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
						CL_LogRestore.write(0,  CL_Translations.translateByID(80, CL_Application.m_sLang), "", "", "");
					}
					// **** Log Save + Restore ****
				}
				else
				{
					// **** Log Save + Restore ****
					if (_bSave) CL_LogSave.write(0,  CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
					else        CL_LogRestore.write(0,  CL_Translations.translateByID(79, CL_Application.m_sLang) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "");
					// **** Log Save + Restore ****

					FileOutputStream fos = null;
					boolean bCopied = false;
					try {
						fos = new FileOutputStream(outFile);
						byte[] buffer = new byte[1024];
						int len;
						while ((len = taris.read(buffer)) > 0)
						{
							if (CL_SaveBackup4.STOP)     break;
							if (CL_RestoreBackupA4.STOP) break;
							if (CL_RestoreBackupB4.STOP) break;
							fos.write(buffer, 0, len);
						}
						bCopied = (len <= 0);
					} catch (Exception e) {
						// **** Log Save + Restore ****
						if (_bSave) CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
						else        CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
						// **** Log Save + Restore ****

						bOKuz = false;
					} finally {
						if (fos != null) 
						{
							try
							{fos.close();}
							catch (Exception e)
							{ bOKuz = false; }
							if (!bCopied) outFile.delete();
							fos = null;
						}
					}

					if (bCopied) outFile.setLastModified(entry.getModTime().getTime());
				}
			}

			entry = taris.getNextEntry();
		}
	} //try (Exception ex) ...
	catch (java.lang.Exception e)
	{
		// **** Log Save + Restore ****
		if (_bSave) CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
		else        CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
		// **** Log Save + Restore ****

		bOKuz = false;
	} //catch (java.lang.Exception e)
    catch (java.lang.OutOfMemoryError e)
    {
		// **** Log Save + Restore ****
		if (_bSave) CL_LogSave.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
		else        CL_LogRestore.write(0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "");
		// **** Log Save + Restore ****

		bOKuz = false;
	} //catch (java.lang.OutOfMemoryError e)
	
}


/**
 * Vérifie si _fTarget est contenu dans _sOutFolder
 * 
 * @param _sOutFolder dossier cible
 * @param _fTarget    fichier cible
 * 
 * @return true si _fTarget est contenu dans _sOutFolder, false sinon
 */
private static boolean isInsideTargetFolder(String _sOutFolder, File _fTarget)
//------------------------------------------------------------------------------------
{
	try
	{
		// Canonical paths resolve "..", "." and symbolic links. The trailing separator stops a
		// sibling such as /data/out2 from matching /data/out. For example, with out /data/out,
		// entry "../x" becomes /data/x and is rejected. An entry whose name resolves to the folder
		// itself is also rejected.
		String sCanonicalOut    = new File(_sOutFolder).getCanonicalPath() + File.separator;
		String sCanonicalTarget = _fTarget.getCanonicalPath();

		return sCanonicalTarget.startsWith(sCanonicalOut);
	}
	catch (Exception ex)
	{ return false; }
}











//----------------------------------------------------------
//
//     CLOSE THE FILE STREAMS
//
//----------------------------------------------------------














/**
 * close
 * Fermer le dézip (les streams)
 * 
 * @return true si la fermeture s'est bien passée, false sinon
 */
public static boolean close()
//---------------------------
{
	// Each resource is closed separately, so one failure does not keep the others open. The result
	// is false if any close failed.
	boolean  bOK  =  true;
	
	
	// The thread is stopped here too, because unzipFileAll skips its own stop when an exception
	// occurs.
	if (m_ect != null) m_ect.stopThread();
	
	if (zis   != null)
	{
		// The current entry is closed before the stream that holds it.
		try {zis.closeEntry();} catch (Exception e) {bOK = false;}
		try {zis.close();}      catch (Exception e) {bOK = false;}
		// Nulling the fields makes a second close() a no-op, and the next unzipFileAll opens fresh
		// streams.
		zis = null;
	}
	if (fis != null) 
	{
		try{fis.close();}catch (Exception e){bOK = false;}
		fis = null;
	}
	if(zf != null) 
	{
		try{zf.close();}catch(Exception e){bOK=false;}
		zf = null;
	}
	if (taris != null) 
	{
		try {taris.close();} catch (Exception e) {bOK = false;}
		taris = null;
	}

	
	return(bOK);
} // fin close




public static void reset()
//------------------
{
// Only the count is cleared. The size and the bOKuz failure flag keep their values.
m_lCount  =  0;
} // fin reset



public static long getCount()
//---------------------------
{
return(m_lCount);
}


public static long getSize()
//--------------------------
{
return(m_lSize);
}




} // fin class CL_FileUnZip4

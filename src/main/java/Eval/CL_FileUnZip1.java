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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Extracts a zip or tar.gz archive into a folder while keeping all state in statics. Only one
 * extraction can run at a time, and the streams opened by unzipFileAll stay open until close() is
 * called.
 */
public class CL_FileUnZip1 implements CL_Constants
{
	/**
	 * Counts extracted file entries for progress; reset() sets it back to zero.
	 */
	public static long m_lCount = 0L;
	/**
	 * Entry count of the archive, read before extraction and used as the progress total.
	 */
	private static long m_lSize = 0L;
	private static CL_EvalUnzipThread1 m_ect = null;
	private static ZipInputStream zis = null;
	private static FileInputStream fis = null;
	private static ZipFile zf = null;
	private static TarArchiveInputStream taris = null;
	private static String m_sZipFile = null;
	private static CL_ArchiveFormat m_format = CL_ArchiveFormat.ZIP;
	private static boolean bOKuz = true;
	// ---------------------------------------------------------------------------
	public static boolean unzipFileAll( final CL_Controller _controller,
									final CL_BeanBackup _bb,
									final String zipFile,
									final String outFolder,
									final boolean _bForce,
									final boolean _bSave )
	// ---------------------------------------------------------------------------
	{
		
		boolean ok = true;
		bOKuz = true;
		// Resets the displayed current source and destination in both logs before a new archive
		// starts.
		CL_LogSave.m_sCurrentFileSource1 = "...";
		CL_LogSave.m_sCurrentFileDestination1 = "...";
		CL_LogRestore.m_sCurrentFileSource1 = "...";
		CL_LogRestore.m_sCurrentFileDestination1 = "...";
		try
		{
			// test read zip file
         	m_sZipFile = zipFile;
			// Only TAR_GZ takes the tar path; every other format is opened as a zip.
			m_format   = CL_ArchiveFormat.fromPath(zipFile);
			if (m_format == CL_ArchiveFormat.TAR_GZ)
			{
				m_lSize = CL_TarGzArchiver.countEntries(zipFile, null);
				taris = CL_TarGzArchiver.openForRead(zipFile, null);
			}
			else
			{
         		m_sZipFile = zipFile;
				// ZipFile is opened only to get the entry count. The entries themselves are read
				// through zis, in stream order.
				zf = new ZipFile( zipFile );
				fis = new FileInputStream( zipFile );
				zis = new ZipInputStream( fis );
				m_lSize = zf.size();
			} // if (m_format == CL_ArchiveFormat.TAR_GZ)
  			// The progress thread exists only when a controller is given. The start and stop below
  			// use the same guard, so m_ect is never touched without one.
  			if( _controller != null )
  			{
				// The progress label is translation 84 when forcing and 120 otherwise, followed by
				// the backup name.
				if( _bForce )
					m_ect = new CL_EvalUnzipThread1( _controller, _bb, CL_Translations.translateByID( 84, CL_Application.m_sLang ) + " : " + _bb.getName() );
				else
					m_ect = new CL_EvalUnzipThread1( _controller, _bb, CL_Translations.translateByID( 120, CL_Application.m_sLang ) + " : " + _bb.getName() );
			} // if
			
			if( _controller != null ) m_ect.startThread();
			
			ok = unzipFile( outFolder, _bForce, _bSave );
			
			// When an exception occurs this stop is skipped; close() stops m_ect as well.
			if( _controller != null ) m_ect.stopThread();
			
		} //try
		catch( Exception e )
		{
			// Errors go to the save log or the restore log, depending on _bSave, and the method
			// then returns false.
			if( _bSave )
			{
				CL_LogSave.write( 0, CL_Translations.translateByID( 79, CL_Application.m_sLang ) + " " + zipFile + " - " + CL_Octet.convert( "" + ( new File( zipFile ) ).length() ), "", "", "" );
				CL_LogSave.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
			}
			else
			{
				CL_LogRestore.write( 0, CL_Translations.translateByID( 79, CL_Application.m_sLang ) + " " + zipFile + " - " + CL_Octet.convert( "" + ( new File( zipFile ) ).length() ), "", "", "" );
				CL_LogRestore.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
			} //if
			ok = false;
		} //catch
		return ok;
	} // public static boolean unzipFileAll( ...
	
	// ---------------------------------------------------------------------------
	public static boolean unzipFile( final String outFolder, final boolean _bForce, final boolean _bSave )
	// ---------------------------------------------------------------------------
	{
      // Any of the three stop flags cancels extraction before anything is read, and the method
      // returns false.
      if( CL_SaveBackup1.STOP ) return false;
      if( CL_RestoreBackupA1.STOP ) return false;
      if( CL_RestoreBackupB1.STOP ) return false;
		
		// Create output folder
		if( !( new File( outFolder ) ).exists() )
			( new File( outFolder ) ).mkdirs();
		// Entries are read only when the folder exists after the attempt to create it; else the run
		// fails.
		if( ( new File( outFolder ) ).exists() )
		{
			if (m_format == CL_ArchiveFormat.TAR_GZ)
				unzipFileTarGz(outFolder, _bForce, _bSave);
			else
				unzipFileZip(outFolder, _bForce, _bSave);
		} // if
		else
			bOKuz = false;
      	Thread.yield();
      	// The result is the shared static bOKuz. Any failed directory creation, write or close
      	// during extraction sets it to false, and a stop fails the run too.
      	return bOKuz && ! CL_SaveBackup1.STOP && ! CL_RestoreBackupA1.STOP && ! CL_RestoreBackupB1.STOP;
	} // public static boolean unzipFile( ...
	// ---------------------------------------------------------------------------
	private static void unzipFileZip( final String outFolder, final boolean _bForce, final boolean _bSave )
	// ---------------------------------------------------------------------------
	{
		try
		{
			// unzip file
			ZipEntry zipEntry = zis.getNextEntry();
			// Directory entries are not created on their own. Parent folders come from each file
			// entry's path, so empty directories are not recreated.
			while( zipEntry != null && ! CL_SaveBackup1.STOP && ! CL_RestoreBackupA1.STOP && ! CL_RestoreBackupB1.STOP )
			{
				if( !zipEntry.isDirectory() )
				{
					m_lCount++;
					File outFile = new File( outFolder, zipEntry.getName());

					// security: must be inside the extraction folder
					if (!isInsideTargetFolder(outFolder, outFile))
					{
						// The stream must be advanced before continue; otherwise the loop would
						// test the same entry forever.
						zipEntry = zis.getNextEntry();
						continue; // Security : archive entry ignorée
					}
					
					// Assurer l'arborescence parente (juste avant d'écrire le fichier)
					File parent = outFile.getParentFile();
					if (parent != null && !parent.exists())
					{
						// bOKuz only ever moves to false here. A failed mkdirs marks the run as
						// failed, and the write that follows is still attempted and logs its own
						// error.
						bOKuz = (parent.mkdirs() && bOKuz);
					}
					
					// Vérifier si le fichier existe: si ok, et date avant: décompressé
					if( !outFile.exists() || _bForce )
					{
						if( _bSave )
						{
							CL_LogSave.write( 0, CL_Translations.translateByID( 79, CL_Application.m_sLang ) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "" );
						} 
						else
						{
							CL_LogRestore.write( 0, CL_Translations.translateByID( 79, CL_Application.m_sLang ) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "" );
						} // if( _bSave )
						byte[] buffer = new byte[1024];
						FileOutputStream fos = null;	
						boolean bCopied = false;
						try
						{
							fos = new FileOutputStream( outFile );
							int len;
							// ZipInputStream reads only the current entry and returns -1 at its
							// end, so this loop copies exactly one entry. The stop flags are
							// checked on every 1024-byte block.
							while( ( len = zis.read( buffer ) ) > 0 && ! CL_SaveBackup1.STOP && ! CL_RestoreBackupA1.STOP && ! CL_RestoreBackupB1.STOP )
							{
								fos.write( buffer, 0, len );
							} //while
							// A stop leaves the loop with a block still read (len > 0).
							bCopied = ( len <= 0 );
						} //try
						catch( Exception e )
						{
							if( _bSave )
							{
								CL_LogSave.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
							}
							else
							{
								CL_LogRestore.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
							} // if( _bSave )
							bOKuz = false;
						} //catch
						finally
						{
							if( fos != null )
							{
								try
								{
									fos.close();
								} //try
								catch( Exception e )
								{
									bOKuz = false;
								} //catch
								if( !bCopied ) outFile.delete();
							} //if( fos != null )
							fos = null;
						} //finally
						// Stamping the entry time makes the next run compare equal times and skip
						// the file. For example, with entry time T the file gets lastModified T,
						// and then T >= T keeps it.
						// A copy cut short by a stop or an error is deleted instead, so that the next
						// run writes it again.
						if( bCopied ) outFile.setLastModified( zipEntry.getTime() );
					} // if( !outFile.exists() || _bForce )
					else
					{
						// _bForce is always false in this branch, so only the time comparison
						// decides.
						if(	outFile.lastModified() >= zipEntry.getTime() && !_bForce )
						{
							if( _bSave )
							{
								CL_LogSave.write( 0, CL_Translations.translateByID( 79, CL_Application.m_sLang ) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "" );
								CL_LogSave.write( 0, CL_Translations.translateByID( 80, CL_Application.m_sLang ), "", "", "" );
							} 
							else
							{
								CL_LogRestore.write( 0, CL_Translations.translateByID( 79, CL_Application.m_sLang ) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "" );
								CL_LogRestore.write( 0, CL_Translations.translateByID( 80, CL_Application.m_sLang ), "", "", "" );
							} // if( _bSave )
						} //if(	outFile.lastModified() >= ...
						else
						{
							if( _bSave )
								CL_LogSave.write( 0, CL_Translations.translateByID( 79, CL_Application.m_sLang ) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "" );
							else
								CL_LogRestore.write( 0, CL_Translations.translateByID( 79, CL_Application.m_sLang ) + " " + outFile.getPath(), "[UNZIP] " + outFile.getPath(), "[FROM] " + m_sZipFile, "" );
							byte[] buffer = new byte[1024];
							FileOutputStream fos = null;	
							boolean bCopied = false;
							try
							{
								fos = new FileOutputStream( outFile );
								int len;
								while( ( len = zis.read( buffer ) ) > 0 && ! CL_SaveBackup1.STOP && ! CL_RestoreBackupA1.STOP && ! CL_RestoreBackupB1.STOP )
								{
									fos.write( buffer, 0, len );
								} //while
								bCopied = ( len <= 0 );
							} //try
							catch( Exception e )
							{
								if( _bSave ) CL_LogSave.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
								else
									CL_LogRestore.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
								bOKuz = false;
							} //catch
							finally
							{
								if( fos != null )
								{
									try
									{
										fos.close();
									} //try
									catch( Exception e )
									{
										bOKuz = false;
									} //catch
									if( !bCopied ) outFile.delete();
								} //if( fos != null )
								fos = null;
							} //finally
							
							if( bCopied ) outFile.setLastModified( zipEntry.getTime() );
						} //else
					} //else
				} // if( !zipEntry.isDirectory() )
				// next file
				zipEntry = zis.getNextEntry();
			} // while( zipEntry != null && ! CL_SaveBackup1.STOP && ! CL_RestoreBackupA1.STOP && ! CL_RestoreBackupB1.STOP )
		} //try
		catch( Exception e )
		{
			if( _bSave ) CL_LogSave.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
			else
				CL_LogRestore.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
			bOKuz = false;
		} //catch
		catch( OutOfMemoryError e )
		{
			if( _bSave ) CL_LogSave.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
			else
				CL_LogRestore.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
			bOKuz = false;
		} //catch
	} // private static void unzipFileZip( ...
	
	private static void unzipFileTarGz(final String outFolder, final boolean _bForce, final boolean _bSave)
	{
		try
		{
			TarArchiveEntry entry = taris.getNextEntry();
			// Directory entries are not created on their own. Parent folders come from each file
			// entry's path, so empty directories are not recreated.
			while( entry != null && ! CL_SaveBackup1.STOP && ! CL_RestoreBackupA1.STOP && ! CL_RestoreBackupB1.STOP )
			{
				if( !entry.isDirectory() )
				{
					m_lCount++;
					File outFile = new File( outFolder, entry.getName());

					// security: must be inside the extraction folder
					if (!isInsideTargetFolder(outFolder, outFile))
					{
						// The stream must be advanced before continue; otherwise the loop would
						// test the same entry forever.
						entry = taris.getNextEntry();
						continue; // Security : archive entry ignorée
					}
					
					// ensure the parent tree (just before writing the file)
					File parent = outFile.getParentFile();
					if (parent != null && !parent.exists())
					{
						bOKuz = (parent.mkdirs() && bOKuz);
					}
					
					// check if the file exists: if ok, and date before: uncompressed
					if( !outFile.exists() || _bForce )
					{
						if( _bSave )
						{
							CL_LogSave.write( 0, CL_Translations.translateByID( 79, CL_Application.m_sLang ) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "" );
						} 
						else
						{
							CL_LogRestore.write( 0, CL_Translations.translateByID( 79, CL_Application.m_sLang ) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "" );
						} // if( _bSave )
						
						FileOutputStream fos = null;	
						boolean bCopied = false;
						try
						{
							fos = new FileOutputStream( outFile );
							byte[] buffer = new byte[1024];
							int len;
							// TarArchiveInputStream likewise returns -1 at the end of the current
							// entry, so one entry is copied per loop.
							while( ( len = taris.read(buffer) ) > 0 && ! CL_SaveBackup1.STOP && ! CL_RestoreBackupA1.STOP && ! CL_RestoreBackupB1.STOP )
							{
								fos.write( buffer, 0, len );
							} //while
							bCopied = ( len <= 0 );
						} //try
						catch( Exception e )
						{
							if( _bSave )
							{
								CL_LogSave.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
							}
							else
							{
								CL_LogRestore.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
							} // if( _bSave )
							bOKuz = false;
						} //catch
						finally
						{
							if( fos != null )
							{
								try
								{
									fos.close();
								} //try
								catch( Exception e )
								{
									bOKuz = false;
								} //catch
								if( !bCopied ) outFile.delete();
							} //if( fos != null )
							fos = null;
						} //finally
						// Tar entries carry their time as a Date, so the millisecond value is
						// taken for the same equal-time check as the zip branch.
						if( bCopied ) outFile.setLastModified(entry.getModTime().getTime());
					} // if( !outFile.exists() || _bForce )
					else
					{
						if(	outFile.lastModified() >= entry.getModTime().getTime() && !_bForce )
						{
							if( _bSave )
							{
								CL_LogSave.write( 0, CL_Translations.translateByID( 79, CL_Application.m_sLang ) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "" );
								CL_LogSave.write( 0, CL_Translations.translateByID( 80, CL_Application.m_sLang ), "", "", "" );
							} 
							else
							{
								CL_LogRestore.write( 0, CL_Translations.translateByID( 79, CL_Application.m_sLang ) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "" );
								CL_LogRestore.write( 0, CL_Translations.translateByID( 80, CL_Application.m_sLang ), "", "", "" );
							} // if( _bSave )
						} //if(	outFile.lastModified() >= ...
						else
						{
							if( _bSave )
								CL_LogSave.write( 0, CL_Translations.translateByID( 79, CL_Application.m_sLang ) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "" );
							else
								CL_LogRestore.write( 0, CL_Translations.translateByID( 79, CL_Application.m_sLang ) + " " + outFile.getPath(), "[UNTARGZ] " + outFile.getPath(), "[FROM] " + m_sZipFile, "" );
							FileOutputStream fos = null;	
							boolean bCopied = false;
							try
							{
								fos = new FileOutputStream( outFile );
								byte[] buffer = new byte[1024];
								int len;
								while( ( len = taris.read( buffer ) ) > 0 && ! CL_SaveBackup1.STOP && ! CL_RestoreBackupA1.STOP && ! CL_RestoreBackupB1.STOP )
								{
									fos.write( buffer, 0, len );
								} //while
								bCopied = ( len <= 0 );
							} //try
							catch( Exception e )
							{
								if( _bSave ) CL_LogSave.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
								else
									CL_LogRestore.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
								bOKuz = false;
							} //catch
							finally
							{
								if( fos != null )
								{
									try
									{
										fos.close();
									} //try
									catch( Exception e )
									{
										bOKuz = false;
									} //catch
									if( !bCopied ) outFile.delete();
								} //if( fos != null )
								fos = null;
							} //finally
							
							if( bCopied ) outFile.setLastModified(entry.getModTime().getTime());
						} //else
					} //else
				} // if( !entry.isDirectory() )
				// next file
				entry = taris.getNextEntry();
			} // while( entry != null && ! CL_SaveBackup1.STOP && ! CL_RestoreBackupA1.STOP && ! CL_RestoreBackupB1.STOP )
		} //try
		catch( Exception e )
		{
			if( _bSave ) CL_LogSave.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
			else
				CL_LogRestore.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
			bOKuz = false;
		} //catch
		catch( OutOfMemoryError e )
		{
			if( _bSave ) CL_LogSave.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
			else
				CL_LogRestore.write( 0, ">>>>>>>>>>>>> " + e.getMessage(), "", "", "" );
			bOKuz = false;
		} //catch
	} 

	// Vérifie que le fichier cible reste bien sous outFolder (anti Zip Slip)
	private static boolean isInsideTargetFolder(final String _sOutFolder, final File _fTarget)
	{
		try
		{
			// The trailing separator keeps a sibling folder from passing the prefix test: with
			// outFolder "/data/out" the prefix is "/data/out/", so "/data/out2/a" is rejected
			// while "/data/out/a" is accepted. Canonical paths resolve "..", so an entry named
			// "../x" lands outside and is refused. A target equal to outFolder itself is also
			// refused.
			String sCanonicalOut = new File(_sOutFolder).getCanonicalPath() + File.separator;
			String sCanonicalTarget = _fTarget.getCanonicalPath();
			return sCanonicalTarget.startsWith(sCanonicalOut);
		}
		catch (Exception e)
		{
			// Any failure to resolve a path counts as outside, so that entry is skipped.
			return false;
		}
	}

	// ---------------------------------------------------------------------------
	public static boolean close()
	// ---------------------------------------------------------------------------
	{
		boolean bOK = true;
		// The progress thread is stopped first so it doesn't keep running after the streams are
		// released.
		if( m_ect != null ) m_ect.stopThread();
		if( zis != null )
		{
			try
			{
				// The current entry is closed before the stream itself, and each step's failure is
				// recorded without skipping the closes that follow.
				zis.closeEntry();
			} //try
			catch( Exception e ){ bOK = false; } //catch
			try
			{
				zis.close();
			} //try
			catch( Exception e ){ bOK = false; } //catch
			zis = null;
		} // if( zis != null )
		if( fis != null )
		{
			try
			{
				fis.close();
			} // try
			catch( Exception e ){ bOK = false; } // catch
			fis = null;
		} // if( fis != null )
		if( zf != null )
		{
			try
			{
				zf.close();
			} // try
			catch( Exception e ) {bOK = false;} // catch
			zf = null;
		} // if( zf != null )
		// The tar stream is released along with the zip handles, so one close() covers either
		// format.
		if( taris != null )
		{
			try
			{
				taris.close();
			} // try
			catch( Exception e ) {bOK = false;} // catch
			
			taris = null;
		} // if( taris != null )

		return bOK;
	} // public static boolean close()
	// ---------------------------------------------------------------------------
	public static void reset()
	// ---------------------------------------------------------------------------
	{
		// Only the counter is cleared; m_lSize and bOKuz keep their values.
		m_lCount = 0;
	} // public static void reset()
	// ---------------------------------------------------------------------------
	public static long getCount()
	// ---------------------------------------------------------------------------
	{
		return m_lCount;
	} // public static long getCount()
	// ---------------------------------------------------------------------------
	public static long getSize()
	// ---------------------------------------------------------------------------
	{
		return m_lSize;
	} // public static long getSize()
} // public class CL_FileUnZip1

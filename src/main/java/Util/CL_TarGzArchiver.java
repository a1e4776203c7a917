/*
 * Builds and reads .tar.gz archives as stacked streams, with optional whole-archive encryption
 * from CL_AesCrypto between the gzip and file layers. openForWrite returns the top tar stream;
 * callers add files through writeEntry, then close the tar stream to finish every layer down to
 * the file. openForRead stacks the layers in mirror order, so reading needs the same password, or
 * none, as writing did. countEntries uses openForRead to scan the archive once from start to end.
 */
package Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Utilitaire d'écriture et de lecture d'archives {@code .tar.gz}, avec
 * chiffrement AES optionnel appliqué au niveau du flux (pas d'index aléatoire,
 * donc pas de chiffrement par entrée : toute l'archive ou rien).
 */
public class CL_TarGzArchiver {

	/**
	 * Ouvre un flux d'écriture {@code .tar.gz} chiffré ou non. Le fichier existant
	 * éventuel est écrasé. Le flux TAR est ouvert en mode {@link TarArchiveOutputStream#LONGFILE_GNU},
	 * qui supporte les chemins longs.
	 *
	 * <p>Ordre des couches : {@code TAR → GZIP → (AES optionnel) → fichier}.
	 * Si le chiffrement est actif, le fichier commence par l'en-tête AES (sel + IV)
	 * en clair, suivi du flux gzip chiffré.</p>
	 *
	 * @param _sPath        le chemin du fichier {@code .tar.gz} à écrire
	 * @param _sPassword    le mot de passe pour le chiffrement, ou null/vide si non chiffré
	 * @param _iLevel       le niveau de compression (0, 1 ou 2)
	 *
	 * @return Le flux tar ouvert (à fermer avec {@code close()} qui flushe
	 *         les couches basses si nécessaire)
	 *
	 * @throws Exception en cas d'erreur
	 */
	public static TarArchiveOutputStream openForWrite(String _sPath, String _sPassword, int _iLevel) throws Exception {
		OutputStream				out;
		TarArchiveOutputStream		taos;

		// couche 1 : fichier brut
		out = new FileOutputStream(_sPath);

		// couche 2 (optionnelle) : chiffrement AES
		if (_sPassword != null && _sPassword.length() > 0) {
			// A null or empty password skips this layer and produces a plain gzip file.
			out = CL_AesCrypto.encryptStream(out, _sPassword);
		}

		// couche 3 : compression gzip avec niveau configurable
		out = newGzipOutputStream(out, _iLevel);

		// couche 4 : archive tar
		taos = new TarArchiveOutputStream(out);
		// STAR big-number mode lets an entry exceed the 8 GiB size limit of the classic tar
		// header, and GNU long-file mode stores names over 100 characters.
		taos.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
		taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);

		return taos;
	}

	/**
	 * Ouvre un flux de lecture {@code .tar.gz}, déchiffré si un mot de passe est donné.
	 */
	public static TarArchiveInputStream openForRead(String _sPath, String _sPassword) throws Exception {
		InputStream					in;
		TarArchiveInputStream		tais;

		// couche 1 : fichier brut
		in = new FileInputStream(_sPath);

		// Decryption must sit below gunzip to undo the write order. GZIPInputStream reads the gzip
		// header in its constructor, so a wrong password, or a missing one on an encrypted file,
		// usually fails inside this try. The outermost stream built so far is then closed, which
		// closes the file with it.
		try {
			// couche 2 (optionnelle) : déchiffrement AES
			if (_sPassword != null && _sPassword.length() > 0) {
				in = CL_AesCrypto.decryptStream(in, _sPassword);
			}

			// couche 3 : décompression gzip
			in = new GZIPInputStream(in);
		} catch (Exception e) {
			// le fichier est refermé avant de remonter l'erreur
			in.close();
			throw e;
		}

		// couche 4 : lecture tar
		tais = new TarArchiveInputStream(in);
		return tais;
	}

	/**
	 * Compte le nombre d'entrées de fichier (non répertoire) dans l'archive.
	 *
	 * @param _sPath      le chemin
	 * @param _sPassword  le mot de passe si chiffrée, sinon null
	 *
	 * @return Le nombre d'entrées au format FICHIER (non répertoire)
	 */
	public static long countEntries(String _sPath, String _sPassword) throws Exception {
		TarArchiveInputStream		tais;
		TarArchiveEntry				entry;
		long						lCount;

		lCount = 0L;
		tais = openForRead(_sPath, _sPassword);
		try {
			// getNextEntry skips any unread data of the previous entry, so the whole archive is
			// decompressed, and decrypted if needed, exactly once. Symbolic links and other
			// non-directory entries are counted too.
			while ((entry = tais.getNextEntry()) != null) {
				// les dossiers seuls ne comptent pas comme des fichiers exploitables
				if (entry.isDirectory() == false) {
					lCount++;
				}
			}
		} finally {
			try {
				// Closing the tar stream closes the gzip, cipher and file streams beneath it.
				tais.close();
			} catch (Exception e) {
				// fermeture silencieuse (couche basse)
			}
		}

		return lCount;
	}

	/**
	 * Écrit une entrée de fichier dans l'archive TAR ouverte.
	 *
	 * @param _taos        le flux d'écriture TAR déjà ouvert
	 * @param _file        le fichier source à ajouter
	 * @param _sEntryName  le nom à donner à l'entrée dans l'archive
	 *
	 * @throws IOException en cas d'erreur de lecture/écriture
	 */
	public static void writeEntry(TarArchiveOutputStream _taos, File _file, String _sEntryName) throws IOException {
		TarArchiveEntry		entry;
		byte[]				buffer;
		int					n;
		FileInputStream		fis;

		// The entry takes its size and modification time from the file at this moment. The bytes
		// copied afterwards must match that size, or closeArchiveEntry throws.
		entry = new TarArchiveEntry(_file, _sEntryName);
		_taos.putArchiveEntry(entry);

		fis = new FileInputStream(_file);
		try {
			buffer = new byte[1024];
			// read returns -1 at end of file and never 0 with a 1024-byte buffer, so the loop
			// always ends.
			while ((n = fis.read(buffer)) >= 0) {
				_taos.write(buffer, 0, n);
			}
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
				// fermeture silencieuse (couche basse)
			}
		}

		// Pads the entry to the tar block size so the next putArchiveEntry can follow.
		_taos.closeArchiveEntry();
	}

	/**
	 * Crée un {@link GZIPOutputStream} avec un niveau de compression
	 * correspondant au paramètre {@code _iLevel} :
	 * <ul>
	 *   <li>0 → {@link Deflater#NO_COMPRESSION} (niveau 0, stockage seul)</li>
	 *   <li>1 → {@link java.util.zip.Deflater#BEST_SPEED} (niveau 1, compression rapide)</li>
	 *   <li>2 → {@link java.util.zip.Deflater#BEST_COMPRESSION} (niveau 9, compression maximale)</li>
	 *   <li>autre → {@link java.util.zip.Deflater#DEFAULT_COMPRESSION}</li>
	 * </ul>
	 *
	 * @param _out       le flux de sortie chiffreur/fichier cible
	 * @param _iLevel    le niveau de compression (0, 1 ou 2)
	 *
	 * @return Le flux gzip configuré
	 */
	private static GZIPOutputStream newGzipOutputStream(OutputStream _out, int _iLevel) throws IOException {
		int			level;

		if (_iLevel == 0) {
			level = Deflater.NO_COMPRESSION;
		} else if (_iLevel == 1) {
			level = Deflater.BEST_SPEED;
		} else if (_iLevel == 2) {
			level = Deflater.BEST_COMPRESSION;
		} else {
			// Any other value, e.g. 5, uses DEFAULT_COMPRESSION (-1), which zlib treats as level
			// 6.
			level = Deflater.DEFAULT_COMPRESSION;
		}

		// GZIPOutputStream has no constructor that takes a level, so an anonymous subclass sets
		// the level on its protected Deflater in an initializer, before any data is compressed.
		return new GZIPOutputStream(_out) {
			{
				def.setLevel(level);
			}
		};
	}

}

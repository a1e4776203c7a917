/*
 * Wraps streams so that data written is encrypted with AES-CBC under a key derived from a
 * password, and data read back is decrypted with the same password. encryptStream draws a fresh
 * salt and IV, writes them as a 32-byte clear header and returns a cipher stream over the caller's
 * stream. decryptStream reads those 32 bytes back through readFully before building the matching
 * cipher. Both pass the header's salt to deriveKey, so the same password yields a different key
 * for each file.
 */
package Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utilitaire de chiffrement AES-256-CBC adapté au streaming, utilisé pour chiffrer
 * les archives {@code .tar.gz}.
 *
 * <p>Format du fichier chiffré :</p>
 * <pre>
 *   [SALT (16 octets)] [IV (16 octets)] [données AES-CBC/PKCS5Padding]
 * </pre>
 * <p>Le sel est propre à chaque fichier et la clé de chiffrement est dérivée du mot
 * de passe par PBKDF2WithHmacSHA256 (65536 itérations, clé de 256 bits), ce qui
 * rend vain l'emploi du mot de passe seul comme clé (chaque fichier dispose
 * d'une clé unique).</p>
 *
 * <p>Remarque : AES-CBC ne fournit pas d'authentification (contrairement au mode
 * GCM). Une corruption de l'archive est tout de même détectée, en général, par
 * l'inflater gzip ou le lecteur tar en bout de chaîne.</p>
 */
public class CL_AesCrypto {

	private static final int	SALT_LENGTH_BYTES			= 16;
	private static final int	IV_LENGTH_BYTES				= 16;
	/**
	 * Each call to encryptStream or decryptStream runs all these iterations once, so opening a
	 * stream carries a noticeable key-derivation cost.
	 */
	private static final int	PBKDF2_ITERATIONS			= 65536;
	private static final int	KEY_LENGTH_BITS				= 256;
	private static final String	KEY_DERIVATION_ALGO			= "PBKDF2WithHmacSHA256";
	private static final String	CIPHER_TRANSFORMATION		= "AES/CBC/PKCS5Padding";

	/**
	 * Enveloppe {@code _out} dans un chiffreur AES-256-CBC. Le sel et le vecteur
	 * d'initialisation sont écrits en tête du flux de sortie.
	 *
	 * @param _out         le flux de sortie cible
	 * @param _sPassword   le mot de passe utilisé pour dériver la clé
	 *
	 * @return Le flux chiffrant. Doit être fermé explicitement pour "flusher" le
	 *         padding PKCS5.
	 *
	 * @throws Exception en cas d'erreur cryptographique ou lors de l'écriture
	 *                   de l'en-tête
	 */
	public static OutputStream encryptStream(OutputStream _out, String _sPassword) throws Exception {
		SecureRandom	random;
		byte[]			salt;
		byte[]			iv;
		SecretKey		key;
		Cipher			cipher;

		random = new SecureRandom();

		salt = new byte[SALT_LENGTH_BYTES];
		random.nextBytes(salt);

		iv = new byte[IV_LENGTH_BYTES];
		random.nextBytes(iv);

		// écrit l'en-tête (sel + IV) en clair, avant le corps chiffré
		_out.write(salt);
		// The header is written before any cipher byte, so a reader can take exactly the first 16
		// bytes as salt and the next 16 as IV.
		_out.write(iv);

		key = deriveKey(_sPassword, salt);

		cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

		// Padding always adds 1 to 16 bytes. A 100-byte payload becomes 112 cipher bytes, or 144
		// with the header, and a 96-byte payload also becomes 112. Closing this stream also closes
		// _out.
		return new CipherOutputStream(_out, cipher);
	}

	/**
	 * Enveloppe {@code _in} dans un déchiffreur AES-256-CBC. Lit le sel et le vecteur
	 * d'initialisation depuis l'en-tête en début de flux.
	 *
	 * @param _in         le flux d'entrée source (archive chiffrée)
	 * @param _sPassword  le mot de passe utilisé pour dériver la clé
	 *
	 * @return Le flux déchiffrant
	 *
	 * @throws Exception en cas d'erreur cryptographique ou lors de la lecture
	 *                   de l'en-tête
	 */
	public static InputStream decryptStream(InputStream _in, String _sPassword) throws Exception {
		byte[]			salt;
		byte[]			iv;
		SecretKey		key;
		Cipher			cipher;

		salt = new byte[SALT_LENGTH_BYTES];
		iv = new byte[IV_LENGTH_BYTES];
		readFully(_in, salt);
		// The salt must be read before the IV, mirroring the write order. Afterwards the stream
		// sits at the first cipher byte.
		readFully(_in, iv);

		// A wrong password still yields a key here, because nothing in this method checks it. The
		// mismatch only shows up later, while reading.
		key = deriveKey(_sPassword, salt);

		cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

		return new CipherInputStream(_in, cipher);
	}

	/**
	 * Dérive la clé AES de 256 bits à partir du mot de passe (et du sel) via
	 * PBKDF2WithHmacSHA256.
	 *
	 * @param _sPassword  le mot de passe utilisateur
	 * @param _salt       le sel (16 octets)
	 *
	 * @return La clé AES dérivée
	 */
	private static SecretKey deriveKey(String _sPassword, byte[] _salt) throws Exception {
		SecretKeyFactory	factory;
		PBEKeySpec			spec;
		byte[]				keyBytes;

		factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGO);
		// A null password fails here on toCharArray. The 256-bit request makes getEncoded return
		// 32 bytes, the AES-256 key size.
		spec = new PBEKeySpec(_sPassword.toCharArray(), _salt, PBKDF2_ITERATIONS, KEY_LENGTH_BITS);
		keyBytes = factory.generateSecret(spec).getEncoded();

		return new SecretKeySpec(keyBytes, "AES");
	}

	/**
	 * Lit exactement {@code _buffer.length} octets depuis {@code _in} en bouclant
	 * sur {@link InputStream#read(byte[], int, int)} (le retour de read() peut être
	 * inférieur à la taille demandée).
	 */
	private static void readFully(InputStream _in, byte[] _buffer) throws IOException {
		int	nTotal;
		int	nRead;

		nTotal = 0;
		while (nTotal < _buffer.length) {
			// A short read loops for the rest. For example, a 20-byte file fills the 16-byte salt,
			// then gets 4 IV bytes, hits end of stream and throws.
			nRead = _in.read(_buffer, nTotal, _buffer.length - nTotal);
			if (nRead < 0) {
				throw new IOException("Fin de flux inattendue pendant la lecture de l'en-tete AES (fichier corrompu ou mauvais mot de passe)");
			}
			nTotal += nRead;
		}
	}
}

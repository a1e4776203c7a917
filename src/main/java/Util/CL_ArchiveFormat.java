/*
 * Names the two archive formats and picks one from a file path's extension, defaulting to ZIP.
 */
package Util;

/**
 * Format d'archive utilisé pour un planning de sauvegarde.
 *
 * <ul>
 *   <li>{@link #ZIP} : archive ZIP</li>
 *   <li>{@link #TAR_GZ} : tar compressé gzip, pas de lecture aléatoire, chiffrement AES optionnel appliqué au niveau du flux par {@link CL_AesCrypto}</li>
 * </ul>
 */
public enum CL_ArchiveFormat {
	ZIP,
	TAR_GZ;

	/**
	 * Déduit le format d'archive à partir de l'extension du chemin donné.
	 * Toute extension autre que {@code .tar.gz} ou {@code .tgz} est considérée
	 * comme un fichier ZIP.
	 *
	 * @param _sPath est le chemin de l'archive
	 *
	 * @return Le format d'archive correspondant
	 */
	public static CL_ArchiveFormat fromPath(String _sPath) {
		String		sPathLower;

		if (_sPath == null) {
			return ZIP;
		}

		sPathLower = _sPath.toLowerCase();

		// The check ignores case: "SAVE.TGZ" gives TAR_GZ, while "save.gz" or a null path gives
		// ZIP.
		if (sPathLower.endsWith(".tar.gz") || sPathLower.endsWith(".tgz")) {
			return TAR_GZ;
		}

		return ZIP;
	}
}

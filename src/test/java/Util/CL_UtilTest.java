/*
 * Three independent checks: an AES stream round trip with its exact output size, the archive
 * format picked from a path's extension, and the translation lookup falling back to English for an
 * unknown language.
 */
package Util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import Application.Model.CL_Translations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

/**
 * The AES stream round trip, the archive format chosen by extension, and the translations' fallback.
 */
public class CL_UtilTest {

	@Test
	void aesStreamsGiveBackWhatWasEncrypted() throws Exception {
		byte[]					data	= "some data to hide, longer than one block".repeat(100).getBytes();
		ByteArrayOutputStream	buffer	= new ByteArrayOutputStream();

		// Closing the stream writes the final padded block, so the size is checked only after the
		// try.
		try (OutputStream out = CL_AesCrypto.encryptStream(buffer, "pa55word")) {
			out.write(data);
		}
		// 40 characters repeated 100 times gives 4000 bytes; 4000 / 16 + 1 = 251 blocks, because
		// padding adds a whole block even to an exact multiple, giving 4016 plus the 32 leading
		// bytes, 4048.
		assertEquals(32 + (data.length / 16 + 1) * 16, buffer.size());
		try (InputStream in = CL_AesCrypto.decryptStream(new ByteArrayInputStream(buffer.toByteArray()), "pa55word")) {
			assertArrayEquals(data, in.readAllBytes());
		}
	}

	@Test
	void theFormatComesFromTheExtension() {
		assertEquals(CL_ArchiveFormat.TAR_GZ, CL_ArchiveFormat.fromPath("/a/b.tar.gz"));
		// Matching ignores case and accepts .tgz.
		assertEquals(CL_ArchiveFormat.TAR_GZ, CL_ArchiveFormat.fromPath("/a/B.TGZ"));
		assertEquals(CL_ArchiveFormat.ZIP, CL_ArchiveFormat.fromPath("/a/b.zip"));
		// A bare .gz is not taken as tar.gz, and null, like any other name, gives ZIP.
		assertEquals(CL_ArchiveFormat.ZIP, CL_ArchiveFormat.fromPath("/a/b.gz"));
		assertEquals(CL_ArchiveFormat.ZIP, CL_ArchiveFormat.fromPath(null));
	}

	@Test
	void translationsFallBackToEnglish() {
		// An unknown language code gives the English text.
		assertEquals(CL_Translations.translateByID(113, "en"), CL_Translations.translateByID(113, "xx"));
		assertNotEquals(CL_Translations.translateByID(113, "en"), CL_Translations.translateByID(113, "fr"));
	}
}

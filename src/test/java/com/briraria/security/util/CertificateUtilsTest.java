/*
 * Checks the CertificateUtils decoding helpers on the node certificate and on plain inputs; each
 * helper returns null for null or non-certificate input instead of throwing.
 */
package com.briraria.security.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.Test;

import com.briraria.security.TestKeys;

public class CertificateUtilsTest {
	@Test
	public void getPicFormatBASE64DecodesAcrossLineBreaks() {
		// Spaces and CR/LF inside the text are skipped, so a value split across lines decodes as
		// one byte sequence.
		assertArrayEquals("hello world".getBytes(), CertificateUtils.getPicFormatBASE64(" aGVsbG8g\r\nd29ybGQ=\n"));
		assertNull(CertificateUtils.getPicFormatBASE64(null));
	}

	@Test
	public void getCerificateFromDataReadsPemAndDer() throws Exception {
		X509Certificate certificate = TestKeys.certificate(TestKeys.NODE);
		byte[] der = certificate.getEncoded();
		// The MIME encoder breaks lines every 76 characters, so this PEM text has line breaks
		// inside the Base64 body, as real PEM files do.
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der)
				+ "\n-----END CERTIFICATE-----\n";
		assertEquals(certificate, CertificateUtils.getCerificateFromData(der));
		assertEquals(certificate, CertificateUtils.getCerificateFromData(pem.getBytes()));
		assertNull(CertificateUtils.getCerificateFromData("no certificate".getBytes()));
	}
}

package com.briraria.security.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Makes a PKCS12 file with keytool (password 12345678) and returns its certificate. */
	public static X509Certificate keytool(File p12, String dname) throws Exception {
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keyalg", "RSA", "-alias", "node", "-dname", dname, "-storetype",
				"PKCS12", "-keystore", p12.getPath(), "-storepass", "12345678").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			keyStore.load(in, "12345678".toCharArray());
		}
		return (X509Certificate) keyStore.getCertificate("node");
	}

	@Test
	public void getPicFormatBASE64DecodesAcrossLineBreaks() {
		assertArrayEquals("hello world".getBytes(), CertificateUtils.getPicFormatBASE64(" aGVsbG8g\r\nd29ybGQ=\n"));
		assertNull(CertificateUtils.getPicFormatBASE64(null));
	}

	@Test
	public void getCerificateFromDataReadsPemAndDer() throws Exception {
		X509Certificate certificate = keytool(folder.newFolder().toPath().resolve("c.p12").toFile(), "CN=Li, O=Acme");
		byte[] der = certificate.getEncoded();
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der)
				+ "\n-----END CERTIFICATE-----\n";
		assertEquals(certificate, CertificateUtils.getCerificateFromData(der));
		assertEquals(certificate, CertificateUtils.getCerificateFromData(pem.getBytes()));
		assertNull(CertificateUtils.getCerificateFromData("no certificate".getBytes()));
	}
}

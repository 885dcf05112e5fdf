/*
 * Checks that PasssynCertificateImpl reads the node certificate and key from a PKCS12 file in a
 * configured folder or from the token, and derives name, number, holder, issuer, serial and
 * validity from that certificate. Extra key stores are made on the fly with keytool, so property
 * precedence, the OU check and escaped commas can be tested with subjects of the test's own
 * choosing. Each test uses a fresh instance, and the fileKeyStoreDir property is cleared
 * afterwards because it overrides the setter.
 */
package com.briraria.security.passsyncert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briraria.security.TestKeys;
import com.briraria.security.util.CertificateUtils;

/** Reads the node's PKCS12 file and the token that stubs/token.sh prepares: one key and certificate. */
public class PasssynCertificateImplTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PasssynCertificateImpl passsyn = new PasssynCertificateImpl();

	@After
	public void clearProperty() {
		// Without this, the property set in fileKeyStoreDirPropertyWinsOverTheSetter would leak
		// into later tests and send them to stubs/build whatever folder they set.
		System.clearProperty("fileKeyStoreDir");
	}

	/** A PKCS12 file made by keytool, as passsyn_node.p12 in a folder of its own. */
	private File otherKeyStoreDir(String dname) throws Exception {
		File dir = folder.newFolder();
		// Uses the same alias, store type and password as the node file, so the file is read in
		// the same way and only the subject differs.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-alias", "node", "-dname", dname, "-storetype", "PKCS12", "-keystore",
				new File(dir, "passsyn_node.p12").getPath(), "-storepass", "12345678").inheritIO().start();
		// A nonzero exit code means keytool wrote no store, so the test stops here rather than
		// failing later for an unclear reason.
		assertEquals(0, keytool.waitFor());
		return dir;
	}

	/**
	 * Shows that the key belongs to the certificate: a signature made with the private key must
	 * verify against the certificate's public key.
	 */
	private static void assertSignsFor(X509Certificate certificate, PrivateKey key) throws Exception {
		Signature signature = Signature.getInstance("SHA1WithRSA");
		signature.initSign(key);
		signature.update("data".getBytes());
		assertTrue(CertificateUtils.verifySign(certificate.getPublicKey(), signature.sign(), "data".getBytes()));
	}

	@Test
	public void readsTheNodeCertificateFromTheFile() throws Exception {
		X509Certificate expected = TestKeys.certificate(TestKeys.NODE);
		passsyn.setFileKeyStoreDir("stubs/build");
		assertEquals(expected, passsyn.getCertificate());
		assertEquals("节点一", passsyn.getPasssynName());
		assertEquals("0001", passsyn.getPasssynNumber());
		assertEquals(expected.getSubjectDN().getName(), passsyn.getHolder());
		assertEquals(expected.getIssuerX500Principal().getName(), passsyn.getPublishCompany());
		// The key is the serial number written in hexadecimal; for example, serial 255 gives "ff".
		assertEquals(expected.getSerialNumber().toString(16), passsyn.getKey());
		assertEquals(expected.getNotBefore(), passsyn.getCertificateNotBeforeDate());
		assertEquals(expected.getNotAfter(), passsyn.getCertificateNotAfterDate());
		assertFalse(passsyn.isOverdue());
		assertTrue(passsyn.isValidate());
		assertSignsFor(expected, passsyn.getPrivateKey());
		// Reading the file also points the JSSE key store and trust store properties at it, built
		// from the folder, the platform separator and the file name.
		String file = "stubs/build" + File.separator + "passsyn_node.p12";
		assertEquals(file, System.getProperty("javax.net.ssl.keyStore"));
		assertEquals(file, System.getProperty("javax.net.ssl.trustStore"));
	}

	@Test
	public void fileKeyStoreDirPropertyWinsOverTheSetter() throws Exception {
		// The setter names a folder holding a different certificate, but the property's
		// stubs/build must win, so the node certificate comes back.
		passsyn.setFileKeyStoreDir(otherKeyStoreDir("CN=other, OU=协同节点").getPath());
		System.setProperty("fileKeyStoreDir", "stubs/build");
		assertEquals(TestKeys.certificate(TestKeys.NODE), passsyn.getCertificate());
	}

	@Test
	public void certificateOfAnotherOUIsNotValid() throws Exception {
		passsyn.setFileKeyStoreDir(otherKeyStoreDir("CN=other, OU=client").getPath());
		// This certificate's OU is client rather than the node OU used elsewhere, and isValidate
		// must reject it.
		assertFalse(passsyn.isValidate());
	}

	@Test
	public void getPrivateKeyLoadsTheKeyStoreItself() throws Exception {
		passsyn.setFileKeyStoreDir("stubs/build");
		assertSignsFor(TestKeys.certificate(TestKeys.NODE), passsyn.getPrivateKey());
	}

	@Test
	public void readsSubjectValuesThatHoldCommas() throws Exception {
		// Commas escaped with a backslash stay inside a value, so CN is read as one name and O as
		// "briraria, Inc.".
		passsyn.setFileKeyStoreDir(otherKeyStoreDir("CN=节点一\\, 北京, OU=协同节点, O=briraria\\, Inc.").getPath());
		assertEquals("节点一, 北京", passsyn.getPasssynName());
		assertTrue(passsyn.isValidate());
		assertEquals("briraria, Inc.", CertificateUtils.getSubjectDNField(passsyn.getCertificate(), "O"));
	}

	@Test
	public void readsTheCertificateAndKeyFromTheToken() throws Exception {
		// Switching the source to the token must give a PKCS11 key store whose certificate and key
		// match the file's.
		passsyn.setDefaultKeyStoreLoadFrom(PasssynCertificate.KEYSTORE_FROM_USBKEY);
		X509Certificate certificate = passsyn.getCertificate();
		assertEquals(TestKeys.certificate(TestKeys.NODE), certificate);
		assertSignsFor(certificate, passsyn.getPrivateKey());
		assertEquals("PKCS11", passsyn.getKeyStore().getType());
	}
}

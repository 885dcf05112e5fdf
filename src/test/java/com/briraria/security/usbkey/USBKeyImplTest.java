/*
 * Runs USBKeyImpl and TokenUtils against the SoftHSM2 token: login, PIN changes and unlock, the
 * imported certificate and its subject fields, decrypting and signing with the token key, data
 * objects, and formatting. Every test shares the one token, so any test that changes PINs or
 * contents puts them back before it ends.
 */
package com.briraria.security.usbkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.briraria.security.TestKeys;
import com.briraria.security.util.CertificateUtils;
import com.briraria.security.util.TokenAccessException;
import com.briraria.security.util.TokenUtils;
import com.briraria.security.util.WrongSOPinException;
import com.briraria.security.util.WrongUserPinException;

/** Runs on the SoftHSM2 token that stubs/token.sh prepares (SO PIN 87654321, user PIN 12345678). */
public class USBKeyImplTest {
	private static final String SO_PIN = "87654321";
	private static final String PIN = "12345678";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final USBKeyImpl usbKey = new USBKeyImpl();

	@Test
	public void tokenIsThereAndChecksTheUserPin() throws Exception {
		assertTrue(usbKey.isExist());
		assertTrue(usbKey.login(PIN));
		// A wrong PIN makes login return false rather than throw.
		assertFalse(usbKey.login("00000000"));
	}

	@Test
	public void pinsChangeAndTheOldOnesAreRefused() throws Exception {
		// Each change is undone before the next step, so that later steps and tests can still log
		// in with PIN.
		usbKey.changeUserPin(PIN, "11112222");
		assertTrue(usbKey.login("11112222"));
		assertFalse(usbKey.login(PIN));
		usbKey.changeUserPin("11112222", PIN);

		usbKey.setSOPin(SO_PIN, "33334444");
		// Once the SO PIN has changed, the new one unlocks the user PIN and the old one throws
		// WrongSOPinException.
		usbKey.unlockUserPin("33334444");
		assertThrows(WrongSOPinException.class, () -> usbKey.unlockUserPin(SO_PIN));
		usbKey.setSOPin("33334444", SO_PIN);

		// setUserPin resets the user PIN with the SO PIN alone, without knowing the current user
		// PIN.
		TokenUtils.setUserPin(SO_PIN, "55556666");
		assertTrue(usbKey.login("55556666"));
		TokenUtils.setUserPin(SO_PIN, PIN);
		assertTrue(usbKey.login(PIN));
	}

	@Test
	public void certificateIsTheImportedOne() throws Exception {
		X509Certificate certificate = usbKey.getCertificate();
		assertEquals(TestKeys.certificate(TestKeys.NODE), certificate);
		UserCertificate user = new UserCertificate(certificate);
		assertEquals("节点一", user.getName());
		assertEquals("0001", user.getId());
		assertEquals("briraria", user.getOrganization());
		// getSerialNumber gives hexadecimal text, so parsing it with radix 16 must give back the
		// certificate's serial.
		assertEquals(certificate.getSerialNumber(), new java.math.BigInteger(user.getSerialNumber(), 16));
	}

	@Test
	public void privateKeyDecryptsAndSigns() throws Exception {
		byte[] data = "数据".getBytes("UTF-8");
		X509Certificate certificate = usbKey.getCertificate();
		usbKey.login(PIN);
		// Data encrypted with the certificate's public key must come back unchanged after
		// decryption on the token.
		assertArrayEquals(data, usbKey.decrypt(CertificateUtils.Encrypt(certificate.getPublicKey(), data)));
		byte[] signature = usbKey.sign(data);
		assertTrue(CertificateUtils.verifySign(certificate.getPublicKey(), signature, data));
		assertFalse(CertificateUtils.verifySign(certificate.getPublicKey(), signature, "other".getBytes()));
		// After a failed login, sign must throw WrongUserPinException instead of signing.
		usbKey.login("00000000");
		assertThrows(WrongUserPinException.class, () -> usbKey.sign(data));
	}

	@Test
	public void dataObjectsAreWrittenReadAndDeleted() throws Exception {
		usbKey.login(PIN);
		usbKey.writerDataObject("a", new byte[] {1, 2});
		// Writing the same label again replaces its contents, so only {3} is read back.
		usbKey.writerDataObject("a", new byte[] {3});
		assertArrayEquals(new byte[] {3}, usbKey.readDataObject("a"));
		File file = folder.newFile();
		Files.write(file.toPath(), new byte[] {4, 5, 6});
		usbKey.writeDataObject("b", file.getPath(), null);
		assertArrayEquals(new byte[] {4, 5, 6}, usbKey.readDataObject("b"));

		// After a delete, reading the label throws TokenAccessException; deleteAllDataObject then
		// also removes "b".
		usbKey.deleteDataObject("a");
		assertThrows(TokenAccessException.class, () -> usbKey.readDataObject("a"));
		TokenUtils.deleteAllDataObject(PIN);
		assertThrows(TokenAccessException.class, () -> usbKey.readDataObject("b"));
	}

	@Test
	public void formatForPKIEmptiesTheTokenWithNewPins() throws Exception {
		// Formatting sets the new user PIN and clears the token, so no certificate can be found.
		assertTrue(TokenUtils.formatForPKI(SO_PIN, "77778888", "ET199", 0, 0, 10, 10, 8, 0));
		assertTrue(usbKey.login("77778888"));
		assertFalse(usbKey.login(PIN));
		assertThrows(TokenAccessException.class, TokenUtils::getFirstCertificate);

		// Back to the prepared token: its PINs, then its key and certificate from stubs/token.sh.
		assertTrue(TokenUtils.formatForPKI(SO_PIN, PIN, "ET199", 0, 0, 10, 10, 8, 0));
		// Formatting removed the key and certificate, so the script must import them again and
		// exit with 0 before the last check.
		assertEquals(0, new ProcessBuilder("bash", "stubs/token.sh").inheritIO().start().waitFor());
		assertEquals(TestKeys.certificate(TestKeys.NODE), usbKey.getCertificate());
	}
}

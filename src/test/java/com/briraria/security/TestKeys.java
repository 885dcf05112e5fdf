package com.briraria.security;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * The node's PKCS12 file that stubs/token.sh makes and imports into the token, and reading the
 * certificate of such a file (alias node, password 12345678).
 */
public class TestKeys {
	/**
	 * The path is relative to the working directory, so the tests must run from the project root
	 * after stubs/token.sh has built it.
	 */
	public static final File NODE = new File("stubs/build/passsyn_node.p12");

	public static X509Certificate certificate(File p12) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			keyStore.load(in, "12345678".toCharArray());
		}
		// This is null if the file has no entry under alias node.
		return (X509Certificate) keyStore.getCertificate("node");
	}
}

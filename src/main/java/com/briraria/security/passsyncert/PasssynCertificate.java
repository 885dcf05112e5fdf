/*
 * Contract for a node's certificate source: it hands out the keystore, the certificate and private
 * key held in it, subject and issuer fields, validity dates, and whether the certificate fits the
 * node role.
 */
package com.briraria.security.passsyncert;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

public interface PasssynCertificate {

	int KEYSTORE_FROM_FILE = 0;
		
	int KEYSTORE_FROM_USBKEY =1;

	KeyStore getKeyStore();

	X509Certificate getCertificate();

	String getPasssynName();

	String getPasssynNumber();

	String getPublishCompany();

	String getKey();

	String getHolder();

	boolean isOverdue();

	Date getCertificateNotBeforeDate();

	Date getCertificateNotAfterDate();

	PrivateKey getPrivateKey();
	
	Integer getDefaultKeyStoreLoadFrom();
	
	boolean isValidate();

	
}

/*
 * Loads a node keystore either from a PKCS12 file or from a PKCS11 USB token, as chosen by
 * defaultKeyStoreLoadFrom, and reads the first key entry's certificate and private key from it.
 * Loading also sets the JVM-wide javax.net.ssl key store and trust store properties to that same
 * store, so default SSL connections use it too. getCertificate caches the certificate in
 * x509certificate, and getPublishCompany, getKey and getHolder read only that cache, so they
 * return null until getCertificate has run once. The directory, password and load source take
 * effect only if they are set before the first load.
 */
package com.briraria.security.passsyncert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briraria.security.util.CertificateUtils;

/**
 * The keystore is loaded lazily on the first getCertificate or getPrivateKey call, and any load
 * failure ends the JVM through System.exit.
 */
public class PasssynCertificateImpl implements PasssynCertificate {

	
	private static final String NODE_CERT_OU = "协同节点" ;
	private Log log = LogFactory.getLog(this.getClass());
	private static final String KEYSTORE_TYPE_FILE = "PKCS12";
	private static final String KEYSTORE_TYPE_USBKEY = "PKCS11";
	private static final String DEFAULT_INPUT_KEYSTORE_FILE = "passsyn_node.p12";
	private static final String DEFAULT_PKCS11_CONFIG_FILE = "/META-INF/com/briraria/security/pkcs11.config";
	private static final String DEFAULT_TOKEN_TYPE = "ET199";
	/**
	 * Null until initKeystore succeeds; getKeyStore returns it as it is and never triggers a load.
	 */
	private KeyStore keyStore;
	

	public KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * 默认从文件获取密钥证书
	 */
	private Integer defaultKeyStoreLoadFrom = PasssynCertificate.KEYSTORE_FROM_FILE;



	
	public Integer getDefaultKeyStoreLoadFrom() {
		return defaultKeyStoreLoadFrom;
	}

	public void setDefaultKeyStoreLoadFrom(Integer defaultKeyStoreLoadFrom) {
		this.defaultKeyStoreLoadFrom = defaultKeyStoreLoadFrom;
	}

	/**
	 * Used as the store password and as the key password for each entry, and on the token path as
	 * the PIN passed to KeyStore.load.
	 */
	private String defaultKeystorePassword = "12345678";

	private String fileKeyStoreDir;
	private X509Certificate x509certificate;

	/**
	 * A non-empty fileKeyStoreDir system property wins over the field; an empty one is ignored and
	 * the field is returned, which may be null.
	 */
	public String getFileKeyStoreDir() {
		String fksd=System.getProperty("fileKeyStoreDir");
		
		if (fksd!=null&&fksd.length()>0) 
			{
			log.info("load fileKeyStoreDir from System Property. value is "+fksd);
			return fksd;
			}
		
		return fileKeyStoreDir;
	}

	public void setFileKeyStoreDir(String fileKeyStoreDir) {
		this.fileKeyStoreDir = fileKeyStoreDir;
	}

	public String getDefaultKeystorePassword() {
		return defaultKeystorePassword;
	}

	public void setDefaultKeystorePassword(String defaultKeystorePassword) {
		this.defaultKeystorePassword = defaultKeystorePassword;
	}

	/**
	 * 
	 * @param defaultKeystoreLoadLocation
	 *            密钥证书设备类型
	 */
	public void setDefaultKeystoreLoadLocation(int defaultKeystoreLoadLocation) {
		this.defaultKeyStoreLoadFrom = defaultKeystoreLoadLocation;
	}

	private void initKeystore() {

		try {

			// Any value other than the two constants loads nothing and leaves keyStore null; a
			// null value throws on unboxing, is caught below and ends the JVM.
			if (defaultKeyStoreLoadFrom == PasssynCertificate.KEYSTORE_FROM_FILE) {
				initKeystoreFromFile();
			} else if (defaultKeyStoreLoadFrom ==PasssynCertificate.KEYSTORE_FROM_USBKEY) {
				initKeystoreFromUSBKey();
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("证书库加载失败！", e);
			System.exit(-1);
		}
		
	}

	private void initKeystoreFromFile() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		
		log.info("init keystore from file");
		// With the directory /opt/node this gives /opt/node/passsyn_node.p12 on Unix; a null
		// directory gives the path null/passsyn_node.p12.
		String keyStoreFile = getFileKeyStoreDir()+File.separator+ DEFAULT_INPUT_KEYSTORE_FILE;
		// The same PKCS12 file serves as both key store and trust store for default SSL contexts.
		System.setProperty("javax.net.ssl.keyStore", keyStoreFile);
		System.setProperty("javax.net.ssl.keyStorePassword", defaultKeystorePassword);
		System.setProperty("javax.net.ssl.keyStoreType", KEYSTORE_TYPE_FILE);
		System.setProperty("javax.net.ssl.trustStore", keyStoreFile);
		System.setProperty("javax.net.ssl.trustStorePassword", defaultKeystorePassword);
		System.setProperty("javax.net.ssl.trustStoreType", KEYSTORE_TYPE_FILE);
		keyStore = KeyStore.getInstance(KEYSTORE_TYPE_FILE);
		FileInputStream fis = new FileInputStream(keyStoreFile);
		keyStore.load(fis, defaultKeystorePassword.toCharArray());
		fis.close();
	}

	private void initKeystoreFromUSBKey() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		log.info("init keystore from USBKey");
		InputStream configIs = getClass().getResourceAsStream(
				DEFAULT_PKCS11_CONFIG_FILE);
		// Configures the JDK's SunPKCS11 provider with the bundled config resource's text, given
		// inline after "--"; each call registers the provider again.
		Provider p = Security.getProvider("SunPKCS11").configure("--" + new String(configIs.readAllBytes()));
		Security.addProvider(p);
		System.setProperty("javax.net.ssl.keyStoreType", KEYSTORE_TYPE_USBKEY);
		System.setProperty("javax.net.ssl.trustStoreType", KEYSTORE_TYPE_USBKEY);
		// JSSE expects NONE as the path for PKCS11 stores, and the provider name must be
		// SunPKCS11- plus the name declared in the config resource.
		System.setProperty("javax.net.ssl.keyStore", "NONE");
		System.setProperty("javax.net.ssl.trustStore", "NONE");
		System.setProperty("javax.net.ssl.keyStoreProvider", "SunPKCS11-"
				+ DEFAULT_TOKEN_TYPE);
		System.setProperty("javax.net.ssl.trustStoreProvider", "SunPKCS11-"
				+ DEFAULT_TOKEN_TYPE);
		System.setProperty("javax.net.ssl.keyStorePassword",
				defaultKeystorePassword);
		System.setProperty("javax.net.ssl.trustStorePassword",
				defaultKeystorePassword);
		keyStore = KeyStore.getInstance(KEYSTORE_TYPE_USBKEY);
		// A PKCS11 store takes no stream; the password acts as the token PIN.
		keyStore.load(null, defaultKeystorePassword.toCharArray());
	}

	public X509Certificate getCertificate() {
		X509Certificate certificate = null;
		if (keyStore == null) {
			initKeystore();
		}
		if (keyStore != null) {
			try {
				for (Enumeration<String> enums = keyStore.aliases(); enums
						.hasMoreElements();) {
					String alias = enums.nextElement();
					// The first alias holding a key wins; the getKey call only checks that the
					// password recovers the key, and if it throws, the JVM ends.
					if (keyStore.isKeyEntry(alias)) {
						keyStore.getKey(alias,
								defaultKeystorePassword.toCharArray());
						Certificate[] certChain = keyStore
								.getCertificateChain(alias);
						// Element 0 of the chain is the certificate of the key's own entity.
						certificate = (X509Certificate) certChain[0];
						break;
					}
				}
			} catch (Exception e) {
				log.error("从证书库中读取私钥证书出错!", e);
				System.exit(-1);
			}
		}
		// Reached when the store has no key entry or never loaded.
		if (certificate == null) {
			log.error("没有从证书库中读取到私钥证书!");
			System.exit(-1);
		}
		x509certificate = certificate;
		return certificate;
	}

	public boolean isOverdue() {
		boolean overdue = false;
		// checkValidity throws both when the current date is after notAfter and when it is before
		// notBefore, so a certificate that is not yet valid also counts as overdue.
		try {
			this.getCertificate().checkValidity();
		} catch (Exception e) {
			e.printStackTrace();
			overdue = true;

		}

		return overdue;
	}

	@Override
	public String getPublishCompany() {
		if (x509certificate == null) {
			return null;
		}
		return x509certificate.getIssuerX500Principal().getName();
	}

	@Override
	public String getKey() {
		if (x509certificate == null) {
			return null;
		}
		// Serial number in lowercase hex, so a serial of 255 becomes ff.
		return x509certificate.getSerialNumber().toString(16);
	}

	@Override
	public String getHolder() {
		if (x509certificate == null) {
			return null;
		}
		return x509certificate.getSubjectDN().getName();
	}

	/**
	 * Finds the first attribute of that name in the subject; a missing attribute yields "".
	 */
	private String getDN(String dn) {
		return CertificateUtils.getSubjectDNField(getCertificate(), dn);
	}

	@Override
	public String getPasssynName() {
		return getDN("CN");
	}

	@Override
	public String getPasssynNumber() {
		return getDN("SURNAME");
	}

	@Override
	public Date getCertificateNotAfterDate() {
		return getCertificate().getNotAfter();
	}

	@Override
	public Date getCertificateNotBeforeDate() {
		return getCertificate().getNotBefore();
	}

	@Override
	public boolean isValidate() {
		// Only a certificate whose subject OU equals NODE_CERT_OU passes; a missing OU gives an
		// empty string and fails.
		if(!NODE_CERT_OU.equals(getDN("OU"))){
			log.error("证书库中公钥证书证书不是服务器证书，请检查!");
			return false;
		}else {
			return true;
		}
	}

	@Override
	public PrivateKey getPrivateKey() {
		// Unlike getCertificate, failures here do not end the JVM: with no key entry, or on one of
		// the caught exceptions, the result is null, and the x509certificate cache is left
		// unchanged.
		PrivateKey privateKey = null;
		if (keyStore == null) {
			initKeystore();
		}
		try {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// Each alias seen is printed to standard output before the check.
				System.out.println(alias);
				if (keyStore.isKeyEntry(alias)) {
					privateKey =(PrivateKey) keyStore.getKey(alias, this.defaultKeystorePassword.toCharArray());
					break;
				}
			}
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return privateKey;
	}
	
	
}

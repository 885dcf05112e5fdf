/*
 * Declares the operations on a USB key token: checking it is present, user and SO PIN handling,
 * reading its certificate, decrypting and signing with it, and storing labelled data objects.
 * Every method except isExist may throw any Exception.
 */
package com.briraria.security.usbkey;

import java.security.cert.X509Certificate;

public interface USBKey {
		
	 boolean isExist();
	    
	    /**
	     * In USBKeyImpl, login stores the PIN that later decrypt, sign and data object calls pass
	     * to the token.
	     */
	    boolean login(String userPin) throws Exception;
	    void changeUserPin(String oldUserPin, String newUserPin)throws Exception;
	    void unlockUserPin(String soPin) throws Exception;
	    void setSOPin(String oldSOPin, String newSOPin) throws Exception;
	    X509Certificate getCertificate() throws Exception;
	    byte[] decrypt(byte[] encryptedData) throws Exception;
	    byte[] sign(byte[] data) throws Exception;
	    
	    void writerDataObject(String label, byte[] data) throws Exception;
	    byte[] readDataObject(String label)	throws Exception;	
	    /**
	     * Writes the contents of the file at path under label; pinNum is not used by the
	     * implementation.
	     */
	    void writeDataObject(String label,String path,String pinNum) throws Exception;
        void deleteDataObject(String label) throws Exception;
	    
}

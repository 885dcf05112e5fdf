/*
 * Implements USBKey by forwarding each call to the static native methods of TokenUtils. login
 * stores the given user PIN in a field before checking it. decrypt, sign and the data object
 * methods pass that stored PIN, so before any login they pass null. getCertificate parses the
 * token's first certificate with CertificateUtils.
 */
package com.briraria.security.usbkey;

import com.briraria.security.util.CertificateUtils;
import com.briraria.security.util.TokenUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.cert.X509Certificate;

/**
 * 文件名称：USBKeyImpl.java
 * 内容摘要：USBKeyImpl.java是对USBKey的实现
 * 
 */
public class USBKeyImpl implements USBKey 
{
	/**
	 * Holds the PIN from the latest login call and stays null until login is called.
	 */
	private String userPin;
    
	@Override
	public boolean isExist() 
	{
		return TokenUtils.isExist();
	}

	@Override
	public boolean login(String userPin) throws Exception
	{
		// This is stored before verification, so a PIN that fails verification still replaces the
		// earlier one.
		this.userPin=userPin;
		return TokenUtils.verifyUserPin(userPin);
		  
	}

	@Override
	public void changeUserPin(String oldUserPin, String newUserPin) throws Exception
	{
		TokenUtils.changeUserPin(oldUserPin, newUserPin);
	
	}

	@Override
	public void unlockUserPin(String soPin) throws Exception 
	{
		TokenUtils.unlockUserPin(soPin);
		
	}

	@Override
	public void setSOPin(String oldSOPin, String newSOPin) throws Exception 
	{
		TokenUtils.setSOPin(oldSOPin, newSOPin);

		
	}

	@Override
	public X509Certificate getCertificate() throws Exception 
	{
        byte[] certAry = TokenUtils.getFirstCertificate();
        // Yields null when the bytes do not parse, because getCerificateFromData catches the
        // failure.
        return CertificateUtils.getCerificateFromData(certAry);
		
	}

	@Override
	public byte[] decrypt(byte[] encryptedData) throws Exception 
	{
		return TokenUtils.decrypt(userPin, encryptedData);
		
	}

	@Override
	public byte[] sign(byte[] data) throws Exception 
	{
		return TokenUtils.sign(userPin, data);
		
	}

	@Override
	public void writerDataObject(String label, byte[] data) throws Exception
	{
		TokenUtils.writeDataObject(userPin, label, data);
		
	}

	@Override
	public byte[] readDataObject(String label) throws Exception 
	{
		return TokenUtils.readDataObject(userPin, label);
	
	}

	@Override
	public void writeDataObject(String label, String path, String pinNum)
			throws Exception
	{
	 
		 // Copies the file one byte at a time while available() reports bytes left, then writes
		 // the whole buffer as one object under label, using the stored login PIN.
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();
		 FileInputStream fis=new FileInputStream(path);
		 while (fis.available()>0){
		 	baos.write(fis.read());
		 }
		 fis.close();
		 baos.close();
		 TokenUtils.writeDataObject(userPin, label, baos.toByteArray());	
		
	}

	@Override
	public void deleteDataObject(String label) throws Exception
	{
		TokenUtils.deleteDataObject(userPin, label);
		
	}
	
}

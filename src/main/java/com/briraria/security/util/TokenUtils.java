/*
 * Declares the token operations as native methods backed by a library that is loaded once when the
 * class is initialised. If loading fails, class initialisation fails and none of the methods can
 * be called. The methods that read, change or use token contents take the user PIN as an argument
 * on each call. The declared checked exceptions are TokenNotFoundException, WrongUserPinException,
 * WrongSOPinException and TokenAccessException.
 */
package com.briraria.security.util;

/**
 * 文件名称：TokenUtils.java
 * 内容摘要：TokenUtils.java是对usb底层传来信息的处理
 * 
 */
public class TokenUtils 
{
	static 
	{
		// loadLibrary looks the name up on java.library.path using platform naming, for example
		// adding .dll on Windows, and throws UnsatisfiedLinkError if it is not found.
		System.loadLibrary("ET199_PKCS11_DLL");
	}

	public static native boolean isExist();

	public static native boolean verifyUserPin(String userPin)
			throws TokenNotFoundException;

	public static native void changeUserPin(String oldUserPin, String newUserPin)
			throws TokenNotFoundException;

	/**
	 * Sets a new user PIN using the SO PIN instead of the old user PIN.
	 */
	public static native void setUserPin(String soPin, String newUserPin)
			throws TokenNotFoundException;

	public static native void setSOPin(String oldSOPin, String newSOPin)
			throws TokenNotFoundException, WrongSOPinException;

	public static native void unlockUserPin(String soPin)
			throws TokenNotFoundException, WrongSOPinException;

	public static native byte[] readDataObject(String userPin, String label)
			throws TokenNotFoundException, WrongUserPinException,
			TokenAccessException;

	public static native void writeDataObject(String userPin, String label,
			byte[] data) throws TokenNotFoundException, WrongUserPinException,
			TokenAccessException;

	public static native void deleteDataObject(String userPin, String label)
			throws TokenNotFoundException, WrongUserPinException,
			TokenAccessException;

	public static native void deleteAllDataObject(String userPin)
			throws TokenNotFoundException, WrongUserPinException,
			TokenAccessException;

	/**
	 * Takes no PIN; USBKeyImpl passes the returned bytes to getCerificateFromData.
	 */
	public static native byte[] getFirstCertificate()
			throws TokenNotFoundException, TokenAccessException;

	public static native byte[] decrypt(String userPin, byte[] encryptedData)
			throws TokenNotFoundException, WrongUserPinException,
			TokenAccessException;

	/**
	 * USBKeyImpl passes the PIN stored by its last login here.
	 */
	public static native byte[] sign(String userPin, byte[] data)
			throws TokenNotFoundException, WrongUserPinException,
			TokenAccessException;

	public static native boolean formatForPKI(String soPin, String userPin,
			String label, int strongPin, int strongSo, int maxUserPinRetry,
			int maxSoPinRetry, int minPinLen, int pinPolicy)
			throws TokenNotFoundException, TokenAccessException;
}

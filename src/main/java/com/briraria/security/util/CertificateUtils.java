/*
 * Provides static helpers for X.509 certificates and RSA: parsing certificate bytes, decoding
 * Base64 text, reading subject DN attributes and the serial number, encrypting with a public key
 * and checking SHA1withRSA signatures. Failures are printed rather than thrown and are reported
 * through the return value. Parsing, decoding and encryption return null, verification returns
 * false, and a DN lookup returns an empty string.
 */
package com.briraria.security.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * 文件名称：CertificateUtils.java
 * 内容摘要：CertificateUtils.java完成对Certificate等的处理
 * 
 */
public class CertificateUtils 
{
	 public static X509Certificate getCerificateFromData(byte[] bytes)
	    {
		 X509Certificate certificate = null;
	        try
	        {
	            InputStream in = new ByteArrayInputStream(bytes);
	            CertificateFactory certificateFactory = CertificateFactory
	                    .getInstance("X.509");
	            // Only the first certificate in the bytes is parsed; a null array fails inside the
	            // try and yields null.
	            certificate = (X509Certificate) certificateFactory.generateCertificate(in);
	        }
	        catch(Exception e)
	        {
	        	 e.printStackTrace();
	             return null;
	        }
	        return certificate;
	    }

	/**
	 * 功 能：实现二进制图像解码
	 * 参 数：String base64(编码数据)
	 * 返回值：byte[ ]（返回解码数据）
	 */
	public static byte[] getPicFormatBASE64(String base64) 
	{
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
		// wrapped text still decodes.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		byte[] result=null;
		try 
		{
			// A null argument throws at trim and returns null through the catch.
			result = decoder.decode(base64.trim());
			
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return result;
	}
	
    public static String getSubjectDNField(X509Certificate certificate, String dnField)
    {
        String value = "";
        String subjectDN = certificate.getSubjectDN().getName();
        try
        {
            // LdapName reads a quoted value whole, commas and equals signs included. It lists the
            // attributes from last to first, so the last match is the first in subjectDN.
            for(Rdn dn : new LdapName(subjectDN).getRdns())
            {
                // The type match is exact and case-sensitive, so the field must be given as CN,
                // not cn.
                if(dn.getType().equals(dnField))
                {
                    value = dn.getValue().toString();
                }
            }
        }
        catch(InvalidNameException e)
        {
            e.printStackTrace();
        }
        return value;
    }

    public static String getSerialNumber(X509Certificate certificate)
    {
        // Gives lowercase hex with no leading zeros or separators; for example, serial 255 gives
        // ff.
        return certificate.getSerialNumber().toString(16);
    }

    /**
	 * 功 能：实现公钥加密
	 * 参 数：PublicKey publicKey（公钥）, byte[] data（明文）
	 * 返回值：成功时返回加密数据，失败时，返回null。
	 */
	public static byte[] Encrypt(PublicKey publicKey, byte[] data){
			
	  byte[] encryptedData  = null;
	  Cipher cipher ;
	  try
	  {
	     // PKCS#1 v1.5 padding limits data to the key length in bytes minus 11, for example 245
	     // bytes for a 2048-bit key; longer data throws and the method returns null.
	     cipher= Cipher.getInstance("RSA/ECB/PKCS1Padding");
	     cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		 encryptedData = cipher.doFinal(data);
	  } 
	  catch (Exception e) 
	  {
		e.printStackTrace();
	  }
	  return encryptedData;
	}
	
	/**
	 * 功 能：使用公钥验证原消息的签名
	 * 参 数：byte[] signedData（签名数据）, byte[] plainData（原消息）
	 * 返回值：boolean 验证签名成功返回签名true，否则返回false。
	 */
	public static boolean verifySign(PublicKey publicKey, byte[] signedData,
			byte[] plainData) {

		try {
			// The signature is checked against a SHA-1 digest of plainData using the public key.
			Signature sig = Signature.getInstance("SHA1WithRSA");
			sig.initVerify(publicKey);
			sig.update(plainData);// 验证原消息的摘要
			if (!sig.verify(signedData)) {
				return false;
			}
		} catch (Exception e) {
			// Any exception, such as a key that does not fit the algorithm, also gives false.
			e.printStackTrace();
			return false;
		}
		return true;
	}
}

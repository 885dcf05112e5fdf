/*
 * Holds four values read from an X.509 certificate at construction: the serial number in hex and
 * the subject's CN, SURNAME and O attributes. Each getter returns its stored value, which is an
 * empty string when the attribute is missing or the DN does not parse.
 */
package com.briraria.security.usbkey;

import com.briraria.security.util.CertificateUtils;

import java.security.cert.X509Certificate;

/**
 * 文件名称：UserCertificate.java
 * 内容摘要：UserCertificate.java是用户证书
 * 
 */
public class UserCertificate 
{
	private String name; 
	private String id;
	private String organization;
	private String serialNumber;
	
	public UserCertificate(X509Certificate certificate) 
	{
        this.serialNumber = CertificateUtils.getSerialNumber(certificate);
        this.name = CertificateUtils.getSubjectDNField(certificate, "CN");
        // The id is taken from the SURNAME attribute.
        this.id = CertificateUtils.getSubjectDNField(certificate, "SURNAME");
        this.organization = CertificateUtils.getSubjectDNField(certificate, "O");
    }

	public String getName()
	{
		return name;
	}

	public String getOrganization() 
	{
		return organization;
	}

	public String getId() 
	{
		return id;
	}

	public String getSerialNumber() 
	{
		return serialNumber;
	}
}

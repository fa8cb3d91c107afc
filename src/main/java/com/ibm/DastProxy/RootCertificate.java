/*
 * Holds one CertificateAndKey pair and hands out its certificate and private key. The two-argument
 * constructor wraps them in a new pair. Nothing here checks for null, so a null pair fails only
 * when a getter is called.
 */
package com.ibm.DastProxy;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.lightbody.bmp.mitm.CertificateAndKey;

/**
 * The self-signed root certificate with its private key, as generated or loaded by ICertUtils.
 */
public class RootCertificate 
{
	private CertificateAndKey certificateAndKey;
	
	public RootCertificate(CertificateAndKey certificateAndKey)
	{
		this.certificateAndKey = certificateAndKey;
	}
	
	public RootCertificate(X509Certificate certificate, PrivateKey privateKey)
	{
		this(new CertificateAndKey(certificate, privateKey));
	}
	
	public CertificateAndKey getCertificateAndKey()
	{
		return this.certificateAndKey;
	}
	
	public X509Certificate getCertificate()
	{
		return this.certificateAndKey.getCertificate();
	}
	
	public PrivateKey getPrivateKey()
	{
		return this.certificateAndKey.getPrivateKey();
	}
}

/*
 * Creates, saves, loads and exports the root certificate authority that the proxy signs with, all
 * through one BrowserMob SecurityProviderTool created in the constructor. A new root is an RSA key
 * pair plus a self-signed certificate. Saving and loading go through a key store whose type is
 * picked from the file extension and whose one entry sits under a fixed alias. Exporting writes
 * only the public certificate as PEM. Every method logs and swallows its exceptions and reports
 * failure as null or false, so callers must check the return value.
 */
package com.ibm.DastProxy;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import net.lightbody.bmp.mitm.CertificateAndKey;
import net.lightbody.bmp.mitm.CertificateInfo;
import net.lightbody.bmp.mitm.tools.DefaultSecurityProviderTool;
import net.lightbody.bmp.mitm.tools.SecurityProviderTool;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class BrowserMobCertUtils implements ICertUtils 
{
	private static final String TAG = BrowserMobCertUtils.class.getSimpleName();
	
	/**
	 * Key generation and signing settings handed to the security provider tool; changing them
	 * affects only roots generated afterwards.
	 */
	final String KEYGEN_ALGORITHM = "RSA";
	final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";
	final String SIGNATURE_ALGORITHM = "SHA1";
	final int RSA_BIT_STRENGTH = 2048;
	
	final String ROOT_CERTIFICATE_COMMON_NAME = "DAST_PROXY_ROOT_UNTRUSTED";
	final String ROOT_CERTIFICATE_ORGANIZATION = "DAST_PROXY_ROOT_UNTRUSTED";
	final String ROOT_CERTIFICATE_ORGANIZATIONAL_UNIT = "Certificate created by DastProxy";
	/**
	 * The save and load methods both use this alias, so the loader finds an entry only in a key
	 * store written under this same name.
	 */
	final String ROOT_CERTIFICATE_ALIAS = "DastProxyCa";
	
	private SecurityProviderTool securityProviderTool;
	
	public BrowserMobCertUtils() 
	{
		this.securityProviderTool = new DefaultSecurityProviderTool();		
	}
	
	@Override
	public RootCertificate generateSelfSignedRootCertificate() 
	{
		try 
		{
			//
			// Create key pair
			//
			KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(KEYGEN_ALGORITHM);
			SecureRandom secureRandom = SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM);
			// The generator is seeded from an explicitly requested SHA1PRNG instance; getInstance
			// throws if that algorithm is not available, and the throw ends in the null return.
			keyGenerator.initialize(RSA_BIT_STRENGTH, secureRandom);
			KeyPair keyPair = keyGenerator.generateKeyPair();
						
			//
			// Create root certificate
			//
			CertificateInfo rootCertInfo = new CertificateInfo();
			rootCertInfo.commonName(ROOT_CERTIFICATE_COMMON_NAME);
			rootCertInfo.organization(ROOT_CERTIFICATE_ORGANIZATION);
			rootCertInfo.organizationalUnit(ROOT_CERTIFICATE_ORGANIZATIONAL_UNIT);
			rootCertInfo.notBefore(new Date(System.currentTimeMillis()));
			// 1825 days times 86,400,000 ms per day gives 157,680,000,000 ms; the L suffixes keep
			// the product in long arithmetic, because it is larger than the int range.
			rootCertInfo.notAfter(new Date(System.currentTimeMillis() + 1825L * 1000L * 60L * 60L * 24L));  // 5 years
			CertificateAndKey certificateAndKey = this.securityProviderTool.createCARootCertificate(rootCertInfo, keyPair, SIGNATURE_ALGORITHM);
			
			// Make sure that the certificate is valid
			certificateAndKey.getCertificate().checkValidity(new Date());
			// checkValidity throws if the current time is outside the notBefore/notAfter window,
			// and verify throws unless the signature checks against the key pair's own public key,
			// which confirms the certificate is self-signed; either throw leads to the null
			// return.
			certificateAndKey.getCertificate().verify(keyPair.getPublic());
			
			Logger.logInfo(TAG, "Successfully generated self signed root certificate");
			
			return new RootCertificate(certificateAndKey);			
		}
		catch(Exception ex)
		{
			// Handle errors
			Logger.logError(TAG, "Failed to generate self signed root certificate", ex);
		}		
		// Reached only after an exception was caught and logged.
		return null;
	}

	@Override
	public RootCertificate loadRootCertificateFromKeyStoreFile(String password, String filePath) 
	{
		try
		{
			File inFile = new File(filePath);
			if (!inFile.exists())
			{
				Logger.logWarning(TAG, String.format("Failed to load root certificate from key store, the file '%1$s' doesn't exist", filePath));
				return null;
			}
			
			// The key store type comes from the file extension: .p12 gives PKCS12, .jks gives JKS,
			// and any other extension passes the string Unknown through to the tool. The same
			// password opens both the store and its key entry.
			KeyStore keyStore = this.securityProviderTool.loadKeyStore(inFile, CertificateTypeEnum.getCertificateTypeFromFileName(filePath).getValue(), password);
			
			// Load the root certificate and its private key
			X509Certificate certificate = (X509Certificate) keyStore.getCertificate(ROOT_CERTIFICATE_ALIAS);
			// KeyStore.getCertificate and getKey return null when the alias is absent, and those
			// nulls go into the RootCertificate as they are.
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(ROOT_CERTIFICATE_ALIAS, password.toCharArray());
			
			Logger.logInfo(TAG, String.format("Successfully loaded root certificate from key store file '%1$s'", filePath));
			
			return new RootCertificate(certificate, privateKey);
		}
		catch(Exception ex)
		{
			Logger.logError(TAG, String.format("Failed to load root certificate from key store '%1$s'", filePath), ex);
		}	
				
		return null;
	}

	@Override
	public boolean saveRootCertificateToKeyStoreFile(RootCertificate rootCertificate, String password, String filePath) 
	{
		try
		{
			// Create a key store of the type matching the file extension
			KeyStore keyStore = this.securityProviderTool.createRootCertificateKeyStore(CertificateTypeEnum.getCertificateTypeFromFileName(filePath).getValue(), rootCertificate.getCertificateAndKey(), ROOT_CERTIFICATE_ALIAS, password);	
			
			// The file is written only after the key store has been built, so a failure while
			// building leaves any existing file untouched.
			File outFile = new File(filePath);
			
			// Save the CA key store in file system
			this.securityProviderTool.saveKeyStore(outFile, keyStore, password);			
		}
		catch(Exception ex)
		{
			Logger.logError(TAG, String.format("Failed to save root certificate to key store '%1$s'", filePath), ex);
			return false;
		}
		
		Logger.logInfo(TAG, String.format("Successfully saved root certificate to key store file '%1$s'", filePath));
		return true;
	}

	@Override
	public boolean exportCertificateToPemFile(X509Certificate certificate, String filePath) 
	{
		try
		{
			File outFile = new File(filePath);
			if (outFile.exists())
			{
				// Any existing file is removed before FileWriter creates it again.
				outFile.delete();
			}

			FileWriter fileWriter = new FileWriter(filePath);
			PemWriter pemWriter = new PemWriter(fileWriter);
			// The certificate's DER encoding is written as a base64 PEM block typed CERTIFICATE;
			// only the public certificate is exported, never the private key.
			pemWriter.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
			// PemWriter buffers its output, so closing it flushes the block and closes the wrapped
			// FileWriter, which leaves the second close with nothing to do.
			pemWriter.close();
			fileWriter.close();
		}
		catch(Exception ex)
		{
			Logger.logError(TAG, String.format("Failed to export root certificate to pem file '%1$s'", filePath), ex);
			return false;
		}
		
		Logger.logInfo(TAG, String.format("Successfully exported root certificate to pem file '%1$s'", filePath));
		return true;
	}
}

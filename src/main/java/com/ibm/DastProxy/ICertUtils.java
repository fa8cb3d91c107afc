/*
 * Contract for creating, saving, loading and PEM-exporting the proxy's root certificate, where
 * null or false returns signal failure.
 */
package com.ibm.DastProxy;

import java.security.cert.X509Certificate;

public interface ICertUtils 
{
	RootCertificate generateSelfSignedRootCertificate();
	RootCertificate loadRootCertificateFromKeyStoreFile(String password, String filePath);
	boolean saveRootCertificateToKeyStoreFile(RootCertificate rootCertificate, String password, String filePath);
	boolean exportCertificateToPemFile(X509Certificate certificate, String filePath);	
}

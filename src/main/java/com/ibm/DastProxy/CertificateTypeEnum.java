/*
 * Maps key store file extensions to the key store type names handed to the security provider tool,
 * with UNKNOWN for any other extension.
 */
package com.ibm.DastProxy;

import org.apache.commons.io.FilenameUtils;

public enum CertificateTypeEnum
{
	PKCS12("PKCS12", "p12"),
	JKS("JKS", "jks"),
	UNKNOWN("Unknown", "Unknown");
	
	private String value;
	private String fileExtension;
	
	CertificateTypeEnum(String value, String fileExtension)
	{
		this.value = value;
		this.fileExtension = fileExtension;
	}
	
	public String getValue()
	{
		return this.value;
	}
	
	public String getFileExtension()
	{
		return this.fileExtension;
	}
	
	public static CertificateTypeEnum getCertificateTypeFromFileName(String filePath)
	{
		// getExtension returns the text after the last dot, and the comparison is case-sensitive:
		// a.p12 gives PKCS12, a.P12 gives UNKNOWN.
		String fileExtension = FilenameUtils.getExtension(filePath);
		for (CertificateTypeEnum certificateType: CertificateTypeEnum.values())
		{
			if (certificateType.fileExtension.equals(fileExtension))
			{
				return certificateType;
			}
		}
		
		return CertificateTypeEnum.UNKNOWN;
	}
}

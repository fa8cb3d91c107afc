/*
 * Contract for a recording proxy: configuration setters, start and stop, background size
 * monitoring, and writing the recorded traffic as a HAR file or a dast.config file.
 */
package com.ibm.DastProxy;

import java.util.List;

public interface IDastProxy 
{
	void setConditionalChainedProxy(List<ConditionalChainedProxy> conditionalChainedProxyList);
	void setRootCertificate(RootCertificate rootCertificate);
	void setChainedProxy(String address, int port);
	void setChainedProxyAuth(String userName, String password);
	void setPort(int port);
	int getPort();
	void start();
	void stop();
	void monitorTrafficSize();
	boolean writeRecordedTrafficToHarFile(String filePath);
	boolean writeDastConfigFile(String filePath);
}

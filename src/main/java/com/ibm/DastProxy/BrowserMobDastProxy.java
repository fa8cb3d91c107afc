/*
 * Wraps a BrowserMob proxy server that records the traffic it forwards as HAR data and hands it
 * over as a dast.config file. The constructor trusts all upstream servers and starts a HAR capture
 * of headers, cookies and non-binary content. The setters set the root certificate, port and
 * upstream chaining and must run before start. While the proxy runs, monitorTrafficSize polls the
 * capture on a background thread and moves it into numbered temp HAR files once it passes 500
 * entries. writeDastConfigFile adds the rest of the capture as a last temp file, builds the config
 * from all of the temp files and deletes them; both paths share the temp file list under the
 * instance lock.
 */
package com.ibm.DastProxy;

import io.netty.handler.codec.http.HttpRequest;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;

import net.lightbody.bmp.BrowserMobProxyServer;
import net.lightbody.bmp.core.har.Har;
import net.lightbody.bmp.core.har.HarLog;
import net.lightbody.bmp.core.har.HarNameVersion;
import net.lightbody.bmp.mitm.ExistingCertificateSource;
import net.lightbody.bmp.mitm.manager.ImpersonatingMitmManager;
import net.lightbody.bmp.proxy.CaptureType;
import net.lightbody.bmp.proxy.auth.AuthType;

import org.littleshoot.proxy.ChainedProxy;
import org.littleshoot.proxy.ChainedProxyAdapter;
import org.littleshoot.proxy.ChainedProxyManager;
import org.littleshoot.proxy.MitmManager;

public class BrowserMobDastProxy implements IDastProxy
{
	private static final String TAG = BrowserMobDastProxy.class.getSimpleName();
	
	private BrowserMobProxyServer proxyServer;
	
	/**
	 * Requested listening port; 0, the initial value, lets start pick a free port, which getPort
	 * then reports.
	 */
	private int port;	
	
	/**
	 * Paths of temp HAR files written since the last config file: filled by
	 * writeHarAsPartOfDastConfigFile, read by writeDastConfigFile and emptied by cleanTempFiles.
	 */
	private List<String> harFilesList;
	
	public BrowserMobDastProxy()
	{
		this.port = 0;
		this.harFilesList = null;
				
		this.proxyServer = new BrowserMobProxyServer();
		this.proxyServer.setTrustAllServers(true);
		
		// Set BrowserMob proxy capture options
		this.setCaptureOptions();		
		
		this.harFilesList = new ArrayList<String>();	
	}
	
	private void setCaptureOptions()
	{
		HashSet<CaptureType> enable = new HashSet<CaptureType>();
		enable.addAll(CaptureType.getHeaderCaptureTypes());
		enable.addAll(CaptureType.getCookieCaptureTypes());
		enable.addAll(CaptureType.getNonBinaryContentCaptureTypes());
		this.proxyServer.enableHarCaptureTypes(enable);		
		// newHar begins a fresh in-memory capture, so traffic is recorded from construction on,
		// before any write method is called.
		this.proxyServer.newHar();	
	}

	@Override
	public void setConditionalChainedProxy(List<ConditionalChainedProxy> conditionalChainedProxyList) 
	{	
		// The manager is called for each request and walks the passed list each time, holding a
		// reference to the list rather than a copy of its contents.
		this.proxyServer.setChainedProxyManager(new ChainedProxyManager()
		{
			@Override
            public void lookupChainedProxies(HttpRequest httpRequest, Queue<ChainedProxy> chainedProxies)
            {
				try
				{
					for (ConditionalChainedProxy conditionalChainedProxy: conditionalChainedProxyList)
					{
						ConditionalChainedProxy.MatchType matchType = conditionalChainedProxy.match(httpRequest);					
						if (matchType == ConditionalChainedProxy.MatchType.Proxy)
						{
							// Add chained proxy
							chainedProxies.add(createChainedProxyAdapter(conditionalChainedProxy.getInetSocketAddress()));
						}
						else if (matchType == ConditionalChainedProxy.MatchType.Direct)
						{
							// Direct communication
							chainedProxies.add(ChainedProxyAdapter.FALLBACK_TO_DIRECT_CONNECTION);
						}
					}					
				}
				catch(Exception ex)
				{
					// Log the configured chained proxies along with the error
					List<String> conditionalChainedProxyStrList = new ArrayList<String>();
					// A URI that new URL cannot parse makes match throw; entries queued before the
					// failure stay, and all rules are logged to help trace the cause.
					conditionalChainedProxyList.forEach(p -> conditionalChainedProxyStrList.add(p.toString()));
					
					Logger.logError(TAG, String.format("Exception occurred while configuring the conditional chained proxy for url: '%1$s' (Chained proxies: \r\n'%2$s')", httpRequest.getUri(), String.join(",", conditionalChainedProxyStrList)), ex);
				}
				
				// Add direct routing always as the last option
				chainedProxies.add(ChainedProxyAdapter.FALLBACK_TO_DIRECT_CONNECTION);
            }
		});		
		Logger.logInfo(TAG, "Chained Proxy Manager was set");
	}
	
	/**
	 * Builds an adapter whose only override is the upstream address; every other setting keeps
	 * ChainedProxyAdapter's defaults.
	 */
	private ChainedProxyAdapter createChainedProxyAdapter(InetSocketAddress chainedProxy)
	{
		return new ChainedProxyAdapter()
		{
			@Override
			public InetSocketAddress getChainedProxyAddress()
			{
				return chainedProxy;
			}			
		};
	}

	@Override
	public void setRootCertificate(RootCertificate rootCertificate) 
	{
		// The given certificate and private key become the CA that the impersonating MITM manager
		// signs intercepted HTTPS hosts with, and trustAllServers(true) accepts any upstream
		// server certificate.
		ExistingCertificateSource rootCertificateSource = new ExistingCertificateSource(rootCertificate.getCertificate(), rootCertificate.getPrivateKey());
		
		ImpersonatingMitmManager.Builder mitmManagerBuilder= new ImpersonatingMitmManager.Builder().trustAllServers(true).rootCertificateSource(rootCertificateSource);				
		MitmManager mitmManager = mitmManagerBuilder.build();
		this.proxyServer.setMitmManager(mitmManager);
	}

	@Override
	public void setPort(int port)
	{
		this.port = port;	
		Logger.logInfo(TAG, String.format("Proxy port was set to '%1$s'", port));
	}

	@Override
	public int getPort() 
	{
		// Once started, the server's actual port is returned, which differs from the stored value
		// when port 0 asked for a dynamic port.
		if (this.proxyServer.isStarted())
		{
			// If the proxy is started, return its real port
			return this.proxyServer.getPort();
		}
		
		return this.port;		
	}
	
	@Override
	public void setChainedProxy(String address, int port) 
	{
		try
		{
			InetSocketAddress chainedProxyAddress = new InetSocketAddress(address, port);
			this.proxyServer.setChainedProxy(chainedProxyAddress);
			Logger.logInfo(TAG, String.format("Chained proxy was set to '%1$s:%2$s'", address, port));
		}
		catch(Exception ex)
		{
			// Handle errors
			Logger.logError(TAG, String.format("Failed to set chained proxy '%1$s:%2$s'", address, port), ex);
		}
	}
	
	@Override
	public void setChainedProxyAuth(String userName, String password)
	{
		try
		{
			this.proxyServer.chainedProxyAuthorization(userName, password, AuthType.BASIC);
			Logger.logInfo(TAG, String.format("Chained proxy authorization was set with the user name '%1$s'", userName));
		}
		catch(Exception ex)
		{
			// Handle errors
			Logger.logError(TAG, String.format("Failed to set chained proxy authorization with the user name '%1$s'", userName), ex);
		}
	}
	
	@Override
	public void start() 
	{
		// start uses the port stored by setPort; with 0 the server picks one, and getPort then
		// reads it from the server.
		this.proxyServer.start(this.port);
		if (this.port == 0)
		{
			Logger.logInfo(TAG, String.format("Successfully started proxy on dynamic port '%1$s'", getPort()));
		}
		else
		{
			Logger.logInfo(TAG, String.format("Successfully started proxy on port '%1$s'", this.port));
		}		
	}

	@Override
	public void stop()
	{
		if (this.proxyServer.isStarted())
		{
			// The port is read before stop, while isStarted is still true and getPort still
			// returns the live port.
			int listeningPort = getPort();
			this.proxyServer.stop();
			Logger.logInfo(TAG, String.format("Successfully stopped proxy on port '%1$s'", listeningPort));
		}
		else
		{
			Logger.logInfo(TAG, String.format("Failed to stop proxy on port '%1$s' since the proxy wasn't started", this.port));
		}		
	}
	
	@Override
	public void monitorTrafficSize() 
	{
		//
		// The recorded traffic is kept in memory.
		// Every 30 seconds, check its size; once it is too large, write it to disk and start a new har in memory.
		//
		new Thread()
		{
			  public void run()
			  {
				  try
				  {
					// The loop runs only while the server is started, so this method must be
					// called after start; if it is called earlier, the thread exits at its first
					// check. After stop, the thread ends within about 30 seconds.
					while(proxyServer.isStarted())
					{				
					  try 
					  {
						  // An interrupt is logged, and the loop goes on rather than ending the
						  // thread.
						  Thread.sleep(1000 * 30);
					  } 
					  catch (InterruptedException ex) 
					  {
						  Logger.logError(TAG, "Exception occured during sleep while monitoring traffic size", ex);
					  }
					  
					  Har har = proxyServer.getHar();			  
					  final int maxEntries = 500;
			  
					  //Once more than 500 requests have been recorded, capture current HAR to new HAR file and replace the HAR in memory
					  if (proxyServer.isStarted() && har.getLog().getEntries().size() > maxEntries) 
					  {				  
						Logger.logInfo(TAG, String.format("Har traffic has reached '%1$s' requests", har.getLog().getEntries().size()));
						
						// Fetched again just before newHar replaces it, so the file receives the
						// HAR object being retired.
						har = proxyServer.getHar();
				        proxyServer.newHar();
				        
				        //Write the HAR data to a file
				        writeHarAsPartOfDastConfigFile(har);
					  }
					}			
				  }
				  catch(Exception ex)
				  {
					 Logger.logError(TAG, "Exception occured while monitoring traffic size", ex);  
				  }
			  }
		}.start();
	}	
	
	private boolean writeHarToFile(Har har, String harFilePath)
	{
		try
		{		
			File outFile = new File(harFilePath);
			if (outFile.exists())
			{
				// An existing file is deleted first, so its existence after writeTo shows whether
				// the write succeeded.
				outFile.delete();
			}			
					
			// Do some post processing of the har (adding some info to the header)
			postProcessHar(har);

			//Write the HAR data to a file
			har.writeTo(outFile);
			
			if (outFile.exists())
			{
				Logger.logInfo(TAG, String.format("Successfully written har file to '%1$s'", harFilePath));
			}
			else
			{
				Logger.logError(TAG, String.format("Failed to write har file to '%1$s'", harFilePath));
				return false;
			}
		}
		catch(Exception ex)
		{
			// Handle errors
			Logger.logError(TAG, String.format("Failed to write har file to '%1$s'", harFilePath), ex);
			return false;
		}
		
		return true;	
	}
		
	@Override
	public boolean writeRecordedTrafficToHarFile(String filePath) 
	{
		// Writes the current capture without replacing it or adding it to the temp file list, so
		// the same entries also go into a later config file.
		Har har = this.proxyServer.getHar();
		return writeHarToFile(har, filePath);	
	}
	
	/**
	 * Synchronized with writeDastConfigFile because the monitor thread and callers both append to
	 * harFilesList. Files are numbered from 1 by list size; the third becomes traffic_3_ plus the
	 * date and time plus .har in the temp folder. The path is added before writing, so
	 * cleanTempFiles deletes it even when the write fails.
	 */
	private synchronized boolean writeHarAsPartOfDastConfigFile(Har har)
	{
		// Create a temp file for the har content 
		String harFilePath = Utils.combinePath(Utils.getTempFolder(), "traffic_" + (this.harFilesList.size() + 1) + "_" + Utils.getDateAndTime() + ".har");
		
		// Add the har file to the list of files that need to be added to the 'dast.config'
		this.harFilesList.add(harFilePath);		
		
		// Write har to its file
		return writeHarToFile(har, harFilePath);
	}
	
	@Override
	public synchronized boolean writeDastConfigFile(String filePath) 
	{
		// The finally block runs on every exit, including the early returns, deleting all listed
		// temp HAR files and clearing the list, so numbering restarts at 1. The in-memory capture
		// is not reset here, so its entries are written again next time.
		try
		{	
			// Create output file
			File outFile = new File(filePath);
			if (outFile.exists())
			{
				outFile.delete();
			}	

			// Get the current HAR recoded traffic
			Har har = this.proxyServer.getHar();
			
			// Write har to its file
			boolean success = writeHarAsPartOfDastConfigFile(har);
			// If the last HAR cannot be written, no config file is created, and the finally block
			// still deletes every temp file listed.
			if (!success)
			{
				return false;
			}
			
			// Create the config file
			success = Utils.createDastConfigFile(filePath, this.harFilesList);
			// Success needs both the helper's result and the file's presence on disk.
			if (success && outFile.exists())
			{
				Logger.logInfo(TAG, String.format("Successfully written dast.config file to '%1$s'", filePath));
			}
			else
			{
				Logger.logError(TAG, String.format("Failed to write dast.config file to '%1$s'", filePath));
				return false;
			}
		}
		catch(Exception ex)
		{
			// Handle errors
			Logger.logError(TAG, String.format("Failed to write dast.config file to '%1$s'", filePath), ex);
			return false;
		}
		finally
		{
			// Cleanup temp har files
			cleanTempFiles();
		}
		
		return true;
	}
		
	private void postProcessHar(Har har)
	{
		// Replace the har creator with our own creator name
		HarLog harLog = har.getLog();
		// The creator is overwritten on the passed HAR object itself, so the live capture also
		// keeps the new creator after it is written.
		harLog.setCreator(new HarNameVersion("DastProxy", "1.0"));
	}
	
	private void cleanTempFiles()
	{
		for (String harFile : this.harFilesList)
		{
			File file = new File(harFile);
			if (!file.exists())
			{
				continue;
			}
			
			try
			{
				// Delete failures are ignored so that the remaining files are still tried and the
				// list is still cleared.
				file.delete();
			}
			catch(Exception ex)
			{
				// Ignore
			}			
		}
		
		this.harFilesList.clear();
	}
	
}

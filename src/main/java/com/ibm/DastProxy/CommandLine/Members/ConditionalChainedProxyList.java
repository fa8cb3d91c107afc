package com.ibm.DastProxy.CommandLine.Members;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.ParameterException;
import com.ibm.DastProxy.ConditionalChainedProxy;
import com.ibm.DastProxy.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

/**
 * JCommander uses this both to check that the file is readable and to parse it. convert returns a
 * new instance, so the instance that does the parsing holds no entries itself.
 */
public class ConditionalChainedProxyList implements IParameterValidator, IStringConverter<ConditionalChainedProxyList>{ 
	private static final String TAG = ConditionalChainedProxyList.class.getSimpleName();

	private String filePath = null;
	private List<ConditionalChainedProxy> conditionalChainedProxyList = null;
	private List<String> erroneousDefinitions = new ArrayList<String>();
	
	/**
	 * Rejects paths that are missing, are directories or cannot be read. The content is not
	 * checked here.
	 */
	@Override
	public void validate(String name,String value) throws ParameterException {	
		File proxyConfig = new File(value);
		if (!proxyConfig.exists() || !proxyConfig.isFile()) {
			throw new ParameterException(String.format("Chained proxy file does not exist '%1$s'", value));
		} else if (!proxyConfig.canRead())  {
			throw new ParameterException(String.format("Can not read chained proxy file '%1$s'", value));			
		}
	}
	
	
	/**
	 * @return the conditionalChainedProxyList
	 */
	public List<ConditionalChainedProxy> getConditionalChainedProxyList() {
		return conditionalChainedProxyList;
	}
	
	/**
	 * @return the erroneousDefinitions
	 */
	public List<String> getErroneousDefinitions() {
		return erroneousDefinitions;
	}

	@Override
	public ConditionalChainedProxyList convert(String value) {
		ConditionalChainedProxyList list = new ConditionalChainedProxyList();
		// Starts empty so that an unreadable or empty file still yields a non-null list.
		list.conditionalChainedProxyList = new ArrayList<ConditionalChainedProxy>();
		list.setFilePath(value);
		
		Scanner fileScanner = null;
		Scanner lineScanner = null;
		try {
			fileScanner = new Scanner(new File(value));
			// nextLine never returns null. The loop ends only when it throws
			// NoSuchElementException at end of file, which is caught below; an empty file ends
			// here at once.
			String line = fileScanner.nextLine();
			
			while(line != null) {
				
				// Only truly empty lines are skipped here. Whitespace-only lines have no token and
				// are skipped below.
				if (StringUtils.isEmpty(line)) {
					line = fileScanner.nextLine();
					continue;
				}
			
				if(lineScanner != null) {
					lineScanner.close();
				}
				
				// Tokens are split on runs of whitespace. Valid forms are "<match> direct" and
				// "<match> proxy <host_and_port>"; any further tokens are ignored.
				lineScanner = new Scanner(line);
				lineScanner.useDelimiter("\\s+");
				String matchStr = getNextMatch(lineScanner);
				// A comment needs '#' at the start of the first token, and leading spaces are
				// allowed.
				if (matchStr == null || matchStr.startsWith("#")) {
					line = fileScanner.nextLine();
					continue;
				}
				String actionStr = getNextMatch(lineScanner);
				if (actionStr == null) {
					// matchStr not followed by something => illegal definition
					list.erroneousDefinitions.add(line);
					line = fileScanner.nextLine();
					continue;
				}
				
				// Keywords are case-insensitive, so "DIRECT" and "Proxy" are also accepted.
				if (actionStr.equalsIgnoreCase("direct")) {
					// matchStr followed by direct => direct definition
					list.conditionalChainedProxyList.add(new ConditionalChainedProxy(matchStr));
				} else if (actionStr.equalsIgnoreCase("proxy")) {
					// matchStr followed by proxy => proxy definition. Next match must be set to host and port
					String proxyStr = getNextMatch(lineScanner);
					if (proxyStr == null) {
						// no hostname and port after the proxy keyword => illegal definition
						list.erroneousDefinitions.add(line);
						line = fileScanner.nextLine();
						continue;  
					} 
					// check that the proxy is properly defined		
					HostAndPort hap = new HostAndPort();
					try { 
						// Any exception from validate or convert marks the whole line as invalid.
						hap.validate("", proxyStr);
						hap = hap.convert(proxyStr);
						list.conditionalChainedProxyList.add(new ConditionalChainedProxy(matchStr, hap.getHost(),hap.getPort()));	
					} catch (Exception e) {
						// proxy definition is not a valid host name with port => illegal definition
						list.erroneousDefinitions.add(line);  
					}		
				} else {
					// Any other keyword makes the line invalid.
					list.erroneousDefinitions.add(line);
				}
				
				line = fileScanner.nextLine();
				
			}
		}
		catch(FileNotFoundException fnf) {
			// the file is ignored, an empty list is returned
		}
		catch(NoSuchElementException nsee) {
			// happens when the end of the file is reached
		}
		finally {			
			// closing and cleanup if necessary
			if(fileScanner != null) {
				fileScanner.close();
			}
			if(lineScanner != null) {
				lineScanner.close();
			}
		}

		// Log will contain the erroneous definition parts, too.
		Logger.logInfo(TAG, String.format("Conditional Chained Proxy file has been read with %1$s valid entries",list.conditionalChainedProxyList.size()));
		// Invalid lines are logged whole, joined with commas.
		if(list.erroneousDefinitions.size() > 0) {
			Logger.logWarning(TAG,String.format("Conditional Chained Proxy file has %1$s invalid entries ('%2$s')",list.erroneousDefinitions.size(),String.join(",", list.erroneousDefinitions)));
		}
		
		return list;
	}
	
	/**
	 * Returns null when the line has no tokens left.
	 */
	private String getNextMatch (Scanner scanner) {
		if (scanner.hasNext()) {
			return scanner.next();
		} else {
			return null;
		}
	}

	/**
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @param filePath the filePath to set
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}

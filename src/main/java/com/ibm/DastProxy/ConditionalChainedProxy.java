package com.ibm.DastProxy;

import io.netty.handler.codec.http.HttpRequest;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConditionalChainedProxy
{
	public enum MatchType
	{
		NoMatch,
		Proxy,
		Direct
	}
	
	private Pattern urlRegexPattern;
	private String ip;
	private int port;
	private MatchType routing;

	/**
	 * Add a "conditional chained proxy" - only requests that match the passed 'wildCardPattern' will be redirected to the given ip:port .
	 * @param wildCardPattern
	 * @param ip
	 * @param port
	 */
	public ConditionalChainedProxy(String wildCardPattern, String ip, int port)
	{
		this.urlRegexPattern = Pattern.compile(preparePattern(wildCardPattern), Pattern.CASE_INSENSITIVE);
		this.ip = ip;
		this.port = port;
		this.routing = MatchType.Proxy;
	}
	
	/**
	 * Add a routing rule - all requests that match the pattern will be performed in a direct connection.
	 * @param wildCardPattern
	 */
	public ConditionalChainedProxy(String wildCardPattern)
	{
		this(wildCardPattern, "", 0);
		this.routing = MatchType.Direct;
	}
	
	private String preparePattern(String wildCardPattern)
	{
		String urlRegexPattern = wildCardPattern;
		int portIndex = urlRegexPattern.lastIndexOf(":");
		
		// check if the pattern allows any port
		if ( urlRegexPattern.endsWith(":*") )
		{
			// strip the port wildcard
			urlRegexPattern = urlRegexPattern.substring(0, portIndex);
			portIndex = -1;
		}

		// handle wildcard to regex replacement
		urlRegexPattern = urlRegexPattern.replaceAll("\\.", "\\\\.");
		urlRegexPattern = urlRegexPattern.replaceAll("\\*", ".*");
		urlRegexPattern = urlRegexPattern.replaceAll("\\?", ".");
		
		// A port regex is added only when the pattern has no explicit port: either there was no
		// colon, the port wildcard was stripped, or the last colon is the one in ://. A pattern
		// like host:8080 keeps its literal port.
		if ( portIndex == -1 || portIndex == wildCardPattern.indexOf("://") )
		{
			// add port regex for compiled Pattern
			urlRegexPattern += ":\\d{1,5}";
		}
		
		// handle protocol omission from pattern
		int hostIndex = urlRegexPattern.indexOf("://"); 
		if ( hostIndex == -1 ) 
		{
			// protocol is missing from the given wildCardPattern
			urlRegexPattern = "https?://" + urlRegexPattern;
		}
		
		return urlRegexPattern;
	}
	
	public MatchType match(HttpRequest request) throws MalformedURLException
	{
		// Get current url in string format and normalize to protocol://host:port
        String uri = request.getUri();
        if (!uri.startsWith("http") && uri.contains(":443")) {
            uri = "https://" + uri;
        }

        URL url = new URL(uri);
        // Use the protocol's default port when none is given
        int port = url.getPort();
        if (port == -1) {
            port = url.getDefaultPort();
        }
        String urlString = url.getProtocol() + "://" + url.getHost() + ":" + port;
        Matcher matcher = this.urlRegexPattern.matcher(urlString);
        
        // matches needs the whole string to match; path and query were already dropped, so they
        // cannot change the result.
        if (matcher.matches())
        {
            return this.routing;
        }
        else
        {
        	return MatchType.NoMatch;
        }
        
	}
	
	public InetSocketAddress getInetSocketAddress()
	{
		return new InetSocketAddress(this.ip, this.port);
	}
	
	public String getIp()
	{
		return this.ip;
	}
	
	public int getPort()
	{
		return this.port;
	}
	
	public Pattern getMatchPattern()
	{
		return this.urlRegexPattern;
	}
	
	@Override
	public String toString()
	{
		if(this.routing == MatchType.Direct)
		{
			return "DIRECT on match " + this.urlRegexPattern.pattern();
		}
		else if(this.routing == MatchType.Proxy)
		{
			return "PROXY " + this.ip + ":" + this.port + " on match " + this.urlRegexPattern.pattern();
		}
		else
		{
			return "NO MATCH on " + this.urlRegexPattern.pattern();
		}
	}
}

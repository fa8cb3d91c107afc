/*
 * Validates a JCommander option value and converts it into a host and a numeric port. convert does
 * no checks of its own and expects a value that validate accepted. Each convert returns a new
 * instance, so the instance convert is called on keeps a null host and port 0.
 */
package com.ibm.DastProxy.CommandLine.Members;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.ParameterException;

/**
 * A "host:port" value. The last ':' splits the host from the port, and the port is checked with
 * PortValidator.
 */
public class HostAndPort implements IParameterValidator, IStringConverter<HostAndPort> {

	private String host = null;
	private int port = 0;

	@Override
	public void validate(String name, String value) throws ParameterException {
		int colonIndex = value.lastIndexOf(":");
		// A result of -1 means there is no ':' at all, and 0 means an empty host, as in ':80'.
		if(colonIndex <= 0) {
			throw new ParameterException(String.format("Expected <host_or_ip:port> (found '%1$s')", value));
		}
		String portStr = value.substring(colonIndex + 1);
		PortValidator.ValidatePort(portStr);
		PortValidator.ValidatePort(Integer.parseInt(portStr));
	}

	@Override
	public HostAndPort convert(String value) {
		HostAndPort hostAndPort = new HostAndPort();
		int colonIndex = value.lastIndexOf(":");
		hostAndPort.host = value.substring(0, colonIndex);
		hostAndPort.port = Integer.parseInt(value.substring(colonIndex + 1));
		return hostAndPort;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getFullString() {
		return host + ":" + port;
	}
}

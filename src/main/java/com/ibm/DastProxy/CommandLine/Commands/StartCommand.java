/*
 * Builds a proxy from the start options, starts it, then starts the RMI server that holds it, and
 * reports KEEP_ALIVE only when all of this succeeds; every failure prints a message code and
 * returns EXIT. Upstream routing comes from one source: the single chained proxy option, else the
 * rules file option, else a proxy.chain file in the main folder when that file validates, else
 * none. Recording output goes to the HAR path, the dast.config path or both, with a default
 * dast.config path when neither is given.
 */
package com.ibm.DastProxy.CommandLine.Commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.Parameters;
import com.ibm.DastProxy.BrowserMobDastProxy;
import com.ibm.DastProxy.CommandLine.CmdStateEnum;
import com.ibm.DastProxy.CommandLine.ICommand;
import com.ibm.DastProxy.CommandLine.Members.ConditionalChainedProxyList;
import com.ibm.DastProxy.CommandLine.Members.HostAndPort;
import com.ibm.DastProxy.CommandLine.Members.PortValidator;
import com.ibm.DastProxy.CommandLine.Members.UserNameAndPassword;
import com.ibm.DastProxy.IDastProxy;
import com.ibm.DastProxy.Logger;
import com.ibm.DastProxy.MessageCodeEnum;
import com.ibm.DastProxy.RemoteInvocation.DastProxyRmiServer;
import com.ibm.DastProxy.RootCertificate;
import com.ibm.DastProxy.Utils;

import java.net.BindException;

import org.apache.commons.lang3.StringUtils;

@Parameters(commandDescription = "Starts the proxy")
public class StartCommand extends AbstractCommand implements ICommand {

	private static final String TAG = StartCommand.class.getSimpleName();

	/**
	 * Zero skips setPort, so the proxy keeps whatever port it has by default.
	 */
	@Parameter(names = { "-port", "-p" }, description = "<port_number> - Sets the proxy port. If port=0 a random port will be used", 
			validateWith = PortValidator.class)
	public int port = 0;

	@Parameter(names = { "-chainedProxy", "-cp" }, 
			description = "<host_or_ip:port> - Sets a chained proxy for upstream traffic",
			validateWith = HostAndPort.class,
			converter = HostAndPort.class)
	public HostAndPort chainedProxy = null;

	@Parameter(names = { "-chainedProxyAuth", "-cpa" }, 
			description = "<user_name:password> - Sets the user name and password of the chained proxy",
			validateWith = UserNameAndPassword.class,
			converter = UserNameAndPassword.class)
	public UserNameAndPassword chainedProxyAuth = null;

	@Parameter(names = { "-saveHarFile", "-shf" }, 
			description = "<har_output_path> - Saves the recorded traffic as a HAR file")
	public String saveHarFilePath = null;

	@Parameter(names = { "-saveDastConfigFile", "-sdcf" }, 
			description = "<dast.config_output_path> - Saves a dast.config file with the recorded traffic")
	public String saveDastConfigFilePath = null;
	
	@Parameter(names = { "-chainedProxyFile", "-cpf" }, 
			description = "<file_path> - Sets the path for the chained proxy rules file",
			validateWith = ConditionalChainedProxyList.class,
			converter = ConditionalChainedProxyList.class)
	public ConditionalChainedProxyList conditionalChainedProxyList = null;
	
	public StartCommand() {
		super("start");
	}

	@Override
	public CmdStateEnum execute(CmdStateEnum initialState) {
		super.execute(initialState);

		Logger.logInfo(TAG, "executing Start command");

		IDastProxy proxy = new BrowserMobDastProxy();
		// Passing false loads the stored keystore and generates a root only when none exists.
		RootCertificate rootCertificate = Utils.loadOrGenerateSelfSignedRootCertificate(false);

		if(rootCertificate == null) {
			Logger.logError(TAG, "Failed to load or generate self root certificate");
			Logger.cmdPrint(MessageCodeEnum.FAILED_LOADING_ROOT_CERTIFICATE, 
					"Failed to load or generate self signed root certificate");
			return CmdStateEnum.EXIT;
		}

		if(port != 0)
			proxy.setPort(port);

		String cpStr = "";
		// When both -cp and -cpf are given, the single chained proxy is used and the rules file is
		// ignored.
		if(chainedProxy != null) {
			proxy.setChainedProxy(chainedProxy.getHost(), chainedProxy.getPort());
			cpStr = ", with chainedProxy=" + chainedProxy.getFullString();
		}
		else if (conditionalChainedProxyList != null) {
			proxy.setConditionalChainedProxy(conditionalChainedProxyList.getConditionalChainedProxyList());
			cpStr = ", with chainedProxy from file '" + conditionalChainedProxyList.getFilePath() + "'";
		}
		else {
			String defaultCcp = Utils.combinePath(Utils.getMainFolder(), "proxy.chain");
			conditionalChainedProxyList = new ConditionalChainedProxyList();
			try {
				// The default file is optional: if validation throws, the list is dropped and the
				// proxy gets no chained proxy rules.
				conditionalChainedProxyList.validate("", defaultCcp);
			}
			catch (ParameterException p) {
				conditionalChainedProxyList = null;
			}
			if(conditionalChainedProxyList != null) {
				// convert builds the list object that is kept, replacing the instance that was
				// used only for validation.
				conditionalChainedProxyList = conditionalChainedProxyList.convert(defaultCcp);
				proxy.setConditionalChainedProxy(conditionalChainedProxyList.getConditionalChainedProxyList());
				cpStr = ", with chainedProxy from the default file '" + 
						conditionalChainedProxyList.getFilePath() +"'";
			}
		}
		
		String cpaStr = "";
		if(chainedProxyAuth != null) {
			proxy.setChainedProxyAuth(chainedProxyAuth.getUserName(), chainedProxyAuth.getPassword());
			cpaStr = ", with chainedProxyAuthorization=" + chainedProxyAuth.getFullString();
		}

		proxy.setRootCertificate(rootCertificate);

		try {
			proxy.start();
			// The proxy's port is handed to the RMI server class only after start has returned
			// without throwing.
			DastProxyRmiServer.setCurrentInstanceProxyPort(proxy.getPort());
		}
		catch (Exception e) {
			// This message uses the port option, so it shows 0 when no -p was given, rather than
			// the proxy's own port.
			Logger.logError(TAG, String.format("Failed to start proxy on port '%1$s'", port), e);
			Throwable cause = e.getCause();
			// A BindException wrapped as the cause gets the port-busy code; any other failure gets
			// the general one.
			if(cause != null && cause instanceof BindException)
				Logger.cmdPrint(MessageCodeEnum.FAILED_STARTING_PROXY_PORT_BUSY, 
						String.format("Failed to start proxy - the port '%1$s' is not available", port));
			else
				Logger.cmdPrint(MessageCodeEnum.FAILED_STARTING_PROXY, "Failed to start proxy");

			return CmdStateEnum.EXIT;
		}

		try {
			DastProxyRmiServer rmiServer = new DastProxyRmiServer(proxy);

			if(!StringUtils.isEmpty(saveHarFilePath)) {
				rmiServer.setHarFilePath(saveHarFilePath);
			}

			// When no output path is given at all, LastRecording.dast.config in the main folder is
			// used, so the recording still has a destination.
			if(StringUtils.isEmpty(saveHarFilePath) && StringUtils.isEmpty(saveDastConfigFilePath)) {
				saveDastConfigFilePath = Utils.combinePath(Utils.getMainFolder(), "LastRecording.dast.config");
			}

			if(!StringUtils.isEmpty(saveDastConfigFilePath)) {
				rmiServer.setDastConfigFilePath(saveDastConfigFilePath);
			}

			// Traffic size is monitored only when no HAR file was requested.
			if(StringUtils.isEmpty(saveHarFilePath))
				proxy.monitorTrafficSize();

			// The proxy is already listening here, so each RMI failure path stops it before
			// returning EXIT.
			if(!rmiServer.startRmiServer()) {
				Logger.cmdPrint(MessageCodeEnum.FAILED_STARTING_RMI_SERVER, "Failed to start DastProxy RMI server");
				proxy.stop();
				return CmdStateEnum.EXIT;
			}
		}
		catch (Exception e) {
			Logger.logError(TAG, "Failed to create RMI server:", e);
			Logger.cmdPrint(MessageCodeEnum.FAILED_INITIALIZING_RMI_SERVER, "Failed to initialize DastProxy RMI server");
			proxy.stop();
			return CmdStateEnum.EXIT;
		}

		Logger.logInfo(TAG, "Proxy started on port=" + proxy.getPort() + cpStr + cpaStr);
		Logger.cmdPrint(MessageCodeEnum.SUCCESS, String.format("Proxy has started and is listening on port=%1$s", proxy.getPort()));

		// KEEP_ALIVE makes Main go on reading commands from standard input.
		return CmdStateEnum.KEEP_ALIVE;
	}
}

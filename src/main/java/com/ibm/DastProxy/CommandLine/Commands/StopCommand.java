/*
 * Implements the "stop" command. It stops one proxy by port or, when the port is 0, every port
 * recorded as open. execute picks the branch and stopAndCloseProxy makes the remote calls for one
 * port. Each result decides whether the command line exits (EXIT) or carries on (NO_CHANGE).
 */
package com.ibm.DastProxy.CommandLine.Commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.ibm.DastProxy.CommandLine.CmdStateEnum;
import com.ibm.DastProxy.CommandLine.ICommand;
import com.ibm.DastProxy.CommandLine.Members.PortValidator;
import com.ibm.DastProxy.Logger;
import com.ibm.DastProxy.MessageCodeEnum;
import com.ibm.DastProxy.RemoteInvocation.DastProxyRmiServer;
import com.ibm.DastProxy.RemoteInvocation.IDastProxyRmi;

import java.util.List;

@Parameters(commandDescription = "Stops the proxy")
public class StopCommand extends AbstractCommand implements ICommand {
	private static final String TAG = StopCommand.class.getSimpleName();
	
	/**
	 * Defaults to 0, which selects the stop-all branch; PortValidator only checks that the text
	 * parses as an integer.
	 */
	@Parameter(names = { "-port", "-p" }, description = "<port_number> - The port of the proxy that we want to stop. If port=0 all open proxies are stopped", validateWith = PortValidator.class)
	public Integer port = 0;

	public StopCommand() { 
		super("stop");
	}

	@Override
	public CmdStateEnum execute(CmdStateEnum initialState) {
		super.execute(initialState);
		Logger.logInfo(TAG, "executing Stop command");
		if(this.port != 0) {
			boolean printToCmd = true;
			// When the command runs in the KEEP_ALIVE state, the outcome of a single stop is
			// logged but not printed to the console.
			if(this.getInitialState() == CmdStateEnum.KEEP_ALIVE) {
				printToCmd = false;
			}
			
			DastProxyRmiServer.keepRmiRegistryAliveIfNeeded(true);
			return stopAndCloseProxy(this.port,printToCmd);
		}
		else {
			DastProxyRmiServer.keepRmiRegistryAliveIfNeeded(false);
			List<String> openedPortsList = DastProxyRmiServer.getOpenPortsList();
			// Each open port is stopped without console output and its returned state is not used,
			// so this branch ends in EXIT whatever the individual results.
			for(String openedPortStr : openedPortsList) {
				int openedPort = -1;
				try {
					openedPort = Integer.parseInt(openedPortStr);
				}
				catch(NumberFormatException nfe) {
					//The port number is not a valid number, let's just ignore it
					continue;
				}
				this.stopAndCloseProxy(openedPort,false);
			}
			// The whole list is passed here after the loop, including entries skipped above as
			// non-numeric.
			DastProxyRmiServer.clearOpenPortsList(openedPortsList);
			Logger.cmdPrint(MessageCodeEnum.SUCCESS,"All proxies have been stopped successfully");
			return CmdStateEnum.EXIT;
		}
	}
	
	private CmdStateEnum stopAndCloseProxy(int port,boolean printToCmd) {
		MessageCodeEnum msgCode = MessageCodeEnum.FAILED;
		try {
			IDastProxyRmi rmiClient = DastProxyRmiServer.getRmiClient(port);
			// A null client is reported as a missing proxy and leaves the command-line state
			// unchanged.
			if(rmiClient == null) {
				if(printToCmd) {
					Logger.cmdPrint(MessageCodeEnum.FAILED_PROXY_DOESNT_EXIST,String.format("Proxy with the port '%1$s' doesn't exist", port));
				}
				return CmdStateEnum.NO_CHANGE;
			}
			Logger.logInfo(TAG, String.format("Trying to stop remote proxy on port '%1$s'", port));
			// The proxy is stopped before its RMI server is closed, and the stop result becomes
			// the message code printed below.
			msgCode = rmiClient.stopDastProxy();
			Logger.logInfo(TAG, String.format("Trying to close remote RMI server on port '%1$s'", port));
			rmiClient.closeRmiServer();
		} catch (Exception e) {
			Logger.logError(TAG, String.format("Failed to stop remote proxy on port '%1$s'", port), e);
			if(printToCmd) {
				Logger.cmdPrint(MessageCodeEnum.FAILED_STOPPING_PROXY,String.format("Failed stopping proxy on port '%1$s'", port));
			}
			return CmdStateEnum.EXIT;
		}
		
		if(printToCmd) {
			if(msgCode == MessageCodeEnum.SUCCESS) {
				Logger.cmdPrint(msgCode,String.format("Proxy on port '%1$s' has been stopped successfully", port));
			}
			else {
				Logger.cmdPrint(msgCode,String.format("Failed stopping proxy on port '%1$s'", port));
			}
		}
		// If the stopped port is this instance's own proxy port, for example "stop -p 8080" run by
		// the instance on 8080, EXIT is returned instead of NO_CHANGE.
		if(port == DastProxyRmiServer.getCurrentInstanceProxyPort()) {
			//The request was to stop us, let's exit
			return CmdStateEnum.EXIT;
		}
		return CmdStateEnum.NO_CHANGE;
	}
	
}

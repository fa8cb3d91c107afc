/*
 * Remote calls another process can make on a running proxy: stop it, then close its RMI endpoint.
 */
package com.ibm.DastProxy.RemoteInvocation;

import com.ibm.DastProxy.MessageCodeEnum;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IDastProxyRmi extends Remote {

	public MessageCodeEnum stopDastProxy() throws RemoteException;
	
	public void closeRmiServer()  throws RemoteException;
}

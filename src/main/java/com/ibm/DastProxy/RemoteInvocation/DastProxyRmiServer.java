/*
 * Exposes one running proxy to other processes through Java RMI, so a separate command can stop it
 * and shut its process down. startRmiServer makes sure a registry answers on the shared port,
 * binds this object under a name built from the proxy port, and records that port in a file-backed
 * list of open ports; stopDastProxy and closeRmiServer undo those steps. The registry port and the
 * open ports live in files under the main folder. Each file is opened through FileSharedList,
 * which holds a file lock until closeList, so processes take turns. The process that created the
 * registry keeps it alive until every bound proxy has closed.
 */
package com.ibm.DastProxy.RemoteInvocation;

import com.ibm.DastProxy.IDastProxy;
import com.ibm.DastProxy.Logger;
import com.ibm.DastProxy.MessageCodeEnum;
import com.ibm.DastProxy.Utils;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DastProxyRmiServer extends UnicastRemoteObject implements
		IDastProxyRmi {

	private static final String TAG = DastProxyRmiServer.class.getSimpleName();
	private static final long serialVersionUID = 1L;
	private static final String RMI_SERVER_NAME = "DastProxyRmiServer";

	/**
	 * The proxy this remote object controls; its port gives both the binding name and the entry in
	 * the open ports list.
	 */
	IDastProxy dastProxy;
	/**
	 * When null or empty, stopDastProxy skips writing the HAR file and counts that step as
	 * successful; the config path below works the same way.
	 */
	private String harFilePath = null;
	private String dastConfigFilePath = null;
	/**
	 * Set by createRegistry in this JVM: true only when LocateRegistry.createRegistry succeeded
	 * here, which makes this process the host of the registry that other proxies bind into.
	 */
	private static boolean wasRmiRegistryCreated = false;
	/**
	 * When true, closeRmiServer never calls System.exit, and the registry host instead blocks
	 * inside closeRmiServer until its finalizer thread ends.
	 */
	private static boolean keepRmiRegistryAliveIfNeeded = false;
	/**
	 * Only stored and returned here, through the static accessors.
	 */
	private static int currentInstanceProxyPort = 0;

	public DastProxyRmiServer(IDastProxy dastProxy) throws RemoteException {
		this.dastProxy = dastProxy;
	}

	public void setHarFilePath(String filePath) {
		harFilePath = filePath;
	}

	public void setDastConfigFilePath(String filePath) {
		dastConfigFilePath = filePath;
	}

	/**
	 * Returns false when no registry answers or the rebind throws; only on success is the port
	 * added to the open ports list. rebind replaces any object already bound under the same name,
	 * so an earlier entry for the same port does not block startup.
	 */
	public boolean startRmiServer() {
		// Create a Java RMI registry if needed
		DastProxyRmiServer.createJavaRmiRegistry();

		// The name is the fixed prefix plus the port, e.g. port 8080 gives DastProxyRmiServer8080,
		// which getRmiClient rebuilds from the port alone.
		String rmiServerName = getRmiServerName(this.dastProxy.getPort());
		try {
			Registry registry = DastProxyRmiServer.getJavaRmiRegistry();
			if (registry == null) {
				return false;
			}
			registry.rebind(rmiServerName, this);

			Logger.logInfo(TAG, String.format("RMI server '%1$s' has been started", rmiServerName));
			// Save current instance port as open
			addOpenedPortToList(this.dastProxy.getPort());
			return true;
		} catch (Exception e) {
			Logger.logError(TAG, String.format("Failed to start RMI server '%1$s'", rmiServerName), e);
			return false;
		}
	}

	/**
	 * Steps run in order: stop the proxy, write the optional HAR and config files, then drop the
	 * port from the open ports list. A failed file write does not stop the later steps; if both
	 * writes fail, the config failure code is returned because it is assigned last. Any exception
	 * skips the remaining steps and yields FAILED_STOPPING_PROXY. The RMI binding stays in place;
	 * closeRmiServer removes it.
	 */
	@Override
	public MessageCodeEnum stopDastProxy() throws RemoteException {

		int port = dastProxy.getPort();

		Logger.logInfo(TAG, String.format("Received remote stop proxy '%1$s' command", port));
		Logger.cmdPrint(MessageCodeEnum.NONE, "proxy received a stop command");

		MessageCodeEnum returnMsgCode = MessageCodeEnum.SUCCESS;
		try {
			this.dastProxy.stop();

			// Write HAR file if needed
			if (!writeHarFileIfNeeded()) {
				returnMsgCode = MessageCodeEnum.FAILED_WRITING_HAR_FILE;
			}

			// Write DAST configuration file if needed
			if (!writeDastConfigFileIfNeeded()) {
				returnMsgCode = MessageCodeEnum.FAILED_WRITING_DAST_CONFIG_FILE;
			}

			// Remove closing instance proxy port
			removeClosedPortFromList(port);

		} catch (Exception e) {
			Logger.logError(TAG, String.format("Failed to stop proxy on port '%1$s'", port), e);
			return MessageCodeEnum.FAILED_STOPPING_PROXY;
		}

		Logger.cmdPrint(MessageCodeEnum.SUCCESS, "proxy has been stopped successfully");
		return returnMsgCode;
	}
	
	/**
	 * Unbinds and unexports this object, then hands shutdown to a background thread so the remote
	 * call can return to its caller before the process exits. Failures while unbinding or
	 * unexporting are only logged, and the finalizer thread still runs.
	 */
	@Override
	public void closeRmiServer() throws RemoteException {
		String rmiServerName = getRmiServerName(this.dastProxy.getPort());

		Logger.logInfo(TAG, String.format("Received remote close RMI server '%1$s' command", rmiServerName));

		try {
			// Unbind from the RMI registry
			Registry registry = getJavaRmiRegistry();
			registry.unbind(rmiServerName);

			// Close this object
			if (UnicastRemoteObject.unexportObject(this, true))
			{
				Logger.logInfo(TAG, String.format("RMI server '%1$s' has been closed", rmiServerName));
			} else {
				Logger.logWarning(TAG, String.format("Failed to close RMI server '%1$s'", rmiServerName));
			}
		} catch (Exception e) {
			Logger.logError(TAG, String.format("Failed to close RMI server '%1$s'", rmiServerName) , e);
		}

		// The thread only waits when this process created the registry, because exiting would take
		// down the registry that other proxies are still bound in.
		Thread finalizeThread = new Thread() {
			public void run() {
				try {
					Registry registry = getJavaRmiRegistry();

					int counter = 0;
					// Wait for all dast proxy instances to finish using the RMI registry if needed
					while (wasRmiRegistryCreated && (registry.list().length > 0)) {
						if (counter == 0) {
							Logger.cmdPrint(MessageCodeEnum.NONE, "process is remaining alive to act as a RMI Registry until all proxy instances will be closed");
						}

						Logger.logInfo(TAG, String.format("Dast Proxy is remaining alive to act as a RMI Registry (found %1$s active proxy instances - %2$s)", registry.list().length, Arrays.toString(registry.list())));

						// Wait increasing time intervals
						if (counter < 60) {
							counter++;
							Thread.sleep(10000);
						} else {
							Thread.sleep(60000);
						}
					}

					if (wasRmiRegistryCreated) {
						Logger.cmdPrint(MessageCodeEnum.NONE, "all proxy instances have been closed. closing this instance who served as the RMI Registry");
						Logger.logInfo(TAG, "All DastProxy instances have been closed. Closing this instance who served as the RMI Registry");
					} else {
						Logger.logInfo(TAG, "The RMI Registry wasn't created by this instance");
					}

					// Wait for 3 seconds to let the calling RMI instance to exit
					if (!keepRmiRegistryAliveIfNeeded) {
						Thread.sleep(3000);

						// Terminate
						Logger.logInfo(TAG, String.format("Dast Proxy '%1$s' has exit", rmiServerName));
						System.exit(0);
					}
				} catch (Exception e) {
					if (!keepRmiRegistryAliveIfNeeded) {
						Logger.logError(TAG, String.format("Dast Proxy '%1$s' has exit with an error", rmiServerName), e);
						System.exit(0);
					}
				}
			}
		};
		finalizeThread.start();
  
		// Only the registry host with the keep-alive flag blocks here until its thread finishes;
		// every other case returns at once and leaves any exit to the thread. An interrupt ends
		// the wait early.
		if(wasRmiRegistryCreated && keepRmiRegistryAliveIfNeeded) {
			try {
				Logger.logInfo(TAG, "Waiting for all proxy instances to finish using this RMI Registry");
				finalizeThread.join();
			}
			catch (InterruptedException e) {}
		}
	}

	/**
	 * An empty path means no HAR file was requested, which counts as success; otherwise the
	 * proxy's own write result is returned.
	 */
	private boolean writeHarFileIfNeeded() {
		if (StringUtils.isEmpty(harFilePath)) {
			return true;
		} else {
			return dastProxy.writeRecordedTrafficToHarFile(harFilePath);
		}
	}

	private boolean writeDastConfigFileIfNeeded() {
		if (StringUtils.isEmpty(dastConfigFilePath)) {
			return true;
		} else {
			return dastProxy.writeDastConfigFile(dastConfigFilePath);
		}
	}

	/**
	 * The entry comes from dastProxy.getPort(). It is stored as a string and added only if absent,
	 * so starting again on the same port keeps one entry; closeList writes the list back and
	 * releases the file lock.
	 */
	private void addOpenedPortToList(int proxyPort) {
		String openedPort = String.valueOf(this.dastProxy.getPort());
		ISharedList openPortsList = getOpenPortsSharedList();
		if (!openPortsList.getList().contains(openedPort)) {
			openPortsList.getList().add(openedPort);
		}
		if (openPortsList.closeList()) {
			Logger.logInfo(TAG, String.format("Port '%1$s' has been added to OpenedPortsList", openedPort));
		} else {
			Logger.logError(TAG, String.format("Failed to add port '%1$s' to the OpenedPortsList", openedPort));
		}
	}

	/**
	 * Same open, edit and close cycle as addOpenedPortToList; removing a port that is not listed
	 * just writes the file back unchanged.
	 */
	private void removeClosedPortFromList(int proxyPort) {
		String closedPort = String.valueOf(this.dastProxy.getPort());
		ISharedList openPortsList = getOpenPortsSharedList();
		if (openPortsList.getList().contains(closedPort)) {
			openPortsList.getList().remove(closedPort);
		}
		if (openPortsList.closeList()) {
			Logger.logInfo(TAG, String.format("Port '%1$s' has been removed from OpenedPortsList", closedPort));
		} else {
			Logger.logError(TAG, String.format("Failed to remove port '%1$s' from the OpenedPortsList", closedPort));
		}
	}
	
	/**
	 * Each call opens a new FileSharedList, which locks openedPorts.txt until its closeList is
	 * called, so every caller must close it to let other processes in.
	 */
	private static ISharedList getOpenPortsSharedList() {
		// Get opened ports list
		String sharedFilePath = Utils.combinePath(Utils.getMainFolder(), "openedPorts.txt");
		return new FileSharedList(sharedFilePath);
	}
	
	/**
	 * The list is read and the lock released before returning, so the result is a snapshot;
	 * changing it does not touch the file.
	 */
	public static List<String> getOpenPortsList() {
		// Get opened ports list
		ISharedList sharedList = getOpenPortsSharedList();
		List<String> openPortsList = sharedList.getList();
		sharedList.closeList();

		Logger.logInfo(TAG, "OpenedPortsList has been retrieved");
		return openPortsList;
	}
	
	/**
	 * Removes the given entries under one lock and writes the rest back; entries that are not
	 * present are ignored.
	 */
	public static void clearOpenPortsList(List<String> itemsToRemove) {
		// Get opened ports list
		ISharedList openPortsList = getOpenPortsSharedList();
		for (String item : itemsToRemove) {
			openPortsList.getList().remove(item);
		}
		
		if (openPortsList.closeList()) {
			Logger.logInfo(TAG, "OpenedPortsList has been cleared");
		} else {
			Logger.logError(TAG, "Failed to clear OpenedPortsList");
		}
	}
	
	private static ISharedList getRmiPortSharedList() {
		String sharedFilePath = Utils.combinePath(Utils.getMainFolder(), "rmiPort.txt");
		return new FileSharedList(sharedFilePath);
	}
	
	/**
	 * Returns 0 when the file is empty or its first line is not a number, which getRmiRegistryPort
	 * treats as "use the default port".
	 */
	private static int getSavedRmiPort() {
		ISharedList sharedList = getRmiPortSharedList();
		List<String> rmiPortList = sharedList.getList();
		
		int rmiPort = 0;
		try {
			if (!rmiPortList.isEmpty()) {
				rmiPort = Integer.parseInt(rmiPortList.get(0));
			}
		} catch (Exception e) {
			// Do nothing
		}

		sharedList.closeList();
		
		Logger.logInfo(TAG, String.format("SavedRmiPort has retrieved the port '%1$s'", rmiPort));
		return rmiPort;
	}

	/**
	 * Replaces the whole file content with the single port.
	 */
	private static void updateSavedRmiPort(int rmiPort) {
		ISharedList sharedList = getRmiPortSharedList();
		List<String> rmiPortList = sharedList.getList();
		
		rmiPortList.clear();
		rmiPortList.add(String.valueOf(rmiPort));

		sharedList.closeList();
		
		Logger.logInfo(TAG, String.format("updateSavedRmiPort has been updated with the port '%1$s'", rmiPort));
	}
	
	/**
	 * For example, an empty rmiPort.txt gives 0, so the standard registry port 1099 is used, while
	 * a file holding 1100 gives 1100. Every call rereads the file, so a port saved by another
	 * process is seen at once.
	 */
	private static int getRmiRegistryPort() {
		int savedRmiPort = getSavedRmiPort();

		// In case a port has been saved
		if (savedRmiPort != 0) {
			return savedRmiPort;
		} else {
			return Registry.REGISTRY_PORT;
		}
	}

	private static String getRmiServerName(int port) {
		return RMI_SERVER_NAME + port;
	}
	
	/**
	 * Returns true when this JVM created the registry or when a working registry already answers
	 * on the port; false only when creation failed and nothing answers, e.g. the port is held by
	 * another program.
	 */
	private static boolean createRegistry(int rmiRegistryPort) {
		try {
			LocateRegistry.createRegistry(rmiRegistryPort);
			wasRmiRegistryCreated = true;
			Logger.logInfo(TAG, String.format("Java RMI registry has been created on port '%1$s'", rmiRegistryPort));
		} catch (RemoteException e) {
			wasRmiRegistryCreated = false;

			// Check if we failed creating a Java RMI registry or that it already exists on this port
			if (getJavaRmiRegistry(rmiRegistryPort) == null) {
				// The port may be taken
				Logger.logWarning(TAG, String.format("Java RMI registry has failed being created on port '%1$s' " +
						"since the port is taken", rmiRegistryPort, e));
				return false;
			} else {
				Logger.logInfo(TAG, String.format("Java RMI registry has been found on port '%1$s'", rmiRegistryPort));
			}
		}
		return true;
	}
	
	/**
	 * Tries the saved or default port first, then counts up one port per failure, wrapping from
	 * above 10000 back to 1099. For example, if 1099 is held by another program, 1100 is tried,
	 * and on success 1100 is saved so later processes go straight to it. The loop only ends when
	 * some port works.
	 */
	public static void createJavaRmiRegistry() {
		int rmiRegistryPort = getRmiRegistryPort();
		boolean success = createRegistry(rmiRegistryPort);
		int newRmiRegistryPort = rmiRegistryPort;

		while (!success) {
			// This will cause eventually that all ports will be tried 
			newRmiRegistryPort++;
			if (newRmiRegistryPort > 10000) {
				newRmiRegistryPort = Registry.REGISTRY_PORT;
			}

			// Try creating a RMI registry with this new port
			success = createRegistry(newRmiRegistryPort);
		}

		if (newRmiRegistryPort != rmiRegistryPort) {
			// We succeeded creating a RMI registry with a different port - update the shared file
			updateSavedRmiPort(newRmiRegistryPort);
		}
	}

	/**
	 * Resolves the registry on the currently saved port, so it follows any port change made by
	 * createJavaRmiRegistry.
	 */
	public static Registry getJavaRmiRegistry() {
		return getJavaRmiRegistry(getRmiRegistryPort());
	}

	private static Registry getJavaRmiRegistry(int rmiRegistryPort) {
		try {
			Registry registry = LocateRegistry.getRegistry(rmiRegistryPort);
			// getRegistry only makes a stub, so the registry is asked once to tell whether one
			// answers on the port.
			registry.list();
			return registry;
		} catch (RemoteException e) {
			Logger.logError(TAG, String.format("Failed to get Java RMI registry from port '%1$s'", rmiRegistryPort), e);
			return null;
		}
	}

	/**
	 * Returns null when no registry answers, no proxy is bound for that port, or the lookup fails
	 * in any other way; otherwise the caller gets an RMI stub whose calls run in the proxy's
	 * process.
	 */
	public static IDastProxyRmi getRmiClient(int port) {
		String rmiServerName = getRmiServerName(port);

		Logger.logInfo(TAG, String.format("Trying to get RMI client '%1$s'", rmiServerName));

		try {
			Registry registry = getJavaRmiRegistry();
			if (registry == null) {
				return null;
			}

			IDastProxyRmi dastProxyRmi = (IDastProxyRmi) registry.lookup(rmiServerName);

			Logger.logInfo(TAG, String.format("RMI client '%1$s' has been retrieved", rmiServerName));
			return dastProxyRmi;
		} catch (NotBoundException e) {
			Logger.logError(TAG, String.format("Failed to get RMI client '%1$s' - it doesn't exist", rmiServerName));
			return null;
		} catch (Exception e) {
			Logger.logError(TAG, String.format("Failed to get RMI client '%1$s'", rmiServerName), e);
			return null;
		}
	}
	
	public static void keepRmiRegistryAliveIfNeeded(boolean value) {
		keepRmiRegistryAliveIfNeeded = value;
	}
	
	public static void setCurrentInstanceProxyPort(int port) {
		currentInstanceProxyPort = port;
	}
	
	public static int getCurrentInstanceProxyPort() {
		return currentInstanceProxyPort;
	}
}

/*
 * Starts Main in child JVMs through TestSupport.Child and reads each proxy's port from its start
 * message. Proxies are stopped either from a further child or by a line typed at a proxy's input,
 * so a command must reach a proxy in another process. All children share the main folder,
 * including rmiPort.txt and openedPorts.txt.
 */
package com.ibm.DastProxy;

import static com.ibm.DastProxy.TestSupport.MAIN;
import static com.ibm.DastProxy.TestSupport.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.DastProxy.TestSupport.Child;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Runs of the program in child JVMs, as a user runs the jar in several terminals.
 */
public class ProcessTest {

	private static final String STARTED = "Proxy has started and is listening on port=";

	@Test
	public void stopFromASecondRun() throws Exception {
		Child proxy = new Child("start", "-p", "0");
		int port = port(proxy.await(STARTED));
		Child stop = new Child("stop", "-p", String.valueOf(port));
		assertTrue(stop.exits(60));
		assertTrue(stop.output.toString().contains("Proxy on port '" + port + "' has been stopped successfully"), stop.output.toString());
		assertTrue(proxy.exits(30));
		assertTrue(proxy.output.toString().contains("proxy has been stopped successfully"));
	}

	@Test
	public void stopAll() throws Exception {
		Child first = new Child("start");
		Child second = new Child("start");
		int firstPort = port(first.await(STARTED));
		int secondPort = port(second.await(STARTED));
		// 'stop' with no port stops every running proxy.
		Child stop = new Child("stop");
		assertTrue(stop.exits(60));
		assertTrue(stop.output.toString().contains("All proxies have been stopped successfully"), stop.output.toString());
		assertTrue(first.exits(30), first.output.toString());
		assertTrue(second.exits(30), second.output.toString());
		// (?s) lets the pattern span lines, and \b keeps one port from matching inside a longer
		// number, such as 8080 inside 18080.
		assertFalse(Files.readString(MAIN.resolve("openedPorts.txt")).matches("(?s).*\\b(" + firstPort + "|" + secondPort + ")\\b.*"));
	}

	@Test
	public void registryOwnerOutlivesTheOtherProxiesOnAnotherRegistryPort() throws Exception {
		Path rmiPort = MAIN.resolve("rmiPort.txt");
		// Saved here and restored in finally, since the test writes other ports into this shared
		// file.
		String saved = Files.readString(rmiPort);
		// The saved registry port is taken by something that is not a registry.
		try(ServerSocket notRegistry = new ServerSocket(0)) {
			// Accepts and closes each connection, so the port looks taken but answers no registry
			// calls. accept throws once the socket closes, which ends the thread.
			Thread refuser = new Thread(() -> {
				while(true) {
					try(Socket socket = notRegistry.accept()) {}
					catch(Exception e) { return; }
				}
			});
			refuser.start();
			Files.writeString(rmiPort, notRegistry.getLocalPort() + "\n");
			Child owner = new Child("start", "-p", "0");
			int ownerPort = port(owner.await(STARTED));
			// The first child found no registry on the saved port and wrote another port in its
			// place.
			assertNotEquals(String.valueOf(notRegistry.getLocalPort()), Files.readString(rmiPort).trim());
			// A run that finds the saved port taken looks for the registry on the next ports.
			Files.writeString(rmiPort, notRegistry.getLocalPort() + "\n");
			Child other = new Child("start", "-p", "0");
			int otherPort = port(other.await(STARTED));

			owner.type("stop -p " + ownerPort);
			// The owner's proxy is stopped, but its process must stay up while the other proxy is
			// still running.
			owner.await("process is remaining alive to act as a RMI Registry");
			assertFalse(owner.exits(3));
			Child stop = new Child("stop", "-p", String.valueOf(otherPort));
			assertTrue(stop.exits(60));
			assertTrue(stop.output.toString().contains("Proxy on port '" + otherPort + "' has been stopped successfully"), stop.output.toString());
			assertTrue(other.exits(30));
			// Once the other proxy is stopped, the owner exits too.
			assertTrue(owner.exits(30));
		}
		finally {
			Files.writeString(rmiPort, saved);
		}
	}

	@Test
	public void logHoldsTheProgramAndBrowserMobLines() throws Exception {
		Child proxy = new Child("start", "-p", "0");
		int port = port(proxy.await(STARTED));
		proxy.type("stop -p " + port);
		assertTrue(proxy.exits(30));
		// The log holds lines from Main, from StartCommand, and from the BrowserMob and
		// LittleProxy logging that goes through Slf4j.
		String log = Files.readString(MAIN.resolve("Logs").resolve("DastProxy.log"));
		assertTrue(log.contains("Main: Dast Proxy has started"));
		assertTrue(log.contains("StartCommand: Proxy started on port=" + port));
		assertTrue(log.contains("Slf4j_BrowserMobProxyLog: [main] INFO org.littleshoot.proxy.impl.DefaultHttpProxyServer - Proxy started"), log);
		assertEquals(0, proxy.process.exitValue());
	}
}

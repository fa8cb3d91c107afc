/*
 * Starts proxies inside the test JVM with TestSupport.run and sends requests through them with
 * TestSupport.get. One local server acts as both origin and upstream proxy: as origin it records a
 * path such as '/plain', as upstream the full URL, so requests shows which way each request went.
 * start and stop also check keepAlive and the open ports list.
 */
package com.ibm.DastProxy;

import static com.ibm.DastProxy.TestSupport.MAIN;
import static com.ibm.DastProxy.TestSupport.get;
import static com.ibm.DastProxy.TestSupport.port;
import static com.ibm.DastProxy.TestSupport.requests;
import static com.ibm.DastProxy.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.DastProxy.RemoteInvocation.DastProxyRmiServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Proxies started inside the test JVM, stopped by a line typed at their input.
 */
public class ProxyTest {

	@TempDir
	Path dir;

	HttpServer server;
	String origin;
	/** Nothing listens there: a request to it succeeds only through an upstream proxy. */
	String elsewhere;

	@BeforeEach
	public void startServer() throws Exception {
		server = TestSupport.httpServer();
		origin = "http://127.0.0.1:" + server.getAddress().getPort();
		elsewhere = "http://127.0.0.1:" + TestSupport.freePort() + "/elsewhere";
		// requests is static and shared by all tests, so it is emptied before each one.
		requests.clear();
	}

	@AfterEach
	public void stopServer() throws Exception {
		server.stop(0);
		// A default start reads proxy.chain, so the file one test writes must not reach the next.
		Files.deleteIfExists(MAIN.resolve("proxy.chain"));
	}

	private int start(String... options) {
		List<String> args = new ArrayList<String>(List.of("start", "-p", "0"));
		Collections.addAll(args, options);
		String out = run(true, args.toArray(new String[0]));
		assertTrue(out.startsWith("Proxy has started and is listening on port=") && TestSupport.keepAlive, out);
		return port(out);
	}

	private void stop(int port) {
		String out = run(false, "stop", "-p", String.valueOf(port));
		assertTrue(out.contains("proxy has been stopped successfully"), out);
		assertFalse(TestSupport.keepAlive);
		assertFalse(openPorts().contains(String.valueOf(port)));
	}

	private static List<String> openPorts() {
		return DastProxyRmiServer.getOpenPortsList();
	}

	private static String zipText(Path zip) throws Exception {
		StringBuilder text = new StringBuilder();
		try(ZipFile zipFile = new ZipFile(zip.toFile())) {
			// The lambda cannot throw checked exceptions, so read errors are wrapped and fail the
			// test.
			zipFile.stream().forEach(e -> {
				try {
					text.append(new String(zipFile.getInputStream(e).readAllBytes()));
				}
				catch(Exception ex) {
					throw new IllegalStateException(ex);
				}
			});
		}
		return text.toString();
	}

	@Test
	public void recordsHttpAndHttpsIntoTheDefaultDastConfig() throws Exception {
		HttpServer secure = TestSupport.httpsServer();
		try {
			// Deleted so that the check below reads only this run's recording.
			Files.deleteIfExists(MAIN.resolve("LastRecording.dast.config"));
			// Other lines of the list of open ports are kept as they are.
			Files.writeString(MAIN.resolve("openedPorts.txt"), "café\n");
			int port = start();
			assertTrue(openPorts().contains(String.valueOf(port)));
			String https = "https://127.0.0.1:" + secure.getAddress().getPort() + "/secure";
			assertEquals(200, get(port, origin + "/plain"));
			// get trusts only rootCaPuKey.pem, so this succeeds only if the certificate the proxy
			// shows chains to the program's root.
			assertEquals(200, get(port, https));
			stop(port);
			assertEquals("café\n", Files.readString(MAIN.resolve("openedPorts.txt")));
			String har = zipText(MAIN.resolve("LastRecording.dast.config"));
			assertTrue(har.contains(origin + "/plain") && har.contains(https), har);
			// Paths alone show that the proxy reached both servers directly, with no
			// Proxy-Authorization.
			assertEquals(List.of("/plain null", "/secure null"), requests);
		}
		finally {
			secure.stop(0);
		}
	}

	@Test
	public void harFile() throws Exception {
		Path har = dir.resolve("out.har");
		int port = start("-shf", har.toString());
		get(port, origin + "/recorded");
		stop(port);
		String text = Files.readString(har);
		assertTrue(text.contains("\"creator\":{\"name\":\"DastProxy\",\"version\":\"1.0\"") && text.contains(origin + "/recorded"), text);
	}

	@Test
	public void dastConfigIsCutPast500Requests() throws Exception {
		Path config = dir.resolve("out.dast.config");
		int port = start("-sdcf", config.toString());
		// The 501 requests, numbered 0 to 500, pass the limit of 500 and should leave one file in
		// the temp folder. The loop below waits up to 45 seconds (450 times 100 ms) for it.
		for(int i = 0; i <= 500; i++)
			get(port, origin + "/r" + i);
		File temp = new File(Utils.getTempFolder());
		for(int i = 0; i < 450 && temp.list().length == 0; i++)
			Thread.sleep(100);
		assertEquals(1, temp.list().length);
		get(port, origin + "/last");
		stop(port);
		try(ZipFile zipFile = new ZipFile(config.toFile())) {
			// The recording ends as two zip entries holding both the early and the later requests,
			// and the temp file is gone after stop.
			assertEquals(2, zipFile.size());
		}
		String text = zipText(config);
		assertTrue(text.contains(origin + "/r500\"") && text.contains(origin + "/last\""));
		assertEquals(0, temp.list().length);
	}

	@Test
	public void chainedProxy() throws Exception {
		int port = start("-cp", "127.0.0.1:" + server.getAddress().getPort());
		// Nothing listens at elsewhere, so a 200 proves the request went through the upstream
		// proxy, which records the full URL.
		assertEquals(200, get(port, elsewhere));
		stop(port);
		assertEquals(List.of(elsewhere + " null"), requests);
	}

	@Test
	public void chainedProxyAuthorization() throws Exception {
		int port = start("-cp", "127.0.0.1:" + server.getAddress().getPort(), "-cpa", "alice:secret");
		assertEquals(200, get(port, elsewhere));
		stop(port);
		// The upstream proxy must receive a Basic Proxy-Authorization header built from the -cpa
		// value.
		assertEquals(List.of(elsewhere + " Basic YWxpY2U6c2VjcmV0"), requests);
	}

	@Test
	public void routingRulesFromAFileOrTheDefaultProxyChain() throws Exception {
		// The first rule sends elsewhere's host and port, with the path cut off, to the server
		// acting as upstream proxy. origin matches no rule and is expected to be reached directly.
		String rules = "# to the upstream proxy\n" + elsewhere.substring(0, elsewhere.lastIndexOf('/')) + 
				" proxy 127.0.0.1:" + server.getAddress().getPort() + "\n*.example.com direct\n";
		Path file = dir.resolve("rules");
		Files.writeString(file, rules);
		int port = start("-cpf", file.toString());
		assertEquals(200, get(port, elsewhere));
		assertEquals(200, get(port, origin + "/direct"));
		stop(port);

		// Without -cpf, the proxy reads proxy.chain in the main folder.
		Files.writeString(MAIN.resolve("proxy.chain"), rules);
		port = start();
		assertEquals(200, get(port, elsewhere));
		stop(port);
		assertEquals(List.of(elsewhere + " null", "/direct null", elsewhere + " null"), requests);
	}
}

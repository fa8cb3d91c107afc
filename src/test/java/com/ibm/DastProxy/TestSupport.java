package com.ibm.DastProxy;

import com.ibm.DastProxy.CommandLine.CmdParser;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs command lines as Main does, and local servers on 127.0.0.1 for traffic through the proxy.
 */
public class TestSupport {

	/**
	 * The program's main folder, where it keeps rootCa.p12, rootCaPuKey.pem, openedPorts.txt,
	 * rmiPort.txt and proxy.chain, as the tests use them.
	 */
	public static final Path MAIN = Paths.get(Utils.getMainFolder());

	static {
		// The registry of proxies started inside the test JVM lives on a free port, not the default.
		try {
			Files.writeString(MAIN.resolve("rmiPort.txt"), freePort() + "\n");
		}
		catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Set by each run: true only when parsing and invoking both returned true, which the tests
	 * read as a proxy still running.
	 */
	public static boolean keepAlive;

	/** Parses and invokes one line as Main does, and returns what it printed. */
	public static String run(boolean firstTime, String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			CmdParser cmdParser = new CmdParser(firstTime);
			keepAlive = cmdParser.parseArgs(args) && cmdParser.invoke();
		}
		finally {
			// Restored even when the command throws, so test output printed later is not
			// swallowed.
			System.setOut(out);
		}
		return captured.toString();
	}

	public static int port(String output) {
		// Takes the first 'port=' digits, so 'listening on port=51234' gives 51234.
		Matcher matcher = Pattern.compile("port=(\\d+)").matcher(output);
		if(!matcher.find())
			throw new AssertionError("no port in: " + output);
		return Integer.parseInt(matcher.group(1));
	}

	public static int freePort() throws Exception {
		// Port 0 lets the system pick. The socket closes before return, so the port is only likely
		// to be free, not reserved.
		try(ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Each request a server gets is recorded as "URI Proxy-Authorization". */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();

	public static HttpServer httpServer() throws Exception {
		return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	/** An HTTPS server presenting the program's own root certificate. */
	public static HttpServer httpsServer() throws Exception {
		Utils.loadOrGenerateSelfSignedRootCertificate(false);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(MAIN.resolve("rootCa.p12").toFile())) {
			keyStore.load(in, "DastProxy".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "DastProxy".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// The server's key is the root's own, and null trust managers take the platform defaults.
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		return serve(server);
	}

	private static HttpServer serve(HttpServer server) {
		server.createContext("/", exchange -> {
			// The request is recorded before the reply is sent, so it is in the list once get has
			// read the response.
			requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
			byte[] body = "ok".getBytes();
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Sends a GET through the proxy; HTTPS trusts only rootCaPuKey.pem. Returns the status. */
	public static int get(int proxyPort, String url) throws Exception {
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		if(connection instanceof HttpsURLConnection) {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			try(InputStream in = new FileInputStream(MAIN.resolve("rootCaPuKey.pem").toFile())) {
				trusted.setCertificateEntry("root", java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
		}
		int status = connection.getResponseCode();
		// Reads the body to the end. For an error status, getInputStream throws instead, so only
		// success codes are returned.
		connection.getInputStream().readAllBytes();
		return status;
	}

	/** Main in a child JVM, with its output collected and its input open for typed lines. */
	public static class Child {
		public final Process process;
		public final StringBuffer output = new StringBuffer();

		public Child(String... args) throws Exception {
			String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
			List<String> command = new java.util.ArrayList<String>(List.of(java, "-cp", System.getProperty("java.class.path"), Main.class.getName()));
			command.addAll(List.of(args));
			// Stderr is merged into the output, and the child works in the main folder.
			process = new ProcessBuilder(command).directory(MAIN.toFile()).redirectErrorStream(true).start();
			Thread reader = new Thread(() -> {
				try {
					InputStream in = process.getInputStream();
					int c;
					while((c = in.read()) != -1)
						output.append((char) c);
				}
				catch(Exception e) {}
			});
			// A daemon reader does not keep the test JVM alive after the child is left running.
			reader.setDaemon(true);
			reader.start();
		}

		/** Waits for the text to be printed and returns all output so far. */
		public String await(String text) throws Exception {
			// Polls every 100 ms, up to 600 times, which is 60 seconds in all.
			for(int i = 0; i < 600 && output.indexOf(text) < 0; i++)
				Thread.sleep(100);
			if(output.indexOf(text) < 0)
				throw new AssertionError("'" + text + "' not printed in: " + output);
			return output.toString();
		}

		public void type(String line) throws Exception {
			process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
			// Without the flush, the line may stay buffered and never reach the child.
			process.getOutputStream().flush();
		}

		public boolean exits(int seconds) throws Exception {
			// False when the child is still running after the wait; the process is not killed.
			return process.waitFor(seconds, java.util.concurrent.TimeUnit.SECONDS);
		}
	}
}

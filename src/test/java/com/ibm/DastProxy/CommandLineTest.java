/*
 * Runs command lines inside the test JVM through TestSupport.run and checks what they print, the
 * root certificate files in the main folder, start and stop results and the rules check. After
 * each run, TestSupport.keepAlive tells whether a proxy was left running, so errors must leave it
 * false. Message code mode is static, so tests that turn it on turn it off in finally.
 */
package com.ibm.DastProxy;

import static com.ibm.DastProxy.TestSupport.MAIN;
import static com.ibm.DastProxy.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CommandLineTest {

	@TempDir
	Path dir;

	@Test
	public void usageWithNoArgumentsHelpOrWrongOption() {
		for(String[] args : new String[][] { {}, {"-h"}, {"-nope"} }) {
			String out = run(true, args);
			assertTrue(out.contains("Usage: DastProxy.jar [options] [command] [command options]"), out);
			assertTrue(out.contains("start") && out.contains("stop") && out.contains("validate"), out);
			// Only the unknown option is wrong usage; no arguments and -h print the usage alone.
			assertEquals(args.length == 1 && args[0].equals("-nope"), out.contains("Wrong usage: "), out);
			assertFalse(TestSupport.keepAlive);
		}
	}

	@Test
	public void generateNewRootCertificate() throws Exception {
		// An absent file counts as empty bytes, so the next check fails unless -gnrc writes a
		// file.
		byte[] before = Files.exists(MAIN.resolve("rootCa.p12")) ? Files.readAllBytes(MAIN.resolve("rootCa.p12")) : new byte[0];
		assertTrue(run(true, "-gnrc").contains("Root certificate was generated successfully"));
		assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(MAIN.resolve("rootCa.p12"))));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try(FileInputStream in = new FileInputStream(MAIN.resolve("rootCa.p12").toFile())) {
			// The key store is PKCS12 with password DastProxy and holds the key under alias
			// DastProxyCa.
			keyStore.load(in, "DastProxy".toCharArray());
		}
		assertTrue(keyStore.isKeyEntry("DastProxyCa"));
		assertTrue(Files.readString(MAIN.resolve("rootCaPuKey.pem")).startsWith("-----BEGIN CERTIFICATE-----"));
	}

	@Test
	public void rootCertificateIfNeededLoadsTheExistingOneAndRecreatesThePem() throws Exception {
		// The first run makes sure a root exists, so the bytes read next are those a second run
		// must keep.
		run(true, "-gnrcin");
		byte[] keyStore = Files.readAllBytes(MAIN.resolve("rootCa.p12"));
		byte[] pem = Files.readAllBytes(MAIN.resolve("rootCaPuKey.pem"));
		Files.delete(MAIN.resolve("rootCaPuKey.pem"));
		// With the key store present, only the PEM is rebuilt, and it must equal the deleted one
		// byte for byte.
		assertTrue(run(true, "-gnrcin").contains("Root certificate has been verified"));
		assertArrayEquals(keyStore, Files.readAllBytes(MAIN.resolve("rootCa.p12")));
		assertArrayEquals(pem, Files.readAllBytes(MAIN.resolve("rootCaPuKey.pem")));
	}

	@Test
	public void exportCertificateWritesTheRootInUse() throws Exception {
		run(true, "-gnrcin");
		Path out = dir.resolve("out.pem");
		assertTrue(run(true, "-ec", out.toString()).contains("Root certificate was exported as PEM file successfully"));
		assertArrayEquals(Files.readAllBytes(MAIN.resolve("rootCaPuKey.pem")), Files.readAllBytes(out));
		// With -gnrc and -ec in one run, the export matches the newly generated PEM, so generation
		// comes before export.
		run(true, "-gnrc", "-ec", out.toString());
		assertArrayEquals(Files.readAllBytes(MAIN.resolve("rootCaPuKey.pem")), Files.readAllBytes(out));

		// A key store that can't be loaded is a failure, whether or not the PEM file is there.
		byte[] keyStore = Files.readAllBytes(MAIN.resolve("rootCa.p12"));
		try {
			Files.writeString(MAIN.resolve("rootCa.p12"), "not a key store");
			assertEquals("Failed to export root certificate as PEM file", run(true, "-ec", out.toString()).trim());
			Files.delete(MAIN.resolve("rootCaPuKey.pem"));
			assertEquals("Failed to load or generate root certificate", run(true, "-gnrcin").trim());
		}
		finally {
			// Restoring the key store and rerunning -gnrcin brings back the PEM deleted above, for
			// later tests.
			Files.write(MAIN.resolve("rootCa.p12"), keyStore);
			run(true, "-gnrcin");
		}
	}

	@Test
	public void messageCodeModePrefixesCodesAndHidesNoneLines() {
		try {
			// Port 0 lets the proxy pick a free port, which TestSupport.port reads back from the
			// message.
			String out = run(true, "-mcm", "start", "-p", "0");
			assertTrue(out.startsWith("SUCCESS:Proxy has started and is listening on port="), out);
			out = run(false, "stop", "-p", String.valueOf(TestSupport.port(out)));
			assertTrue(out.contains("SUCCESS:proxy has been stopped successfully"), out);
			// A line that carries no code is not printed in this mode.
			assertFalse(out.contains("proxy received a stop command"), out);
		}
		finally {
			Logger.setMsgCodeMode(false);
		}
	}

	@Test
	public void busyPortFailsTheStart() throws Exception {
		try(ServerSocket busy = new ServerSocket(0)) {
			String out = run(true, "-mcm", "start", "-p", String.valueOf(busy.getLocalPort()));
			assertEquals("FAILED_STARTING_PROXY_PORT_BUSY:Failed to start proxy - the port '" + busy.getLocalPort() + "' is not available",
					out.trim());
			assertFalse(TestSupport.keepAlive);
		}
		finally {
			Logger.setMsgCodeMode(false);
		}
	}

	@Test
	public void wrongStartValuesAreWrongUsage() {
		// These values lack a colon, have a non-numeric port, an empty host, a port above 65535,
		// or credentials without a colon. Each must stop at parsing, with the usage shown and no
		// proxy left running.
		for(String[] args : new String[][] { {"-cp", "nohostport"}, {"-cp", "host:port"}, {"-cp", ":80"}, 
				{"-cp", "host:70000"}, {"-cpa", "nocolon"} }) {
			String out = run(true, "start", args[0], args[1]);
			assertTrue(out.startsWith("Wrong usage: ") && out.contains("Usage: DastProxy.jar"), out);
			assertFalse(TestSupport.keepAlive);
		}
	}

	@Test
	public void stopOfAnUnknownPort() throws Exception {
		int port = TestSupport.freePort();
		assertEquals("Proxy with the port '" + port + "' doesn't exist", run(true, "stop", "-p", String.valueOf(port)).trim());
	}

	@Test
	public void validateRulesFile() throws Exception {
		Path rules = dir.resolve("rules");
		// Comment lines, indented ones too, and blank lines are skipped. The four invalid entries
		// are a target without a port, a host alone, a proxy with no target and an unknown action.
		Files.writeString(rules, "# comment\n\n*.example.com direct\n  #x proxy a:1\nx.com proxy 127.0.0.1:3128\n" +
				"x.com proxy nohostport\ny.com\nz.com proxy\nw.com bogus\n");
		// -v lists the entries, and -t prints after '=>' the one the URL matches; the portless
		// https URL is expected to match a pattern that needs a port.
		String out = run(true, "validate", "-cpf", rules.toString(), "-v", "-t", "https://www.example.com");
		assertTrue(out.startsWith("Proxy file had errors: processed 2 valid entries and 4 invalid entries"), out);
		assertTrue(out.contains("Valid entries:\n\tDIRECT on match https?://.*\\.example\\.com:\\d{1,5}\n" +
				"\tPROXY 127.0.0.1:3128 on match https?://x\\.com:\\d{1,5}\n"), out);
		assertTrue(out.contains("Invalid entries:\n\tx.com proxy nohostport\n\ty.com\n\tz.com proxy\n\tw.com bogus\n"), out);
		assertTrue(out.contains("=>\n\tDIRECT on match https?://.*\\.example\\.com:\\d{1,5}\n"), out);

		Files.writeString(rules, "x.com direct\n");
		out = run(true, "validate", "-cpf", rules.toString(), "-t", "http://y.com");
		assertTrue(out.startsWith("Proxy file is valid - 1 entries processed") && out.contains("No match has been found"), out);
		assertFalse(TestSupport.keepAlive);

		assertEquals("No proxy configuration file provided.", run(true, "validate").trim());
		assertTrue(run(true, "validate", "-cpf", dir.resolve("missing").toString()).startsWith("Wrong usage: "));
	}

	@Test
	public void rulePatterns() throws Exception {
		String[][] cases = {
			{"*.example.com", "http://a.example.com:8080", "https://a.example.com", "http://example.org"},
			{"http://*.example.com:*", "http://a.example.com:81", "http://a.example.com", "https://a.example.com"},
			{"*.example.com:8080", "https://a.example.com:8080", "http://a.example.com:8080", "http://a.example.com"},
			{"127.0.0.1:18000", "http://127.0.0.1:18000", "https://127.0.0.1:18000", "http://127.0.0.1:18001"},
			{"localhost:8080", "http://localhost:8080", "https://localhost:8080", "http://localhost:8081"},
		};
		for(String[] c : cases) {
			ConditionalChainedProxy rule = new ConditionalChainedProxy(c[0]);
			for(int i = 1; i < c.length; i++) {
				ConditionalChainedProxy.MatchType expected = i < 3 ? ConditionalChainedProxy.MatchType.Direct : ConditionalChainedProxy.MatchType.NoMatch;
				assertEquals(expected, rule.match(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, c[i])), c[0] + " " + c[i]);
			}
		}
		// A CONNECT request carries only 'host:port' with no scheme, and it must still match a
		// pattern that names the port.
		assertNotEquals(ConditionalChainedProxy.MatchType.NoMatch, 
				new ConditionalChainedProxy("*.example.com:443").match(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.CONNECT, "a.example.com:443")));
	}
}

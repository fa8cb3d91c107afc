/*
 * Runs a read, parse and invoke loop. The first pass uses the process arguments and a parser that
 * offers start. Each later pass reads one line from standard input, splits it on single spaces and
 * uses a parser without start. The loop runs again only while the last invoke returned true.
 */
package com.ibm.DastProxy;

import com.ibm.DastProxy.CommandLine.CmdParser;

import java.util.Scanner;

public class Main {

	private static final String TAG = Main.class.getSimpleName();

	public static void main(String[] args) {
		try {

			Logger.init();

			Logger.logInfo(TAG, "Dast Proxy has started");

			Scanner scanner = new Scanner(System.in);
			boolean keepCmdAlive = false;
			boolean firstTime = true;
			while(firstTime || keepCmdAlive) {

				// A new parser on each pass gives fresh option fields, so values from the previous
				// line never carry over.
				CmdParser cmdParser = new CmdParser(firstTime);

				// A failed parse leaves keepCmdAlive as it was, so after the first pass bad input
				// just prompts again, while on the first pass it ends the loop.
				if(cmdParser.parseArgs(args)) {
					keepCmdAlive = cmdParser.invoke();
				}

				System.out.println();
				
				firstTime = false;
				if(keepCmdAlive)
					args = scanner.nextLine().split(" ");
			}

			scanner.close();

		} 
		catch(Exception e) {
			Logger.logError(TAG, "Exception occurred", e);
			Logger.cmdPrint(MessageCodeEnum.FAILED, "A critical error has occurred");
		}

		Logger.logInfo(TAG, "Dast Proxy main loop has ended");

		// Ends the process even if proxy threads are still running, with status 0 even after a
		// critical error.
		System.exit(0);
	}

	private static void proxyExample() {

		String harFilePath = "D:/zzHarFile.har";
		String dastConfigFilePath = "D:/zzDastConfigFile.dast.config";

		RootCertificate rootCertificate = Utils.loadOrGenerateSelfSignedRootCertificate(false);
		ICertUtils certUtils = new BrowserMobCertUtils();
		certUtils.exportCertificateToPemFile(rootCertificate.getCertificate(), "D:/zzzzz.pem");
		BrowserMobDastProxy proxy = new BrowserMobDastProxy();
		proxy.setPort(37_000);

		proxy.setRootCertificate(rootCertificate);

		proxy.start();

		Scanner sc = new Scanner(System.in);

		System.out.println("Enter '3' in order to stop the proxy");

		while(sc.nextInt() != 3) {}

		sc.close();

		proxy.stop();

		proxy.writeRecordedTrafficToHarFile(harFilePath);

		proxy.writeDastConfigFile(dastConfigFilePath);

	}

}

/*
 * Static helpers shared by the commands: a cached certificate helper and jar folder, path
 * building, a timestamp, loading or generating the root certificate, and packing files into a
 * dast.config zip. The keystore and its PEM copy live in the main folder, which is the jar's
 * folder, so every command resolves the same files.
 */
package com.ibm.DastProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Utils {
	private static final String TAG = Utils.class.getSimpleName();

	private static ICertUtils certUtils = null;
	private static String mainPath = null;

	/**
	 * Created on first use and reused by every later call.
	 */
	public static ICertUtils GetCertUtils() {
		if(certUtils == null)
			certUtils = new BrowserMobCertUtils();

		return certUtils;
	}

	public static String combinePath(String path1, String path2) {
		return new File(path1, path2).getPath();
	}

	public static String getMainFolder() {

		if(mainPath == null) {
			URL url = Utils.class.getProtectionDomain().getCodeSource().getLocation();
			try {
				// The code source URL is percent-decoded, so a jar at
				// /opt/dast%20proxy/DastProxy.jar gives the folder /opt/dast proxy; any failure
				// falls back to the working directory.
				String jarPath = URLDecoder.decode(url.getFile(), "UTF-8");
				mainPath = new File(jarPath).getParentFile().getPath();
			} 
			catch (Exception e) {
				mainPath = System.getProperty("user.dir");
			}
		}

		return mainPath;
	}

	public static String getTempFolder() {
		String tempFolder = Utils.combinePath(Utils.getMainFolder(), "Temp");
		// mkdir creates only the last level and does nothing if Temp already exists; its result is
		// not checked.
		new File(tempFolder).mkdir();

		return tempFolder;
	}

	public static String getDateAndTime() {
		Date now = new Date();
		// Gives an eight-digit date, an underscore and six digits of 24-hour time, which sort in
		// time order.
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(now);
	}

	/**
	 * True, or a missing keystore, makes a new root that is saved with a PEM copy. Otherwise the
	 * keystore is loaded and the PEM file is recreated if it is missing. Returns null if
	 * generation, saving or loading fails.
	 */
	public static RootCertificate loadOrGenerateSelfSignedRootCertificate(boolean generateNewRootCertificate) {

		ICertUtils certUtils = Utils.GetCertUtils();

		String rootCaPath = Utils.combinePath(Utils.getMainFolder(), "rootCa.p12");
		String rootCaPemCertPath = Utils.combinePath(Utils.getMainFolder(), "rootCaPuKey.pem");
		String rootCaPw = "DastProxy";

		RootCertificate rootCertificate = null;
		// success changes only in the generation branch, so in the load branch a null result from
		// loading is returned as is.
		boolean success = true;

		if(generateNewRootCertificate || !new File(rootCaPath).exists()) {
			rootCertificate = certUtils.generateSelfSignedRootCertificate();
			if(rootCertificate != null) {
				success = certUtils.saveRootCertificateToKeyStoreFile(rootCertificate, rootCaPw, rootCaPath);

				// The export result is not checked, so a failed PEM export does not change the
				// return value.
				certUtils.exportCertificateToPemFile(rootCertificate.getCertificate(), rootCaPemCertPath);
			}
		}
		else {
			// load root certificate
			rootCertificate = certUtils.loadRootCertificateFromKeyStoreFile(rootCaPw, rootCaPath);

			if(rootCertificate != null && !new File(rootCaPemCertPath).exists()) {
				certUtils.exportCertificateToPemFile(rootCertificate.getCertificate(), rootCaPemCertPath);
			}
		}

		if(success)
			return rootCertificate;
		else
			return null;
	}

	public static boolean createDastConfigFile(String dastConfigOutPath, List<String> filesPathList) {
		try (FileOutputStream fileOutStream = new FileOutputStream(dastConfigOutPath);
				ZipOutputStream zipOutStream = new ZipOutputStream(fileOutStream)) {

			// Each file is stored under its base name, so two paths with the same file name raise
			// a duplicate-entry ZipException and the method returns false; an empty list also
			// fails, because closing a zip with no entries throws.
			for(String filePath : filesPathList) {
				addFileToZip(zipOutStream, filePath);
			}

			// The zip stream is closed first so its directory is written before the file closes; on
			// an exception both are closed on leaving the block.
			zipOutStream.close();
			fileOutStream.close();

			return new File(dastConfigOutPath).exists();
		} 
		catch (Exception e) {
			Logger.logError(TAG, String.format("Failed to create dast.config file '%1$s'", dastConfigOutPath), e);
			return false;
		}
	}

	public static void addFileToZip(ZipOutputStream zipOutStream, String filePath) throws IOException {

		byte[] buffer = new byte[2048];

		ZipEntry zipEntry = new ZipEntry(new File(filePath).getName());
		zipOutStream.putNextEntry(zipEntry);

		FileInputStream fileInStream = new FileInputStream(filePath);

		int length;
		// read returns -1 at the end, which ends the loop; a 5000-byte file is copied as 2048,
		// 2048 and 904 bytes.
		while ((length = fileInStream.read(buffer)) > 0) {
			zipOutStream.write(buffer, 0, length);
		}
		fileInStream.close();
		zipOutStream.closeEntry();
	}
}

/*
 * Holds the global options that JCommander fills before any subcommand runs, and acts on them:
 * message-code output, root certificate generation and PEM export. CmdParser reads the help flag
 * itself and skips execute when it is set. execute turns on message codes first so that every
 * later print carries them, then generates a certificate, then exports one, reusing the
 * certificate just generated when there is one. It always returns NO_CHANGE, leaving the state to
 * the subcommand.
 */
package com.ibm.DastProxy.CommandLine.Commands;

import com.beust.jcommander.Parameter;
import com.ibm.DastProxy.CommandLine.CmdStateEnum;
import com.ibm.DastProxy.Logger;
import com.ibm.DastProxy.MessageCodeEnum;
import com.ibm.DastProxy.RootCertificate;
import com.ibm.DastProxy.Utils;

import org.apache.commons.lang3.StringUtils;

public class MainCommand extends AbstractCommand {

	private static final String TAG = MainCommand.class.getSimpleName();

	@Parameter(names = {"-help", "-h"}, help = true)
	public Boolean help = false;

	@Parameter(names = {"-generateNewRootCertificate", "-gnrc"}, 
			description = "Generates a new self-signed root certificate")
	public boolean generateNewRootCertificate = false;

	@Parameter(names = {"-generateRootCertificateIfNeeded", "-gnrcin"}, 
			description = "Generates a new self-signed root certificate only if none exists")
	public boolean generateRootCertificateIfNeeded = false;
	
	@Parameter(names = {"-exportCertificate", "-ec"}, 
			description = "<output_path> - Exports the self-signed root certificate as a PEM file")
	public String exportCertificatePath = null;

	/**
	 * Hidden keeps this option out of the usage text, but it still parses.
	 */
	@Parameter(names = { "-messageCodeMode", "-mcm"}, 
			description = "Output to command line will be include message codes",
			hidden = true)
	public boolean messageCodeMode = false;

	private RootCertificate rootCertificate = null;

	public MainCommand() {
		// The empty name is never looked up, since CmdParser passes this object to JCommander's
		// constructor as the main object instead of registering it as a named command.
		super("");
	}

	@Override
	public CmdStateEnum execute(CmdStateEnum initialState) {
		super.execute(initialState);
		
		Logger.logInfo(TAG, "executing Main command");

		if(messageCodeMode)
			Logger.setMsgCodeMode(true);

		// Forcing a new certificate wins when both generation flags are set.
		if(generateNewRootCertificate) {
			generateNewRootCertificate();
		}
		else if (generateRootCertificateIfNeeded) {
			generateRootCertificateIfNeeded();
		}

		if(!StringUtils.isEmpty(exportCertificatePath)) {
			exportRootCertificate();
		}

		return CmdStateEnum.NO_CHANGE;
	}

	private void generateNewRootCertificate() {

		rootCertificate = Utils.loadOrGenerateSelfSignedRootCertificate(true);

		if(rootCertificate != null)
			Logger.cmdPrint(MessageCodeEnum.SUCCESS, "Root certificate was generated successfully");
		else
			Logger.cmdPrint(MessageCodeEnum.FAILED, "Failed to generate root certificate");
	}

	private void generateRootCertificateIfNeeded() {
		
		rootCertificate = Utils.loadOrGenerateSelfSignedRootCertificate(false);

		if(rootCertificate != null)
			Logger.cmdPrint(MessageCodeEnum.SUCCESS, "Root certificate has been verified");
		else
			Logger.cmdPrint(MessageCodeEnum.FAILED, "Failed to load or generate root certificate");
	}
	
	private void exportRootCertificate() {

		// If nothing was generated earlier in this run, the existing keystore is loaded, or a new
		// root is created when none is stored.
		if(rootCertificate == null)
			rootCertificate = Utils.loadOrGenerateSelfSignedRootCertificate(false);

		if(rootCertificate != null && Utils.GetCertUtils().exportCertificateToPemFile(rootCertificate.getCertificate(), exportCertificatePath))
			Logger.cmdPrint(MessageCodeEnum.SUCCESS, "Root certificate was exported as PEM file successfully");
		else
			Logger.cmdPrint(MessageCodeEnum.FAILED, "Failed to export root certificate as PEM file");
	}
}

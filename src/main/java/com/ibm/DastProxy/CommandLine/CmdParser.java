/*
 * Parses one set of command-line words with JCommander and runs what they select. The constructor
 * registers the global options object and the named subcommands. parseArgs must succeed before
 * invoke is called. invoke runs the global options first and then at most one matching subcommand,
 * and its boolean result says whether the caller should keep reading further commands.
 */
package com.ibm.DastProxy.CommandLine;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.ibm.DastProxy.CommandLine.Commands.MainCommand;
import com.ibm.DastProxy.CommandLine.Commands.StartCommand;
import com.ibm.DastProxy.CommandLine.Commands.StopCommand;
import com.ibm.DastProxy.CommandLine.Commands.ValidateProxyFileCommand;
import com.ibm.DastProxy.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CmdParser {

	private static final String TAG = CmdParser.class.getSimpleName();

	private final String PROGRAM_NAME = "DastProxy.jar";

	public JCommander jCommander;
	private MainCommand mainCmd;
	private List<ICommand> commands;
	private CmdStateEnum cmdInitialState;

	/**
	 * True registers start and sets the fallback state to EXIT; false leaves out start and falls
	 * back to KEEP_ALIVE, so a later pass that runs no state-changing command keeps the loop
	 * going.
	 */
	public CmdParser(boolean addStartCommand) {
		if(addStartCommand)
			cmdInitialState = CmdStateEnum.EXIT;
		else
			cmdInitialState = CmdStateEnum.KEEP_ALIVE;

		mainCmd = new MainCommand();
		jCommander = new JCommander(mainCmd);
		jCommander.setProgramName(PROGRAM_NAME);
		commands = new ArrayList<ICommand>();

		if(addStartCommand) 
			commands.add(new StartCommand());

		commands.add(new StopCommand());
		commands.add(new ValidateProxyFileCommand());

		for(ICommand command : commands) {
			jCommander.addCommand(command.getCommandName(), command);
		}
	}

	public boolean parseArgs(String[] args) {

		StringBuilder argsStr = new StringBuilder();
		for(String arg : args)
			argsStr.append(arg + " ");

		Logger.logInfo(TAG, String.format("Parsing the following args: '%1$s'", argsStr));

		// Zero words, or the single empty word that splitting an empty input line gives, prints
		// usage and reports failure without calling JCommander.
		if(args.length == 0 || (args.length == 1 && StringUtils.isEmpty(args[0]))) {
			printUsage();
			Logger.logInfo(TAG, "Usage has been printed");
			return false;
		}

		try {
			jCommander.parse(args);
			return true;
		}
		catch (ParameterException e) {
			System.out.println("Wrong usage: " + e.getMessage());
			printUsage();
		}
		catch (Exception e) {
			Logger.logError(TAG, "failed to parse args", e);
			System.out.println("Wrong usage: ");
			printUsage();
		}

		return false;		 
	}

	public boolean invoke() {

		CmdStateEnum cmdStateReturnValue = cmdInitialState;
		
		// Help is checked before the global options run, so -h together with -gnrc only prints
		// usage.
		if(mainCmd.help) {
			printUsage();
			return cmdStateReturnValue.shouldCmdBeAlive;
		}

		mainCmd.execute(cmdInitialState);

		for(ICommand command : commands) {
			// getParsedCommand is null when no subcommand was given, and then only the global
			// options run; names are compared ignoring case, and the first match ends the loop.
			if(jCommander.getParsedCommand() != null && 
					jCommander.getParsedCommand().equalsIgnoreCase(command.getCommandName())) {
				CmdStateEnum cmdState = command.execute(cmdInitialState);
				
				// NO_CHANGE keeps the fallback: on the first pass a start that returns KEEP_ALIVE
				// yields true, while a command that returns NO_CHANGE yields EXIT's false.
				if(cmdState != CmdStateEnum.NO_CHANGE)
					cmdStateReturnValue = cmdState;
				
				break;
			}
		}
		
		return cmdStateReturnValue.shouldCmdBeAlive;
	}

	public void printUsage() {
		System.out.println();
		jCommander.usage();
	}
}

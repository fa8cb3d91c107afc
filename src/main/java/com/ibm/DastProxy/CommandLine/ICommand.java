/*
 * Contract for a named command that runs and reports the resulting state.
 */
package com.ibm.DastProxy.CommandLine;

public interface ICommand {
	CmdStateEnum execute(CmdStateEnum initialState);
	String getCommandName();
}

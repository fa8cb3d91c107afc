/*
 * Default command behaviour: it stores the state passed to execute for getInitialState and returns
 * NO_CHANGE, so subclasses call super.execute first and then decide their own result.
 */
package com.ibm.DastProxy.CommandLine.Commands;

import com.ibm.DastProxy.CommandLine.CmdStateEnum;
import com.ibm.DastProxy.CommandLine.ICommand;

public abstract class AbstractCommand implements ICommand {

	private String command = "CommandName";
	private CmdStateEnum initialState;

	public AbstractCommand(String command) {
		this.command = command;
	}

	@Override
	public CmdStateEnum execute(CmdStateEnum initialState) {
		this.initialState = initialState;
		return CmdStateEnum.NO_CHANGE;
	}

	@Override
	public String getCommandName() {
		return command;
	}
	
	public CmdStateEnum getInitialState() {
		return initialState;
	}

}

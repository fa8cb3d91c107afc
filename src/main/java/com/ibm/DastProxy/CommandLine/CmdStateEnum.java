/*
 * States a command can report; only KEEP_ALIVE asks for further input.
 */
package com.ibm.DastProxy.CommandLine;

public enum CmdStateEnum {
	NO_CHANGE(false),
	EXIT(false),
	KEEP_ALIVE(true);
	
	public boolean shouldCmdBeAlive = false;
	
	private CmdStateEnum(boolean shouldCmdBeAlive) {
		this.shouldCmdBeAlive = shouldCmdBeAlive;
	}
}

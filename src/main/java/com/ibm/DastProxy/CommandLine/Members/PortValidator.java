/*
 * Checks port options for JCommander: validate accepts any text that parses as an int, while the
 * int overload enforces the range 0 to 65535.
 */
package com.ibm.DastProxy.CommandLine.Members;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

public class PortValidator implements IParameterValidator {
@Override
public void validate(String name,String value) throws ParameterException {
	ValidatePort(value);
}
/**
 * Rejects negative values and values above 65535, such as 70000, with a ParameterException.
 */
public static void ValidatePort(int value) {
	if(value < 0) {
		throw new ParameterException(String.format("Port should be positive (found '%1$s')",value));
	}
	if(value > 65535) {
		throw new ParameterException(String.format("Port can't be greater then 65535 (found '%1$s')",value));
	}
}
public static void ValidatePort(String value) {
	try {
		Integer.parseInt(value);
	}
	catch(Exception e) {
		throw new ParameterException(String.format("Port must be a number (found '%1$s')",value));
	}
}
}

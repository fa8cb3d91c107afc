/*
 * Splits a JCommander option value into a user name and a password at its first ':', so the
 * password may itself hold colons: 'alice:a:b' gives user 'alice' and password 'a:b', and
 * getFullString rebuilds exactly the input.
 */
package com.ibm.DastProxy.CommandLine.Members;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.ParameterException;

/**
 * A "user:password" value. The first ':' splits the user name from the password.
 */
public class UserNameAndPassword implements IParameterValidator, IStringConverter<UserNameAndPassword> {

	private String userName = null;
	private String password = null;

	@Override
	public void validate(String name, String value) throws ParameterException {
		// Only a missing ':' is rejected; an empty user name or password, as in ':pw' or 'user:',
		// passes.
		if(value.indexOf(":") < 0) {
			throw new ParameterException(String.format("Expected <user_name:password> (found '%1$s')", value));
		}
	}

	@Override
	public UserNameAndPassword convert(String value) {
		UserNameAndPassword userNameAndPassword = new UserNameAndPassword();
		int colonIndex = value.indexOf(":");
		userNameAndPassword.userName = value.substring(0, colonIndex);
		userNameAndPassword.password = value.substring(colonIndex + 1);
		return userNameAndPassword;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getFullString() {
		return userName + ":" + password;
	}
}

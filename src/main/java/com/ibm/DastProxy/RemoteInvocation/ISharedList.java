/*
 * A string list loaded from shared storage, written back and released by closeList.
 */
package com.ibm.DastProxy.RemoteInvocation;

import java.util.List;

public interface ISharedList {

	public List<String> getList();
	public boolean closeList();
}

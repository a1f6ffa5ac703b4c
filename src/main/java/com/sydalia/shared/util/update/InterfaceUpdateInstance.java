/*
 * Read-only view of an instance used by update code: its ids on the main and on the proxy, its
 * name, server, technology and nested minor instances, with each getter able to throw
 * PssInternalException.
 */
package com.sydalia.shared.util.update;

import com.sydalia.shared.exception.PssInternalException;

import java.util.List;

public interface InterfaceUpdateInstance
{
	int getInstanceIdOnMain() throws PssInternalException;

	int getInstanceIdOnProxy() throws PssInternalException;

	String getInstanceName() throws PssInternalException;

	String getInstanceServerName() throws PssInternalException;

	String getInstanceTechnology() throws PssInternalException;

	List<? extends InterfaceUpdateInstance> getMinorInstances() throws PssInternalException;
}

package com.sydalia.shared.util.thin;

import com.sydalia.shared.exception.PssInternalException;

/**
 * Which monitored instances the thin client may send data for, by their id in the proxy.
 */
public interface InterfaceThinAvailableInstances
{
	public void prepare() throws PssInternalException;

	public boolean isFound(int instanceIdInProxy) throws PssInternalException;

	public long getLastDataTime(int instanceIdInProxy) throws PssInternalException;

	public boolean isSslAvailable(int instanceIdInProxy) throws PssInternalException;

	public boolean isAnyConsumerUp() throws PssInternalException;
}

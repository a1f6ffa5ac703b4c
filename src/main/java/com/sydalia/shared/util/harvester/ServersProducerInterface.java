package com.sydalia.shared.util.harvester;

import com.sydalia.shared.exception.PssInternalException;

import java.util.List;

/**
 * Supplies one file transfer process (Harvester) with its settings and with the servers to
 * collect files from.
 */
public interface ServersProducerInterface {
	public String getHarvesterI3RegistryPath();

	/**
	 * The process's unique id; also the name of its wake-up message.
	 */
	public String getCommMsg();

	public String getCashingPath();

	/**
	 * One entry per server and source folder. Failing here makes the harvester use its cached list.
	 */
	public List<ServerProperties> getServersProperties() throws PssInternalException;

	public boolean stopHarvestingFromServers() throws PssInternalException;
}

package com.sydalia.autodiscovery.servers;

import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This provides convenient access to server information for tasks like:
 * - register the local server and its listener installation with the topology
 */
public class AdServers {
	
	/**
	 * @throws PssInternalException
	 */
	public static void reportLocalServer() throws PssInternalException 
	{
		// The local server is whatever DbServer the site configuration reports as local.
		DbServer dbServer = (new SiteConfigParms()).getLocalDbServer();
		reportListenerServer(dbServer);
	}
	
	/**
	 * @param dbServer
	 * @throws PssInternalException
	 */
	public static void reportListenerServer(DbServer dbServer) throws PssInternalException 
	{
		// All values go to the topology as strings; for example, bits 64 is sent as "64", and the
		// OS version as its raw text.
		Topology.getInstance().i3ListenerInstalled(dbServer.getId(), dbServer.getName(),
												   dbServer.getPort(), dbServer.getOsFlavor().toString(),
                                                   dbServer.getOsType().toString(), dbServer.getOsVersion().getRaw(),
                                                   Integer.toString(dbServer.getBits()));
	}

}

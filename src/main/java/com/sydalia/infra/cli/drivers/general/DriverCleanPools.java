/*
 * Removes JDBC pool entries from each proxy's registry when their database instance no longer
 * exists. For each proxy, the pools subtree is read and written to a backup file before anything
 * is deleted. Each child pool is then checked. The instance name comes from the pool name with its
 * "-host" suffix removed. The pool is deleted when the server or the instance cannot be loaded.
 * After all proxies are done, one RegistrySync pushes the changes.
 */
package com.sydalia.infra.cli.drivers.general;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.Collection;

import org.jdom.Element;

/**
 * Driver used to clean non existing database pools from the registry
 */
public class DriverCleanPools extends DriverRunThroughMainLocally
{
	@Override
	protected void doWorkOnMainJvm() throws PssInternalException
	{
		Collection<DbProxy> proxies = DbProxies.loadAll(true);
		for (DbProxy proxy : proxies)
		{
			updatePools(proxy);
		}
		// The sync runs once, after every proxy has been scanned, not once per proxy.
		new RegistrySync().sync();
	}

	/*
	 * update pools
	 */
	private void updatePools(DbProxy proxy) throws PssInternalException
	{
		// The path is built from the proxy id. For proxy 7 it reads
		// "/main/registry_proxies/proxy7/registry/connection-pools/jdbc/pools/".
		Element pools = QuickRegistry.getTree("/main/registry_proxies/proxy" + proxy.getId() + "/registry/connection-pools/jdbc/pools/");
		// There is one backup file per proxy, named pools_backup_proxy_<id>, and it is written
		// before scanPools can delete anything.
		new XmlPrinter(pools).print(getOutputFile("pools_backup_proxy_" + proxy.getId()));
		scanPools(pools, proxy);
	}

	/*
	 * scan pools
	 */
	private void scanPools(Element pools, DbProxy proxy) throws PssInternalException
	{
		for (Element pool : XMLUtility.getChildren(pools))
		{
			handlePool(pool, proxy);
		}
	}

	/*
	 * handle a single pool
	 */
	private void handlePool(Element pool, DbProxy proxy) throws PssInternalException
	{
		String name = pool.getName();
		String serverName = pool.getChildText("host");
		// For a pool named "PROD-db01" with host "db01", lastIndexOf("-db01") gives 4, so the
		// instance is "PROD". A pool whose name does not contain "-" plus its host is left alone.
		int pos = name.lastIndexOf("-" + serverName);
		if (pos == -1)
		{
			return;
		}
		String instanceName = name.substring(0, pos);
		String type = pool.getChildText("type");
		checkInstance(serverName, instanceName, type, proxy);
	}

	/*
	 * in case we fail to locate the instance, remove the pool
	 */
	private void checkInstance(String serverName, String instanceName, String type, DbProxy proxy) throws PssInternalException
	{
		if (isInstanceExist(serverName, instanceName, type, proxy))
		{
			return;
		}
		// The name to delete is rebuilt as instance, dash, server, using the same pieces taken
		// from the pool.
		removePool(instanceName + "-" + serverName, proxy);
	}

	/*
	 * check that the instance is in the environment
	 */
	private boolean isInstanceExist(String serverName, String instanceName, String type, DbProxy proxy) throws PssInternalException
	{
		// If no server with that name exists under this proxy, the pool counts as orphaned, and no
		// instance lookup is done.
		DbServer dbServer = DbServer.loadByProxyAndName(proxy, serverName, true, false);
		if (dbServer == null)
		{
			// we cant find the server, so instance can't exist
			return false;
		}
		TechnologyCode technology = getTechnologyFromType(type);
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, technology, instanceName, true, false);
		if (dbInstance == null)
		{
			return false;
		}
		return true;
	}

	/*
	 * return the technology for the pool type
	 */
	private TechnologyCode getTechnologyFromType(String type)
	{
		// Only "udb", in any letter case, maps to DB2. Every other type value maps to Oracle.
		if (type.equalsIgnoreCase("udb"))
		{
			return RegisteredProductDb2.TECHNOLOGY_DB2;
		}
		else
		{
			return RegisteredProductOracle.TECHNOLOGY_ORACLE;
		}
	}

	/*
	 * remove a pool based on the proxy and the pool name
	 */
	private void removePool(String poolName, DbProxy dbProxy) throws PssInternalException
	{
		CliLogger.infoToScreen("removing pool: " + poolName);
		// The delete path has no proxy prefix. The dbProxy argument chooses which proxy's registry
		// is changed.
		QuickRegistry.delete("/registry/connection-pools/jdbc/pools/" + poolName, false, dbProxy);
	}
}

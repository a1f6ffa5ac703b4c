/*
 * Loads lists of installations from the database through named queries in one XML query file, and
 * narrows or summarizes lists that are already loaded. Each static loader fills a Parameters set,
 * which always includes the monitored flag, builds an I3DbResultSetQuery and hands it to the
 * shared row loop, which turns every row into a DbInstallation. Overloads that take database
 * objects only pull out their codes and call the code-based loader. The filter and server methods
 * work in memory on an existing list and return a new list, leaving the original untouched.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A LinkedList of installations, so callers can iterate over the result or add to it directly; the
 * order follows the rows in the order the query returns them.
 */
public class DbInstallations extends LinkedList<DbInstallation>
{
	/**
	 * Query file name shared by every loader here; each query name below is passed together with
	 * this file name.
	 */
	private static final String QUERIES_FILE = "in_db_installations.xml";	


	/**
	 * Drains the query one row at a time until getNext returns null, building one DbInstallation
	 * per row with an empty prefix; an empty result yields an empty list, not null.
	 */
	private static DbInstallations loadByQuery(I3DbResultSetQuery query) throws PssInternalException
	{
		try
		{
			DbInstallations installations = new DbInstallations();
			HashMap<String, String> row;
			while ((row = query.getNext()) != null)
			{
				DbInstallation installation = new DbInstallation(row, "");
				installations.add(installation);
			}
			return installations;
		}
		finally
		{
			// Runs on success and on failure, so the query is freed even when building an
			// installation throws.
			query.free();
		}
	}
	
    public static DbInstallations loadAll(boolean includeUnmonitored) throws PssInternalException
    {
		Parameters queryParameters = new Parameters();
		// The flag is inverted: includeUnmonitored = true sends the indication for false, and
		// false sends the indication for true; every loader below sets it the same way.
		queryParameters.setParameter("INSTALLATION_MONITORED", DbField.toIndication(!(includeUnmonitored)));
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetAllInstallations", QUERIES_FILE, queryParameters, null);
		return DbInstallations.loadByQuery(query);
    }
    
	/**
	 * Resolves the code to a DbProduct first, with true as the second argument, then filters in
	 * memory; this list must already hold the installations to search.
	 */
	public DbInstallations filterByProduct(ProductCode productCode) throws PssInternalException
	{
		DbProduct dbProduct = DbProduct.loadByCode(productCode, true);
		return filterByProduct(dbProduct);
	}
	
    /**
     * Keeps the installations whose product equals the given one, in their current order; if
     * nothing matches, the result is an empty list.
     */
    public DbInstallations filterByProduct(DbProduct product) throws PssInternalException
    {
    	DbInstallations filtered = new DbInstallations();
    	for (DbInstallation installation : this)
    	{
    		if (installation.getProduct().equals(product))
    		{
    			filtered.add(installation);
    		}
    	}
    	
    	return filtered;
    }
    
	/**
	 * Resolves the installation code to its type object, with true as the second argument, before
	 * filtering this list in memory.
	 */
	public DbInstallations filterByInstallationType(InstallationCode installationCode) throws PssInternalException
	{
		DbInstallationType type = DbInstallationType.loadByCode(installationCode, true);
		return filterByInstallationType(type);
	}
    
    /**
     * Same in-memory filter as by product, matching each installation's type with equals.
     */
    public DbInstallations filterByInstallationType(DbInstallationType type) throws PssInternalException
    {
    	DbInstallations filtered = new DbInstallations();
    	for (DbInstallation installation : this)
    	{
    		if (installation.getType().equals(type))
    		{
    			filtered.add(installation);
    		}
    	}
    	
    	return filtered;
    }
    
	/**
	 * Installations on one server, selected by the server's id; the monitored flag works as in
	 * loadAll.
	 */
	public static DbInstallations loadByServer(DbServer server, boolean includeUnmonitored) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("SERVER_ID", server.getId());
		queryParameters.setParameter("INSTALLATION_MONITORED", DbField.toIndication(!(includeUnmonitored)));
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetInstallationsByServer", QUERIES_FILE, queryParameters, null);
		return DbInstallations.loadByQuery(query);
	}

	/**
	 * Installations linked to the instances of the environment.
	 */
	public static DbInstallations loadByEnvironment(DbEnvironment dbEnvironment, boolean includeUnmonitored) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("ENVIRONMENT_ID", dbEnvironment.getId());
		queryParameters.setParameter("INSTALLATION_MONITORED", DbField.toIndication(!(includeUnmonitored)));
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetInstallationsByEnvironment", QUERIES_FILE, queryParameters, null);
		return DbInstallations.loadByQuery(query);
	}

	/**
	 * Global here means that no proxy or server restriction is sent: only the product code and the
	 * monitored flag go to the query.
	 */
	public static DbInstallations loadByProductGlobal(ProductCode productCode, boolean includeUnmonitored) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("INSTALLATION_PRODUCT_CODE", productCode);
		queryParameters.setParameter("INSTALLATION_MONITORED", DbField.toIndication(!(includeUnmonitored)));
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetInstallationsByProduct", QUERIES_FILE, queryParameters, null);
		return DbInstallations.loadByQuery(query);
	}
	
	/**
	 * Sends the product code and the proxy id in one query, so no in-memory filtering is needed
	 * afterwards.
	 */
	public static DbInstallations loadByProxyAndProduct(DbProxy dbProxy, ProductCode productCode, boolean includeUnmonitored) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("INSTALLATION_PRODUCT_CODE", productCode);
		queryParameters.setParameter("PROXY_ID", dbProxy.getId());
		queryParameters.setParameter("INSTALLATION_MONITORED", DbField.toIndication(!(includeUnmonitored)));
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetInstallationsByProxyAndProduct", QUERIES_FILE, queryParameters, null);
		return DbInstallations.loadByQuery(query);
	}

	public static DbInstallations loadByProxy(DbProxy dbProxy, boolean includeUnmonitored) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("PROXY_ID", dbProxy.getId());
		queryParameters.setParameter("INSTALLATION_MONITORED", DbField.toIndication(!(includeUnmonitored)));
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetInstallationsByProxy", QUERIES_FILE, queryParameters, null);
		return DbInstallations.loadByQuery(query);
	}
	
	/**
	 * Type counterpart of loadByProductGlobal: only the installation type code and the monitored
	 * flag go to the query.
	 */
	public static DbInstallations loadByTypeGlobal(InstallationCode installationCode, boolean includeUnmonitored) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("INSTALLATION_TYPE_CODE", installationCode);
		queryParameters.setParameter("INSTALLATION_MONITORED", DbField.toIndication(!(includeUnmonitored)));
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetInstallationsByType", QUERIES_FILE, queryParameters, null);
		return DbInstallations.loadByQuery(query);
	}
	
	public static DbInstallations loadByProxyAndType(DbProxy dbProxy, InstallationCode installationCode, boolean includeUnmonitored) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("INSTALLATION_TYPE_CODE", installationCode);
		queryParameters.setParameter("PROXY_ID", dbProxy.getId());
		queryParameters.setParameter("INSTALLATION_MONITORED", DbField.toIndication(!(includeUnmonitored)));
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetInstallationsByProxyAndType", QUERIES_FILE, queryParameters, null);
		return DbInstallations.loadByQuery(query);
	}
	
	/**
	 * Sends both codes together; the component installation type overload below reduces to this
	 * call.
	 */
	public static DbInstallations loadByProductAndTypeGlobal(ProductCode productCode, InstallationCode installationCode, boolean includeUnmonitored) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("INSTALLATION_PRODUCT_CODE", productCode);
		queryParameters.setParameter("INSTALLATION_TYPE_CODE", installationCode);
		queryParameters.setParameter("INSTALLATION_MONITORED", DbField.toIndication(!(includeUnmonitored)));
		I3DbResultSetQuery query = new I3DbResultSetQuery("GetInstallationsByProductAndType", QUERIES_FILE, queryParameters, null);
		return DbInstallations.loadByQuery(query);
	}
	
    /**
     * This and the object-based overloads that follow only extract codes through
     * getInstallationCode or getProductCode and delegate, so they share the code-based queries and
     * their flag handling.
     */
    public static DbInstallations loadByProxyAndType(DbProxy dbProxy, DbInstallationType installationType, boolean includeUnmonitored) throws PssInternalException
    {
    	return loadByProxyAndType(dbProxy, installationType.getInstallationCode(), includeUnmonitored);
    }
    public static DbInstallations loadByTypeGlobal(DbInstallationType installationType, boolean includeUnmonitored) throws PssInternalException
    {
    	return loadByTypeGlobal(installationType.getInstallationCode(), includeUnmonitored);
    }
    public static DbInstallations loadByProxyAndProduct(DbProxy dbProxy, DbProduct product, boolean includeUnmonitored) throws PssInternalException
    {
    	return loadByProxyAndProduct(dbProxy, product.getProductCode(), includeUnmonitored);
    }
    /**
     * A component installation type supplies both a product code and an installation code, so it
     * maps directly onto the product-and-type query.
     */
    public static DbInstallations loadByComponentInstallationTypeGlobal(ComponentInstallationType componentInstallationType, boolean includeUnmonitored) throws PssInternalException
    {
    	return loadByProductAndTypeGlobal(componentInstallationType.getProductCode(), componentInstallationType.getInstallationCode(), includeUnmonitored);
    }
    public static DbInstallations loadByProductAndTypeGlobal(DbProduct product, DbInstallationType installationType, boolean includeUnmonitored) throws PssInternalException
    {
    	return loadByProductAndTypeGlobal(product.getProductCode(), installationType.getInstallationCode(), includeUnmonitored);
    }
    public static DbInstallations loadByProductGlobal(DbProduct product, boolean includeUnmonitored) throws PssInternalException
    {
    	return loadByProductGlobal(product.getProductCode(), includeUnmonitored);
    }
    /**
     * Collects each installation's server through addIfNotExists, so whether several installations
     * on one server add it once depends on that method's check; an empty list gives an empty
     * DbServers.
     */
    public DbServers getServers() throws PssInternalException
    {
		DbServers dbServers = new DbServers();
		for (DbInstallation dbInstallation : this)
		{
			dbServers.addIfNotExists(dbInstallation.getServer());
		}
		return dbServers;
    }
}

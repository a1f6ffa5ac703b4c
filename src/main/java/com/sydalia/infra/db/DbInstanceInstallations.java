/*
 * Holds links between instances and installations as a list, fills it from the database through
 * one private row loop, and narrows it in memory. Each static loader builds a query and hands it
 * to loadByQuery. That method turns each row into a DbInstanceInstallation built from new
 * DbInstance and DbInstallation objects, and drops rows whose instance or installation is
 * unmonitored unless the caller keeps them. The filter methods return new lists and leave this one
 * as it is. The code-based overloads first turn the code into a database object, then delegate to
 * the object-based overload.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.Iterator;
import java.util.LinkedList;

public class DbInstanceInstallations extends LinkedList<DbInstanceInstallation>
{
	private static final String QUERIES_FILE = "in_db_instance_installations.xml";

	/**
	 * Skips the add when contains reports an equal element, so the outcome rests on how
	 * DbInstanceInstallation defines equality; each check scans the whole list.
	 */
	public void addIfNotExists(DbInstanceInstallation dbInstanceInstallation)
	{
		if(contains(dbInstanceInstallation))
			return;
		
		super.add(dbInstanceInstallation);
	}
	
	/**
	 * Collects the instance of each link in list order, and getInstance calls load on each link
	 * first; an instance shared by several links appears once per link.
	 */
	public DbInstances getInstances() throws PssInternalException
	{
		DbInstances dbInstances = new DbInstances();
		
		Iterator<DbInstanceInstallation> it = iterator();
		while(it.hasNext())
		{
			DbInstanceInstallation dbInstanceInstallation = it.next();
			dbInstances.add(dbInstanceInstallation.getInstance());
		}
		
		return dbInstances;
	}
	
	/**
	 * Same walk as getInstances but for installations; an installation linked to several instances
	 * appears once per link.
	 */
	public DbInstallations getInstallations() throws PssInternalException
	{
		DbInstallations dbInstallations = new DbInstallations();
		
		Iterator<DbInstanceInstallation> it = iterator();
		while(it.hasNext())
		{
			DbInstanceInstallation dbInstanceInstallation = it.next();
			dbInstallations.add(dbInstanceInstallation.getInstallation());
		}
		
		return dbInstallations;
	}

	/**
	 * Turns both codes into database objects with the mandatory flag set, then filters by those
	 * objects.
	 */
	public DbInstanceInstallations filterByProductAndInstallationType(ProductCode productCode, InstallationCode installationCode) throws PssInternalException 
	{
		DbProduct dbProduct = DbProduct.loadByCode(productCode, true);
		DbInstallationType dbInstallationType = DbInstallationType.loadByCode(installationCode, true);
		return filterByProductAndInstallationType(dbProduct, dbInstallationType);
	}
	
	public DbInstanceInstallations filterByProduct(ProductCode productCode) throws PssInternalException 
	{
		DbProduct dbProduct = DbProduct.loadByCode(productCode, true);
		return filterByProduct(dbProduct);
	}

	/**
	 * Keeps links whose instance has the given technology code, reading instance, then technology,
	 * then code for every element.
	 */
	public DbInstanceInstallations filterByTecnology(TechnologyCode technologyCode) throws PssInternalException
	{
		DbInstanceInstallations filtered = new DbInstanceInstallations();
		
		Iterator<DbInstanceInstallation> it = iterator();
		while(it.hasNext())
		{
			DbInstanceInstallation dbInstanceInstallation = it.next();
			if(dbInstanceInstallation.getInstance().getTechnology().getTechnologyCode().equals(technologyCode))
				filtered.add(dbInstanceInstallation);
		}
		
		return filtered;
	}
	
	/**
	 * The component type supplies both the product code and the installation code, so this is the
	 * code-based product and type filter.
	 */
	public DbInstanceInstallations filterByComponentType(ComponentInstallationType type) throws PssInternalException 
	{
		return filterByProductAndInstallationType(type.getProductCode(), type.getInstallationCode());
	}
	
	public DbInstanceInstallations filterByProductAndInstallationType(DbProduct dbProduct, DbInstallationType dbInstallationType) throws PssInternalException 
	{
		DbInstanceInstallations filtered = new DbInstanceInstallations();
		
		Iterator<DbInstanceInstallation> it = iterator();
		while(it.hasNext())
		{
			DbInstanceInstallation dbInstanceInstallation = it.next();
			// A link is kept only when its installation matches both the product and the
			// installation type by equals; matching one of them is not enough.
			if(dbInstanceInstallation.getInstallation().getProduct().equals(dbProduct) && 
					dbInstanceInstallation.getInstallation().getType().equals(dbInstallationType))
				filtered.add(dbInstanceInstallation);
		}
		
		return filtered;
	}
	
	public DbInstanceInstallations filterByProduct(DbProduct dbProduct) throws PssInternalException 
	{
		DbInstanceInstallations filtered = new DbInstanceInstallations();
		
		Iterator<DbInstanceInstallation> it = iterator();
		while(it.hasNext())
		{
			DbInstanceInstallation dbInstanceInstallation = it.next();
			// Keeps links whose installation belongs to the product, whatever its installation
			// type.
			if(dbInstanceInstallation.getInstallation().getProduct().equals(dbProduct))
				filtered.add(dbInstanceInstallation);
		}
		
		return filtered;
	}


	
	/**
	 * The query already fixes the instance, so only the installation's monitored flag is tested:
	 * with includeUnmonitored false, a row whose installation is unmonitored is dropped.
	 */
	public static DbInstanceInstallations loadByInstance(DbInstance dbInstance, boolean includeUnmonitored) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
			queryParameters.setParameter(DbInstanceInstallation.INSTANCE, dbInstance.getId());
		I3DbQuery query = new I3DbQuery("GetInstanceInstallationsByInstanceId", QUERIES_FILE, queryParameters);
		
		return loadByQuery(query, true, includeUnmonitored);
	}
	
	public static DbInstanceInstallations loadByInstallation(DbInstallation dbInstallation, boolean includeUnmonitored) throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
			queryParameters.setParameter(DbInstanceInstallation.INSTALLATION, dbInstallation.getId());
		I3DbQuery query = new I3DbQuery("GetInstanceInstallationsByInstallationId", QUERIES_FILE, queryParameters);
		
		// Mirror of loadByInstance: includeUnmonitored controls the instance side, and every
		// installation is kept.
		return loadByQuery(query, includeUnmonitored, true);
	}
	
	public static DbInstanceInstallations loadAll() throws PssInternalException
	{
		I3DbQuery query = new I3DbQuery("GetAllInstanceInstallations", QUERIES_FILE);
		// Keeps every row, monitored or not.
		return loadByQuery(query, true, true);
	}

	/**
	 * Each row must carry INSTANCE and INSTALLATION columns, which are read as integers and become
	 * objects with addMode false.
	 */
	private static DbInstanceInstallations loadByQuery(I3DbQuery query, boolean includeUnmonitoredInstance, boolean includeUnmonitoredInstallation) throws PssInternalException
	{
		DbInstanceInstallations dbInstanceInstallations = new DbInstanceInstallations();
		
		while (query.skipToNextRow())
		{
			int instanceId = query.getCurrentRowColumnValueAsInteger(DbInstanceInstallation.INSTANCE);
			int installationId = query.getCurrentRowColumnValueAsInteger(DbInstanceInstallation.INSTALLATION);
			
			DbInstance dbInstance = new DbInstance(instanceId, false);
			DbInstallation dbInstallation = new DbInstallation(installationId, false);
			
			// Example: with includeUnmonitoredInstance true and includeUnmonitoredInstallation
			// false, a row is kept only if its installation is monitored, and the instance's
			// getMonitored is never called because the first test short-circuits.
			if((includeUnmonitoredInstance || dbInstance.getMonitored()) &&
					(includeUnmonitoredInstallation || dbInstallation.getMonitored()))
			{
				DbInstanceInstallation dbInstanceInstallation = new DbInstanceInstallation(dbInstance, dbInstallation, false);
				dbInstanceInstallations.add(dbInstanceInstallation);
			}
		}

		return dbInstanceInstallations;
	}
}

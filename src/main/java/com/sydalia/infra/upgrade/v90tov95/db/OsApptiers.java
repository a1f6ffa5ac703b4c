/*
 * Makes sure every environment has an apptier for the OS technology, then links each known OS
 * instance to the OS apptier of every environment that holds some other instance on the same
 * server. doWork runs the two passes in that order because addOsToEnvironment takes the first OS
 * apptier of an environment and expects one to exist. The first pass reads application apptier 410
 * once and copies its location onto each new tier. The second pass checks existing links first, so
 * running it again adds no duplicate instance-tier links.
 */
package com.sydalia.infra.upgrade.v90tov95.db;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbApplicationApptier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.entities.EntityInstanceTier;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

public class OsApptiers
{
	private static final TechnologyCode OS = RegisteredProductInsight.TECHNOLOGY_OS;

	public void doWork() throws PssInternalException
	{
		// Must come first: it creates the OS apptiers that handleOsInstancesApptiers later looks
		// up with getFirst().
		handleAllEnvironments();
		handleOsInstancesApptiers();
	}

	private void handleAllEnvironments() throws PssInternalException
	{
		// Loaded once before the loop; each new OS tier points at this application apptier and
		// copies its X/Y position.
		DbApplicationApptier dbApplicationOs = DbApplicationApptier.loadById(410, true);
		String appTierName = OS.getResourceTextSafe();

		for (DbEnvironment dbEnvironment : DbEnvironments.loadAll())
		{
			DbAppTiers dbAppTiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(dbEnvironment, OS);

			// Skip environments that already have an 'OS' apptier
			if (dbAppTiers.size() > 0)
			{
				continue;
			}

			// Add missing default 'OS' apptier for each existing environment
			DbAppTier dbApptier = new EntityTier(appTierName, dbEnvironment, OS).add(false);
			dbApptier.setOriginalApptierApplication(dbApplicationOs);
			dbApptier.setLocationX(dbApplicationOs.getLocationX());
			dbApptier.setLocationY(dbApplicationOs.getLocationY());
			// The original application and location are set on the tier after add returns, so this
			// update is what stores them.
			dbApptier.update();
		}
	}

	private void handleOsInstancesApptiers() throws PssInternalException
	{
		// Load existing 'OS' instances on all proxies.
		DbInstances knownOsInstances = DbInstances.loadByTechnologyOnAllProxies(OS, true);

		for (DbInstance osInstance : knownOsInstances)
		{
			handleOsInstance(osInstance);
		}
	}

	private void handleOsInstance(DbInstance osInstance) throws PssInternalException
	{
		for (DbEnvironment requiredEnvironment : getRequiredEnvironments(osInstance))
		{
			addOsToEnvironment(requiredEnvironment, osInstance);
		}
	}

	// Environments of all non-'OS' instances on the same server as the 'OS' instance.
	private DbEnvironments getRequiredEnvironments(DbInstance osInstance) throws PssInternalException
	{
		// Collects environments without duplicates; one environment reached through several
		// instances appears once.
		DbEnvironments requiredEnvironments = new DbEnvironments();

		for (DbInstance dbInstance : DbInstances.loadByServer(osInstance.getServer(), true))
		{
			// OS instances on the server are skipped, so an OS instance never pulls in an
			// environment by itself or through another OS instance.
			if (dbInstance.getTechnologyCode().equals(OS))
			{
				continue;
			}

			for (DbAppTier dbAppTier : dbInstance.getAppTiers().getApptiers())
			{
				// Example: a web and a database instance on the server, both in environment E,
				// give E once; a third instance in F adds F.
				requiredEnvironments.addIfNotExists(dbAppTier.getEnvironment());
			}
		}

		return requiredEnvironments;
	}

	/**
	 * Relies on handleAllEnvironments having given the environment an OS apptier; getFirst() takes
	 * the first of the sorted list.
	 */
	private void addOsToEnvironment(DbEnvironment requiredEnvironment, DbInstance osInstance) throws PssInternalException
	{
		// Load default 'OS' apptier added to all environments.
		DbAppTier osAppTier = DbAppTiers.loadByEnvironmentAndTechnologySorted(requiredEnvironment, OS).getFirst();

		// Already linked instances are left alone, so the link is never created twice.
		if (osAppTier.getInstanceAppTiers().getInstances().contains(osInstance))
		{
			return;
		}

		// Add 'OS' instance to required environment.
		new EntityInstanceTier(osInstance, osAppTier).add(false);
	}

}

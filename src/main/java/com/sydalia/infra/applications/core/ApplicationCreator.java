package com.sydalia.infra.applications.core;

import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Creates a new application of a given type on a proxy, with the tiers and connections of the
 * type's template unless an empty application is asked for.
 */
public class ApplicationCreator
{
	private String m_applicationName;
	private String m_applicationType;
	private String m_databaseVendor;
	private String m_proxyAlias;

	public ApplicationCreator(String applicationName, String applicationType, String databaseVendor, String proxyAlias)
	{
		m_applicationName = applicationName;
		m_applicationType = applicationType;
		m_databaseVendor = databaseVendor;
		m_proxyAlias = proxyAlias;
	}

	/**
	 * The name must be free. An empty application gets the type but no tiers.
	 */
	public DbEnvironment create(boolean mustBeEmpty) throws PssInternalException
	{
		EntityApplication entityApplication = new EntityApplication(m_applicationName);
		if (entityApplication.getDbEnvironment(false) != null)
			throw getAlreadyExistError(m_applicationName);

		DbProxy dbProxy = DbProxy.loadByAlias(m_proxyAlias, true);
		DbApplicationType dbApplicationType = DbApplicationType.loadByName(m_applicationType, true);

		// The caller syncs the proxy once the application is complete.
		DbEnvironment dbEnvironment = entityApplication.add(dbProxy, dbApplicationType, true, false);

		if (!mustBeEmpty)
			new ApplicationTiersCreator(dbEnvironment, m_databaseVendor).createTiers();

		return dbEnvironment;
	}

	public static InfraException getAlreadyExistError(String applicationName)
	{
		InfraException e = new InfraException(null, "application already exists");
		e.setErrorNumber(11136);
		e.setParameter("name", applicationName);
		return e;
	}
}

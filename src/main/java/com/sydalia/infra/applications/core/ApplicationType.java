package com.sydalia.infra.applications.core;

import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The application type of the application named by a setup's "environment-name". An application
 * that is missing, or was made without a type, has none.
 */
public class ApplicationType
{
	private DbApplicationType m_applicationType = null;

	public ApplicationType(Parameters parameters) throws PssInternalException
	{
		String applicationName = parameters.getParameterValue("environment-name", false);
		if (applicationName == null)
			return;
		DbEnvironment dbEnvironment = DbEnvironment.loadByName(applicationName, false);
		if (dbEnvironment == null)
			return;
		m_applicationType = dbEnvironment.getApplicationType();
	}

	/**
	 * Compares the type name case-sensitively, as the tier rules do.
	 */
	public boolean isType(String type) throws PssInternalException
	{
		if (m_applicationType == null)
			return false;
		return type.equals(m_applicationType.getType());
	}
}

/*
 * Lists the database instances of one technology as a rowset of candidate values for the Siebel
 * database instance name parameter. getRowset loads the instances for the setup process's proxy
 * and skips those InterPointInstance does not allow for Siebel. It writes each remaining name into
 * a row and lets the subclass add more elements through setDatabaseAdditionalDetails. The
 * connection and the required field both name that same parameter.
 */
package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectRowset;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

import org.jdom.Element;

public abstract class EntrySiebelGetDatabases extends CollectionEntryDetectRowset
{
	public EntrySiebelGetDatabases(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
	}

	/**
	 * The technology handed to DbInstances.loadByTechnology, which decides which instances are
	 * offered.
	 */
	protected abstract TechnologyCode getDatabasesTechnology();

	/**
	 * Called once per kept instance, after the name element is added, so anything it adds follows
	 * the name in that row.
	 */
	protected abstract void setDatabaseAdditionalDetails(Element row, DbInstance databaseInstance) throws
																																																 PssInternalException;

	@Override
	protected DetectorParametersConnections getConnections() throws PssInternalException
	{
		DetectorParametersConnections connections = new DetectorParametersConnections();
		connections.addImmediateConnection(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME);
		return connections;
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME;
	}

	@Override
	protected final Element getRowset() throws PssInternalException
	{
		DbInstances databaseInstances = DbInstances.loadByTechnology(getSetupProcess().getProxy(),
																																 getDatabasesTechnology(),
																																 false);

		Element rowset = new Element("rowset");
		for (DbInstance databaseInstance : databaseInstances)
		{
			// Instances that are not allowed produce no row. If none are allowed, an empty rowset
			// is returned.
			if (!InterPointInstance.isInterpointAllowed(databaseInstance,
																									RegisteredProductInfrastructure.TECHNOLOGY_SIEBEL))
			{
				continue;
			}
			Element row = new Element("row");
			row.addContent(new Element(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME).
									setText(databaseInstance.getName()));
			setDatabaseAdditionalDetails(row, databaseInstance);
			rowset.addContent(row);
		}
		return rowset;
	}
}

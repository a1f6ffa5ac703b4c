/*
 * Recommends a Siebel setup on top of a database tier whose application type is Siebel, unless a
 * Siebel instance already depends on that database instance. The recommendation carries the
 * database instance name and, for Oracle tiers, the database server name as parameters.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.applications.core.ApplicationType;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;
import com.sydalia.siebel.setup.components.types.TechnologyCodeSiebel;

public class RecommendSiebel extends RecommendAbstract
	{
    public static final int RESOURCE = 11249;
    
	public RecommendSiebel(SetupProcess setupProcess) throws PssInternalException
		{
		if(!isRecommendStartAllowed(setupProcess)) return;
		// A successful start check is assumed to mean a tier process, because the process is cast
		// without a check.
		SetupProcessTier setupProcessTier = (SetupProcessTier)setupProcess;
		if(!shouldRecommend(setupProcessTier)) return;
		String databaseInstance = setupProcessTier.getInstanceName();
		String databaseInstanceServer = setupProcessTier.getInstanceServerName();
		Parameters parameters = new Parameters();
		String value = databaseInstance;
		if(setupProcessTier instanceof SetupProcessTierOracle)
		    {
		    // For Oracle the instance label gets its server appended, for example instance DB1 on
		    // host1 becomes "DB1 (host1)". Other databases use the bare instance name.
		    value = databaseInstance+" ("+databaseInstanceServer+")";
		    parameters.setParameter(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME, databaseInstanceServer);
		    }
		parameters.setParameter(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, value);
		// The recommendation is placed on the database server and named after the database
		// instance, not the Siebel instance.
		setRecommendData(setupProcessTier.getDbInstance(), new TechnologyCodeSiebel(), databaseInstanceServer,databaseInstance,parameters);
		}

	private boolean shouldRecommend(SetupProcessTier setupProcess) throws PssInternalException
		{
		ApplicationType applicationType = new ApplicationType(setupProcess.getParameters());
		// The application type is built from the process parameters, so it reflects the type
		// chosen in this setup rather than stored environment data.
		if(!applicationType.isType("Siebel")) return false;
		DbInstanceDependencies dependencies = DbInstanceDependencies.loadByMajorInstance(setupProcess.getDbInstance());
		// Any existing Siebel dependency on this database instance blocks the recommendation,
		// which stops repeated proposals.
		if(dependencies.filterByMinorTechnology(new TechnologyCodeSiebel()).size() > 0) return false;
		return true;
		}

	@Override
	protected int getReasonResource() throws PssInternalException
		{
		return RESOURCE;
		}
	
	}

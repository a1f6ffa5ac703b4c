/*
 * Recommends an OA setup that pairs J2EE and Oracle instances inside an "Oracle Application
 * Servlet V12" environment, starting from whichever of the two tiers is being set up. The
 * constructor routes Oracle tier processes to handleFromOracle and treats every other process as a
 * J2EE tier process. Both paths first check that the installed instance's tier was created from
 * the expected original apptier (713 for J2EE, 714 for Oracle). They then look up the partner
 * instances in the same environment and call addRecommend for each J2EE and Oracle pair.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.processes.SetupProcessTierJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.exception.PssInternalException;

public class RecommendOa extends RecommendAbstract
	{
	
	public RecommendOa(SetupProcess setupProcess) throws PssInternalException
		{
		// Nothing is recommended, and nothing is cast, when the base class refuses to start.
		if(!isRecommendStartAllowed(setupProcess)) return;
		if(setupProcess instanceof SetupProcessTierOracle)
			{
			SetupProcessTierOracle setupProcessOracle = (SetupProcessTierOracle)setupProcess;
			handleFromOracle(setupProcessOracle);
			}
		else
			{
			// Any process that is not an Oracle tier process is cast to a J2EE tier process, so
			// other process types fail here with a ClassCastException.
			SetupProcessTierJ2ee setupProcessJ2ee = (SetupProcessTierJ2ee)setupProcess;
			handleFromJ2ee(setupProcessJ2ee);
			}
		}

	private void handleFromJ2ee(SetupProcessTierJ2ee setupProcess) throws PssInternalException
		{
		DbInstance j2eeInstance = setupProcess.getDbInstance();
		if(!isOaApplicationAndApptier(j2eeInstance,713)) return;
		DbEnvironment environment = j2eeInstance.getAppTiers().getFirst().getAppTier().getEnvironment();
		DbInstances oracleInstances = getApptierInstances(environment,714,RegisteredProductOracle.TECHNOLOGY_ORACLE);
		// From the J2EE side there may be several Oracle instances in the 714 tier, but only the
		// first one is paired.
		if(oracleInstances == null || oracleInstances.size() == 0) return;
		DbInstance oracleInstance = oracleInstances.getFirst();
		addRecommend(j2eeInstance,oracleInstance);
		}
	
	private void handleFromOracle(SetupProcessTierOracle setupProcess) throws PssInternalException
		{
		DbInstance oracleInstance = setupProcess.getDbInstance();
		if(!isOaApplicationAndApptier(oracleInstance,714)) return;
		DbEnvironment environment = oracleInstance.getAppTiers().getFirst().getAppTier().getEnvironment();
		DbInstances oracleInstances = getApptierInstances(environment,714,RegisteredProductOracle.TECHNOLOGY_ORACLE);
		// From the Oracle side the recommendation is made only when the 714 tier holds exactly one
		// Oracle instance, so that instance must be the process's own.
		if(oracleInstances.size() != 1) return;
		DbInstances j2eeInstances = getApptierInstances(environment,713,RegisteredProductJ2ee.TECHNOLOGY_J2EE);
		if(j2eeInstances == null) return;
		// One recommendation is made per J2EE instance, and each is paired with the same Oracle
		// instance. An empty J2EE tier produces none.
		for(DbInstance j2eeInstance: j2eeInstances) addRecommend(j2eeInstance,oracleInstance);
		}

	/**
	 * The recommendation is attached to the J2EE instance under the OA technology, on the J2EE
	 * server. The Oracle instance only supplies the oracle and collector parameters.
	 */
	private void addRecommend(DbInstance j2eeInstance,DbInstance oracleInstance) throws PssInternalException
		{
		Parameters parameters = new Parameters();
		parameters.setParameter("oracle-instance-name", oracleInstance.getName());
		parameters.setParameter("collector-server-machine-name", oracleInstance.getServer().getName());
		parameters.setParameter("instance-name", j2eeInstance.getName());
		parameters.setParameter("instance-server-machine-name", j2eeInstance.getServer().getName());
		parameters.setParameter("oa-form-mode", OaFormMode.SERVLET);
		parameters.setParameter("oa-real-instance-name", "Other");
		parameters.setParameter("j2ee-instance-name",j2eeInstance.getName());
		parameters.setParameter("install-insight", true);
		setRecommendData(j2eeInstance,RegisteredProductOracle.TECHNOLOGY_OA,j2eeInstance.getServer().getName(),j2eeInstance.getName(),parameters);
		}

	// Instances of the given technology in the first tier created from the given original apptier, or null if there is no such tier
	private DbInstances getApptierInstances(DbEnvironment environment, int originalApptierId, TechnologyCode technology) throws PssInternalException
		{
		for(DbAppTier appTier: environment.getTiersSortedByOrder())
			{
			// Only the first tier in sort order with a matching original apptier is used, and
			// later matching tiers are ignored. A matching tier with no instances of the
			// technology yields an empty collection, not null.
			if(appTier.getOriginalApptierApplication() == null || appTier.getOriginalApptierApplication().getId() != originalApptierId) continue;
		    DbInstances tierInstances = appTier.getInstanceAppTiers().getInstances();
		    tierInstances = tierInstances.filterByTechnology(technology);
		    return tierInstances;
			}
		return null;
		}

	@Override
	protected int getReasonResource() throws PssInternalException
		{
		return 11247;
		}

	private boolean isOaApplicationAndApptier(DbInstance installedInstance,int originalApptierId) throws PssInternalException
		{
		// Only the instance's first app tier is examined, so an instance that sits in several
		// tiers is judged by that one alone.
		DbAppTier tier = installedInstance.getAppTiers().getFirst().getAppTier();
		DbEnvironment environment = tier.getEnvironment();
		DbApplicationType applicationType = environment.getApplicationType();
		if(!applicationType.getType().equals("Oracle Application Servlet V12")) return false;
		if(tier.getOriginalApptierApplication() == null) return false;
		if(tier.getOriginalApptierApplication().getId() != originalApptierId) return false;
		return true;
		}
	
	}

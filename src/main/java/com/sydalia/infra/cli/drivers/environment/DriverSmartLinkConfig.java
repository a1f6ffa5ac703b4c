/*
 * Command-line driver that switches smartlink on or off for one named environment. It reads the
 * environment-name and enable arguments, loads that environment, and, only when enabling, first
 * checks that one of its application tiers has a technology that supports smartlink. Disabling
 * skips the check.
 */
package com.sydalia.infra.cli.drivers.environment;

import com.sydalia.infra.applications.core.ApplicationSmartlink;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class DriverSmartLinkConfig extends DriverRunThroughMainLocally
	{
	@Override
	protected void addValidArguments() throws PssInternalException
		{
		getArguments().addValidArgument("enable");
		getArguments().addValidArgument("environment-name");
		super.addValidArguments();
		}
	
	@Override
	protected void doWorkOnMainJvm() throws PssInternalException
		{
		String environmentName = getArguments().getArgument("environment-name", true);
		boolean enable = getArguments().getArgumentAsBoolean("enable", true);

		DbEnvironment environment = DbEnvironment.loadByName(environmentName, true);
		
		// Only enabling is checked, so smartlink can be turned off for an environment that has no
		// qualifying tier.
		if (enable)
			{
			checkEnvironment(environment);
			}
		
		ApplicationSmartlink.setEnvironmentSmartlink(environment, enable, true);
		}


	/**
	 * Passes as soon as any tier's technology qualifies, so the tier sort order never changes the
	 * outcome. An environment with no tiers, or with no qualifying tier, throws error 11281.
	 */
	private void checkEnvironment(DbEnvironment dbEnvironment) throws PssInternalException
        {
        DbAppTiers tiers = DbAppTiers.loadByEnvironmentSortedByOrder(dbEnvironment);
        
        for(DbAppTier tier : tiers)
			{
			if(tier.getTechnologyCode().isSmartlinkForEnvironment())
				return;
			}
        throw new InfraException(11281, "must have web/j2ee/.net");
        }
 
	}

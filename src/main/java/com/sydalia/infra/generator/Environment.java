/*
 * Creates the requested number of environments and adds each one through the first proxy.
 */
package com.sydalia.infra.generator;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.entities.EntityEnvironment;

public class Environment {

	private static final String m_environmentPrefix = "Env_";

	public static void doWork(int environmentsAmount) throws Exception {
		for (int currentEnvironmentNumber = 0; currentEnvironmentNumber < environmentsAmount; currentEnvironmentNumber++) {
			System.out.println("handling environment " + (currentEnvironmentNumber + 1) + " of " + environmentsAmount + "...");
			// Each name is the prefix followed by the suffix that Utils.getMaxGenerated returns
			// for the environment name column and this prefix. It is queried again on every pass,
			// after the previous environment was added.
			String environmentName = m_environmentPrefix + Utils.getMaxGenerated("PS_INEN_ENVIRONMENT", "INEN_NAME", m_environmentPrefix);
			EntityEnvironment env = new EntityEnvironment(environmentName);
			env.add(DbProxy.loadFirst());
		}

	}

}

/*
 * Checks that rolling back an instance install on the main server undoes only what that install
 * added. The class setup inserts environment 'hr' with app tier 'db'. commitThenRollBack builds
 * install-mode parameters naming those, an instance and server 'localhost', initialises OracleTier
 * with them, and runs prepare, invoke and rollback in that order on one Commit installer. A new
 * instance ends with its row kept and INCE_DELETED 'T'. An instance whose row was stored before
 * the install keeps INCE_DELETED 'F'.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOracle;
import com.sydalia.shared.exception.PssInternalException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The commit of an app-tier instance on the main server: an instance install records the instance
 * in the database, and a rollback of the setup takes back only what the install added.
 */
public class InstallerInstanceJobTest
{
	private static final String TIME = "'2026-12-17 00:00:00.000000'";

	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
		// Both rows end in the same two timestamp columns and an 'F' column, so this shared tail
		// also closes each VALUES list.
		String end = "," + TIME + "," + TIME + ",'F')";
		MainServerTestSupport.execute("INSERT INTO PS_INEN_ENVIRONMENT VALUES(961,0,'hr','SMT',NULL,-1,961,'F',NULL,NULL,NULL,NULL,NULL,NULL" + end,
				"INSERT INTO PS_INAP_APP_TIER VALUES(962,961,'db','OR','DB',NULL,0,0,0,'F',NULL,NULL" + end);
		MainThread.setMainThread(true);
	}

	@Test
	public void rollbackRemovesTheNewInstanceAndKeepsAStoredOne() throws Exception
	{
		// orcl1 has no row before the commit, so the row the install wrote is still there after
		// the rollback, marked deleted.
		commitThenRollBack("orcl1");
		assertEquals("T", MainServerTestSupport.value("select INCE_DELETED from PS_INCE_INSTANCE where INCE_NAME = 'orcl1'"));

		// orcl2 was uninstalled with its history kept: stored, unmonitored
		String server = MainServerTestSupport.value("select INSM_ID from PS_INSM_SERVER_MACHINE where INSM_NAME = 'localhost' and INSM_DELETED = 'F'");
		// This runs after orcl1's rollback and puts the instance row on the live 'localhost'
		// machine row, the same name the parameters give, so orcl2's install finds it already
		// stored.
		MainServerTestSupport.execute("INSERT INTO PS_INCE_INSTANCE VALUES(971,'orcl2','OR'," + server + ",NULL,'F',NULL,NULL,NULL,20,5,'','','','','T','F',"
				+ TIME + "," + TIME + ",'F')");
		commitThenRollBack("orcl2");
		assertEquals("F", MainServerTestSupport.value("select INCE_DELETED from PS_INCE_INSTANCE where INCE_ID = 971"));
	}

	private static void commitThenRollBack(String instance) throws Exception
	{
		SetupParameters parameters = new SetupParameters();
		parameters.setParameter(SetupProcess.PARAMETER_SETUP_MODE, "install");
		parameters.setParameter("detected-proxy-id", "0");
		parameters.setParameter(SetupProcessAppTier.PARAMETER_INSTANCE_NAME, instance);
		parameters.setParameter("instance-server-machine-name", "localhost");
		parameters.setParameter("environment-name", "hr");
		parameters.setParameter("apptier-name", "db");
		parameters.setParameter(SetupProcessAppTier.PARAMETER_ALLOCATED_INSTANCE_ID, "-1");
		SetupProcess process = new OracleTier();
		process.init(parameters, null);
		// Commit's registry hooks are empty, so these calls exercise only the database side of the
		// installer.
		InstallerInstance installer = new Commit(process);
		installer.prepare();
		installer.invoke();
		installer.rollback();
	}

	/**
	 * Supplies what the app-tier process asks of a subclass: TechnologyCodeOracle as the instance
	 * technology and the server-name key that commitThenRollBack sets, so the two strings must
	 * match.
	 */
	private static class OracleTier extends SetupProcessAppTier
	{
		@Override
		public TechnologyCode getInstanceTechnology()
		{
			return new TechnologyCodeOracle();
		}

		@Override
		public String getInstanceServerNameParameterName()
		{
			return "instance-server-machine-name";
		}

		@Override
		protected ComponentsInstallations getComponents()
		{
			return new ComponentsInstallations();
		}

		@Override
		protected SetupProcesses getRequiredProcesses()
		{
			return null;
		}
	}

	private static class Commit extends InstallerInstance
	{
		Commit(SetupProcess process) throws PssInternalException
		{
			super(process);
		}

		@Override
		protected void registryAdd()
		{
		}

		@Override
		protected void registryRemove()
		{
		}

		@Override
		protected void registryEdit()
		{
		}
	}
}

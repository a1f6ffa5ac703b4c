package com.sydalia.infra.cli.drivers;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainStartup;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.main.MainInformation;

import java.util.Arrays;

/**
 * What the command-line job tests share: the administrator's login, and a main server that knows
 * itself as the main one.
 */
final class CliJobSupport
{
	private CliJobSupport()
	{
	}

	/**
	 * The first start records the main installation through Attach's local mode and marks the main
	 * initialized; where that start has not done so, both are done as Attach does them.
	 */
	static void initializeMain() throws Exception
	{
		boolean isMain = MainThread.isMainThread();
		try
		{
			MainThread.setMainThread(true);
			SiteConfigParms parms = new SiteConfigParms();
			if (!RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(parms.getLocalDbServerByPort(), false))
				new EntityInstallation(new DbProxy(0, false), parms.getLocalName(), RegisteredProductInfrastructure.TYPE_MAIN).add();
			if (!MainStartup.isMainInitialized())
				QuickRegistry.setValue("/registry/products/infrastructure/main/details/main-initialized", true);
		}
		finally
		{
			MainThread.setMainThread(isMain);
		}
		MainInformation.clearCache();
	}

	static String[] withAdmin(String... arguments)
	{
		String[] all = Arrays.copyOf(arguments, arguments.length + 4);
		System.arraycopy(new String[] {"-i3-user", "admin", "-i3-clear-password", "admin"}, 0, all, arguments.length, 4);
		return all;
	}
}

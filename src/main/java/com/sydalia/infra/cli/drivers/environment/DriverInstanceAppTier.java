package com.sydalia.infra.cli.drivers.environment;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.sitemap.core.Environments;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * Use this driver to associate or disassociate an instance from an apptier.
 * <p>
 * Use this driver to set the instance's apptier front end and application properties.
 * </p>
 * Type: ASSOCIATE or DISSOCIATE, the instance is associated to the supplied apptier
 * or disassociates from it.
 * Syntax:
 * 
 * <pre>
 * instance.apptier.set technology=&lt;name&gt; 
 * instance-name=&lt;name&gt; 
 * [instance-server-machine-name=&lt;name&gt;] 
 * proxy-alias=&lt;name&gt; 
 * apptier-name=&lt;name&gt; 
 * [apptier-frontend=&lt;true/false&gt;]
 * [apptier-application=&lt;name&gt;]
 * environment-name=&lt;name&gt; 
 * type=&lt;ASSOCIATE/DISSOCIATE&gt; 
 * [force=&lt;true/false&gt;]
 * </pre>
 * 
 * Example:
 * 
 * <pre>
 * instance.apptier.set technology=&quot;MS SQL SERVER&quot; proxy-alias=node1 ,
 * instance-server-machine-name=server1 instance-name=hrdb 
 * environment-name=HR_100 apptier-name=APPTIER2 type=ASSOCIATE
 * instance.apptier.set technology=&quot;MS SQL SERVER&quot; proxy-alias=node1 , 
 * instance-server-machine-name=server1 instance-name=hrdb 
 * environment-name=HR_100 apptier-name=APPTIER2 type=DISSOCIATE
 * instance.apptier.set technology=&quot;MS SQL SERVER&quot; proxy-alias=node1 , 
 * instance-server-machine-name=server1 instance-name=hrdb 
 * environment-name=HR_100 apptier-name=APPTIER2 type=ASSOCIATE apptier-frontend=true apptier-application=CRM
 * </pre>
 */
public class DriverInstanceAppTier extends DriverRunThroughMainLocally
{
	/**
	 * Values of the type argument, compared ignoring case, so "associate" is accepted as well.
	 */
	public static final String ASSOCIATE = "ASSOCIATE";
	public static final String DISSOCIATE = "DISSOCIATE";

	@Override
	protected void addValidArguments() throws PssInternalException
	{
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("technology");
		getArguments().addValidArgument("instance-server-machine-name");
		getArguments().addValidArgument("instance-name");
		getArguments().addValidArgument("apptier-name");
		getArguments().addValidArgument("apptier-frontend");
		getArguments().addValidArgument("apptier-application");
		getArguments().addValidArgument("environment-name");
		getArguments().addValidArgument("type");
		getArguments().addValidArgument("force");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException
	{
		// The type is parsed first, so an invalid type fails before the instance is resolved or
		// any check runs.
		boolean connect = isConnect();

		// The instance is resolved before the copy/move check because that check needs its id.
		DbInstance dbInstance = getInstance();

		// Check that instance copy/move is allowed.
		Environments.verifyInstanceCopyMoveAllowed(dbInstance.getId());

		// apptier-name and environment-name are mandatory; apptier-frontend and
		// apptier-application may come back null.
		String appTierName = getArguments().getArgument("apptier-name", true);
		String environmentName = getArguments().getArgument("environment-name", true);
		String appTierFrontEndString = getArguments().getArgument("apptier-frontend", false);
		String appTierApplication = getArguments().getArgument("apptier-application", false);
		// force is false when omitted.
		boolean force = getArguments().getArgumentAsBooleanWithDefault("force", false);

		// Initialize applicative path related arguments
		Boolean frontEnd = null;
		// frontEnd stays null when apptier-frontend is absent, so the update gets "not given"
		// rather than false. Boolean.parseBoolean gives true only for "true" in any case; any
		// other text, e.g. "yes", gives false.
		if (appTierFrontEndString != null) {
			frontEnd = Boolean.parseBoolean(appTierFrontEndString);
		}
	
		// Built with ADMINISTRATE_VIEW, since this driver changes the instance's apptier.
		Environments environments = new Environments(getUserId(), UiLanguage.DEFAULT, true, UserPermissionsManager.ADMINISTRATE_VIEW, false, "", true);
		environments.updateInstanceAppTier(dbInstance, connect, environmentName, appTierName, frontEnd, appTierApplication, force);

		// Reached only when the update returned normally; any exception above leaves the method
		// before the cache update.
		CacheUpdate.updateMain();
	}

	private DbInstance getInstance() throws PssInternalException
	{
		// technology and instance-name are mandatory; the technology name is turned into a
		// TechnologyCode by the registered products.
		String technology = getArguments().getArgument("technology", true);
		String instanceName = getArguments().getArgument("instance-name", true);
		DbServer instanceServer = getArguments().getServerByArgumentUsingProxyIfRequired("instance-server-machine-name", false, true);

		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);

		// The server found above supplies both the proxy and the server name of the instance.
		return new EntityInstance(instanceServer.getProxy(), instanceName, technologyCode, instanceServer.getName()).getDbInstance(true, true);
	}

	private boolean isConnect() throws PssInternalException
	{
		// type is mandatory; any value other than the two constants, ignoring case, raises
		// InfraException.
		String type = getArguments().getArgument("type", true);
		if (type.equalsIgnoreCase(ASSOCIATE))
		{
			return true;
		}
		else if (type.equalsIgnoreCase(DISSOCIATE))
		{
			return false;
		}
		else
		{
			throw new InfraException(null, "type should be one of " + ASSOCIATE + "," + DISSOCIATE);
		}
	}
}

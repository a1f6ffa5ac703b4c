package com.sydalia.infra.setup.requests.selectinstaller;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.core.entities.EntityEnvironment;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.tree.core.TreeNode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOa;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.siebel.setup.components.types.TechnologyCodeSiebel;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import java.util.Collections;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * This request builds XML with all the existing environments for this user, including a default selection.
 */

public class RequestGuiSetupGetEnvironments extends GuiApi
	{
	/** Request code */
	public static final String REQUEST_CODE = "setup-get-environments";
	/** For environment-name parameter */
	public static final String ENVIRONMENT = "environment-name";

	/*---------------------------------------------+
	| M E T H O D S                                |
	+---------------------------------------------*/

	/**
	 * Constructor
	 */
	public RequestGuiSetupGetEnvironments()
		{
		super();
		}

	//-------------------------------------------------------------------------
	/**
	 * Perform the request
	 * 
	 * @param request
	 * @param response
	 */
	@Override
	public void performRequest(Element request, Element response) throws Throwable
		{
		//Extract the technology code from the request
		SetupParameters params = new SetupParameters(request);
		// The technology code is read as a mandatory parameter.
		String code = params.getParameterValue(RequestGuiSetupGetTechnologies.TECHNOLOGY, true);

		User user = RequestsCommonData.getUserLoggedIn(request);

		// Get all environments from database with setup operation
		DbEnvironments environments = getEnvironments(code, user);

		// Sort and build xml message for environments
		LinkedList<String> list = new LinkedList<String>();
		for (EnhancedDbEnvironment environment : environments.getList())
			{
			list.add(environment.getName());
			}
		// Sorting fixes the order used below, both for the "Default" search and for the first-name
		// fallback.
		Collections.sort(list);
		ComplexParameter complex = new ComplexParameter(ENVIRONMENT, "");
		String[] columns = new String[]
			{ ENVIRONMENT };
		for (String name : list)
			complex.addSubParameter(columns, name);

		//Set the result 
		response.addContent(complex.toCollectionXmlFormat(this.getDefaults(list), false, columns, true));
		}

	/**
	 * Returns the last environment used in the tree if any. If there is no previous environment, returns null.
	 */
	private String getEnvironmentFromTree() throws PssInternalException
		{
		TreeNode treeNode = TreeNode.getFromRequestOrSession(getRequest(), getSession());
		if (treeNode == null)
			{
			return null;
			}

		return treeNode.getEnvironmentName();
		}

	/**
	 * Returns the default environment selection
	 */
	private SetupParameters getDefaults(LinkedList<String> allEnvironments) throws PssInternalException
		{
		SetupParameters defaultParameters = new SetupParameters();
		String environmentName = null;

		/*
		 * If we created an environment previously, we'll use it by default.
		 */
		environmentName = (String) this.getSessionObject(RequestGuiSetupAddEnvironment.ADDED_ENVIRONMENT_NAME, false);
		// A name stored by the add-environment request is used only while it is still in this
		// user's visible list.
		if ((environmentName != null) && (!allEnvironments.contains(environmentName)))
			{
			environmentName = null; //this was another session of the GUI
			}

		//Take the environment of the last technology used
		if (environmentName == null)
			{
			// The tree may give null. contains(null) on this list is false, so a null name stays
			// null.
			environmentName = this.getEnvironmentFromTree();
			if (!allEnvironments.contains(environmentName))
				{
				environmentName = null; //this was another session of the GUI
				}
			}

		//Prefer an environment whose name starts with "Default", otherwise use the first one
		if (environmentName == null)
			{
			// The loop has no break, so the last match in sorted order wins. With "Default" and
			// "Default2", the result is "Default2".
			for (String name : allEnvironments)
				{
				if (name.startsWith("Default"))
					{
					environmentName = name;
					}
				}
			}
		// This is reached only when nothing has matched yet. An empty list leaves the name null,
		// and then no default is sent.
		if (environmentName == null && allEnvironments.size() > 0)
			{
			environmentName = allEnvironments.getFirst();
			}

		//Build the default params. It is faster in the GUI not to pass a default value if it is null.
		if (environmentName != null)
			{
			defaultParameters.setParameter(ENVIRONMENT, environmentName);
			}

		return defaultParameters;
		}

	/**
	 * Get all the environments handled by the technology.
	 * 
	 * @param technologyCode
	 * @param user the logged in user
	 * @throws PssInternalException
	 */
	private DbEnvironments getEnvironments(String technologyCode, User user) throws PssInternalException
		{
		DbEnvironments allEnvironmentsForUser = new DbEnvironments();

		//First, create an environment if no environments exist at all
		if (DbEnvironments.loadAll().getList().size() == 0)
			{
			// When the database holds no environments at all, one named "Default" is created on
			// the first proxy. The loop below reloads the list, so the new environment is
			// included.
			EntityEnvironment environment = new EntityEnvironment("Default");
			environment.add(DbProxy.loadFirst());
			}

		//Now add the existing environments
		for (EnhancedDbEnvironment environment : DbEnvironments.loadAll().getList())
			{

			if (isDisplayed(environment, technologyCode, user))
				{
				allEnvironmentsForUser.add(environment);
				}
			}

		return allEnvironmentsForUser;
		}

	/**
	 * Return true if this environment should be displayed
	 * 
	 * @throws PssInternalException
	 */
	private boolean isDisplayed(DbEnvironment environment, String technologyCodeString, User user) throws PssInternalException
		{
		// Check permissions
		if (!user.hasPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, ResourceTypeEnvironment.getInstance()
				.getResourceById(environment.getId())))
			{
			return false;
			}

		// Show-all skips the proxy and technology checks, but the permission check above still
		// applies.
		if (RequestGuiSetupGetTechnologies.isShowAll())
			{
			return true;
			}

		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technologyCodeString);

		ProxyConfiguration proxyConf = new ProxyConfiguration(environment.getProxy());

		// An environment is shown only if its proxy has a PW installed.
		if (!proxyConf.isPwInstalled())
			{
			return false; //nothing installed here
			}

		// Any proxy that is not Oracle-based takes the SQL Server branch.
		if (proxyConf.isOracleEnvironment())
			{
			if (!technologyCode.isSupportForPwOracle())
				{
				return false;
				}
			else
				{
				// On Oracle, both Siebel and OA also need an Oracle internal instance.
				if (technologyCode instanceof TechnologyCodeSiebel || technologyCode instanceof TechnologyCodeOa)
					{
					//Special case: Siebel and OA need an Oracle internal instance
					return proxyConf.isInstanceExistsByTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE, false);
					}

				return true;
				}
			}
		else
			{
			//SQL Server
			if (!technologyCode.isSupportForPwSqlServer())
				{
				return false;
				}
			else
				{
				// On SQL Server only Siebel needs an instance check; OA depends on
				// isSupportForPwSqlServer alone.
				if (technologyCode instanceof TechnologyCodeSiebel)
					{
					//Special case: For Siebel we need a SQL Internal Instance
					return proxyConf.isInstanceExistsByTechnology(RegisteredProductSqlServer.TECHNOLOGY_SQL, false);
					}
				return true;
				}
			}

		}

	}

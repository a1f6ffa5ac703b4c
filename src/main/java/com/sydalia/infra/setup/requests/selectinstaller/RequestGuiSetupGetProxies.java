package com.sydalia.infra.setup.requests.selectinstaller;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOa;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.siebel.setup.components.types.TechnologyCodeSiebel;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import org.jdom.Element;

/**
 * Building xml message for proxies and a default selection
 */

public class RequestGuiSetupGetProxies extends GuiApi
	{

	/** Request code */
	public static final String REQUEST_CODE = "setup-get-proxies";

	/** For create proxy-name parameter */
	public static final String PROXY = "proxy";

	/*---------------------------------------------+
	| M E T H O D S                                |
	+---------------------------------------------*/

	/**
	 * Constructor
	 */
	public RequestGuiSetupGetProxies()
		{
		super();
		}

	//-------------------------------------------------------------------------
	/**
	 * request
	 * 
	 * @param request
	 * @param response
	 * 
	 * @throws Throwable
	 */
	@Override
	public void performRequest(Element request, Element response) throws Throwable
		{
		// The technology code is a mandatory parameter.
		String technologyCodeString = new SetupParameters(request).getParameterValue(RequestGuiSetupGetTechnologies.TECHNOLOGY, true);
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technologyCodeString);
		User user = RequestsCommonData.getUserLoggedIn(request);
		ComplexParameter complex = new ComplexParameter(PROXY, "");
		String[] columns = new String[]
			{ PROXY };

		SetupParameters defaultValues = new SetupParameters();
		boolean actuallyOneProxyOK = false;// true if we actually put a proxy to the result

		// Proxies are visited in load order, and each kept alias overwrites the default.
		for (DbProxy dbProxy : DbProxies.loadAll(true))
			{
			//Check permissions
			if (!user.hasPermissionOnI3TechnologySpecificProxy(UserPermissionsManager.ADMINISTRATE_EXECUTE, dbProxy.getId()))
				{
				continue; //not allowed
				}

			//Siebel needs an Oracle or SQL Server internal instance
			boolean isAllowedForThisProxy = true;
			// Siebel accepts a proxy with either internal instance, whatever the proxy type. The
			// technology support flags are not checked here.
			if (technologyCode instanceof TechnologyCodeSiebel) //OA has its own logic below
				{
				ProxyConfiguration proxyConf = new ProxyConfiguration(dbProxy);
				isAllowedForThisProxy = proxyConf.isInstanceExistsByTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE, false)
						|| proxyConf.isInstanceExistsByTechnology(RegisteredProductSqlServer.TECHNOLOGY_SQL, false);
				}

			// OA accepts only a proxy with an Oracle internal instance; a SQL Server instance is
			// not enough.
			if (technologyCode instanceof TechnologyCodeOa)
				{
				//OA needs an Oracle internal instance
				ProxyConfiguration proxyConf = new ProxyConfiguration(dbProxy);
				isAllowedForThisProxy = proxyConf.isInstanceExistsByTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE, false); //not for SQL
				}

			if (!isAllowedForThisProxy)
				{
				continue;
				}

			complex.addSubParameter(columns, dbProxy.getAlias());
			defaultValues.setParameter(PROXY, dbProxy.getAlias()); //last one will be the one
			actuallyOneProxyOK = true;
			}

		// This error covers both failed filters: no permission on any proxy, and no permitted
		// proxy with the instance the technology needs.
		if (!actuallyOneProxyOK)
			{
			throw new InfraException(17859, "you do not have permission to perform this operation.");
			//If getTechnologies returned the technology, there must be at least one accessible proxy!
			}

		response.addContent(complex.toCollectionXmlFormat(defaultValues, false, columns, true));
		}
	}

/*
 * Runs a product-defined CLI action by sending its request to the product's service. The
 * ExternalDriver for the "action" argument is looked up lazily in getDriver. addValidArguments
 * uses it to accept the product's parameters, and doWork uses it to pick targets. doWork merges
 * the arguments with the parameters file. It then sends one request either to "/main" or to each
 * chosen proxy alias with the product path appended, and prints the first response of each
 * request.
 */
package com.sydalia.infra.cli.drivers.externals;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessages;

import java.util.HashSet;

import org.jdom.Element;

/**
 * Runs an external driver by sending its request to the product's service on the relevant proxies or on main.
 */
public class ProductGenericDriver extends ScriptDriver
{

	/**
	 * Set on the first getDriver call and reused afterwards.
	 */
	private ExternalDriver m_driver = null;

	@Override
	public void doWork() throws PssInternalException
	{
		// Ensures the driver is loaded even if addValidArguments did not run first.
		getDriver();
		Parameters parameters = getArguments().toSetupParameters();
		addParametersFile(parameters);
		if (m_driver.isMain())
		{
			runDriver("/main", parameters);
		}
		else
		{
			// A set, so each proxy is targeted once. Only the all-proxies case adds more than one
			// alias.
			HashSet<String> proxiesAlias = new HashSet<String>();
			setProxies(proxiesAlias, parameters);
			for (String alias : proxiesAlias)
			{
				// For example, proxy id 3 with path "/product_n_code/ABC/FP" gives
				// "/proxy/3/product_n_code/ABC/FP".
				alias = alias + m_driver.getProductAndCode();
				runDriver(alias, parameters);
			}
		}
	}

	private void runDriver(String alias, Parameters parameters) throws PssInternalException
	{
	    Requestor requestor = new Requestor(m_driver.getServiceId(), alias);
		// The merged parameters are wrapped in a "parameters" element under the driver's request
		// id.
		requestor.addRequest(m_driver.getRequestId(), new Element("parameters").addContent(parameters.toXml()));
		requestor.sendRequests();
		// Only the first response is printed. With several proxies, each call prints its own
		// message.
		UiMessages messages = new UiMessages(requestor.getFirstResponse(), true, null, null);
		System.out.println(messages.getText(UiLanguage.DEFAULT, false));
	}

	private void setProxies(HashSet<String> proxiesAlias, Parameters parameters) throws PssInternalException
	{
		if (m_driver.getProxyIdentifier().equals(ProxyIdentifier.PROXY_IDENTIFIER_LOCAL))
		{
			// A local identifier targets the first proxy that DbProxy.loadFirst returns.
			proxiesAlias.add(getProxyAlias() + DbProxy.loadFirst().getId());
		}
		else if (m_driver.getProxyIdentifier().equals(ProxyIdentifier.PROXY_IDENTIFIER_ALL))
		{
			addAllProxies(proxiesAlias);
		}
		else if (m_driver.getProxyIdentifier().getType().equals("server"))
		{
			proxiesAlias.add(getProxyAlias() + getProxyIdFromServer(parameters));
		}
		else if (m_driver.getProxyIdentifier().getType().equals("proxy"))
		{
			proxiesAlias.add(getProxyAlias() + getProxyIdFromProxy(parameters));
		}
		else if (m_driver.getProxyIdentifier().getType().equals("environment"))
		{
			proxiesAlias.add(getProxyAlias() + getProxyIdFromEnvironment(parameters));
		}
	}

	private void addAllProxies(HashSet<String> proxiesAlias) throws PssInternalException
	{
		DbProxies proxies = DbProxies.loadAll(true);
		for (DbProxy proxy : proxies)
		{
			proxiesAlias.add(getProxyAlias() + proxy.getId());
		}
	}

	private String getProxyAlias() throws PssInternalException
	{
		return "/proxy/";
	}

	private int getProxyIdFromServer(Parameters parameters) throws PssInternalException
	{
		String serverName = getIdentifierValue(parameters);
		// If the name does not match exactly one server, the mandatory proxy-alias argument
		// decides the proxy instead.
		DbServer dbServer = DbServer.loadByNameIfOnlyOne(serverName, false, true);
		if (dbServer != null)
		{
			return dbServer.getProxy().getId();
		}
		String proxyAlias = parameters.getParameterValue("proxy-alias", true);
		return DbProxy.loadByAlias(proxyAlias, true).getId();

	}

	private int getProxyIdFromProxy(Parameters parameters) throws PssInternalException
	{
		return DbProxy.loadByAlias(getIdentifierValue(parameters), true).getId();
	}

	private int getProxyIdFromEnvironment(Parameters parameters) throws PssInternalException
	{
		return DbEnvironment.loadSystemEnvironmentByName(getIdentifierValue(parameters), true).getProxy().getId();
	}

	private String getIdentifierValue(Parameters parameters) throws PssInternalException
	{
		// The parameter named by the proxy identifier is mandatory here.
		return parameters.getParameterValue(m_driver.getProxyIdentifier().getParameterName(), true);
	}
	
	private void addParametersFile(Parameters argumentsParameters) throws PssInternalException
	{
		// Parameters read from the setup file are merged into those built from the command-line
		// arguments.
		Parameters parameters = getSetupParameters(getArguments());
		argumentsParameters.setParameters(parameters);
	}

	@Override
	protected boolean isPermissionsCheckRequired()
	{
		return false;
	}

	@Override
	protected Permission getRequiredPermission()
	{
		return null;
	}

	@Override
	protected Resource<?> getRequiredResource() throws PssInternalException
	{
		return null;
	}

	@Override
	protected void addValidArguments() throws PssInternalException
	{
		getArguments().addValidArgument("parametersfile");
		getArguments().addValidArgument("parameter");
		getArguments().fixArgumentsByValidArguments();
		// This calls getDriver, which reads the mandatory "action" argument to pick the product's
		// extra parameters.
		addProductValidArguments();
		super.addValidArguments();
	}

	private void addProductValidArguments() throws PssInternalException
	{
		getDriver();
		for (String parameter : m_driver.getValidParameters())
		{
			getArguments().addValidArgument(parameter);
		}
	}

	private void getDriver() throws PssInternalException
	{
		if (m_driver == null)
		{
			m_driver = ExternalDrivers.getDriver(getArguments().getArgument("action", true));
		}
	}
}

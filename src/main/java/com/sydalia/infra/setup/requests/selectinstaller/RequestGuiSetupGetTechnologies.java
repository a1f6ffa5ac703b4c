package com.sydalia.infra.setup.requests.selectinstaller;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.TechnologyCodeSdk;
import com.sydalia.infra.tree.core.TreeNode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOa;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.siebel.setup.components.types.TechnologyCodeSiebel;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import org.jdom.Element;

/**
 * Creates XML message with all registered technologies and a default selection
 */

public class RequestGuiSetupGetTechnologies extends GuiApi
	{

	/** Request code */
	public static final String REQUEST_CODE = "setup-get-technolgies";

	/** This request has a parameter saying if a cluster or installation is required */
	public static final String IS_CLUSTER = "is-cluster";

	/** The name of the technology */
	public static final String TECHNOLOGY = "technology-code";

	/** To install the add sdk technology */
	public static final String ADD_SDK_CODE = "ADDSDK";

	/** The agent type of the technology. Not displayed in GUI. */
	private static final String TECHNOLOGY_AGENT_TYPE = "AGENT_TYPE";

	/** True if is a cluster */
	private boolean m_isCluster;

	/** True if it found a PW proxy on the scan */
	private boolean m_isPwInstalled = false;

	/** True if there is at least one Oracle-based proxy */
	private boolean m_oracleProxyExists = false;

	/** True if there is at least one SQL Server-based proxy */
	private boolean m_sqlProxyExists = false;

	/** Important to Siebel - is there a SQL Internal Instance? */
	private boolean m_isSqlInstanceInstalled = false;

	/** Important to Siebel and Oracle Apps - is there an Oracle Internal Instance? */
	private boolean m_isOracleInstanceInstalled = false;

	/** The user logged in */
	private User m_user;

	/*---------------------------------------------+
	| M E T H O D S                                |
	+---------------------------------------------*/

	/**
	 * Constructor
	 */
	public RequestGuiSetupGetTechnologies()
		{
		}

	//-------------------------------------------------------------------------
	/**
	 * request
	 * 
	 * @param request
	 * @param response
	 * @throws Throwable
	 */
	@Override
	public void performRequest(Element request, Element response) throws Throwable
		{
		MainThread.verifyMainJvm();//we access/manipulate the registry-the system and cache is OK

		m_user = RequestsCommonData.getUserLoggedIn(request);

		// The user, the cluster flag and checkProxies must be set before the list is built.
		// getTechnologies and addNewTechnologyItem read these fields.
		m_isCluster = XMLUtility.getChildTextMandatoryAsBoolean(request, IS_CLUSTER);

		//Check which proxies were actually installed
		this.checkProxies();

		ComplexParameter complex = new ComplexParameter(TECHNOLOGY, "");
		String[] columns = new String[]
			{ TECHNOLOGY, TECHNOLOGY + "-display", TECHNOLOGY_AGENT_TYPE };

		UiLanguage language = new UiLanguage(request);

		for (TechnologyCode technology : this.getTechnologies().getSortedByName(language))
			{
			String agentType = this.getTechnologyAgentType(technology);
			complex.addSubParameter(columns, technology.getCode(), technology.getResourceTextSafe(language), agentType);
			}
		// The add-SDK entry is appended after the sorted technologies, so it always comes last,
		// with an empty agent type.
		this.addNewTechnologyItem(complex, columns, language);
		response.addContent(complex.toCollectionXmlFormat(this.getDefaults(language), false, columns, true));

		}

	private void addNewTechnologyItem(ComplexParameter complex, String[] columns, UiLanguage language) throws PssInternalException
		{
		// The add-SDK entry is offered only outside cluster mode, with a PW present, and to a user
		// with install permission on the "IN" technology resource.
		if (m_isCluster)
			{
			return; //adding technology is a non-cluster action
			}

		if (!m_isPwInstalled)
			{
			return; //making sure there is a Performance Warehouse before adding a new technology
			}

		if (!m_user.hasPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, ResourceTypeTechnology.getInstance()
				.getResourceById("IN")))
			{
			return; //user has no install permissions
			}

		complex.addSubParameter(columns, ADD_SDK_CODE, new UiMessageConstants(language).getConstantSafe(ADD_SDK_CODE), "");
		}

	/**
	 * Get the agent type of the relevant technology if applicable otherwise return an empty string
	 */
	private String getTechnologyAgentType(TechnologyCode technology) throws PssInternalException
		{
		// Non-SDK technologies get an empty string rather than null, so the agent-type column
		// always holds a value.
		String technologyAgentType = "";
		if (technology instanceof TechnologyCodeSdk)
			{
			TechnologyCodeSdk sdkTechnology = (TechnologyCodeSdk) technology;
			technologyAgentType = sdkTechnology.getSdkTechnololgyType();
			}

		return technologyAgentType;
		}

	/**
	 * Returns the default technology selection, taken from the current tree node
	 */
	private SetupParameters getDefaults(UiLanguage language) throws PssInternalException
		{
		// Each null return means no default is sent. Only permission is rechecked here; the
		// cluster and proxy filters of getTechnologies are not applied to the default.
		TreeNode treeNode = TreeNode.getFromRequestOrSession(getRequest(), getSession());
		if (treeNode == null)
			{
			return null;
			}

		//Get the technology code of the node and produce the corresponding TechnologyCode object
		String technologyCodeString = treeNode.getTechnologyCode();
		if (technologyCodeString == null)
			{
			return null;
			}

		TechnologyCode technologyCodePreformed = RegisteredProducts.getInstance().produceTechnology(technologyCodeString);

		//Verify the user has permission for the technology code
		if (!userHasPermissions(technologyCodePreformed))
			{
			return null;
			}

		SetupParameters defaultParameters = new SetupParameters();
		defaultParameters.setParameter(TECHNOLOGY, technologyCodePreformed);
		defaultParameters.setParameter(TECHNOLOGY + "-display", technologyCodePreformed.getResourceText(language));
		defaultParameters.setParameter(TECHNOLOGY_AGENT_TYPE, this.getTechnologyAgentType(technologyCodePreformed));

		return defaultParameters;
		}

	/**
	 * Checks which oracle and sql proxies actually installed.
	 */
	private void checkProxies() throws PssInternalException
		{
		// Each flag ends true if any single proxy satisfies it, so proxy order does not change the
		// result.
		for (DbProxy proxy : DbProxies.loadAll(true))
			{
			ProxyConfiguration proxyConf = new ProxyConfiguration(proxy);

			//Once a flag is set by one proxy, later proxies do not reset it
			if (!m_isPwInstalled)
				{
				m_isPwInstalled = proxyConf.isPwInstalled();
				}
			if (!m_oracleProxyExists)
				{
				m_oracleProxyExists = proxyConf.isOracleEnvironment();
				}
			if (!m_sqlProxyExists)
				{
				m_sqlProxyExists = proxyConf.isSqlServerEnvironment();
				}

			if (!m_isOracleInstanceInstalled)
				{
				m_isOracleInstanceInstalled = proxyConf.isInstanceExistsByTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE, false);
				}
			if (!m_isSqlInstanceInstalled)
				{
				m_isSqlInstanceInstalled = proxyConf.isInstanceExistsByTechnology(RegisteredProductSqlServer.TECHNOLOGY_SQL, false);
				}
			}
		}

	/**
	 * Returns whether all technologies should be shown, regardless of the installed proxies.
	 * 
	 * @throws PssInternalException
	 */
	public static boolean isShowAll() throws PssInternalException
		{
		return SetupRegistrySettings.getInstance().getSettingBoolean("open-all-technologies");
		}

	/**
	 * Get the relevant technologies for the current host.
	 * 
	 * @return all the supported technologies
	 * @throws PssInternalException
	 */
	private TechnologiesCodes getTechnologies() throws PssInternalException
		{
		TechnologiesCodes technologies = new TechnologiesCodes();

		for (DbTechnology dbTechnology : DbTechnologies.loadAll().getList())
			{
			//Do not display technology that should not be displayed in the TechTree.
			if (!dbTechnology.getShowInTree())
				{
				continue;
				}
			TechnologyCode technologyCode = dbTechnology.getTechnologyCode();
			// The registry setting is read again for every technology. When it is set, only
			// showInTree and user permission still apply.
			if (isShowAll())
				{
				this.addTechnology(technologies, technologyCode);//skips all the checks below
				continue;
				}

			// In cluster mode, only cluster-capable technologies remain.
			if (m_isCluster && !technologyCode.isClusterSupport())
				{
				continue;
				}

			// See if this technology is supported on this machine.

			// The special case for Siebel/Oracle Apps - is there even an Internal Instance to install it?
			if (technologyCode instanceof TechnologyCodeSiebel) //OA has its own logic below
				{
				// Siebel needs either internal instance, and OA needs an Oracle one. Both end with
				// continue, so they never reach the generic proxy-type checks below.
				if (m_isOracleInstanceInstalled || m_isSqlInstanceInstalled)
					{
					this.addTechnology(technologies, technologyCode);
					}
				continue;
				}
			// Special case for oracle apps - they can only be installed on oracle proxies.
			if (technologyCode instanceof TechnologyCodeOa)
				{
				if (m_isOracleInstanceInstalled)
					{
					this.addTechnology(technologies, technologyCode);
					}
				continue;
				}
			// In the generic case the technology needs a proxy of a type it supports. The continue
			// means it is added at most once, even if it supports both types.
			if (technologyCode.isSupportForPwOracle() && m_oracleProxyExists)
				{
				this.addTechnology(technologies, technologyCode);
				continue;
				}
			if (technologyCode.isSupportForPwSqlServer() && m_sqlProxyExists)
				{
				this.addTechnology(technologies, technologyCode);
				continue;
				}
			}

		// The list is also empty when permission filtering removed everything. The exception is
		// flagged to close the GUI.
		if (technologies.getAll().size() == 0)
			{
			InfraException e = new InfraException(17731, "make sure you have permissions"); //generic message here is OK! no arguments in text!
			e.setCloseGui(true);
			throw e;
			}

		return technologies;
		}

	/**
	 * Add a technology to the collection
	 */
	private void addTechnology(TechnologiesCodes technologies, TechnologyCode technologyCode) throws PssInternalException
		{
		//Verify the user has permission for the technology code
		if (!userHasPermissions(technologyCode))
			{
			return;
			}

		technologies.add(technologyCode);
		}

	/**
	 * Returns whether the user has permissions to perform an install operation in relation to the resource ID.
	 */
	private boolean userHasPermissions(TechnologyCode technologyCode) throws PssInternalException
		{
		// The check is install permission on the technology resource whose id is the technology
		// code.
		return m_user.hasPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, ResourceTypeTechnology.getInstance().getResourceById(
				technologyCode.getCode()));
		}

	}

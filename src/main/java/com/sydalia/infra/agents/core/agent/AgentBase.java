/*
 * Base for agents that each stand for one product installation on a server. initializeAgent fills
 * the common fields from a parameters row and loads display names in the agents' language. After
 * that the agent can render itself as a row XML element, send requests to its server over a
 * ClientRequestor and read back logs. Start requests first pass isAllowed, which can refuse them
 * while action items are pending, and handleRequest then delegates reply handling to the request's
 * own AgentResponse. Permission checks combine technology rights on the proxy with rights on every
 * related instance.
 */
package com.sydalia.infra.agents.core.agent;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.actionitem.core.registry.ActionItemRegistry;
import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.request.AgentRequest;
import com.sydalia.infra.agents.core.request.AgentRequestIvp;
import com.sydalia.infra.agents.core.request.AgentRequestStart;
import com.sydalia.infra.agents.core.request.AgentRequestStatus;
import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.ResourceTechnology;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.ui.UiMessages;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Subclasses can add XML to the row through listAgentAdditional and can restrict control through
 * isAllowControl. Sorting between agents uses a fixed rank from getOrder, not any id.
 */
public abstract class AgentBase implements Comparable<AgentBase>
{
	/**
	 * Message number of the UiMessage raised when blocking action items remain. The non-blocking
	 * warning uses 11573 instead.
	 */
	final public static int ERROR_PENDING_ACTION_ITEMS_BLOCKING = 11572;
	
	/**
	 * Most names below serve both as keys read from the parameters row and as element names
	 * written by list, so renaming one changes both the expected input and the produced XML.
	 */
	final public static String OPERATION = "OPERATION";
	final public static String SERVER_ID = "SERVER_ID";
	final public static String SERVER_NAME = "SERVER_NAME";
	final public static String IVP_CREATE_TIME = "IVP_CREATE_TIME";
	final public static String IVP_ERRORS = "IVP_ERRORS";
	final public static String AGENT_KEY = "AGENT_KEY";
	final public static String PRODUCT_NAME = "PRODUCT_NAME";
	final public static String INSTALLATION_ID = "INSTALLATION_ID";
	final public static String PROXY_ALIAS = "PROXY_ALIAS";
	final public static String PROXY_ID = "PROXY_ID";

	final protected static String SERVER_PLATFORM_FLAVOR = "SERVER_PLATFORM_FLAVOR";
	final protected static String SERVER_PLATFORM_OS = "SERVER_PLATFORM_OS";

	final private static String SERVER_FOLDER = "SERVER_FOLDER";
	
	final public static String PRODUCT_CODE = "PRODUCT_CODE";
	final protected static String PRODUCT_FOLDER = "PRODUCT_FOLDER";
	final public static String INSTALLATION_CODE = "INSTALLATION_CODE";
	final private static String TECHNOLOGY_CODE = "TECHNOLOGY_CODE";

	final protected static String USE_IVP = "USE_IVP";
	

	final public static String INSTALLATION_NAME = "INSTALLATION_NAME";
	final private static String TECHNOLOGY_NAME = "TECHNOLOGY_NAME";

	final private static String ALLOW_CONTROL = "ALLOW_CONTROL";
	
	// data - common to all agents
	private ProductCode m_productCode;
	private String m_productName;
	private String m_productFolder;
	private int m_installationId;
	private InstallationCode m_installationCode;
	protected String m_installationName;	
	/**
	 * May stay null when the row has no technology and neither the product nor the installation
	 * supplies one; loadTranslations and list both allow for that.
	 */
	private TechnologyCode m_technologyCode;
	private String m_technologyName;
	private boolean m_useIvp;
	private int m_serverId;
	private String m_serverName;
	private OsFlavor m_serverPlatformFlavor;
	private OsType m_serverPlatformType;
	private String m_serverInstallationFolder;
	private String m_proxyAlias;
	private int m_proxyId;

	private Agents m_agents;

	/**
	 * Stays empty until initializeIvpData runs. A zero m_ivpTime means no IVP time is known, and
	 * list then writes an empty element.
	 */
	private String m_ivpErrors = "";
	private long m_ivpTime = 0;
	
	/**
	 * All action items handed in at initialization; getActionItems filters this installation's
	 * items out of them.
	 */
	protected ActionItems m_items;
	
	// multiple instances
	private HashSet<Integer> m_relatedInstances = new HashSet<Integer>();

	/**
	 * Returns the field itself, not a copy, so changes made by callers also affect the permission
	 * checks.
	 */
	public Collection<Integer> getRelatedInstances()
	{
		return m_relatedInstances;
	}
	
	public String getServerName()
	{
		return m_serverName;
	}

	
	public String getProxyAlias()
	{
		return m_proxyAlias;
	}

	public int getServerId()
	{
		return m_serverId;
	}

	/**
	 * Loads the server from the database on every call; nothing is cached.
	 */
	public DbServer getServer() throws PssInternalException
	{
		return DbServer.loadById(m_serverId, true);
	}

	public int getProxyId()
	{
		return m_proxyId;
	}
	
	/**
	 * Hook for subclasses. The returned string is appended as is inside the row element just
	 * before it closes, so it must be well-formed XML content or empty.
	 */
	protected String listAgentAdditional() throws PssInternalException
	{
		return "";
	}

	public String getProductFolder()
	{
		return m_productFolder;
	}

	/**
	 * Must run before the other instance methods, because it sets m_agents, whose language is read
	 * by the translations, list and getFieldValue.
	 */
	public void initializeAgent( Agents agents, Parameters row, ActionItems items ) throws PssInternalException
	{
		m_agents = agents;
		m_items = items;

		RegisteredProducts products = RegisteredProducts.getInstance();

		m_serverId = row.getParameterValueAsInteger( SERVER_ID, true );
		m_serverName = row.getParameterValue( SERVER_NAME, false );
		String serverPlatformFlavor = row.getParameterValue( SERVER_PLATFORM_FLAVOR, true );
		// Flavor and OS type are mapped from their database names through factories;
		// isWindowsMachine relies on the class of the flavor object.
		m_serverPlatformFlavor = new FactoryOsFlavor().getByDbName(serverPlatformFlavor);

		String serverPlatformOs = row.getParameterValue( SERVER_PLATFORM_OS, true );
		m_serverPlatformType = new FactoryOsType().getByDbName(serverPlatformOs);
		
		m_serverInstallationFolder = row.getParameterValue( SERVER_FOLDER, false );
		
		m_proxyId = row.getParameterValueAsInteger( PROXY_ID, true );
		m_proxyAlias = row.getParameterValue( PROXY_ALIAS, true );
		
		String productCode = row.getParameterValue( PRODUCT_CODE, false );
		m_productCode = products.produceProduct( productCode );

		m_productFolder = row.getParameterValue( PRODUCT_FOLDER, false );
		
		m_installationId = row.getParameterValueAsInteger( INSTALLATION_ID, true );

		// Read through the static helper so that the row key is handled in one place.
		String installationCode = getInstallationCode(row);
		m_installationCode = products.produceInstallationDynamic( installationCode );

		String technologyCode = row.getParameterValue( TECHNOLOGY_CODE, false );
		// A database-null technology falls back first to the product's technology and then to the
		// installation's. For example, a product with no technology whose installation has one
		// takes the installation's technology.
		if (new DbField(technologyCode).isDbNull())
		{
			m_technologyCode = m_productCode.getTechnologyCode();
			if (m_technologyCode == null)
				m_technologyCode = m_installationCode.getTechnologyCode();
		}
		else
			m_technologyCode = products.produceTechnology( technologyCode );

		// Only the exact string T enables IVP; any other value, such as t or F, leaves it
		// disabled.
		String useIvp = row.getParameterValue( USE_IVP, false );
		if ( useIvp.equals( "T" ) )
			m_useIvp = true;
		else
			m_useIvp = false;
		
		// Must follow the code lookups above, because it translates the codes just set.
		loadTranslations();

		AgentsLogger.getLogger().finest( "agent " + getAgentDescription() + " created" );
	}
	
	public boolean isWindowsMachine()
	{
		if (m_serverPlatformFlavor instanceof OsFlavorWindows)
			return true;
		else
			return false;
	}

	/**
	 * Builds the parameters that are substituted into user messages and exceptions: product,
	 * installation and server name, plus a description in the default language whatever the
	 * agents' language is.
	 */
	public Parameters getResourceParameters() throws PssInternalException
	{
		Parameters parameters = new Parameters();
		parameters.setParameter("product",m_productCode);
		parameters.setParameter("installation",m_installationCode);
		parameters.setParameter("server",m_serverName);
		parameters.setParameter("agent-desc", 
								ComponentInstallationType.getNiceTranslation( m_productCode, m_installationCode, UiLanguage.DEFAULT ) );
		return parameters;
	}
	
	private void loadTranslations() throws PssInternalException
	{
		m_installationName = m_installationCode.getResourceTextSafe( m_agents.getLanguage() );	
		m_productName = m_productCode.getResourceTextSafe( m_agents.getLanguage() );
		if (m_technologyCode == null)
			m_technologyName = "";
		else
			m_technologyName = m_technologyCode.getResourceTextSafe( m_agents.getLanguage() );
	}

	public boolean isAllowControl() throws PssInternalException
	{
		return true;
	}
	
	/**
	 * Writes one row element to output as a single line. toXml parses this same text, so any added
	 * element shows up in both.
	 */
	public void list( PrintStream output, boolean includeIvpResult, boolean translateKey ) throws PssInternalException
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append( XmlStreamWriter.getXmlTagStart( "row", null ) );
		
		buffer.append( XmlStreamWriter.getXmlElement( AGENT_KEY, getKey( translateKey ), null, false ) );

		buffer.append( XmlStreamWriter.getXmlElement( PRODUCT_CODE, m_productCode, null ) );
		buffer.append( XmlStreamWriter.getXmlElement( PRODUCT_FOLDER, m_productFolder, null, false ) );
		buffer.append( XmlStreamWriter.getXmlElement( ALLOW_CONTROL, isAllowControl(), null ) );
		
		buffer.append( XmlStreamWriter.getXmlElement( INSTALLATION_CODE, m_installationCode, null ) );
		
		// A null technology is written as an empty TECHNOLOGY_CODE element.
		String technology = "";
		if (m_technologyCode != null)
			technology = m_technologyCode.getCode();
		buffer.append( XmlStreamWriter.getXmlElement( TECHNOLOGY_CODE, technology, null, false ) );
		
		buffer.append( XmlStreamWriter.getXmlElement( SERVER_NAME, m_serverName, null, false ) );
		buffer.append( XmlStreamWriter.getXmlElement( SERVER_PLATFORM_OS, m_serverPlatformType.getResourceTextSafe( m_agents.getLanguage() ), null, false ) );

		buffer.append( XmlStreamWriter.getXmlElement( PROXY_ALIAS, m_proxyAlias, null, false ) );
		buffer.append( XmlStreamWriter.getXmlElement( USE_IVP, Boolean.toString( m_useIvp ), null, false ) );
		
		buffer.append( XmlStreamWriter.getXmlElement( PRODUCT_NAME, getDisplayProduct(false), null, false ) );
		buffer.append( XmlStreamWriter.getXmlElement( INSTALLATION_NAME, getDisplayInstallation(), null, false ) );
		buffer.append( XmlStreamWriter.getXmlElement( TECHNOLOGY_NAME, m_technologyName, null, false ) );
		buffer.append( XmlStreamWriter.getXmlElement( "FOLDER", getInstallationFolder(), null, false ) );

		String ivpTime = "";
		
		// Zero is treated as no IVP and written as an empty string; any other value is formatted
		// as GMT.
		if (m_ivpTime != 0)
			ivpTime = PsDateFormat.formatGMT( m_ivpTime );
		
		buffer.append( XmlStreamWriter.getXmlElement( IVP_CREATE_TIME, ivpTime, null, false ) ); 

		// The IVP error text is written only when asked for; otherwise the element is left out
		// entirely.
		if ( includeIvpResult )
			buffer.append( XmlStreamWriter.getXmlElement( IVP_ERRORS, m_ivpErrors, null, false ) );
		
		buffer.append( listAgentAdditional() );

		buffer.append( XmlStreamWriter.getXmlTagEnd( "row" ) );
		
		output.println( buffer.toString() );
	}

	/**
	 * Looks up a UI constant in the agents' language. A null or empty name returns an empty string
	 * before the constants object is created.
	 */
	private String getTranslation(String constName) throws PssInternalException
	{
		if ((constName == null) || (constName.equals("")))
			return "";
		
		UiMessageConstants messageConstants = new UiMessageConstants( m_agents.getLanguage() );
		return messageConstants.getConstant( constName );
	}

	public String getKey( boolean translateKey ) throws PssInternalException
	{
		return getKey( translateKey, false );
	}
	
	/**
	 * Without translation the key is the installation id as text. With translation the id is
	 * mapped through the proxy's translated-id table. Forward maps the main id to the proxy id,
	 * and reverse treats m_installationId as a proxy id and returns the main id. For example, main
	 * id 5 stored as proxy id 12 yields 12 forward.
	 */
	public String getKey( boolean translateKey, boolean reverseTranslate ) throws PssInternalException
	{
		int id = m_installationId;
		if (translateKey)
		{
			DbProxy dbProxy = new DbProxy(m_proxyId, false);
			
			if (reverseTranslate)
				id = DbProxyTranslatedId.loadByProxyAndProxyId(dbProxy, m_installationId, DbInstallation.class.getSimpleName(), true).getIdMain();
			else
				id = DbProxyTranslatedId.loadByProxyAndMainId(dbProxy, m_installationId, DbInstallation.class.getSimpleName(), true).getIdProxy();
		}
		
		return Integer.toString( id );
	}
	
	/**
	 * The request payload is the agent's own row XML without IVP data, plus an OPERATION child
	 * that holds the request code.
	 */
	public Element prepareAgentRequest( AgentRequest request ) throws PssInternalException
	{
		Element result = toXml(false);
		result.addContent( new Element( OPERATION ).setText( request.getRequestCode() ) );
		return result;
	}
	
	/**
	 * Requests are addressed by a path built from the server id; a null serverId falls back to
	 * this agent's server.
	 */
	protected ClientRequestor getRequestor( String msgCode, Integer serverId ) throws PssInternalException
	{
		if ( serverId != null )
			return new ClientRequestor( msgCode, "/server_id/" + serverId );
		else
			return new ClientRequestor( msgCode, "/server_id/" + m_serverId );
	}
	
	/**
	 * Returns the reply stream unread; the caller reads it and closes it.
	 */
	private InputStream sendRequestToAgent( Element data, String msgCode, int serverId, int timeout ) throws PssInternalException
	{
		try
		{
			ClientRequestor requestor = getRequestor( msgCode, serverId );
			// A zero timeout means the request gave none, and 60000 is used instead.
			if ( timeout == 0 )
				timeout = 60000;
			requestor.setTimeout( timeout );
			
			ClientData result = requestor.sendAndReceive( new ClientData( new Document(data) ) );
			
			return result.getReturnedInputStream();
		}
		catch( Exception e )
		{
			// Connection failures get error 11504 and every other failure gets 11506, so callers
			// can tell an unreachable server from a failed exchange. In both cases the cause is
			// kept.
			if ( CommunicationConnectException.isConnectError( e) )
			{
				InfraException agentsException = new InfraException( e, "cannot connect to agent's server " );
				agentsException.setErrorNumber( 11504 );
				throw agentsException;
			}
			
			InfraException agentsException = new InfraException( e, "error sending request to agent" );
			agentsException.setErrorNumber( 11506 );
			throw agentsException;
		}
	}
	
	/**
	 * For IVP requests a status request is sent and analysed first, so the agent's status is
	 * refreshed before the IVP runs; that status response is then dropped. The request next
	 * supplies its own response handler, which sends and analyses, and that handler is returned.
	 */
	public AgentResponse handleRequest( AgentRequest request, Element originalRequest, String alternateAgentResponse ) throws PssInternalException
	{
		if (request instanceof AgentRequestIvp)
		{
			AgentRequestStatus statusRequest = new AgentRequestStatus();
			AgentResponseStatus statusResponse = new AgentResponseStatus();
			statusResponse.sendAndAnalyze( this, statusRequest, originalRequest, alternateAgentResponse );
		}
		
		AgentResponse response = request.getRequestHandler();

		response.sendAndAnalyze( this, request, originalRequest, alternateAgentResponse );
				
		return response;
	}
	
	/**
	 * Only start requests are checked, and only while the action-item registry setting
	 * block-agent-startup is on. Returns false when blocking items remain in GUI mode or the user
	 * picks SKIP on the warning. Outside GUI mode, remaining blocking items throw instead of
	 * returning.
	 */
	public boolean isAllowed( AgentRequest request, GuiApi guiApi, boolean forceCheckOfNonBlockingActionItems, LinkedList<Integer> ignoredBlockingActionItems ) throws PssInternalException
	{
		// this function checks if the request should be allowed.
		
		if (!(request instanceof AgentRequestStart))
			return true;
		
		// check if this request is configured to be blocked if there are pending action items
		if (!ActionItemRegistry.getInstance().getSettingBoolean("block-agent-startup"))
			return true;

		// check if there are issues for agent
		ActionItems items = getActionItems();
		// With no items at all, neither the blocking error nor the warning is shown.
		if (items.getSize() == 0)
			return true;
		

		// first, provide blocking errors
		ActionItems blocking = items.filterByBlocking(true);
		// Blocking items are handled first, and if any survive the ignore list the warning is
		// never reached.
		if (provideItemsBlockingError( blocking, ignoredBlockingActionItems, guiApi))
			return false;
		
		// provide warning
		return provideItemsWarning( guiApi, forceCheckOfNonBlockingActionItems );
	}
	
	/**
	 * For each ignored resource id, removes from items what filterByResourceId selects, then
	 * reports whatever is left. Returns false when nothing is left. Outside GUI mode it throws the
	 * message as an InfraException. In GUI mode it shows the message with an OK button and returns
	 * true, so the start is refused.
	 */
	private boolean provideItemsBlockingError( ActionItems items, LinkedList<Integer> ignoredBlockingActionItems, GuiApi guiApi ) throws PssInternalException
	{
		if (ignoredBlockingActionItems != null)
		{
			for (Integer resource : ignoredBlockingActionItems)
			{
				ActionItems removed = items.filterByResourceId(resource);
				items.remove( removed );
			}
		}
		
		if (items.getSize() == 0)
			return false;
		
		UiMessage uiMessage = new UiMessage( ERROR_PENDING_ACTION_ITEMS_BLOCKING );
		uiMessage.setParameters( getResourceParameters() );
		
		if (!GuiApi.isGuiMode(guiApi))
			throw new InfraException( uiMessage );
		
		UiButtons buttons = new UiButtons();
		buttons.add(ButtonType.OK);
		
		NotifyRequest userRequest = new NotifyRequestMessageNotification( buttons, uiMessage );
		guiApi.signalUserAction( userRequest, null );
		
		return true;
	}

	/**
	 * Reached whenever the agent has items and none of the blocking ones remain, even when every
	 * item was blocking and was ignored. Outside GUI mode the start goes ahead unless the caller
	 * forces the check. Otherwise the user chooses IGNORE to proceed or SKIP to refuse.
	 */
	private boolean provideItemsWarning( GuiApi guiApi, boolean forceCheckOfNonBlockingActionItems ) throws PssInternalException
	{
		UiMessage uiMessage = new UiMessage( 11573 );
		uiMessage.setParameters( getResourceParameters() );

		if (!forceCheckOfNonBlockingActionItems)
			if (!GuiApi.isGuiMode(guiApi))
				return true;

		UiButtons buttons = new UiButtons();
		buttons.add(ButtonType.IGNORE);
		buttons.add(ButtonType.SKIP);
		
		NotifyRequest userRequest = new NotifyRequestMessageNotification( buttons, uiMessage );
		ButtonType button = guiApi.signalUserAction( userRequest, null ).getButton(); 
		
		if (button.equals( ButtonType.IGNORE ))
			return true;
		else 
			return false;
	}
	
	/**
	 * Sends to the in-am-control message code with the request's timeout. Only InfraException is
	 * caught: the agent's status is reset to unknown, and the error is rethrown with the agent
	 * description, the resource parameters and the action's description.
	 */
	public InputStream prepareAndSendRequest( AgentRequest request ) throws PssInternalException
	{
		try
		{
			Element agentRequest = prepareAgentRequest( request );
			return sendRequestToAgent( agentRequest, "in-am-control", getServerId(), request.getRequestTimeout() );
		}
		catch( InfraException e )
		{
			updateStatusToUnknown();
			
			throw getUserFriendlyException( e, request );
		}
	}

	/**
	 * Feeds a fixed success reply with status UNKNOWN into the status handling, stamped with the
	 * current time, without contacting the agent. This agent must be an AgentWithStatus for the
	 * cast to hold.
	 */
	public void updateStatusToUnknown() throws PssInternalException
	{
		// if an error occurred, just set the agent to status unknown in order to receive the new one
		String response = "+SUCCESS\n+UNKNOWN\n";

		AgentWithStatus agent = (AgentWithStatus)this;
		agent.updateStatusWithoutSendingRequest( response, System.currentTimeMillis() );
	}
	
	/**
	 * Always uses the default language, so log lines and exception texts do not depend on the
	 * user's language.
	 */
	public String getAgentDescription() throws PssInternalException
	{
		return ComponentInstallationType.getNiceTranslation( m_productCode, m_installationCode, UiLanguage.DEFAULT ) + " on server " + m_serverName;
	}
	
	private InfraException getUserFriendlyException( InfraException e, AgentRequest request ) throws PssInternalException
	{
		String errorDescription = "error handling agent (" + getAgentDescription() + ")"; 
		InfraException descriptiveException = new InfraException( e, errorDescription );

		descriptiveException.setParameters( getResourceParameters() );

		descriptiveException.setParameter( "action", request.getRequestDescription() );
		
		return descriptiveException;
	}
		
	/**
	 * Reads the stored IVP error text and creation time from a row. The time must parse as GMT;
	 * otherwise an InfraException quoting the text is thrown.
	 */
	public void initializeIvpData( Parameters row ) throws PssInternalException
	{
		m_ivpErrors = row.getParameterValue( IVP_ERRORS, false );
		String ivpTime = row.getParameterValue( IVP_CREATE_TIME, false );
		try
		{
			m_ivpTime = PsDateFormat.parseGMT( ivpTime ).getTime();
		}
		catch( ParseException e )
		{
			throw new InfraException( e, "error parsing ivp time (" + ivpTime + ")" );
		}
	}
	
	/**
	 * Records an instance id from the row; the set ignores duplicates. A non-empty set makes the
	 * per-instance permission checks possible.
	 */
	public void addMonitoredInstance(Parameters row) throws PssInternalException
	{
		int instanceId = row.getParameterValueAsInteger("INSTANCE_ID", true);
		
		m_relatedInstances.add(instanceId);
	}



	public String getIvpErrors()
	{
		return m_ivpErrors;
	}

	/**
	 * These static helpers read the same row keys as initializeAgent, so a row can be classified
	 * before any agent is built from it.
	 */
	public static String getInstallationCode( Parameters row ) throws PssInternalException
	{
		return row.getParameterValue( INSTALLATION_CODE, false );
	}

	public static String getProductCode( Parameters row ) throws PssInternalException
	{
		return row.getParameterValue( PRODUCT_CODE, false );
	}
	
	/**
	 * Returns the raw INSTALLATION_ID text, which is the untranslated form that getKey produces
	 * from the parsed id.
	 */
	public static String getKey( Parameters row ) throws PssInternalException
	{
		return row.getParameterValue( INSTALLATION_ID, false );
	}
	
	public static String getKeyByInstallation( int installationId )
	{
		return Integer.toString( installationId );
	}
	
	/**
	 * Maps field names to display values for this agent; unknown names, including PRODUCT_CODE,
	 * give an empty string. Unlike list, IVP_CREATE_TIME is returned as raw milliseconds, with 0
	 * meaning none.
	 */
	public String getFieldValue( String fieldName, boolean specialHandleAlerts ) throws PssInternalException
	{
		if ( fieldName.equals( SERVER_NAME ) )
			return m_serverName;
		
		else if ( fieldName.equals( PROXY_ALIAS ) )
			return m_proxyAlias;

		else if (fieldName.equals( TECHNOLOGY_NAME ))
			return m_technologyName;

		else if (fieldName.equals( INSTALLATION_NAME ))
		{
			return getDisplayInstallation();
		}
		else if (fieldName.equals( PRODUCT_NAME ))
		{
			return getDisplayProduct(specialHandleAlerts);
		}
		
		else if ( fieldName.equals( IVP_CREATE_TIME ) )
			return Long.toString( m_ivpTime );
		
		else if ( fieldName.equals( SERVER_PLATFORM_OS ) )
			return m_serverPlatformType.getResourceTextSafe( m_agents.getLanguage() );

		return "";
	}

	public ProductCode getProductCode()
	{
		return m_productCode;
	}

	public InstallationCode getInstallationCode()
	{
		return m_installationCode;
	}

	/**
	 * Queries on the agent are keyed only by installation id.
	 */
	protected Parameters getAgentQueryParameters() throws PssInternalException
	{
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter( INSTALLATION_ID, Integer.toString( m_installationId ) );
		return queryParameters;
	}
	
	/**
	 * Runs the DeleteAgentIvp query from in_agents.xml for this installation and wraps retriever
	 * failures in an InfraException.
	 */
	public void deleteIvp() throws PssInternalException
	{
		try
		{
			I3DbQuery.runAndCheck( "DeleteAgentIvp", "in_agents.xml", getAgentQueryParameters());
		} 
		catch( RetrieverException e )
		{
			throw new InfraException(e, "error deleting agent's IVP");
		}
	}
	
	/**
	 * Serialises the messages to XML text and stores it for this installation through AddAgentIvp.
	 */
	public void insertIvp( UiMessages messages ) throws PssInternalException
	{
		Parameters queryParameters = getAgentQueryParameters();
		
		String ivpString = new XmlPrinter( messages.toXml() ).toString();
		// Single quotes are replaced with a numeric character reference before the text goes into
		// the query parameters.
		ivpString = new EnhancedString( ivpString ).replaceAll("'", "&#146;");
		queryParameters.setParameter( "IVP_RESULT", ivpString );
		
		try
		{
			I3DbQuery.runAndCheck( "AddAgentIvp", "in_agents.xml", queryParameters);
		} 
		catch( RetrieverException e )
		{
			throw new InfraException(e, "error adding agent's IVP");
		}
	}
	
	public String getInstallationFolder()
	{
		return m_serverInstallationFolder;
	}
	
	public Element toXml(boolean includeIvpResult) throws PssInternalException
	{
		return toXml( includeIvpResult, false );
	}

	/**
	 * Renders through list into an in-memory stream and parses the result, so the element always
	 * matches what list writes.
	 */
	public Element toXml(boolean includeIvpResult, boolean translateKey) throws PssInternalException
	{
		DynamicBufferPrintStream print = new DynamicBufferPrintStream();
		list( print.getPrint(), includeIvpResult, translateKey );
		return print.toXml( false );
	}

	/**
	 * Requests the named log with a lines value of 5000, from serverId or from this agent's server
	 * when serverId is null. The first byte of the reply is checked, and on any failure the stream
	 * is closed and the error is wrapped.
	 */
	public InputStream getLogFile( String fileName, Integer serverId ) throws PssInternalException
	{
		Element main = new Element( "main" );
		main.addContent( new Element( "log-name" ).setText( fileName ) );
		main.addContent( new Element( "lines" ).setText( "5000" ) );
		
		InputStream result = null;
		try
		{
			// A timeout of 0 selects the default applied in sendRequestToAgent.
			result = sendRequestToAgent( main, "in-am-get-log", serverId == null ? m_serverId : serverId, 0 );
			checkFirstChar( result );
			return result;
		}
		catch( Exception e )
		{
			if ( result != null )
				try { result.close(); } catch( IOException ignored ) {}
			throw new InfraException( e, "error getting log file " + fileName );
		}
	}

	/**
	 * Consumes the status byte. The character 1 leaves the stream positioned at the log content,
	 * end of stream throws, and any other byte makes the rest of the stream the error text.
	 */
	private void checkFirstChar( InputStream in ) throws PssInternalException
	{
		int onlyOne;
		
		try
		{
			onlyOne = in.read();
		} 
		catch( IOException e )
		{
			throw new InfraException( e, "error reading agent returned stream. " + getAgentDescription() );
		}
		
		if ( onlyOne == -1)
			throw new InfraException( null, "error: unexpected EOF reading agent returned stream. " + getAgentDescription() );
		
		else if ( (char)onlyOne == '1' )
			return;

		getErrorFromStream( in );
	}
	
	/**
	 * Always throws, with the whole remaining stream included in the message.
	 */
	private void getErrorFromStream( InputStream in ) throws PssInternalException
	{
		String error = new EnhancedInputStream( in ).loadToString();
		throw new InfraException( null, "error returned in stream for agent " + getAgentDescription() + " : " + error );
	}

	public Agents getAgents()
	{
		return m_agents;
	}

	public TechnologyCode getTechnologyCode()
	{
		return m_technologyCode;
	}
	
	/**
	 * Returns the difference of the ranks from getOrder. Ranks lie between 10 and 60, so the
	 * subtraction cannot overflow. For example, infrastructure focal (10) against a Pw agent (30)
	 * gives -20, so infrastructure sorts first.
	 */
	public int compareTo( AgentBase agent )
	{
		return getOrder() - agent.getOrder();
	}

	/**
	 * Ranks by product first and then by installation: infrastructure focal 10, other
	 * infrastructure 20, Pw 30, any other focal 40, alerts point installation 60, everything else
	 * 50. The checks run in this order, so a Pw focal installation ranks 30, not 40.
	 */
	private int getOrder()
	{
		if ( RegisteredProductInfrastructure.PRODUCT_CODE.equals( getProductCode() ) )
		{
			if (InstallationCode.FOCAL.equals( getInstallationCode() ) )
				return 10;

			return 20;
		}
		
		else if ( RegisteredProductPw.PRODUCT_CODE.equals( getProductCode() ) )
			return 30;
		
		else if (InstallationCode.FOCAL.equals( getInstallationCode() ) )
			return 40;

		else if (RegisteredProductAlertsPoint.INSTALLATION_POINT.equals( getInstallationCode() ) )
			return 60;
		
		else 
			return 50;
	}

	/**
	 * Collects this installation's items from m_items. Except for framework installations, the
	 * items for each installation-instance pair are added. Items on the installation with no
	 * instance are always added.
	 */
	public ActionItems getActionItems() throws PssInternalException
	{
		ActionItems agentActionItems = new ActionItems();
		
		// framework installations skip the per-instance action items
		DbInstallation dbInstallation = DbInstallation.loadById(m_installationId, true);
		if (!SetupProcessFramework.isFrameworkInstallation(m_productCode, m_installationCode))
		{
			for (DbInstanceInstallation dbInstanceInstallation : dbInstallation.getInstallationInstances( false ))
				agentActionItems.add(m_items.filter( dbInstanceInstallation.getInstallation(), dbInstanceInstallation.getInstance()));
		}

		agentActionItems.add(m_items.filter(dbInstallation).filter((DbInstance)null));
		
		return agentActionItems;
	}
	
	public int getInstallationId()
	{
		return m_installationId;
	}
	
	@Override
	public String toString()
	{
		try
		{
			return getAgentDescription();
		}
		catch( Exception e )
		{
			return super.toString();
		}
	}

	/**
	 * Viewing is allowed with view permission on the technology for this agent's proxy, or failing
	 * that with view permission on every related instance.
	 */
	public boolean isViewAllowed( UserPermissionsManager user ) throws PssInternalException
	{
		ResourceTechnology technology = (ResourceTechnology)ResourceTypeTechnology.getInstance().getResourceById( getTechnologyCode() );
		
		if (user.hasPermissionOnTechnologySpecificProxy(technology, m_proxyId, UserPermissionsManager.ADMINISTRATE_VIEW))
			return true;
		
		// otherwise, check all agent instances
		if (isPermissionAllForPerServerAgentInstancesOk(user, UserPermissionsManager.ADMINISTRATE_VIEW))
			return true;
		
		return false;
	}

	/**
	 * True only when there is at least one related instance and the user holds the permission on
	 * each of them; a single missing permission makes it false.
	 */
	private boolean isPermissionAllForPerServerAgentInstancesOk(UserPermissionsManager user, Permission permission) throws PssInternalException
	{
		// empty table means not a per-server agent or having an empty list. anyway, not OK.
		if (m_relatedInstances.size() == 0)
			return false;

		for (Integer instanceId : m_relatedInstances)
			if (!user.hasPermission(ResourceTypeInstance.getInstance(), instanceId.intValue(), new Permission[]{permission}))
				return false;
		
		// got here, must be ok
		return true;
	}

	/**
	 * Returns at once when every related instance is permitted; otherwise the verification on the
	 * technology and proxy decides.
	 */
	public void verifyPermission( UserPermissionsManager user, Permission permission ) throws PssInternalException
	{
		if (isPermissionAllForPerServerAgentInstancesOk(user, permission))
			return;

		ResourceTechnology technology = (ResourceTechnology)ResourceTypeTechnology.getInstance().getResourceById( getTechnologyCode() );
		
		user.verifyPermissionOnTechnologySpecificProxy( technology, m_proxyId, permission );
	}

	public long getIvpTime()
	{
		return m_ivpTime;
	}

	/**
	 * With specialHandleAlerts set, alerts point agents are shown under the translated name of the
	 * alerts focal product; otherwise the translated product name is returned.
	 */
	public String getDisplayProduct(boolean specialHandleAlerts) throws PssInternalException
	{
		if (specialHandleAlerts && m_productCode.equals(RegisteredProductAlertsPoint.PRODUCT_CODE.getCode()))
			return getTranslation( RegisteredProductAlertsFocal.PRODUCT_CODE.getCode() );
		
		return m_productName;
	}
	
	public String getDisplayInstallation()
	{
		return m_installationName;
	}

	/**
	 * The SAP collector installation takes its per-instance flag from RegisteredProductSap instead
	 * of from the stored installation type.
	 */
	public static boolean isPerInstance( DbInstallationType type ) throws PssInternalException
	{
		// we need the 'isAgentPerInstance' value of the installation type
		if (type.getInstallationCode().equals(RegisteredProductSap.INSTALLATION_COLLECTOR))
			return RegisteredProductSap.isAgentPerInstance();
		else
			return type.getPerInstance();
	}
}

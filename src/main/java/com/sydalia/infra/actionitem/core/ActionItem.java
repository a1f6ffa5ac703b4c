/*
 * Wraps one stored action item row (`DbActionItem`) together with the registry entry found by its
 * resource code, and runs that item's lifecycle. An item is created from a setup component, from a
 * stored row or from resolved installation data, and is stored by `add()`. It is then either run
 * (run script, then verify script, then marked completed) or marked performed (verify script
 * only). Failures are recorded on the row, completion is written to the history log, and an agent
 * may be restarted. The same object also renders itself as XML rows, HTML or single field values,
 * and offers match predicates that filtering and dependency checks across other pending items rely
 * on. An install-mode component item must go through `add()` before installation data can be read.
 */
package com.sydalia.infra.actionitem.core;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.infra.actionitem.core.dependency.cluster.ClusterActionItemsDependency;
import com.sydalia.infra.actionitem.core.field.ActionItemRequiredFieldConnections;
import com.sydalia.infra.actionitem.core.registry.ActionItemRegistry;
import com.sydalia.infra.actionitem.core.registry.ActionItemRegistryEntry;
import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.db.DbActionItem;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentInstallationPerInstance;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.FactorySetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.StandaloneScript;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.actionitem.ActionItemData;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Identity is the database id (see `equals`/`hashCode`), so two wrappers loaded for the same row
 * compare equal even when their display state differs.
 */
public class ActionItem
{
	/**
	 * A full `execute` spends `PROGRESS_RUN` (50) on the run script, then `performed` spends
	 * `PROGRESS_VERIFY` (50) on the verify script, giving `PROGRESS_TOTAL_RUN` 100. Marking an
	 * item performed alone runs only the verify step, so its total is `PROGRESS_TOTAL_PERFORMED`
	 * 50.
	 */
	private static final int	PROGRESS_VERIFY				= 50 ;
	private static final int	PROGRESS_RUN				= 50 ;
	public static final int		PROGRESS_TOTAL_RUN			= 100 ;
	public static final int		PROGRESS_TOTAL_PERFORMED	= PROGRESS_VERIFY ;
	
	/**
	 * Internal-data key put on the exception built when the user picks abort at a warning;
	 * `handleError` looks for it and then leaves the item's error resource untouched.
	 */
	private static final String	ABORT_BY_WARNING			= "abort-by-warning" ;
	
	/**
	 * These names serve both as XML element names in `list`/`listLine` and as the `fieldName` keys
	 * accepted by `getFieldValue`.
	 */
	public static final String	ID							= "ID" ;
	public static final String	RESOURCE_ID					= "RESOURCE_ID" ;
	public static final String	TITLE						= "TITLE" ;
	public static final String	TEXT						= "TEXT" ;
	private static final String	SERVER						= "SERVER" ;
	private static final String	TECHNOLOGY					= "TECHNOLOGY" ;
	private static final String	INSTANCE					= "INSTANCE" ;
	public static final String	STATUS						= "STATUS" ;
	private static final String	ERROR						= "ERROR" ;
	private static final String	RUN							= "RUN" ;
	private static final String	PERFORM						= "PERFORM" ;
	private static final String	ORIGIN						= "ORIGIN" ;
	private static final String	BLOCKING					= "BLOCKING" ;
	public static final String	TIME						= "TIME" ;
	public static final String	TIME_LONG					= "TIME_LONG" ;
	private static final String	FIELDS						= "FIELDS" ;
	public static final String	ORDER						= "ORDER" ;
	public static final String	ADDED_BY_DEPENDENCY			= "ADDED_BY_DEPENDENCY" ;
	private static final String	PROXY_ALIAS					= "PROXY_ALIAS" ;
	
	/**
	 * The resource text is split at the first occurrence of this marker into a title part and a
	 * body part by `getDisplayText` and `getDisplayTitle`.
	 */
	private static final String	TITLE_SEPARATOR				= "<BR><BR>" ;
	/**
	 * Every getter and action works on this row; `add()` may swap it for an existing pending row,
	 * after which this wrapper points at that row instead.
	 */
	private DbActionItem		m_dbActionItem ;
	/**
	 * Null when the row constructor got no proxy collection, and always null for items built by
	 * the other constructors; `getDisplayProxy` then returns "" and `getProxyId` returns 0.
	 */
	private DbProxy				m_dbProxy ;
	
	/**
	 * Supplies the run and verify scripts with their stdin, timeout and alias, plus dependency
	 * lists, the warning resource, required fields and several flags; every action below consults
	 * it.
	 */
	private ActionItemRegistryEntry	m_registry ;
	
	/**
	 * Set only by the component constructor in install mode; `add()` uses these two to resolve
	 * installation and instance before its duplicate lookup.
	 */
	private ComponentInstallation	m_delayedLoadComponent	= null ;
	private SetupProcess			m_delayedProcess		= null ;
	/**
	 * Display position, assigned from outside through `setDisplayOrder`; it appears in the XML
	 * output and in the dependency error message, and is not stored in the row.
	 */
	private int						m_order ;
	private boolean					m_isAddedByDependency	= false ;
	/**
	 * Built on the first `getSortString` call and reused afterwards, so the language of that first
	 * call and the completion state at that moment stay in the key.
	 */
	private String					m_sortString			= null ;
	
	/**
	 * The proxy lookup walks from the installation through its server to the proxy id, so the row
	 * must carry an installation even when a proxy collection is given.
	 */
	public ActionItem( HashMap<String, String> row , DbProxies dbProxies ) throws PssInternalException
	{
		m_dbActionItem = new DbActionItem( row , "" ) ;
		// The registry entry is chosen by the resource code, so items with the same resource share
		// scripts, dependencies and flags.
		m_registry = ActionItemRegistry.getInstance().getEntry( m_dbActionItem.getResource().getCode() ) ;
		if ( dbProxies != null )
			m_dbProxy = dbProxies.getById( m_dbActionItem.getInstallation().getServer().getProxy().getId() ) ; // optimization
		else
			m_dbProxy = null ;
	}
	
	/**
	 * The origin comes from the installation mode code, and the process parameters become the
	 * item's setup parameters.
	 */
	public ActionItem( ComponentInstallation installation , SetupProcess process , UiMessage resource ) throws PssInternalException
	{
		ActionItemOrigin origin = ActionItemOrigin.produce( installation.getMode().getCode() ) ;
		createNew( null , null , origin , null , resource , process.getParameters() ) ;
		if (installation.getMode() instanceof SetupModeInstall)
		{
			// install: installation data is loaded later in add()
			m_delayedLoadComponent = installation ;
			m_delayedProcess = process ;
		}
		else
		{
			// Any mode other than install resolves installation and instance right away through
			// `updateComponent`.
			updateComponent(installation, process);
		}
	}
	
	/**
	 * Used when installation and instance are already resolved; with origin UPDATE an update id is
	 * required, otherwise `createNew` throws.
	 */
	public ActionItem( DbInstallation dbInstallation , DbInstance dbInstance , ActionItemOrigin origin , String updateId , UiMessage resource , SetupParameters parameters ) throws PssInternalException
	{
		createNew( dbInstallation , dbInstance , origin , updateId , resource , parameters ) ;
	}
	
	/**
	 * Sets the installation from the component and loads it. The instance is chosen as follows:
	 * none for a business-area component; the process instance for an app-tier process; the
	 * component instance when a dummy process meets a per-instance component; otherwise none. A
	 * chosen instance is loaded afterwards.
	 */
	private void updateComponent(ComponentInstallation installation, SetupProcess process) throws PssInternalException
	{
		m_dbActionItem.setInstallation( installation.getDbInstallation( true , true ) ) ;
		m_dbActionItem.getInstallation().load() ;
		// Cleared first so that every branch which sets nothing leaves an installation-wide item,
		// even if an instance was set before.
		m_dbActionItem.setInstance( null ) ;
		if ( installation.getComponentInstallationType().equals( RegisteredProductInfrastructure.TYPE_BA ) )
		{
			// do not store instance when installing business area component
			return ;
		}
		if ( process instanceof SetupProcessAppTier )
		{
			SetupProcessAppTier appTier = (SetupProcessAppTier) process ;
			m_dbActionItem.setInstance( appTier.getDbInstance() ) ;
		}
		else if ( process instanceof SetupProcessDummy  &&  installation instanceof ComponentInstallationPerInstance )
		{
			ComponentInstallationPerInstance perInstance = (ComponentInstallationPerInstance) installation ;
			m_dbActionItem.setInstance( perInstance.getDbInstance( true , true ) ) ;
		}
		// Only a found instance is loaded; installation-wide items keep a null instance, and many
		// display and match methods branch on that null.
		if ( m_dbActionItem.getInstance() != null )
			m_dbActionItem.getInstance().load() ;
	}
	
	/**
	 * Builds a fresh, not yet stored row with no completion and no error. It throws
	 * `InfraException` when the resource is null, or when the origin is UPDATE and no update id is
	 * given.
	 */
	private void createNew( DbInstallation dbInstallation , DbInstance dbInstance , ActionItemOrigin origin , String updateId , UiMessage resource , SetupParameters parameters ) throws PssInternalException
	{
		// allocate and preset system parameters, load prompt
		if ( resource == null )
			throw new InfraException( null , "action item resource must be specified" ) ;
		m_dbActionItem = new DbActionItem() ;
		m_dbActionItem.setCompleted( false ) ;
		m_dbActionItem.setErrorResource( null ) ;
		m_dbActionItem.setInstallation( dbInstallation ) ;
		m_dbActionItem.setInstance( dbInstance ) ;
		// The stored origin string is the origin code, except for UPDATE, where the update id
		// itself is stored. For example, updateId "U42" is stored as "U42", which
		// `getDisplayOrigin` and `isMatchByUpdate` rely on.
		String originData = origin.getCode() ;
		if ( origin.equals( ActionItemOrigin.UPDATE ) )
		{
			if ( updateId == null )
				throw new InfraException( null , "update id must be specified" ) ;
			originData = updateId ;
		}
		m_dbActionItem.setOrigin( originData ) ;
		m_dbActionItem.setResource( resource ) ;
		// Null parameters become an empty set, so an item built here always carries a parameter
		// object.
		if (parameters == null)
			parameters = new SetupParameters();
		m_dbActionItem.setSetupParameters(parameters);
		// Resolved last because the lookup needs the resource that was just set.
		m_registry = ActionItemRegistry.getInstance().getEntry( m_dbActionItem.getResource().getCode() ) ;
	}
	
	/**
	 * Order matters here. Delayed installation data is loaded first because the duplicate lookup
	 * keys on installation, instance, resource and origin. If a matching not-completed row exists,
	 * it is adopted and nothing is inserted; otherwise this row is stored. Auto-perform then
	 * applies to whichever row is current.
	 */
	public void add() throws PssInternalException
	{
		// load delayed installation data
		if ( m_delayedLoadComponent != null )
			updateComponent(m_delayedLoadComponent, m_delayedProcess);

		// reuse an existing pending item instead of adding a duplicate
		DbActionItem dbActionItem = DbActionItem.loadByInstallationInstanceResourceOriginAndCompleted( m_dbActionItem.getInstallation() , m_dbActionItem.getInstance() , m_dbActionItem.getResource() , m_dbActionItem.getOrigin(), false, false);
		if ( dbActionItem == null )
			m_dbActionItem.add() ;
		else
			m_dbActionItem = dbActionItem ;
		
		// `batchMode` is false here, so a permission or verify failure during auto-perform is
		// rethrown from `add()`, after the row has already been stored.
		if ( isAutoPerformed() )
			performed( false , null , null , UiLanguage.DEFAULT , false ) ;
	}
	
	/**
	 * The global flag wins. Otherwise the specific setting is searched for the resource code
	 * enclosed in pipes. For example, "|11700|11701|" matches code 11701 through "|11701|", but
	 * "|11700|11701" does not, so each code needs a pipe on both sides.
	 */
	private boolean isAutoPerformed() throws PssInternalException
	{
		if ( ActionItemRegistry.getInstance().getSettingBoolean( "global-automatic-performed-upon-add" ) )
			return true ;
		
		String list = ActionItemRegistry.getInstance().getSetting( "specific-automatic-performed-upon-add" ) ;
		if ( list.indexOf( "|" + m_dbActionItem.getResource().getCode() + "|" ) != - 1 )
			return true ;
		return false ;
	}
	
	/**
	 * The row is looked up by installation, instance, resource and origin, pending rows first.
	 * When no row matches, nothing is deleted.
	 */
	public void delete() throws PssInternalException
	{
		DbActionItem dbActionItem = DbActionItem.loadByInstallationInstanceResourceOriginAndCompleted( m_dbActionItem.getInstallation() , m_dbActionItem.getInstance() , m_dbActionItem.getResource() , m_dbActionItem.getOrigin(), false, false);
		if ( dbActionItem == null )
			dbActionItem = DbActionItem.loadByInstallationInstanceResourceOriginAndCompleted( m_dbActionItem.getInstallation() , m_dbActionItem.getInstance() , m_dbActionItem.getResource() , m_dbActionItem.getOrigin(), true, false);
		if ( dbActionItem != null )
			dbActionItem.delete() ;
	}
	
	public UiMessage getResource() throws PssInternalException
	{
		return m_dbActionItem.getResource() ;
	}
	
	/**
	 * Three fallbacks, in order: the instance technology, the technology of the installation's
	 * product code, and the technology of the installation type. Only the last step can yield
	 * null, which `getDisplayTechnology` and `isMatchByTechnology` handle.
	 */
	public TechnologyCode getTechnologyCode() throws PssInternalException
	{
		DbInstance dbInstance = m_dbActionItem.getInstance() ;
		if ( dbInstance != null )
			return dbInstance.getTechnology().getTechnologyCode() ;
		
		// take the technology from the product code of the installation
		TechnologyCode technologyCode = m_dbActionItem.getInstallation().getProduct().getProductCode().getTechnologyCode() ;
		if ( technologyCode != null )
			return technologyCode ;
		
		// take the technology from the installation type
		return m_dbActionItem.getInstallation().getType().getInstallationCode().getTechnologyCode() ;
	}
	
	/**
	 * The permission check runs before `updateStatus` is set, so a permission failure never writes
	 * an error onto the row; a verify failure does. A false return happens only in batch mode,
	 * because in non-batch mode `handleError` throws. On success the row is marked completed and
	 * persisted, history is logged, and an agent may be started.
	 */
	public boolean performed( boolean batchMode , String userId , GuiApi guiApi , UiLanguage language , boolean automatically )throws PssInternalException
	{
		// user marks that action item is performed in installation server
		boolean updateStatus = false ;
		try
		{
			verifyUpdatePermissions( userId ) ;
			updateStatus = true ;
			verify( userId , guiApi , language ) ;
		}
		catch( Exception e )
		{
			handleError( batchMode , e , language , updateStatus ) ;
			return false ;
		}
		
		// update database
		m_dbActionItem.setErrorResource( null ) ;
		m_dbActionItem.setCompleted( true ) ;
		m_dbActionItem.update() ;
		
		logComplete( automatically ) ;
		// Runs after the row is persisted as completed because `isStartAgentRequired` looks for
		// other not-completed rows of the same installation and instance.
		startAgent() ;
		return true ;
	}
	
	/**
	 * Replaces the exception's message with an identification message that embeds the original
	 * code and text, so callers see which item failed.
	 */
	private void setIdentification( PssInternalException e , UiLanguage language )throws PssInternalException
	{
		UiMessage current = e.getUiMessage() ;
		UiMessage newMessage = getIdentification( current , language ) ;
		e.setUiMessage( newMessage ) ;
	}
	
	/**
	 * Installation-wide items use message 11613; instance items use 11612 plus technology and
	 * instance. Both carry the resource code, the server, and the original message's code and
	 * text.
	 */
	private UiMessage getIdentification( UiMessage current , UiLanguage language )throws PssInternalException
	{
		UiMessage message ;
		if ( m_dbActionItem.getInstance() == null )
			message = new UiMessage( 11613 ) ;
		else
		{
			message = new UiMessage( 11612 ) ;
			message.setParameter( "technology" , getDisplayTechnology( language ) ) ;
			message.setParameter( "instance" , getDisplayInstance( language ) ) ;
		}
		message.setParameter( "action-resource" , m_dbActionItem.getResource().getCode() ) ;
		message.setParameter( "server" , getDisplayServer( language ) ) ;
		message.setParameter( "message-number" , current.getCode() ) ;
		message.setParameter( "message-text" , current.getTextSafe( language ) ) ;
		return message ;
	}
	
	/**
	 * Wraps any throwable. The generic number 11605 and an "internal" parameter with the cause's
	 * message are added only when `setErrorNumberIfNotSet` reports it applied the number. The
	 * error is stored on the row unless `updateStatus` is false or the abort-by-warning marker is
	 * present. Non-batch callers get the decorated exception; batch callers get a log entry and a
	 * normal return.
	 */
	private void handleError( boolean batchMode , Throwable e , UiLanguage language , boolean updateStatus )throws PssInternalException
	{
		InfraException itemException = new InfraException( e , "error handling action" ) ;
		if ( itemException.setErrorNumberIfNotSet( 11605 ) )
			itemException.setParameter( "internal" , e.getMessage() ) ;
		
		if ( updateStatus  &&  PssInternalException.getInternalData( e , ABORT_BY_WARNING ) == null )
		{
			// aborting on a warning does not cause a completion error
			m_dbActionItem.setErrorResource( itemException.getUiMessage() ) ;
			m_dbActionItem.update() ;
		}
		
		if ( ! batchMode )
		{
			setIdentification( itemException , language ) ;
			throw itemException ;
		}
		
		// write error to log
		if ( m_dbActionItem.getInstance() == null )
			ActionItemLogger.getLogger().warning( "1002506" , "action item failed" , new Object[]{ m_dbActionItem.getInstallation().getServer().getName() } , e ) ;
		else
			ActionItemLogger.getLogger().warning( "1002505" , "action item failed" , new Object[]{ getDisplayTechnology( UiLanguage.DEFAULT ) , m_dbActionItem.getInstance().getName() , m_dbActionItem.getInstance().getServer().getName() } , e ) ;
	}
	
	private void logComplete( boolean automatically ) throws PssInternalException
	{
		// The mode word tells the history entry whether completion came from `execute` (true) or
		// from a direct `performed` call (false).
		String mode = "manually" ;
		if ( automatically )
			mode = "automatically" ;
		
		// always default language
		UiLanguage language = UiLanguage.DEFAULT ;
		if ( m_dbActionItem.getInstance() == null )
			ActionItemLogger.getHistoryLogger().config( "1002503" , "action item completed" , new Object[]{ m_dbActionItem.getInstallation().getServer().getName() , mode , m_dbActionItem.getResource().getText( language , true ) } ) ;
		else
			ActionItemLogger.getHistoryLogger().config( "1002502" , "action item completed" , new Object[]{ getDisplayTechnology( language ) , m_dbActionItem.getInstance().getName() , m_dbActionItem.getInstance().getServer().getName() , mode , m_dbActionItem.getResource().getText( language , true ) } ) ;
	}
	
	/**
	 * No agent start for uninstall-origin items, while any not-completed row remains for the same
	 * installation and instance, or for installations of the infrastructure product.
	 */
	private boolean isStartAgentRequired() throws PssInternalException
	{
		if ( ActionItemOrigin.UNINSTALL.equals( m_dbActionItem.getOrigin() ) )
			return false ;
		
		if ( DbActionItem.loadByInstallationInstanceAndCompleted( m_dbActionItem.getInstallation() , m_dbActionItem.getInstance() , false , false ) != null )
			return false ;
		
		if ( m_dbActionItem.getInstallation().getProduct().getProductCode().equals( RegisteredProductInfrastructure.PRODUCT_CODE ) )
		{
			// infrastructure installations: no agent start
			return false ;
		}
		
		return true ;
	}
	
	/**
	 * `getAgent` returns null for non-agent installation types, and for per-instance agents on
	 * installation-wide items; those cases just return. Only error 11524 is swallowed and logged
	 * at config level; any other lookup failure propagates to the caller of `performed`.
	 */
	private void startAgent() throws PssInternalException
	{
		if ( ! isStartAgentRequired() )
			return ;
		
		Agent agent ;
		try
		{
			agent = getAgent() ;
		}
		catch( PssInternalException e )
		{
			if ( e.getErrorNumber() == 11524 )
			{
				// agent not found: it might have been uninstalled
				ActionItemLogger.getLogger().config( "1000551" , "ignoring agent not found (might be uninstalled)" , null , e ) ;
				return ;
			}
			
			throw e ;
		}
		
		if ( agent == null )
			return ;
		
		// Control errors are ignored before the start, so a failed agent start is not reported
		// back through this path.
		agent.setIgnoreControlErrors( true ) ;
		agent.start() ;
	}
	
	private Agent getAgent() throws PssInternalException
	{
		DbInstallationType type = m_dbActionItem.getInstallation().getType() ;
		if ( ! type.getIsAgent() )
			return null ;
		
		// Per-instance agent types are addressed by installation and instance id, and need an
		// instance. Any other agent type is addressed by installation id alone.
		if ( AgentBase.isPerInstance( type ) )
		{
			if ( m_dbActionItem.getInstance() == null )
				return null ;
			return new Agent( m_dbActionItem.getInstallation().getId() , m_dbActionItem.getInstance().getId() ) ;
		}
		
		return new Agent( m_dbActionItem.getInstallation().getId() ) ;
	}
	
	/**
	 * The steps run in order: update permission, dependencies against all pending items, presence
	 * of a run script, then (outside batch mode) the re-run and registry warnings, then the run
	 * script with required fields. Items reported by the script are added, and finally `performed`
	 * runs verify and marks completion. Any throwable, including one from `performed`, goes
	 * through `handleError`.
	 */
	public boolean execute( boolean batchMode , String userId , GuiApi guiApi , UiLanguage language , SetupParameters existingValues )throws PssInternalException
	{
		boolean updateStatus = false ;
		try
		{
			verifyUpdatePermissions( userId ) ;
			updateStatus = true ;
			// Passing null makes `verifyDependencies` load every pending item itself.
			verifyDependencies( null , language ) ;
			verifyRunAllowed( guiApi , language ) ;
			
			if ( ! batchMode )
			{
				providePerformedWarning( guiApi , language ) ;
				provideGeneralWarning( guiApi , language ) ;
			}
			
			// `addRequiredFields` is true only for the run script, so required-field values (and
			// `existingValues`) are collected only here and not for verify.
			Script script = runScript( batchMode , userId , guiApi , language , m_registry.getScriptRun() , m_registry.getScriptRunAddStdin() , "run" , true , existingValues , PROGRESS_RUN , m_registry.getScriptRunTimeout() , m_registry.getScriptRunAlias() ) ;
			
			ExecuteAddedActionItems.addItems( guiApi , script ) ;
			
			// run could have performed necessary operations such that installation could have been commited: check
			if ( DbActionItem.loadById( m_dbActionItem.getId() , false ) == null )
				return true ;
			
			return performed( batchMode , userId , guiApi , language , true ) ;
		}
		catch( Throwable e )
		{
			handleError( batchMode , e , language , updateStatus ) ;
			return false ;
		}
	}
	
	/**
	 * Passes mandatory true, whereas the `has...Permissions` queries pass false and use the
	 * returned boolean.
	 */
	private void verifyUpdatePermissions( String userId )throws PssInternalException
	{
		// administration data updated
		checkPermissions( userId , UserPermissionsManager.ADMINISTRATE_INSTALL , true ) ;
	}
	
	public boolean hasViewPermissions( String userId )throws PssInternalException
	{
		return checkPermissions( userId , UserPermissionsManager.ADMINISTRATE_VIEW , false ) ;
	}
	
	/**
	 * A null user is answered with false before any permission lookup.
	 */
	public boolean hasUpdatePermissions( UserPermissionsManager user )throws PssInternalException
	{
		// not authenticated
		if ( user == null )
			return false ;
		return checkPermissions( user , UserPermissionsManager.ADMINISTRATE_INSTALL , false ) ;
	}
	
	public boolean hasViewPermissions( UserPermissionsManager user )throws PssInternalException
	{
		return checkPermissions( user , UserPermissionsManager.ADMINISTRATE_VIEW , false ) ;
	}
	
	private boolean checkPermissions( String userId , Permission permission , boolean mandatory )throws PssInternalException
	{
		UserPermissionsManager user = new UserPermissionsManager( userId ) ;
		return checkPermissions( user , permission , mandatory ) ;
	}
	
	/**
	 * Instance items are checked against the instance resource by instance id. Installation-wide
	 * items are checked against the technology resource, using the `getTechnologyCode` fallback
	 * chain.
	 */
	private boolean checkPermissions( UserPermissionsManager user , Permission permission , boolean mandatory )throws PssInternalException
	{
		DbInstance dbInstance = m_dbActionItem.getInstance() ;
		if ( dbInstance == null )
			return user.checkPermission( ResourceTypeTechnology.getInstance() , getTechnologyCode() , mandatory , permission ) ;
		return user.checkPermission( ResourceTypeInstance.getInstance() , dbInstance.getId() , mandatory , permission ) ;
	}
	
	/**
	 * Running is refused with error 11611, carrying the resource code, when the registry has no
	 * run script for this resource.
	 */
	private void verifyRunAllowed( GuiApi guiApi , UiLanguage language )throws PssInternalException
	{
		if ( m_registry.getScriptRun() != null )
			return ; // allowed
		
		// blocked
		InfraException e = new InfraException( null , "run blocked" ) ;
		e.setErrorNumber( 11611 ) ;
		e.setParameter( "id" , m_dbActionItem.getResource().getCode() ) ;
		throw e ;
	}
	
	/**
	 * Always invoked with `batchMode` false and without required fields. When the registry has no
	 * verify script, `runScript` only advances progress and returns null, so `performed` then
	 * completes without any check.
	 */
	private void verify( String userId , GuiApi guiApi , UiLanguage language )throws PssInternalException
	{
		runScript( false , userId , guiApi , language , m_registry.getScriptVerify() , m_registry.getScriptVerifyAddStdin() , "verify" , false , null , PROGRESS_VERIFY , m_registry.getScriptVerifyTimeout() , m_registry.getScriptVerifyAlias() ) ;
	}
	
	/**
	 * A null service id means the step is disabled: progress advances by this step's share and
	 * null is returned. Otherwise the script targets the installation's server, or the alias when
	 * one is configured. The progress share is also passed as the expected time, and batch mode
	 * turns off error handling inside the script so failures reach the caller.
	 */
	public Script runScript( boolean batchMode , String userId , GuiApi guiApi , UiLanguage language , String serviceId , String addStdin , String type , boolean addRequiredFields , SetupParameters existingValues , int progress , int timeout , String alias )throws PssInternalException
	{
		if ( serviceId == null )
		{
			// service is not enabled
			GuiApiProgress.updateProgress( guiApi , progress , "script not invoked" ) ;
			return null ;
		}
		
		ScriptInput input = getScriptInput( batchMode , userId , guiApi , language , addStdin , type , addRequiredFields , existingValues ) ;
		
		// run script
		StandaloneScript script ;
		if (alias == null)
			script = new StandaloneScript( guiApi , serviceId , input , m_dbActionItem.getInstallation().getServer() ) ;
		else
			script = new StandaloneScript( guiApi , serviceId , input , alias , false) ;
		script.setExpectedTimeSeconds( progress ) ;
		script.setTimeoutMilliseconds( timeout ) ;
		
		if (batchMode)
			// batch mode (command line): script errors are not handled here
			script.setHandleErrors(false) ;
		
		script.invoke() ;
		return script ;
	}
	
	/**
	 * Stdin is written in a fixed order: an optional raw registry line, the login user,
	 * installation lines, instance lines, origin, action (run or verify), resource plus a
	 * PARAMETERS section, an optional REQUIRED-FIELDS section, and a SETUP-PARAMETERS section.
	 * Each section header is written without a value and is followed by its name/value lines.
	 */
	private ScriptInput getScriptInput( boolean batchMode , String userId , GuiApi guiApi , UiLanguage language , String addStdin , String type , boolean addRequiredFields , SetupParameters existingValues )throws PssInternalException
	{
		// allocate
		ScriptInput input = new ScriptInput() ;
		input.setAutoInput( false ) ;
		
		// service stdin
		if ( addStdin != null )
			input.addLineWithoutValue( addStdin ) ;
		
		// login
		input.addLine( "login-user-id" , userId ) ;
		
		// installation data
		addStdinInstallation( input ) ;
		addStdinInstance( input ) ;
		
		// origin
		input.addLine( "origin" , m_dbActionItem.getOrigin() ) ;
		
		// type: run or verify
		input.addLine( "action" , type ) ;
		
		// resource, text and parameters
		addStdinResource( input ) ;
		
		// required fields and parameters
		addStdinRequiredFields( batchMode , userId , guiApi , language , input , addRequiredFields , existingValues ) ;
	
		// setup parameters
		addStdinSetupParameters( input );
		
		return input ;
	}
	
	/**
	 * Installation-wide items get no SETUP-PARAMETERS section at all. For instance items, the
	 * stored snapshot is used unless the origin is not uninstall and the instance still exists, in
	 * which case current values are rebuilt from the instance. Uninstall items therefore always
	 * send the stored snapshot.
	 */
	private void addStdinSetupParameters( ScriptInput input )throws PssInternalException
	{
		DbInstance dbInstance = m_dbActionItem.getInstance(  ) ;
		if ( dbInstance == null )
		{
			// setup parameters are only supported for instances
			return ;
		}
		
		// read from repository
		SetupParameters parameters = m_dbActionItem.getSetupParameters() ;
		ActionItemOrigin origin = ActionItemOrigin.produce(m_dbActionItem.getOrigin());
		if (!origin.equals(ActionItemOrigin.UNINSTALL) && DbInstance.loadById(dbInstance.getId(), false) != null)
		{
			// instance still exists: use its current setup parameters
			parameters = getProcessParametersForInstance( dbInstance ) ;
		}	
		
		// The header is written even when the parameter set is empty, so scripts of instance items
		// always see the section.
		input.addLineWithoutValue( "SETUP-PARAMETERS" ) ;
		for( String name : parameters.getParameters().keySet() )
		{
			String value = parameters.getParameterValue( name , true ) ;
			input.addLine( name , value ) ;
		}
	}
	
	/**
	 * Builds an app-tier setup process through the factory, naming it "apptier-" plus the
	 * technology code (code X gives "apptier-X"). It points the process at the instance id and
	 * loads its parameters with full password loading.
	 */
	private SetupParameters getProcessParametersForInstance( DbInstance dbInstance )throws PssInternalException
	{
		SetupParameters parameters = new SetupParameters() ;
		parameters.setParameter( "setup-process" , "apptier-" + dbInstance.getTechnology().getCode() ) ;
		SetupProcess process = new FactorySetupProcess().produce( parameters , null ) ;
		process.getParameters().setParameter( "instance-id" , dbInstance.getId() ) ;
		process.loadParameters( LoadPasswords.FULL , true ) ; // decrypt
		return process.getParameters() ;
	}
	
	/**
	 * Values come from the registry, which may consult `guiApi`, `batchMode` and `existingValues`.
	 * Names containing "-encrypted-password" are renamed to "-clear-password" and written through
	 * `addPasswordLine`; for example "db-encrypted-password" becomes "db-clear-password". All
	 * other names are written unchanged.
	 */
	private void addStdinRequiredFields( boolean batchMode , String userId , GuiApi guiApi , UiLanguage language , ScriptInput input , boolean addRequiredFields , SetupParameters existingValues )throws PssInternalException
	{
		if ( ! addRequiredFields )
			return ;
		
		// get parameters
		input.addLineWithoutValue( "REQUIRED-FIELDS" ) ;
	
		// input parameters
		Parameters parameters = m_registry.getRequiredFieldsValues( batchMode , userId , this , guiApi , language , existingValues ) ;
		
		// set parameters into script input
		for( String name : parameters.getParameters().keySet() )
		{
			String value = parameters.getParameterValue( name , true ) ; // get encrypted passwords
			if ( name.indexOf( "-encrypted-password" ) == - 1 )
				input.addLine( name , value ) ;
			else
			{
				String scriptParameterName = new EnhancedString( name ).replaceAll( "-encrypted-password" , "-clear-password" ) ;
				input.addPasswordLine( scriptParameterName , value ) ;
			}
		}
	}
	
	/**
	 * The resource code is followed by every parameter of the resource message, so scripts receive
	 * the same values that fill the item's text.
	 */
	private void addStdinResource( ScriptInput input )throws PssInternalException
	{
		// add resource
		UiMessage resource = m_dbActionItem.getResource() ;
		input.addLine( "resource-id" , resource.getCode() ) ;
		
		// add resource parameters
		input.addLineWithoutValue( "PARAMETERS" ) ;
		for ( String name : resource.getParameters().getParameters().keySet() )
		{
			String value = resource.getParameters().getParameterValue( name , true ) ; // return encrypted passwords unchanged
			input.addLine( name , value ) ;
		}
	}
	
	/**
	 * The installation id is replaced by the proxy-side id when a translation row exists for the
	 * server's proxy, and the main id is sent otherwise. Server name, product code and
	 * installation type code follow.
	 */
	private void addStdinInstallation( ScriptInput input )throws PssInternalException
	{
		DbInstallation dbInstallation = m_dbActionItem.getInstallation() ;
		int id = dbInstallation.getId() ;
		DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndMainId( dbInstallation.getServer().getProxy() , id , DbInstallation.class.getSimpleName() , false ) ;
		if ( dbProxyTranslatedId != null )
			id = dbProxyTranslatedId.getIdProxy() ;
		input.addLine( "installation-id" , id ) ;
		
		// add server
		input.addLine( "installation-server-name" , dbInstallation.getServer().getName() ) ;
		
		// add installation data
		input.addLine( "installation-product-code" , dbInstallation.getProduct().getCode() ) ;
		input.addLine( "installation-installation-code" , dbInstallation.getType().getCode() ) ;
	}
	
	/**
	 * Installation-wide items get no instance lines at all. For instance items, the id is
	 * translated the same way as the installation id.
	 */
	private void addStdinInstance( ScriptInput input )throws PssInternalException
	{
		DbInstance dbInstance = m_dbActionItem.getInstance() ;
		if ( dbInstance == null )
			return ;
		
		// add instance data
		int id = dbInstance.getId() ;
		DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndMainId( dbInstance.getServer().getProxy() , id , DbInstance.class.getSimpleName() , false ) ;
		if ( dbProxyTranslatedId != null )
			id = dbProxyTranslatedId.getIdProxy() ;
		
		// translated to proxy system id when a translation exists
		input.addLine( "instance-id" , id ) ;
		
		// add server
		input.addLine( "instance-server-name" , dbInstance.getServer().getName() ) ;
		
		// add instance data
		input.addLine( "instance-technology-code" , dbInstance.getTechnology().getCode() ) ;
		input.addLine( "instance-name" , dbInstance.getName() ) ;
	}
	
	/**
	 * Only a completed item, which is being run again, triggers warning 11601; pending items go
	 * straight on.
	 */
	private void providePerformedWarning( GuiApi guiApi , UiLanguage language ) throws PssInternalException
	{
		if ( ! m_dbActionItem.getCompleted() )
			// no warning for items not yet completed
			return ;
		
		// action item already performed: ask user whether to proceed
		warningMessage( guiApi , new UiMessage( 11601 ) , language ) ;
	}
	
	/**
	 * Returns the registry's warning message code, or null when the resource has none.
	 */
	public Integer getGeneralWarning()throws PssInternalException
	{
		return m_registry.getWarningResource() ;
	}
	
	/**
	 * The warning code configured in the registry is shown as its own message before the run,
	 * through the same abort/OK dialog.
	 */
	private void provideGeneralWarning( GuiApi guiApi , UiLanguage language )throws PssInternalException
	{
		// read warning from registry
		if ( m_registry.getWarningResource() == null )
			return ;
		
		// warning found: ask user if to proceed
		UiMessage message = new UiMessage( m_registry.getWarningResource().intValue() ) ;
		warningMessage( guiApi , message , language ) ;
	}

	/**
	 * Outside GUI mode the method returns at once, so batch or headless runs never stop at
	 * warnings. In GUI mode the user chooses abort or OK. Abort hands an exception carrying the
	 * identification message and the abort-by-warning marker to `signalProcessAbort`; OK returns
	 * normally.
	 */
	private void warningMessage( GuiApi guiApi , UiMessage message , UiLanguage language )throws PssInternalException
	{
		if ( ! GuiApi.isGuiMode( guiApi ) )
		{
			// not in gui mode: no user to ask
			return ;
		}
	
		UiButtons buttons = new UiButtons() ;
		buttons.add( ButtonType.ABORT ) ;
		buttons.add( ButtonType.OK ) ;
		NotifyRequest userRequest = new NotifyRequestMessageNotification( buttons , message ) ;
		ButtonType response = guiApi.signalUserAction( userRequest , null ).getButton() ;
		if ( response.equals( ButtonType.ABORT ) )
		{
			InfraException e = new InfraException( null , "warning message:" + message.getText() ) ;
			e.setUiMessage( getIdentification( message , language ) ) ;
			e.setInternalData( ABORT_BY_WARNING , true ) ;
			guiApi.signalProcessAbort( e ) ;
		}
	}
	
	/**
	 * Installation-wide items use message 11604; instance items use 11603 with technology and
	 * instance. Both carry id, server, resource code, status code and the run-availability text
	 * for the given user.
	 */
	public String getHtmlHeader( UiLanguage language , UserPermissionsManager user )throws PssInternalException
	{
		DbInstance dbInstance = m_dbActionItem.getInstance() ;
		UiMessage message ;
		if ( dbInstance == null )
			message = new UiMessage( 11604 ) ;
		else
		{
			message = new UiMessage( 11603 ) ;
			message.setParameter( "technology" , getDisplayTechnology( language ) ) ;
			message.setParameter( "instance" , getDisplayInstance( language ) ) ;
		}
		message.setParameter( "id" , m_dbActionItem.getId() ) ;
		message.setParameter( "server" , getDisplayServer( language ) ) ;
		message.setParameter( "resource-id" , m_dbActionItem.getResource().getCode() ) ;
		message.setParameter( STATUS , getDisplayStatus( language ) ) ;
		message.setParameter( RUN , getDisplayRunnable( language , user ) ) ;
		return message.getText( language , true ) ;
	}
	
	public String getHtmlFooter( UiLanguage language )throws PssInternalException
	{
		return new UiMessage( 11617 ).getText( language , true ) ;
	}
	
	/**
	 * Header, text and footer are all XML-encoded here, while `getHtml` returns the same three
	 * parts unencoded.
	 */
	public void listHtml( UiLanguage language , PrintStream out , UserPermissionsManager user )throws PssInternalException
	{
		out.println( XMLUtility.xmlEncoder( getHtmlHeader( language , user ) ) ) ;
		out.println( getDisplayText( language , true ) ) ;
		out.println( XMLUtility.xmlEncoder( getHtmlFooter( language ) ) ) ;
	}
	
	public String getHtml( UiLanguage language , UserPermissionsManager user )throws PssInternalException
	{
		StringBuilder sb = new StringBuilder() ;
		sb.append( getHtmlHeader( language , user ) ) ;
		sb.append( getDisplayText( language , false ) ) ;
		sb.append( getHtmlFooter( language ) ) ;
		return sb.toString() ;
	}
	
	/**
	 * Writes one row element holding every display field. TITLE, FIELDS and TEXT arrive already
	 * XML-encoded from their getters; ERROR is encoded only when the status is ERROR.
	 */
	public void list( UiLanguage language , PrintStream out , UserPermissionsManager user )throws PssInternalException
	{
		StringBuffer buffer = new StringBuffer() ;
		buffer.append( XmlStreamWriter.getXmlTagStart( "row" , null ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( ID , m_dbActionItem.getId() , null ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( ORDER , m_order , null ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( RESOURCE_ID , m_dbActionItem.getResource().getCode() , null ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( TITLE , getDisplayTitle( language ) , null , false ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( SERVER , getDisplayServer( language ) , null , false ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( TECHNOLOGY , getDisplayTechnology( language ) , null , false ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( INSTANCE , getDisplayInstance( language ) , null , false ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( STATUS , getDisplayStatus( language ) , null , false ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( ERROR , getDisplayError( language ) , null , false ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( ORIGIN , getDisplayOrigin( language ) , null , false ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( PROXY_ALIAS , getDisplayProxy( ) , null , false ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( RUN , isRunEnabled( user ) , null ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( PERFORM , isPerformEnabled( user ) , null ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( BLOCKING , m_registry.getBlockStart() , null ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( TIME , getDisplayTime() , null , false ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( TIME_LONG , m_dbActionItem.getUpdateTime() , null ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( FIELDS , getDisplayRequiredFields( language ) , null , false ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( TEXT , getDisplayText( language , true ) , null , false ) ) ;
		buffer.append( XmlStreamWriter.getXmlTagEnd( "row" ) ) ;
		out.println( buffer.toString() ) ;
	}
	
	/**
	 * A compact row: message 11615 is filled with text, server, status and run text, then encoded
	 * and emitted next to ID, ORDER and the RUN flag.
	 */
	public void listLine( UiLanguage language , PrintStream out , UserPermissionsManager user ) throws PssInternalException
	{
		UiMessage line = new UiMessage( 11615 ) ;
		line.setParameter( TEXT , getDisplayText( language , false ) ) ;
		line.setParameter( SERVER , getDisplayServer( language ) ) ;
		line.setParameter( STATUS , getDisplayStatus( language ) ) ;
		line.setParameter( RUN , getDisplayRunnable( language , user ) ) ;
		String text = XMLUtility.xmlEncoder( line.getText( language , true ) ) ;
		
		StringBuffer buffer = new StringBuffer() ;
		buffer.append( XmlStreamWriter.getXmlTagStart( "row" , null ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( ID , m_dbActionItem.getId() , null ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( TEXT , text , null , false ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( ORDER , m_order , null ) ) ;
		buffer.append( XmlStreamWriter.getXmlElement( RUN , isRunEnabled( user ) , null ) ) ;
		buffer.append( XmlStreamWriter.getXmlTagEnd( "row" ) ) ;
		out.println( buffer.toString() ) ;
	}

	/**
	 * Splits at the first separator. For example, "Setup<BR><BR>Restart the service" gives title
	 * "Setup" and other "Restart the service", which fill message 11610. Text without the
	 * separator is returned as is, and `encode` decides the XML encoding.
	 */
	public String getDisplayText( UiLanguage language , boolean encode )throws PssInternalException
	{
		String text = m_dbActionItem.getResource().getText( language , true ) ; // process parameters only, not quotes
		int titleEnd = text.indexOf( TITLE_SEPARATOR ) ;
		if ( titleEnd != - 1 )
		{
			String title = text.substring( 0 , titleEnd  ) ;
			String other = text.substring( titleEnd + TITLE_SEPARATOR.length() ) ;
			UiMessage message = new UiMessage( 11610 ) ;
			message.setParameter( "title" , title ) ;
			message.setParameter( "other" , other ) ;
			text = message.getText( language , true ) ;
		}
		if ( encode )
			text = XMLUtility.xmlEncoder( text ) ;
		return text ;
	}
	
	private String getDisplayRequiredFields( UiLanguage language ) throws PssInternalException
	{
		// required fields
		String fields = m_registry.getRequiredFields( language ) ;
		fields = XMLUtility.xmlEncoder( fields ) ;
		return fields ;
	}
	
	/**
	 * Without a separator the whole text is the title; the result is always XML-encoded.
	 */
	private String getDisplayTitle( UiLanguage language ) throws PssInternalException
	{
		String text = m_dbActionItem.getResource().getText( language , true ) ;
		int titleEnd = text.indexOf( TITLE_SEPARATOR ) ;
		if ( titleEnd != - 1 )
			text = text.substring( 0 , titleEnd  ) ;
		text = XMLUtility.xmlEncoder( text ) ;
		return text ;
	}
	
	/**
	 * Amounts to the update-permission check, so a null user yields false.
	 */
	private boolean isPerformEnabled( UserPermissionsManager user ) throws PssInternalException
	{
		if ( ! hasUpdatePermissions( user ) )
			return false ;
		
		return true ;
	}
	
	/**
	 * Running needs all three: a run script in the registry, an installation server not flagged
	 * deleted, and update permission for the user.
	 */
	private boolean isRunEnabled( UserPermissionsManager user ) throws PssInternalException
	{
		if ( m_registry.getScriptRun() == null )
			return false ;

		if ( m_dbActionItem.getInstallation().getServer().getIsDeleted() )
			return false ; // server of the installation is deleted
		
		// user cannot administer action item
		if ( ! hasUpdatePermissions( user ) )
			return false ;
		
		return true ;
	}
	
	/**
	 * Message 11619 when running is possible for this user, otherwise 11620.
	 */
	private String getDisplayRunnable( UiLanguage language , UserPermissionsManager user ) throws PssInternalException
	{
		int resource ;
		if ( isRunEnabled( user ) )
			resource = 11619 ;
		else
			resource = 11620 ;
		return new UiMessage( resource ).getTextSafe( language ) ;
	}
	
	/**
	 * Installation-wide items yield an empty string, which keeps XML and sort output well-formed.
	 */
	public String getDisplayInstance( UiLanguage language ) throws PssInternalException
	{
		DbInstance dbInstance = m_dbActionItem.getInstance() ;
		if ( dbInstance == null )
			return "" ;
		return dbInstance.getName() ;
	}
	
	private String getDisplayTechnology( UiLanguage language )throws PssInternalException
	{
		TechnologyCode technologyCode = getTechnologyCode() ;
		if ( technologyCode == null )
			return "" ;
		return technologyCode.getResourceTextSafe( language );
	}
	
	/**
	 * Instance items report the instance's server, which need not be the installation's server.
	 */
	public String getDisplayServer( UiLanguage language ) throws PssInternalException
	{
		DbInstance dbInstance = m_dbActionItem.getInstance() ;
		if ( dbInstance == null )
			return m_dbActionItem.getInstallation().getServer().getName() ;
		return dbInstance.getServer().getName() ;
	}
	
	public String getDisplayStatus( UiLanguage language ) throws PssInternalException
	{
		return getStatus().getCode() ;
	}
	
	public String getDisplayProxy(  ) throws PssInternalException
	{
		if (m_dbProxy == null)
			return "";
		
		return m_dbProxy.getAlias();
	}
	
	/**
	 * Returns 0 when no proxy was resolved, including every item not built from a row with a proxy
	 * collection.
	 */
	public int getProxyId(  ) throws PssInternalException
	{
		if (m_dbProxy == null)
			return 0;
		
		return m_dbProxy.getId();
	}
	
	/**
	 * The error check comes first, so a completed row that still has an error resource reports
	 * ERROR. `performed` clears the error on success, which turns the item into DONE.
	 */
	private ActionItemStatus getStatus() throws PssInternalException
	{
		if ( m_dbActionItem.getErrorResource() != null )
			return ActionItemStatus.ERROR ;
		
		if ( m_dbActionItem.getCompleted() )
			return ActionItemStatus.DONE ;
		
		return ActionItemStatus.WAIT ;
	}
	
	/**
	 * For ERROR, the stored reason fills tooltip 11607 and the result is XML-encoded. For WAIT or
	 * DONE, the status text fills tooltip 11606 and is returned unencoded.
	 */
	public String getDisplayError( UiLanguage language ) throws PssInternalException
	{
		ActionItemStatus status = getStatus() ;
		
		if ( ActionItemStatus.ERROR.equals( status ) )
		{
			UiMessage errorResource = m_dbActionItem.getErrorResource() ;
			if ( errorResource == null )
				return "" ;
			
			String reason = errorResource.getText( language , false ) ;
			UiMessage tooltip = new UiMessage( 11607 ) ;
			tooltip.setParameter( "reason" , reason ) ;
			String text = tooltip.getText( language , false ) ;
			text = XMLUtility.xmlEncoder( text ) ;
			return text ;
		}
		
		UiMessage tooltip = new UiMessage( 11606 ) ;
		tooltip.setParameter( "status" , status.getResourceTextSafe( language ) ) ;
		return tooltip.getText( language , false ) ;
	}
	
	public String getDisplayOrigin( UiLanguage language ) throws PssInternalException
	{
		// the origin is stored as a string, an update stores its update id
		String origin = m_dbActionItem.getOrigin() ;
		
		ActionItemOrigin itemOrigin ;
		// Any stored string other than the INSTALL, UNINSTALL or IVP codes is treated as an update
		// id. For example, "U42" is shown as the UPDATE text followed by " U42".
		if (ActionItemOrigin.INSTALL.equals( origin ))
			itemOrigin = ActionItemOrigin.INSTALL;
		else if (ActionItemOrigin.UNINSTALL.equals( origin ))
			itemOrigin = ActionItemOrigin.UNINSTALL;
		else if (ActionItemOrigin.IVP.equals( origin ))
			itemOrigin = ActionItemOrigin.IVP;
		else
			itemOrigin = ActionItemOrigin.UPDATE;
		
		String result = itemOrigin.getResourceText(language);
		if (ActionItemOrigin.UPDATE.equals( itemOrigin ))
			result = result + " " + origin; 
		
		return result;
	}
	
	/**
	 * The row getters may throw; any exception falls back to the default object description, so
	 * this method never throws.
	 */
	@Override
	// for internal development and support messages
	public String toString()
	{
		try
		{
			return "item order(" + m_order + ") completed(" + m_dbActionItem.getCompleted() + ") dependency_added(" + m_isAddedByDependency + ") " + m_dbActionItem.getResource().toString() + " " + m_dbActionItem.getNiceDescription() ;
		}
		catch( Exception e )
		{
			// fall back to default description
		}
		return super.toString() ;
	}

	// ------------------------------------------------------------------------
	// filter by criterion
	// ------------------------------------------------------------------------
	
	public boolean isMatchByInstanceServer( DbServer dbServer )throws PssInternalException
	{
		// item belongs to given server
		DbInstance dbInstance = m_dbActionItem.getInstance() ;
		// Installation-wide items have no instance and never match by instance server.
		if ( dbInstance == null )
			return false ;
		if ( ! m_dbActionItem.getInstance().getServer().equals( dbServer ) )
			return false ;
		return true ;
	}
	
	/**
	 * Both the proxy and the server name must match, so servers with the same name behind
	 * different proxies are kept apart.
	 */
	public boolean isMatchByInstanceServer( DbProxy dbProxy , String serverName )throws PssInternalException
	{
		// item belongs to given server
		DbInstance dbInstance = m_dbActionItem.getInstance() ;
		if ( dbInstance == null )
			return false ;
		if ( ! dbInstance.getServer().getProxy().equals( dbProxy ) )
			return false ;
		if ( ! m_dbActionItem.getInstance().getServer().getName().equals( serverName ) )
			return false ;
		return true ;
	}
	
	/**
	 * Unlike the instance variant, this checks the installation's server, so installation-wide
	 * items can match too.
	 */
	public boolean isMatchByInstallationServer( DbProxy dbProxy , String serverName )throws PssInternalException
	{
		// item belongs to given server of given proxy
		if ( ! m_dbActionItem.getInstallation().getServer().getProxy().equals( dbProxy ) )
			return false ;
		if ( ! m_dbActionItem.getInstallation().getServer().getName().equals( serverName ) )
			return false ;
		return true ;
	}
	
	public boolean isMatchByInstallationServer( DbServer server )throws PssInternalException
	{
		// item belongs to given local server
		if ( ! m_dbActionItem.getInstallation().getServer().equals( server ) )
			return false ;
		return true ;
	}
	
	/**
	 * Compares the name only, across all proxies.
	 */
	public boolean isMatchByInstallationServerGlobal( String serverName )throws PssInternalException
	{
		// item belongs to given global server
		if ( ! m_dbActionItem.getInstallation().getServer().getName().equals( serverName ) )
			return false ;
		return true ;
	}
	
	public boolean isMatchByInstallationProduct( ProductCode productCode )throws PssInternalException
	{
		// item belongs to given product
		if ( ! m_dbActionItem.getInstallation().getProduct().getProductCode().equals( productCode ) )
			return false ;
		return true ;
	}
	
	public boolean isMatchByInstallationType( InstallationCode installationCode )throws PssInternalException
	{
		// item belongs to given installation type
		if ( ! m_dbActionItem.getInstallation().getType().getInstallationCode().equals( installationCode ) )
			return false ;
		return true ;
	}
	
	/**
	 * Compares the resource message code, which is also the key of the registry entry.
	 */
	public boolean isMatchByResourceId( int id )throws PssInternalException
	{
		// item has given resource id
		return m_dbActionItem.getResource().getCode() == id ;
	}
	
	public boolean isMatchByResourceParameter( String name , String value )throws PssInternalException
	{
		UiMessage message = m_dbActionItem.getResource() ;
		// The resource parameter value is read raw (false) and compared through
		// `EnhancedString.equalsIgnoreNull`.
		String messageValue = message.getParameters().getParameterValue( name , false ) ; // resource parameter cannot be encrypted password
		if ( new EnhancedString( messageValue ).equalsIgnoreNull( value ) )
			return true ;
		return false ;
	}
	
	public boolean isMatchBySetupParameter( String name , String value )throws PssInternalException
	{
		SetupParameters parameters = m_dbActionItem.getSetupParameters() ;
		// Items without setup parameters never match.
		if ( parameters == null )
			return false ;
		String parameterValue = parameters.getParameterValue( name , false ) ;
		if ( new EnhancedString( parameterValue ).equalsIgnoreNull( value ) )
			return true ;
		return false ;
	}
	
	public boolean isMatchBySequenceId( int id )throws PssInternalException
	{
		// item has given sequence id
		return m_dbActionItem.getId() == id ;
	}
	
	/**
	 * Compares the instance name only, so same-named instances on different servers all match.
	 */
	public boolean isMatchByInstanceName( String instanceName )throws PssInternalException
	{
		// item belongs to given instance name
		DbInstance dbInstance = m_dbActionItem.getInstance() ;
		if ( dbInstance == null )
			return false ;
		if ( ! m_dbActionItem.getInstance().getName().equals( instanceName ) )
			return false ;
		return true ;
	}
	
	/**
	 * Works because UPDATE items store their update id as the origin; other items match only if
	 * the given id equals their origin code.
	 */
	public boolean isMatchByUpdate( String updateId )throws PssInternalException
	{
		// item belongs to particular update
		if ( ! m_dbActionItem.getOrigin().equals( updateId ) )
			return false ;
		return true ;
	}
	
	/**
	 * Compares against the origin code, so UPDATE items, which store an update id instead, match
	 * UPDATE only if that id happens to equal the UPDATE code.
	 */
	public boolean isMatchByOrigin( ActionItemOrigin origin )throws PssInternalException
	{
		// item belongs to particular origin
		if ( ! m_dbActionItem.getOrigin().equals( origin.getCode() ) )
			return false ;
		return true ;
	}
	
	public boolean isMatchByTechnology( TechnologyCode technologyCode )throws PssInternalException
	{
		// item belongs to particular technology
		TechnologyCode myTechnologyCode = getTechnologyCode() ;
		if ( myTechnologyCode == null )
			return false ; // no technology
		if ( ! myTechnologyCode.equals( technologyCode ) )
			return false ;
		return true ;
	}
	
	public boolean isMatch( DbInstallation dbInstallation ) throws PssInternalException
	{
		return isMatchByInstallationId( dbInstallation.getId() ) ;
	}
	
	public boolean isMatchByInstallationId( int id )throws PssInternalException
	{
		// is allocated to given installation
		if ( m_dbActionItem.getInstallation().getId() == id )
			return true ;
		return false ;
	}
	
	public boolean isMatch( ActionItemOrigin origin , boolean equalToOrigin )throws PssInternalException
	{
		if ( equalToOrigin )
			return origin.equals( m_dbActionItem.getOrigin() ) ;
		
		return ! origin.equals( m_dbActionItem.getOrigin() ) ;
	}
	
	public boolean isMatchByPending( boolean pending )throws PssInternalException
	{
		// Pending means not completed; a pending item with an error still counts as pending.
		boolean myPending = ! m_dbActionItem.getCompleted() ;
		if ( pending == myPending )
			return true ;
		return false ;
	}
	
	public boolean isMatchByIgnoreForAgentStart( boolean ignore )throws PssInternalException
	{
		boolean myIgnore = m_registry.getIgnoreForAgentStart() ;
		if ( ignore == myIgnore )
			return true ;
		return false ;
	}

	public boolean isMatchByRun( boolean run )throws PssInternalException
	{
		// An item counts as runnable exactly when its registry entry defines a run script, the
		// same rule that `verifyRunAllowed` and `isRunEnabled` start from.
		boolean myRun = m_registry.getScriptRun() != null ;
		if ( run == myRun )
			return true ;
		return false ;
	}
	
	public boolean isMatchByBlocking( boolean blocking )throws PssInternalException
	{
		boolean myBlocking = m_registry.getBlockStart() ;
		if ( blocking == myBlocking )
			return true ;
		return false ;
	}
	
	/**
	 * A null search instance matches only installation-wide items. Otherwise the ids must be
	 * equal, so an installation-wide item never matches a non-null instance.
	 */
	public boolean isMatch( DbInstance searchInstance ) throws PssInternalException
	{
		DbInstance myInstance = m_dbActionItem.getInstance() ;
		
		// are both unassociated
		if ( searchInstance == null )
		{
			if ( myInstance == null )
				return true ;
			return false ;
		}
		
		// check same instance
		if ( myInstance != null  &&  myInstance.getId() == searchInstance.getId() )
			return true ;
		return false ;
	}
	
	/**
	 * Bundles the resource with the registry's block-start flag, the same flag listed as BLOCKING.
	 */
	public ActionItemData getData() throws PssInternalException
	{
		return new ActionItemData( m_dbActionItem.getResource() , m_registry.getBlockStart()) ;
	}

	// ------------------------------------------------------------------------
	// identity handling
	// ------------------------------------------------------------------------
	
	@Override
	public boolean equals( Object object )
	{
		// Delegates to the typed overload, so equality means the same database id.
		return equals( (ActionItem) object );
	}

	public boolean equals( ActionItem other )
	{
		return m_dbActionItem.getId() == other.m_dbActionItem.getId() ;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same id that `equals` compares, keeping hash-based collections consistent
		// with equality.
		return new Integer( m_dbActionItem.getId() ).hashCode() ;
	}
	
	// ------------------------------------------------------------------------
	// item dependency
	// ------------------------------------------------------------------------
	
	public void verifyDependencies( ActionItems allPending , UiLanguage language )throws PssInternalException
	{
		// Throws 11602 on the first pending item this one depends on. The message names this
		// item's display order (0 if never set) and the required item's title.
		if ( allPending == null )
			allPending = ActionItems.getPendingItems() ;
		
		for( ActionItem pending : allPending.getItems() )
		{
			if ( isDepend( pending ) )
			{
				InfraException e = new InfraException( null , "dependencies exist" ) ;
				e.setErrorNumber( 11602 ) ;
				e.setParameter( "current" , m_order ) ;
				e.setParameter( "required" , pending.getDisplayTitle( language ) ) ;
				throw e ;
			}
		}
	}
	
	/**
	 * An item never depends on itself (same id). Otherwise four rules are tried in order:
	 * same-instance registry dependencies, global registry dependencies, the business-area
	 * uninstall rule, and cluster dependencies.
	 */
	public boolean isDepend( ActionItem checkedPending )throws PssInternalException
	{
		if ( getId() == checkedPending.getId() )
			return false ;
		
		if ( isDepend( checkedPending , true ) )
			return true ;
		
		if ( isDepend( checkedPending , false ) )
			return true ;
		
		if ( isDependBa( checkedPending ) )
			return true ;
		
		if ( ClusterActionItemsDependency.getInstance().depends( this , checkedPending ) )
			return true ;
		
		return false ;
	}
	
	/**
	 * An infrastructure uninstall item depends on every pending non-infrastructure uninstall item
	 * whose installation is on a server with the same name. Those uninstalls must therefore finish
	 * first.
	 */
	private boolean isDependBa( ActionItem checkedPending )throws PssInternalException
	{
		// complete business area uninstall
		if ( ! RegisteredProductInfrastructure.PRODUCT_CODE.equals( m_dbActionItem.getInstallation().getProduct().getCode() ) )
			return false ;
		
		if ( RegisteredProductInfrastructure.PRODUCT_CODE.equals( checkedPending.m_dbActionItem.getInstallation().getProduct().getCode() ) )
			return false ;
		
		if ( ! ActionItemOrigin.UNINSTALL.equals( m_dbActionItem.getOrigin() ) )
			return false ;
		
		if ( ! ActionItemOrigin.UNINSTALL.equals( checkedPending.m_dbActionItem.getOrigin() ) )
			return false ;
		
		if ( ! m_dbActionItem.getInstallation().getServer().getName().equals( checkedPending.m_dbActionItem.getInstallation().getServer().getName() ) )
			return false ;
		
		return true ;
	}
	
	/**
	 * The registry lists resource codes. Same-instance mode also requires the pending item to sit
	 * on this item's instance, where two installation-wide items count as the same. For example,
	 * if the same-instance list contains 11700, a pending 11700 on another instance does not
	 * block; under the global list it would.
	 */
	private boolean isDepend( ActionItem checkedPending , boolean checkSameInstance )throws PssInternalException
	{
		LinkedList<Integer> dependencies ;
		if ( checkSameInstance )
			dependencies = m_registry.getDependenciesSame() ;
		else
			dependencies = m_registry.getDependenciesGlobal() ;
		if ( dependencies == null )
			return false ;
		
		if ( dependencies.contains( checkedPending.m_dbActionItem.getResource().getCode() )  &&  ( ! checkSameInstance  ||  checkedPending.isMatch( m_dbActionItem.getInstance() ) ) )
			return true ;
		
		return false ;
	}
	
	public void expand( ActionItems allPending , ActionItems expanded ) throws PssInternalException
	{
		// already expanded
		if ( expanded.getItems().contains( this ) )
			return ;
	}
	
	/**
	 * A completed item has nothing left to require, so the result is empty. Otherwise the result
	 * holds every item in the given list that this one depends on.
	 */
	public ActionItems getRequiredActions( ActionItems allPending )throws PssInternalException
	{
		ActionItems items = new ActionItems() ;
		
		// completed: return empty
		if ( m_dbActionItem.getCompleted() )
			return items ;
		
		// not completed: return actions required within the current, not completed items
		for( ActionItem pending : allPending.getItems() )
			if ( isDepend( pending ) )
				items.add( pending ) ;
		
		return items ;
	}
	
	/**
	 * The key is "||"-separated: instance server id, technology and instance name (instance items
	 * only), then installation server id, type code and completion flag, then the resource, its
	 * parameters and the origin. It is cached, so later changes such as completion are not
	 * reflected.
	 */
	public String getSortString( UiLanguage language )throws PssInternalException
	{
		if ( m_sortString == null )
		{
			StringBuilder result = new StringBuilder() ;
			DbInstance dbInstance = m_dbActionItem.getInstance() ;
			if ( dbInstance != null )
				result.append( dbInstance.getServer().getId() + "||" + getDisplayTechnology( language ) + "||" + dbInstance.getName() ) ;
			DbInstallation dbInstallation = m_dbActionItem.getInstallation() ;
			result.append( dbInstallation.getServer().getId() + "||" + dbInstallation.getType().getCode() + "||" + m_dbActionItem.getCompleted() ) ;
			result.append( m_dbActionItem.getResource().toString() ) ;
			Parameters parameters = m_dbActionItem.getResource().getParameters() ;
			if ( parameters != null )
				result.append( parameters.toString() ) ;
			result.append( "||" + m_dbActionItem.getOrigin() ) ;
			m_sortString = result.toString() ;
		}
		return m_sortString ;
	}
	
	/**
	 * An install event deletes only uninstall-origin items whose registry entry allows removal on
	 * reinstall. An uninstall event deletes every item whose origin is not uninstall. Other modes
	 * delete nothing. `delete()` finds the row by its keys rather than by id.
	 */
	public void deletePerEvent( SetupMode mode )throws PssInternalException
	{
		ActionItemOrigin origin = ActionItemOrigin.produce( m_dbActionItem.getOrigin() ) ;
		if (mode instanceof SetupModeInstall)
		{
			// install operation
			if ( ! origin.equals( ActionItemOrigin.UNINSTALL ) )
				return ;
			if ( ! m_registry.getRemoveUninstallInReinstall() )
				return ;
		}
		else if ( mode instanceof SetupModeUninstall )
		{
			// uninstall operation
			if ( origin.equals( ActionItemOrigin.UNINSTALL ) )
				return ;
		}
		else
			return ; // guard
		
		// condition met: delete item for event
		delete() ;
	}
	
	/**
	 * Only completed items are candidates, and they are deleted once at least `timeout`
	 * milliseconds have passed since their last update. For example, with 86400000, an item
	 * updated two days ago is removed and one updated an hour ago is kept; a timeout of 0 removes
	 * every completed item.
	 */
	public void purge( long timeout )throws PssInternalException
	{
		// only completed action items are purged
		if ( ! m_dbActionItem.getCompleted() )
			return ;
		
		// purge only when the timeout has passed since the last update
		long diff = System.currentTimeMillis() - m_dbActionItem.getUpdateTime() ;
		if ( diff < timeout )
			return ;
		
		m_dbActionItem.delete( false ) ;
	}
	
	public int getId() throws PssInternalException
	{
		return m_dbActionItem.getId() ;
	}
	
	/**
	 * Maps a column name to the string used for sorting or filtering, and returns null for an
	 * unknown name. The status, text, title and other columns reuse the display getters, so their
	 * values match the listed output.
	 */
	public String getFieldValue( UiLanguage language , String fieldName , UserPermissionsManager user )throws PssInternalException
	{
		if ( fieldName.equals( STATUS ) )
		{
			String value = getDisplayStatus( language ) ;
			if ( ActionItemStatus.ERROR.equals( value ) )
				value = value + ActionItemStatus.WAIT.getCode() ;
			return value ;
		}
		
		if ( fieldName.equals( ID ) )
			return Integer.toString( m_dbActionItem.getId() ) ;
		
		if ( fieldName.equals( TEXT ) )
			return getDisplayText( language , true ) ;
		
		if ( fieldName.equals( TITLE ) )
			return getDisplayTitle( language ) ;
		
		if ( fieldName.equals( SERVER ) )
			return getDisplayServer( language ) ;
		
		if ( fieldName.equals( TECHNOLOGY ) )
			return getDisplayTechnology( language ) ;
		
		if ( fieldName.equals( INSTANCE ) )
			return getDisplayInstance( language ) ;
		
		if ( fieldName.equals( ORIGIN ) )
			return getDisplayOrigin( language ) ;
		
		if ( fieldName.equals( RUN ) )
			return Boolean.toString( isRunEnabled( user ) )  ;
		
		if ( fieldName.equals( BLOCKING ) )
			return Boolean.toString( m_registry.getBlockStart() )  ;
		
		if ( fieldName.equals( TIME ) )
			return getDisplayTime()  ;
		
		if ( fieldName.equals( FIELDS ) )
			return getDisplayRequiredFields( language )  ;
		
		if ( fieldName.equals( ORDER ) )
			return Integer.toString( m_order ) ;
		
		if ( fieldName.equals( PROXY_ALIAS ) )
			return getDisplayProxy(  ) ;
		
		if ( fieldName.equals( RESOURCE_ID ) )
			return Integer.toString( m_dbActionItem.getResource().getCode() ) ;
		
		if ( fieldName.equals( ADDED_BY_DEPENDENCY ) )
		{
			// Dependency-added items get the dependency code alone, while basic items get it
			// followed by the basic code. A string sorts before any longer string it starts, so
			// dependency-added items come first in an ascending sort.
			String value = ActionItemDependency.DEPENDENCY.getCode() ;
			if ( ! m_isAddedByDependency )
				value += ActionItemDependency.BASIC.getCode() ; // make lexical sort work
			return value ;
		}
		
		return null ;
	}

	public String getDisplayTime( ) throws PssInternalException
	{
		// The last-update time is shown in GMT, so the displayed time does not depend on the
		// server's zone.
		return PsDateFormat.formatGMT( m_dbActionItem.getUpdateTime() ) ;
	}

	public void setDisplayOrder( int order )
	{
		m_order = order ;
	}

	public void setAddedByDependency( boolean added )
	{
		m_isAddedByDependency = added ;
	}

	public void updateRequiredFields( ActionItemRequiredFieldConnections connections )throws PssInternalException
	{
		// The registry entry decides which required fields get connected, and receives this item
		// so it can use the item's data.
		m_registry.updateRequiredFields( connections , this ) ;
	}

	public DbInstance getDbInstance() throws PssInternalException
	{
		return m_dbActionItem.getInstance() ;
	}
	
	public DbActionItem getDbActionItem() throws PssInternalException
	{
		return m_dbActionItem ;
	}

	public SetupParameters getSetupParameters()throws PssInternalException
	{
		return m_dbActionItem.getSetupParameters() ;
	}

	/**
	 * Looks up the current object for this id in a freshly loaded list. It returns null when the
	 * row no longer exists, or the first match otherwise.
	 */
	public ActionItem reload(ActionItems all)throws PssInternalException
	{
		// find the current state of this item in the given list
		ActionItems sublist = all.filterBySequenceId(m_dbActionItem.getId());
		if (sublist.getSize() == 0)
			// action item was deleted in meantime
			return null;
		
		return sublist.getItems().getFirst();
	}
	
	/**
	 * Creates an empty parameter set when none exists. The change stays on the in-memory row,
	 * since no `update()` is called here.
	 */
	public void setSetupParameter(String parameter, boolean value)throws PssInternalException
	{
		SetupParameters parameters = m_dbActionItem.getSetupParameters();
		if (parameters == null)
			parameters = new SetupParameters();
		
		parameters.setParameter(parameter, value);
		m_dbActionItem.setSetupParameters(parameters);
	}
	
	public boolean isMatchByProxyId( int id )throws PssInternalException
	{
		// is from given proxy
		if ( m_dbActionItem.getInstallation().getServer().getProxy().getId() == id )
			return true ;
		return false ;
	} 
	
	public boolean isMatchByStatus(ActionItemStatus status)throws PssInternalException
	{
		return getStatus().equals(status);
	}

	public void setOrigin(ActionItemOrigin origin)throws PssInternalException
	{
		// Changes only the in-memory row; it is persisted only when some later call stores the
		// row.
		m_dbActionItem.setOrigin( origin.toString() );
	}
}

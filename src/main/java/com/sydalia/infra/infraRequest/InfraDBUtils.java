/*
 * Serves client requests against the infrastructure database: login, predefined read queries, and
 * adding, updating and deleting environments, app tiers, app-tier connections and
 * instance-to-app-tier links. The public entry points are synchronized on the instance, so calls
 * on one object never overlap. Each write first verifies the logged-in user's ADMINISTRATE_EXECUTE
 * permission on the affected resources, then loads the entities and rejects duplicates, writes
 * through the Db and Entity classes, and marks the environment site maps dirty. It ends by
 * building a small "rowsets" XML reply. Updates also attach an informer to the request handler and
 * refresh proxy cache aliases, and login reads the requestor type from the metadata holder given
 * to the second constructor.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.EnhancedDbApptier;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.core.SystemPermissionComponents;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityAppTier;
import com.sydalia.infra.setup.core.entities.EntityEnvironment;
import com.sydalia.infra.setup.core.entities.EntityInstanceAppTier;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.sitemap.core.AppTier;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.ServersVersionsFromProxy;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.Date;

import org.jdom.Document;
import org.jdom.Element;

public class InfraDBUtils {
	/**
	 * Read only by login to get the requestor type; it stays null with the no-argument
	 * constructor, so login needs an instance built with a holder.
	 */
	public RequestMetaDataHolder m_requestMetaDataHolder;
	/**
	 * One static logger shared by every instance; the numeric strings passed to it below are
	 * message identifiers.
	 */
	public static final Logger logger = LogService.loadLoggerUniqueComponent("com.sydalia.infra.infraRequest", "IN", "FP", null);
	
	/**
	 * Adds the current edition and whether the SQL Server registry is reached without
	 * authentication (set by the SQL standard edition install).
	 */
	public static void addEditionParameters(Element parameters) throws PssInternalException {
		// The parameters element is changed in place and nothing is returned, so callers must pass
		// the element they later send.
		parameters.addContent(new Element("edition").setText(FactoryEdition.getEdition().getCode()));
		// A missing registry key yields false rather than an error, so the flag is always written
		// as "true" or "false".
		boolean remote = QuickRegistry.getValueBooleanWithDefault("/registry/products/infrastructure/setup/products/SQ/remote-without-authentication", false);
		parameters.addContent(new Element("remote-without-authentication").setText(String.valueOf(remote)));
	}

	public InfraDBUtils(){}
	
	public InfraDBUtils(RequestMetaDataHolder _requestMetaDataHolder){
		m_requestMetaDataHolder = _requestMetaDataHolder;
	}
	
	/**
	 * Looks up the user by name, refreshes the user's site map, and builds a "reports" element
	 * holding the user name and general details. It then branches on the requestor type. An
	 * unknown user throws InfraException 11204, while a failure while gathering details or the
	 * login map returns an error document 11225 instead of throwing. queryName is used only in log
	 * messages.
	 */
	public synchronized Document login(Element objectData, String queryName) throws PssInternalException{
		String userName = objectData.getChildText("username");
		// With LDAP login that ignores case, the name is lowered before lookup, so "Admin" and
		// "admin" find the same user.
		if (LDAPServices.isUsingLDAPAuthentication() && !LDAPServices.isUseCaseSensitiv()) {
			userName = EnhancedString.lower(userName);
		}
        User user = Users.loadUserByName(userName, false);

        // fail login if user is null        
        if (user == null){
        	throw new InfraException(11204, "Unable to log in. Make sure you entered the correct user name and password.");
        }

        // update and sync the user's site map
        Users.getInstance().updateAndSyncSiteMap(user);
        
    	Element reportElem = new  Element("reports");
		reportElem.addContent(new Element("username").setText(user.getName()));
		
		// add general details
		Element generalData = null;
		try{
			// Any exception here, including a failed time-server call or a bad registry value
			// inside getGeneralData, is turned into error 11225 below.
			generalData = getGeneralData(user);
		}
		catch (Exception e){
			logger.log(Level.SEVERE, "1000111", "Request "+ queryName +". login to INFRA DB failed, failed to get general details in login request", new Object[] { queryName }, e);
			return new Document(RowsetConvertorParameters.getErrorElement("11225"));
		}
		reportElem.addContent(generalData);
		
		// installer requestors get a permission check instead of the login map
		if (m_requestMetaDataHolder.getRequestorType().equals("AgentInstallerCD")){
			// The CD installer needs install permission on the IN technology resource itself and
			// gets error 17852 otherwise; the general details are still returned on success.
			if (!user.hasPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, ResourceTypeTechnology.getInstance().getResourceById("IN"))){
				return new Document(RowsetConvertorParameters.getErrorElement("17852"));
			}
			return new Document(reportElem);
		}
		// the user must have install permission on at least one resource
		else if (m_requestMetaDataHolder.getRequestorType().equals("AgentInstaller")){
			// The plain installer only needs install permission on some resource; failing that it
			// gets error 17851.
			if (!user.hasPermissionOnAnyResource(UserPermissionsManager.ADMINISTRATE_INSTALL)){
				return new Document(RowsetConvertorParameters.getErrorElement("17851"));
			}
			return new Document(reportElem);
		}
		else{
			// getting the environments of the logged in user
			try{

				// The login map is built around reportElem, so the user name and general details
				// already added travel inside whatever it returns.
				return new Document(LoginMap.getInstance().getLoginMap(reportElem));
			}
			catch (Exception e){
				logger.log(Level.SEVERE, "1000112", "Request "+ queryName +". Failed to get environment data for user", new Object[] { queryName }, e);
				return new Document(RowsetConvertorParameters.getErrorElement("11225"));
			}
		}
	}
	
	/**
	 * Runs in two phases, validating and collecting parameters and then executing the named
	 * predefined query. Only preparation errors are logged and wrapped as RetrieverException;
	 * query errors from executeQuery propagate unchanged.
	 */
	public synchronized Document get(Element objectData, String queryName) throws Exception{
		Parameters ht = null;
		try{
			ht = PrepareData4Execute(objectData, queryName);
		}
		catch (Exception e){
			logger.log(Level.SEVERE, "1000113", "Request "+ queryName +". Get object from INFRA DB failed. Failed in prepare data before execute query.", new Object[] { queryName }, e);
			throw new RetrieverException("Failed in prepare data before execute query.", e);
		}
		
		return executeQuery(queryName, ht);
	}
	
	/**
	 * Dispatches on the query name to one of three add handlers. The checks are separate ifs, but
	 * the names differ, so at most one runs. A name matching none leaves response null and is
	 * rejected with "unknown command type". Null input is rejected before any dispatch.
	 */
	public synchronized Document add(Element objectData, String queryName, User loggedInUser) throws Exception{
		Document response = null;
		
		if(objectData == null || queryName == null){
			throw new PssInternalException("can not add entity to infra db. missing parameters.");
		}
		if(queryName.equals("addNewEnvironment")){
			response = addNewEnvironment(objectData, loggedInUser);
		}
		if(queryName.equals("addNewApptier")){
			response = addNewApptier(objectData, loggedInUser);
		}		
		if(queryName.equals("addApptierConnection")) {
			response = addNewApptierConnection(objectData, loggedInUser);
		}

		if(response == null){
			throw new PssInternalException("unknown command type '" + queryName + "'.");	
		}
		
		return response;
	}
	
	/**
	 * Converts the new entity's numeric id so it is written as the ID and object_id text of the
	 * reply.
	 */
	private Document tempFormatResponse(int entityId) {
		return tempFormatResponse(Integer.toString(entityId));
	}
	
	/**
	 * Reply with no entity id; addEntityId skips a null id, so no ID or object_id elements appear.
	 */
	private Document tempFormatResponse() {
		return tempFormatResponse((String)null);
	}
	
	/**
	 * Builds the standard success reply: a rowsets root with one rowset holding the optional ID
	 * and object_id, a rowset-info with affected-rows fixed at 1, and an error with code 0, plus a
	 * second code-0 error at root level. For an id of 42, both ID and object_id carry "42".
	 */
	private Document tempFormatResponse(String entityId) {
		Document response = getBaseResponse();
		// Runs before rowset-info is added, so the id elements come first inside the rowset.
		addEntityId(entityId, response);
		
		Element rowset = response.getRootElement().getChild("rowset");
		
		Element rowsetInfo = new Element("rowset-info");
		Element effectedRows = new Element("affected-rows").setText("1");
		rowsetInfo.addContent(effectedRows);
		
		rowset.addContent(rowsetInfo);
		// A fresh error element is built for each use because a JDOM element can have only one
		// parent; reusing one instance in both places would fail.
		rowset.addContent(getErrorElement());
		
		
		response.getRootElement().addContent(getErrorElement());
		
		return response;
	}
	
	/**
	 * Holds exactly one empty rowset, which tempFormatResponse and addEntityId both find with
	 * getChild("rowset").
	 */
	private Document getBaseResponse(){
		Document response = new Document().setRootElement(new Element("rowsets"));
		
		Element rowset = new Element("rowset");
		
		response.getRootElement().addContent(rowset);
		
		return response;
	}
	
	private Element getErrorElement(){
		Element error = new Element("error");
		// Code 0 marks success in these replies; real errors go through RowsetConvertorParameters
		// instead.
		Element code = new Element("code").setText("0");
		error.addContent(code);
		return error;
	}
	
	@SuppressWarnings("static-method")
	private Document addNewEnvironment(Element environmentData, User loggedInUser) throws PssInternalException{
		//verify logged in user has permission to add environments
		Permission permission = UserPermissionsManager.ADMINISTRATE_EXECUTE;
		loggedInUser.verifyPermission(permission, ResourceTypeTechnology.getInstance().getResourceById("IN"));
		
		String environmentName = environmentData.getChildText("name");
		
		//check if environment already exists
		DbEnvironment environment = DbEnvironment.loadSystemEnvironmentByName(environmentName, false);
		if(environment != null){
			InfraException e = new InfraException(null, "environment already exists");
			e.setErrorNumber(11141);
			e.setParameter("environment-name", environmentName);
			throw e;
		}
		
		String proxyId = environmentData.getChildText("proxy-id");
		
		//environment adding	 validate name environment name, and environment doesn't already exist with the name  
		DbProxy dbProxy = new DbProxy(Integer.parseInt(proxyId), false);
		environment = EntityEnvironment.validateAndAddToDb(environmentName, "NUL", dbProxy);
		
		// Marks the new environment's site map dirty so that the change is picked up without
		// forcing a refresh now.
		handleSiteMaps(environment.getId());
		
		//populate to return back to client
		return tempFormatResponse(environment.getId());
	}

	@SuppressWarnings("static-method")
	private Document addNewApptier(Element apptierData, User loggedInUser) throws PssInternalException {
		/** API:
		 *	We can get from apptier:
		 *		new_name
		 *		apptier_tech_code
		 *		apptier_env_id
		 *		apptier_frontend
		 *		application
		 *
		 *	but we are missing:
		 *		apptier_order	(so we need to set it ourselves)
		 */
		
		//verify apptier name
		String apptierName = apptierData.getChildText("new_name");
		String apptierTechnologyCode = apptierData.getChildText("apptier_tech_code");
		EntityAppTier.validateName(apptierName, null, RegisteredProducts.getInstance().produceTechnology(apptierTechnologyCode));
		
		//validate logged in has permissions to add apptier
		int apptierEnvironmentId = Integer.parseInt(apptierData.getChildText("apptier_env_id"));		
		Permission permission = UserPermissionsManager.ADMINISTRATE_EXECUTE;
		loggedInUser.verifyPermission(permission, ResourceTypeEnvironment.getInstance().getResourceById(apptierEnvironmentId));
		
		//check if apptier already exists
		DbEnvironment apptierEnvironment = DbEnvironment.loadById(apptierEnvironmentId, true);
		DbAppTier apptier = DbAppTier.loadByEnvironmentAndName(apptierEnvironment, apptierName, false);
		if(apptier != null){
			InfraException e = new InfraException(null, "apptier already exists");
			e.setErrorNumber(11142);
			e.setParameter("apptier-name", apptierName);
			e.setParameter("environment-name", apptierEnvironment.getName());
			throw e;
		}
		
		DbTechnology technology = DbTechnology.loadByCode(apptierTechnologyCode, true);
		// A missing or empty apptier_frontend counts as false.
		boolean apptierFrontEnd = getAsBoolean(apptierData.getChildText("apptier_frontend"));
		String applicationCode = apptierData.getChildText("application");
		
		//adding apptier
		apptier = new DbAppTier();
		apptier.setName(apptierName);
		apptier.setEnvironment(apptierEnvironment);
		apptier.setTechnologyType(technology.getType());
		apptier.setTechnology(technology);
		// The order is taken from the tiers already in this environment with the same technology
		// code, and the TAC order always starts at 0.
		apptier.setOrder(EntityAppTier.getNextAppTierOrder(apptierEnvironmentId, apptierTechnologyCode));
		apptier.setTacOrder(0);
		apptier.setFrontEnd(apptierFrontEnd);
		apptier.setApplicationCode(applicationCode);
		apptier.add();
		
		//update sprs order
		new EntityEnvironment(apptierEnvironmentId).setSprOrder();
		
		handleSiteMaps(apptierEnvironmentId);
		
		//populate to return back to client
		return tempFormatResponse(apptier.getId());
	}

	@SuppressWarnings("static-method")
	private Document addNewApptierConnection(Element apptiersConnectionData, User loggedInUser) throws PssInternalException {
		/** API:
		 *	We can get from apptier:
		 *		consumer_id
		 *		producer_id
		 */
		
		int consumerId = Integer.parseInt(apptiersConnectionData.getChildText("consumer_id"));
		int producerId = Integer.parseInt(apptiersConnectionData.getChildText("producer_id"));
		
		//validate logged in has permissions on both the consumer and the producer
		loggedInUser.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeApptier.getInstance().getResourceById(consumerId));
		
		// Both checks run before anything is loaded, so a user lacking either permission changes
		// nothing.
		loggedInUser.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeApptier.getInstance().getResourceById(producerId));
		
		
		DbAppTier consumer = DbAppTier.loadById(consumerId, true);
		DbAppTier producer = DbAppTier.loadById(producerId, true);
		
		//check that the connection doesn't already exist
		DbApptiersConnection apptiersConnection = DbApptiersConnection.load(consumer, producer, false);
		if(apptiersConnection != null){
			InfraException e = new InfraException(null, "connection already exists");
			e.setErrorNumber(11144);
			e.setParameter("consumer-name", consumer.getName());
			e.setParameter("producer-name", producer.getName());
			e.setParameter("environment-name", producer.getEnvironment().getName());
			throw e;
		}
		
		//adding connection
		apptiersConnection = new DbApptiersConnection(consumer, producer, true);
		apptiersConnection.add();
		
		//update the site maps
		handleSiteMaps(consumer.getEnvironment().getOriginalId());
		
		//populate to return back to client
		return tempFormatResponse(apptiersConnection.getConsumer().getId());
	}
	
	/**
	 * Every add and update path funnels its environment id through here; the delete paths call
	 * CacheManager directly for environment and app tier deletion.
	 */
	private void handleSiteMaps(int environmentId) throws PssInternalException {
		// mark the site maps of the environment as dirty without refreshing them
		Users.getInstance().setDirtyNoRefresh(environmentId);
	}
	
	private boolean getAsBoolean(String value){
		// Null or empty means false; any other text is interpreted by DbField.getIndication.
		if(value == null || value.equals("")){
			return false;
		}
		return new DbField(value).getIndication();
	}
	
	/**
	 * Writes the same id under both ID and object_id in the first rowset, and does nothing for a
	 * null id.
	 */
	private void addEntityId(String id, Document response){
		if(id == null){
			return;
		}
		Element idTag = new Element("ID").setText(id);
		Element objectIdTag = new Element("object_id").setText(id);
		
		Element rowset = response.getRootElement().getChild("rowset");
		
		rowset.addContent(idTag);
		rowset.addContent(objectIdTag);
	}
	
	/**
	 * Dispatches on the query name. Each branch sets proxyId, which is then used to attach an
	 * informer and to refresh the proxy's cache aliases. An unknown name throws before any of that
	 * runs. Only the plain success reply is returned, with no entity id.
	 */
	public synchronized Document update(Element objectData, String queryName, User loggedInUser, InfraRequestHandler handler) throws PssInternalException{
		
		int proxyId;
		if(queryName.equals("updateEnvironment")){
			String environmentId = getIdFromData(objectData);
			Permission permission = UserPermissionsManager.ADMINISTRATE_EXECUTE;
			loggedInUser.verifyPermission(permission, ResourceTypeEnvironment.getInstance().getResourceById(environmentId));

			// updating environment
			String environmentName = objectData.getChildText("new_name");

			// get existing environment, and verify it exists and can be updated
			DbEnvironment environment = EntityEnvironment.verifyEnvironmentExists(Integer.parseInt(environmentId));

			String environmentOldName = environment.getName();
			// The proxy is captured whether or not the name changes, because the informer and
			// cache refresh below always run.
			proxyId = environment.getProxy().getId();
			
			// only if the name was changed
			if(!environmentOldName.equals(environmentName)){
				
				// verify new name is valid
				EntityEnvironment.validateName(environmentName);
				
				// check if an environment with the new name already exists
				if(DbEnvironment.loadSystemEnvironmentByName(environmentName, false) != null){
					InfraException e = new InfraException(null, "environment already exists");
					e.setErrorNumber(11141);
					e.setParameter("environment-name", environmentName);
					throw e;
				}
				
				//update name
				environment.setName(environmentName);
				environment.update();
				
				// Permissions are stored against the environment name, so they are renamed from
				// the old to the new name within this proxy.
				Roles.getInstance().updateEnvironmentNameInPermissions(environmentOldName, environmentName, proxyId);
				
				handleSiteMaps(environment.getId());
			}
		}
		else if(queryName.equals("updateApptier")){
			String apptierId = getIdFromData(objectData);
			Permission permission = UserPermissionsManager.ADMINISTRATE_EXECUTE;
			loggedInUser.verifyPermission(permission, ResourceTypeApptier.getInstance().getResourceById(apptierId));

			// modify apptier
			String apptierName = objectData.getChildText("new_name");
			String apptierTechnologyCode = objectData.getChildText("apptier_tech_code");
			// The new name is validated even when it equals the current one; only the duplicate
			// check below is skipped in that case.
			EntityAppTier.validateName(apptierName, null, RegisteredProducts.getInstance().produceTechnology(apptierTechnologyCode));
			
			DbTechnology technology = DbTechnology.loadByCode(apptierTechnologyCode, true);
			
			// Unlike the add path, the order comes from the request, so apptier_order must be
			// present and numeric.
			int apptierOrder = Integer.parseInt(objectData.getChildText("apptier_order"));
			boolean apptierFrontEnd = getAsBoolean(objectData.getChildText("apptier_frontend"));
			
			String applicationCode = objectData.getChildText("application");
			
			DbAppTier apptier = DbAppTier.loadById(Integer.parseInt(apptierId), true);
			
			// Duplicates are only looked for when the name changes, so saving a tier under its own
			// name does not collide with itself.
			if(!apptierName.equals(apptier.getName())){
				if(DbAppTier.loadByEnvironmentAndName(apptier.getEnvironment(), apptierName, false) != null){
					InfraException e = new InfraException(null, "apptier already exists");
					e.setErrorNumber(11142);
					e.setParameter("apptier-name", apptierName);
					e.setParameter("environment-name", apptier.getEnvironment().getName());
					throw e;
				}
				else{
					apptier.setName(apptierName);
				}
			}
			
			apptier.setTechnology(technology);
			apptier.setOrder(apptierOrder);
			apptier.setFrontEnd(apptierFrontEnd);
			apptier.setApplicationCode(applicationCode);
			
			apptier.update();
			
			//update the site map
			handleSiteMaps(apptier.getEnvironment().getOriginalId());
			
			// Taken from the tier's environment after the update, so the informer and cache
			// refresh target that environment's proxy.
			proxyId = apptier.getEnvironment().getProxy().getId();
		}
		else if(queryName.equals("updateInstanceApptier")) {
			proxyId = updateInstanceAppTierConnection(objectData, queryName, loggedInUser);
		}
		else{
			throw new PssInternalException("invalid update operation (" + queryName + ")");
		}
		
		//check if we should inform UI about update to data
		informOnChange(objectData, queryName, proxyId, handler);
		updateStsPull(proxyId);
		Document response = tempFormatResponse();
		
		return response;
	}

	/**
	 * Acts only when the focal installation type is present on that proxy, refreshing one alias
	 * per product code under that proxy. For proxy 7 each alias starts "/proxy/7/product_n_code/"
	 * and ends with the product code and "/FP".
	 */
	private void updateStsPull(int proxyId) throws PssInternalException {
		if (RegisteredProductPw.TYPE_FOCAL.isInstalled(DbProxy.loadById( proxyId ,true ))) {
			CacheUpdate.updateAlias("/proxy/"+proxyId+"/product_n_code/" + RegisteredProductPw.PRODUCT_CODE.getCode() + "/FP" );
			CacheUpdate.updateAlias("/proxy/"+proxyId+"/product_n_code/" + RegisteredProductInsight.PRODUCT_CODE.getCode() + "/FP" );
		}
	}
	
	/**
	 * Builds a new site-map view with MONITOR_VIEW, finds this tier inside its environment, and
	 * asks whether a smart link is defined for it; used to block deletion.
	 */
	private boolean isSmartLinkDefinedTac(DbAppTier apptier) throws PssInternalException {
		return new com.sydalia.infra.sitemap.core.Environments(null, new UiLanguage(), false, UserPermissionsManager.MONITOR_VIEW, false, "", true).getEnvironment(apptier.getEnvironment().getId(), true).getAppTier(apptier.getId()).isSmartLinkDefinedTac();
	}

	/**
	 * Links an instance to a new app tier, either copying or moving it from its original tier. It
	 * checks that the instance may be copied or moved, then checks permissions on the target tier
	 * and the instance, and also on the original tier when moving. A move additionally requires
	 * that removal from the original tier is allowed. It returns the proxy id of the instance's
	 * server, which update uses for the informer and cache refresh.
	 */
	private Integer updateInstanceAppTierConnection(Element xml, String queryName, User loggedInUser) throws PssInternalException {
		int instanceId = Integer.parseInt(getIdFromData(xml));
		int apptierId = Integer.parseInt(xml.getChildText("instance_apptier_id"));
		int originalId = Integer.parseInt(xml.getChildText("original_apptier_id"));
		// Resolved before any check or write, so an operation other than move or copy fails with
		// nothing changed.
		boolean isMove = isOperationMove(xml);
		
		com.sydalia.infra.sitemap.core.Environments.verifyInstanceCopyMoveAllowed(instanceId);
		
		//validate logged in has permissions to add connection
		loggedInUser.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeApptier.getInstance().getResourceById(apptierId));
		
		loggedInUser.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeInstance.getInstance().getResourceById(instanceId));
		
		DbInstance dbInstance = DbInstance.loadById(instanceId, true);
		DbAppTier newDbAppTier = DbAppTier.loadById(apptierId, true);
		DbAppTier originalDbAppTier = DbAppTier.loadById(originalId, true);
		
		if (isMove) {
			loggedInUser.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeApptier.getInstance().getResourceById(originalId));
			new com.sydalia.infra.sitemap.core.Environments(null, UiLanguage.DEFAULT, false, UserPermissionsManager.MONITOR_VIEW, false, "", true)
			.getEnvironment(originalDbAppTier.getEnvironment().getId(), true)
			.getAppTier(originalDbAppTier.getId())
			.verifyRemovalAllowed();
		}

		boolean checkUpdate = true;

		// A clustered instance already linked to the target tier skips the connection check, but
		// the link is still added below.
		if (dbInstance.getCluster() != null && DbInstanceAppTier.load(dbInstance, newDbAppTier, false) != null ) {
			checkUpdate = false;
		}
			
		if (checkUpdate) {
			AppTier.verifyNewConnectionAllowed(dbInstance, newDbAppTier, originalDbAppTier, isMove);
		}
		
		if (isMove) {
			// On a move the old link is removed and its environment's site map and cache updated
			// before the new link is added.
			new EntityInstanceAppTier(dbInstance, originalDbAppTier).remove(false, false, false);
			
			int originalEnvironmentId = originalDbAppTier.getEnvironment().getOriginalId();
			handleSiteMaps(originalEnvironmentId);
			
			EntityInstanceAppTier.updateCacheDisconnect(originalEnvironmentId, instanceId);
		}
		
		//adding connection
		new EntityInstanceAppTier(dbInstance, newDbAppTier).add();
		
		int newEnvironmentId = newDbAppTier.getEnvironment().getOriginalId();
		
		handleSiteMaps(newEnvironmentId);
		
		// The connect cache update needs the instance's technology code, while the disconnect
		// above needs only the instance id.
		EntityInstanceAppTier.updateCacheConnect(newEnvironmentId, instanceId, dbInstance.getTechnology().getCode());
		
		//populate to return back to client
		return dbInstance.getServer().getProxy().getId();
	}
	
	/**
	 * Compares case-insensitively, so "Move" and "COPY" are accepted; any other value throws, and
	 * a missing element makes equalsIgnoreCase throw NullPointerException.
	 */
	private boolean isOperationMove(Element data) throws PssInternalException{
		String operation = data.getChildText("original_apptier_operation");
		if(operation.equalsIgnoreCase("move")){
			return true;
		}
		else if(operation.equalsIgnoreCase("copy")){
			return false;
		}
		else{
			throw new PssInternalException("invalid operation (" + operation + ")");
		}
	}
	
	private String getIdFromData(Element data){
		return data.getChildText("id");
	}
	
	/**
	 * Only instance-to-app-tier changes and environment updates produce an informer; app tier
	 * updates leave the handler untouched. The informer is attached to the handler as synchronized
	 * and with errors suppressed. It runs after the database writes, and for instance changes it
	 * reads the operation again from the same request.
	 */
	private void informOnChange(Element objectData, String queryName, int proxyId, InfraRequestHandler handler) throws PssInternalException{
		
		InformerParameters informerParameters = null;
		boolean runInform = false;
		
		// instance-apptier connection changes and environment updates are passed on to the informer
		if (queryName.equals("updateInstanceApptier")){
			runInform = true;
			String apptierTechnologyCode = getApptierTechnologyCode(objectData);
			if (apptierTechnologyCode == null){
				// Without instance_apptier_id the method returns early, so no informer is attached
				// even though runInform was set.
				return;
			}
			informerParameters = new InformerParameters(new ProductCodeInfrastructure().getCode(), InstallationCode.FOCAL.getCode() , apptierTechnologyCode,  proxyId, "ENVIRONMENT_SETTINGS");
			if (isOperationMove(objectData)) {
				// On a move, the proxy-side id of the instance is sent, found by translating the
				// main id within this proxy.
				DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndMainId(
						DbProxy.loadById(proxyId, true), Integer.parseInt(getIdFromData(objectData)), 
						DbInstance.class.getSimpleName(), true);
				informerParameters.addFreeParameter("instance-id", Integer.toString(dbProxyTranslatedId.getIdProxy()));
			}				
		}
		
		else if (queryName.equals("updateEnvironment")){
			runInform = true;
			// The environment update informer has no technology code and carries the environment
			// id and new name as free parameters.
			informerParameters = new InformerParameters(new ProductCodeInfrastructure().getCode(), InstallationCode.FOCAL.getCode() , null,  proxyId, "ENVIRONMENT_UPDATE");
			
			informerParameters.addFreeParameter("id", getIdFromData(objectData));
			informerParameters.addFreeParameter("name", objectData.getChildText("new_name"));
		}
		
		if (runInform){
			informerParameters.setSynchronized(true);
			informerParameters.setSuppressError(true);
			handler.setInformer(informerParameters);
		}
	}
	
	private String getApptierTechnologyCode(Element request) throws PssInternalException{
		// Returns null when instance_apptier_id is absent; otherwise the value must be numeric.
		String apptierId = request.getChildText("instance_apptier_id");
		if (apptierId == null){
			return null;
		}
		DbAppTier apptier = new DbAppTier(Integer.parseInt(apptierId),false);
		return apptier.getTechnology().getCode();
	}

	/**
	 * Requires a non-empty id. For environments and app tiers it is the entity's own id; for a
	 * connection it is the producer's id, and the consumer comes from consumer_id. A missing id is
	 * logged and answered with error 11207. A query name matching none of the branches changes
	 * nothing and still returns the success reply.
	 */
	public synchronized Document delete(Element objectData, String queryName, User loggedInUser) throws PssInternalException {
		
		String objectID = objectData.getChildText("id");
		
		if ((objectID != null && !objectID.equals(""))){
			if(queryName.equals("deleteEnvironmentById")){
				loggedInUser.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeEnvironment.getInstance().getResourceById(objectID));
				EnhancedDbEnvironment environment = EntityEnvironment.verifyEnvironmentExists(Integer.parseInt(objectID));
				
				// An environment that holds any instance exclusively is refused with error 11219
				// before anything is removed.
				if (environment.containsInstanceExclusively()){
					return getError("11219", "Can't delete Enviroment. The Enviroment has dependencies entities."); 
				}
				
				String environmentName = environment.getName();
				// The site map is told about the deletion by environment name before the cascade
				// delete runs.
				CacheManager.siteMapEnvironmentDeletedNoRefresh(environmentName);

				environment.deleteCascade();
			}
			if(queryName.equals("deleteApptierById")){
				loggedInUser.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeApptier.getInstance().getResourceById(objectID));
				EnhancedDbApptier apptier = EnhancedDbApptier.loadById(objectID, true);
				
				// A tier with an exclusively held instance or a smart link definition is refused
				// with error 11220.
				if (apptier.containsInstanceExclusively() || isSmartLinkDefinedTac(apptier)){
					return getError("11220", "Can't delete Apptier. The Apptier has dependencies entities."); 
				}
				
				// The environment id is read before the cascade delete, then used to renumber the
				// remaining tiers and the SPR order.
				int environmentId = apptier.getEnvironment().getId();		
				apptier.deleteCascade();
				new EntityEnvironment(environmentId).setApptiersOrder();
				new EntityEnvironment(environmentId).setSprOrder();
				CacheManager.siteMapApptierDeletedNoRefresh(objectID, environmentId);
			}
			if(queryName.equals("deleteApptierConnection")){
				String consumerId = objectData.getChildText("consumer_id");
				loggedInUser.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeApptier.getInstance().getResourceById(consumerId));
				loggedInUser.verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeApptier.getInstance().getResourceById(objectID));
				DbAppTier producer = DbAppTier.loadById(Integer.parseInt(objectID), true);
				DbAppTier consumer = DbAppTier.loadById(Integer.parseInt(consumerId), true);
				// Loaded with true before deleting, and the consumer's environment site map is
				// marked dirty afterwards, matching the add path.
				DbApptiersConnection apptiersConnection = DbApptiersConnection.load(consumer, producer, true);
				apptiersConnection.delete();
				handleSiteMaps(consumer.getEnvironment().getOriginalId());
			}
			return tempFormatResponse();
		}else {
			logger.severe("1001954", "Failed to delete entity. Object ID value in client request is null or empty.", null);
			return new Document(RowsetConvertorParameters.getErrorElement("11207", "Can't delete entity."));
		}
	}
	
	private Document getError(String code, String description) {
		return new Document(RowsetConvertorParameters.getErrorElement(code, description));
	}	


	/**
	 * Names not starting with "Get" or "get" are accepted only if they are exactly "login", which
	 * needs a non-empty username passed as USER_NAME. Among the get names only
	 * GetInstanceByIdAndByTech is checked, needing both env_id and tech_code. Every other get
	 * name, such as "getFoo", yields empty parameters.
	 */
	private synchronized Parameters PrepareData4Execute(Element data2update, String queryName) throws Exception{ 
		Parameters htData = new Parameters();
		
		if(!queryName.startsWith("Get")  && !queryName.startsWith("get")){
			if (queryName.equals("login")){
				if(data2update.getChildText("username") == null ||  data2update.getChildText("username").equals("")){
					throw new RetrieverException("Request login failed: username value is null or empty.");
				}
				htData.setParameter("USER_NAME", data2update.getChildText("username"));
			}else {
				throw new Exception("Server doesn't support this query type. existing.");
			}
			return htData;			
		}	

		if (queryName.equals("GetInstanceByIdAndByTech")) {
			
			if(data2update.getChildText("env_id") == null ||  data2update.getChildText("env_id").equals("")){
				throw new RetrieverException("Request get instances failed  : env_id value is null or empty.");
			}else {
				if (data2update.getChildText("tech_code") == null || data2update.getChildText("tech_code").equals("") ) {
					throw new RetrieverException("Request get instances failed  : tech_code value is null or empty");
				}else {
					htData.setParameter("env_id", data2update.getChildText("env_id"));
					htData.setParameter("tech_code", data2update.getChildText("tech_code"));
				}
			}		
		}			
		return htData;		
	}
	//	run query 
	protected static Document executeQuery(String queryName, Parameters queryInput) throws PssInternalException{												   	
		Element result =  I3DbQuery.runAndCheck(queryName, "in_in_predefined_queries.xml", queryInput);
		// Detached because a JDOM element that still has a parent cannot become the root of a new
		// Document.
		result.detach();
		return new Document(result);
	}

	/**
	 * Prints the element to standard output; a printing failure is only written as a stack trace
	 * and is not passed on.
	 */
	public void printResult(Element result){
		try {
			new XmlPrinter(result).print(System.out);
		} catch (PssInternalException e) {

			e.printStackTrace();
		}
	}
	/**
	 * Collects the login details block. It holds the user key and an install flag,
	 * ADMINISTRATE_EXECUTE flags for the IN, SQ, SY and SP technology resources, and the server
	 * address and port. It adds the current time, version text, event buffer size, brand, the time
	 * server's reply and the permission maps. Any failure propagates, and login turns it into
	 * error 11225.
	 */
	private Element getGeneralData(User user) throws Exception{
		Element generalData = null;
		Resource<?> resource;
		Permission requiredPermission = null;	
		
		SiteConfigParms configParams = new SiteConfigParms();
		String i3fpName = configParams.getI3FPServerAddress();
		int i3fpPort = configParams.getI3FPServerPort();
		
		String numberOfRecords =  QuickRegistry.getValue("/registry/products/infrastructure/events/settings/buffer-size", "./infra/events/cache.xml" );
	
		// The buffer size from the registry must be numeric, or NumberFormatException aborts the
		// whole details block.
		int numOfRecords = new Integer(numberOfRecords);

		generalData = new Element("general-details");
		
		generalData.addContent(new Element("USER_ID").setText(user.getKey()));
		generalData.addContent(new Element("TECH_INSTALLER").setText(Boolean.toString(user.hasPermissionOnAnyResource(UserPermissionsManager.ADMINISTRATE_INSTALL))));

		// get INFRA role
		resource = ResourceTypeTechnology.getInstance().getResourceById("IN");
		requiredPermission = UserPermissionsManager.ADMINISTRATE_EXECUTE;
		
		generalData.addContent(new Element("I3_ADMINISTRATOR").setText(Boolean.toString(user.hasPermission(requiredPermission, resource))));

		// get SQL role
		resource = ResourceTypeTechnology.getInstance().getResourceById("SQ");
		generalData.addContent(new Element("SQL_ADMINISTRATOR").setText(Boolean.toString(user.hasPermission(requiredPermission, resource))));

		// get SYBASE role
		resource = ResourceTypeTechnology.getInstance().getResourceById("SY");
		generalData.addContent(new Element("SYBASE_ADMINISTRATOR").setText(Boolean.toString(user.hasPermission(requiredPermission, resource))));

		// get SAP role
		resource = ResourceTypeTechnology.getInstance().getResourceById("SP");
		generalData.addContent(new Element("SAP_ADMINISTRATOR").setText(Boolean.toString(user.hasPermission(requiredPermission, resource))));
		
		generalData.addContent(new Element("I3FP_NAME").setText(i3fpName));
		generalData.addContent(new Element("I3FP_PORT").setText(String.valueOf(i3fpPort)));
		// Server time in milliseconds since the epoch, as given by Date.getTime.
		generalData.addContent(new Element("I3FP_TIME").setText(String.valueOf(new Date().getTime())));
		
		String mainVersion;
		// The main server reads its own version directly; any other server asks its proxy for the
		// focal version.
		if (MainThread.isMainThread()) {
			mainVersion = new ServersVersions().getMainServerVersion().toString();
		} else {
			mainVersion = new ServersVersionsFromProxy().getFocalVersion();
		}
		
		String build = new EnhancedFile("distribution/version/psin_i3fp_ALL_version.txt").getAllData();
		// Combined as the version followed by the build file's content in parentheses, e.g.
		// version "5.1" and build "123" give "5.1 (123)".
		generalData.addContent(new Element("I3_VERSION").setText(mainVersion + " (" + build + ")"));

		generalData.addContent(new Element("NUMBER_OF_RECORDS").setText(String.valueOf(numOfRecords)));
		generalData.addContent(new Element("BRAND").setText(new UiMessageConstants().getConstantSafe("BRAND")));
		
		ClientData data = new ClientData(new Document(new Element("get-gmt-time")));
		ClientRequestor requestor = new ClientRequestor("in-time-server", "/main");
		// Synchronous request to the in-time-server service; its reply root is detached below so
		// it can be added under general-details.
		ClientData resp = requestor.sendAndReceive(data);
		
		// add gmt offset time raw and formatted date 
		generalData.addContent(resp.getReturnedXml().getRootElement().detach());
																		
		
		//insert map of permissions to elements
		generalData.addContent(SystemPermissionComponents.getPermissionMapsForUser(user));
		return generalData;
	}
}

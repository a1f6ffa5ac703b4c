/*
 * Turns request parameters that describe a remote J2EE instance into a registered database
 * instance, then links it to the installed collectors and focal points. The constructor reads and
 * cleans up the instance name, host, application and tier. It takes a trial path keyed by user or
 * a standard path keyed by host. install() runs one request at a time per lock key. installLocked
 * then checks that a remote collector exists, picks a free instance name, adds the instance, links
 * it, may add an action item, refreshes caches and sends informer requests. If a step after the
 * add throws, the new instance is removed. A static cached DbProxy is shared by all objects until
 * reset() clears it.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierRecoveredInstanceId;
import com.sydalia.infra.setup.components.installers.general.InstallerUpdateI3FocalPoint;
import com.sydalia.infra.setup.components.installers.instance.InstallerInstanceInformer;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeUnique;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.entities.EntityRemoteServer;
import com.sydalia.infra.thin.core.server.security.ThinIdentifiers;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Arrays;
import java.util.HashMap;

public class ThinInstance
{
	/**
	 * Written onto each new instance through setInstanceVendor in addInstance.
	 */
	public static final String VENDOR = "J2eeRemote";
	/**
	 * Put after the user name in the exception that checkMaxInstances throws when the enabled
	 * instance count has reached the limit.
	 */
	public static final String ERROR_MAX = " reached max instances limit";
	/**
	 * Holds one monitor object per lock key, which is the user in trial mode and the host
	 * otherwise. getLocker creates each monitor on first use, so installs for the same key run one
	 * at a time while other keys proceed in parallel.
	 */
	private static volatile HashMap<String, Object> m_lockers = new HashMap<>();

	/**
	 * Proxy of the local database server, shared by every ThinInstance. The first getProxy call
	 * fills it and reset() clears it.
	 */
	private static volatile DbProxy m_proxyCached = null;
	private String	m_host;
	private String  m_instance;
	private String  m_user;
	private String  m_application;
	private String  m_tier;
	/**
	 * Instance id to reuse. It comes from the recovered-id parameter or from the automatic lookup
	 * in getRecoveredInstanceId. When it is non-null at inform time, an extra REUSE-INSTANCE-ID
	 * request is sent.
	 */
	private Integer m_recoveredId;
	/**
	 * Set only when an auto-recovered id has no live instance holding it, and passed to every
	 * informer request.
	 */
	private Integer m_previousMainId;
	/**
	 * True only when the standard path received an explicit application parameter. When false, a
	 * non-trial install adds an action item asking for one.
	 */
	private boolean m_isApplicationConfigured;
	private String m_folder;
	/**
	 * Saved as the instance's cluster data. findAvailableInstanceName keeps an existing name whose
	 * cluster data equals this value.
	 */
	private String m_uniqueId;

	//***********************************************************************************
	public ThinInstance(Parameters parameters) throws PssInternalException
	{
		m_instance = getAndValidateField(parameters, "instance", true);
		// Replaces each character other than letters, digits, '.', '_' and '-' with '_', so "my
		// app#1" becomes "my_app_1". The later name validation then sees only allowed characters.
		fixInstanceChars();
		m_host = getAndValidateField(parameters, "server", true);

		m_isApplicationConfigured  = false;

		// Trial mode appends the application derived from the user to the host, so the host must
		// already be read at this point.
		if (ThinRegistrySettings.isTrial())
			loadTrial(parameters);
		else
			loadStandard(parameters);

		// Trial mode never sets a tier and the standard path may leave it null, so both fall back
		// to the J2EE technology text.
		if (m_tier == null)
		{
			String defaultTier = RegisteredProductJ2ee.TECHNOLOGY_J2EE.getResourceTextSafe();
			this.m_tier  = defaultTier;
		}

		// Lowercasing happens after loadTrial, so the appended application part is lowercased too.
		// Server lookups and the lock key use this form.
		m_host = EnhancedString.lower(m_host);

		UiMessage minimumVersion = new UiMessage(17659);
		EntryInstanceNameValidate.validateInstanceName(m_instance, minimumVersion, Arrays.asList('.', '_', '-'));

		// Both are read without the ThinIdentifiers check that the other fields go through.
		m_folder = parameters.getParameterValue("folder", true);
		m_uniqueId =  parameters.getParameterValue("unique-id", true);				
	}

	//***********************************************************************************
	private DbProxy getProxy() throws CommunicationException, PssInternalException
	{
		DbProxy proxy = m_proxyCached;
		// A proxy is built from the local database server only when none is cached yet.
		if (proxy == null)
		{
			SiteConfigParms siteConfigParms = new SiteConfigParms();
			DbServer dbServer = siteConfigParms.getLocalDbServer();

			proxy = dbServer.getProxy();
			m_proxyCached = proxy;
		}

		return proxy;
	}

	//***********************************************************************************
	private void loadStandard(Parameters parameters) throws PssInternalException
	{
		m_application = getAndValidateField(parameters, "application", false);
		m_tier = getAndValidateField(parameters, "tier", false);

		// A missing application falls back to "Default" and leaves m_isApplicationConfigured
		// false, which later leads to the action item.
		if (m_application == null)
			m_application = "Default";
		else
			m_isApplicationConfigured = true;

		m_recoveredId = getAndValidateFieldInteger(parameters, "recovered-id", false);
	}

	//***********************************************************************************
	private void loadTrial(Parameters parameters) throws PssInternalException
	{
		m_user = getAndValidateField(parameters, "user", true);
		// The host becomes server.application; for example, server "web1" with application "acme"
		// gives "web1.acme".
		m_application = ThinIdentifiers.getApplicationName(m_user);
		m_host = this.m_host + "." + this.m_application;
	}

	//***********************************************************************************
	private void fixInstanceChars() throws PssInternalException
	{
		StringBuilder result = new StringBuilder();
		for(int charIndex = 0; charIndex<m_instance.length(); charIndex++)
		{
			char currentChar = m_instance.charAt(charIndex);
			if (isValidChar(currentChar))
				result.append(currentChar);
			else
				result.append("_");
		}

		m_instance = result.toString();
	}
	
	//***********************************************************************************
	private boolean isValidChar(char currentChar)
	{
		if (EntryInstanceNameValidate.isLetter(currentChar))
			return true;

		if (EntryInstanceNameValidate.isDigit(currentChar))
			return true;

		if (currentChar == '.')
			return true;

		if (currentChar == '_')
			return true;

		if (currentChar == '-')
			return true;

		return false;
	}

	//***********************************************************************************
	private Integer getAndValidateFieldInteger(Parameters parameters, String name, boolean mandatory) throws PssInternalException
	{
		String value = getAndValidateField(parameters, name, mandatory);
		if (value == null)
			return null;

		// A non-numeric value makes new Integer throw NumberFormatException.
		return new Integer(value);
	}

	//***********************************************************************************
	private String getAndValidateField(Parameters parameters, String name, boolean mandatory) throws PssInternalException
	{
		// An absent optional value returns null without validation. A present value is checked by
		// ThinIdentifiers.validate under its parameter name.
		String value =  parameters.getParameterValue(name, mandatory);
		if (value == null)
			return null;

		ThinIdentifiers.validate(name, value);

		return value;
	}

	//***********************************************************************************
	public DbInstance install() throws PssInternalException
	{
		String lockItem;
		// Trial installs are serialized per user and standard installs per host. Concurrent
		// requests with the same key therefore pick instance names one after another.
		if (ThinRegistrySettings.isTrial())
			lockItem = this.m_user;
		else
			lockItem = this.m_host;

		Object locker = getLocker(lockItem);
		synchronized (locker)
		{	
			return this.installLocked();
		}
	}

	//***********************************************************************************
	private static synchronized Object getLocker(String lockItem)
	{
		// The method is static synchronized, so the lookup and the insert of a new monitor happen
		// as one step.
		Object locker = m_lockers.get(lockItem);
		if (locker == null)
		{	
			locker = new Object();
			m_lockers.put(lockItem, locker);
		}

		return locker;
	}

	//***********************************************************************************
	private DbInstance installLocked() throws PssInternalException
	{
		// Loads the remote collector installations on the local proxy. With none, nothing is
		// created and the install fails.
		DbInstallations collectors = DbInstallations.loadByProxyAndType(getProxy(), RegisteredProductJ2ee.INSTALLATION_REMOTE_COLLECTOR, false);
		if (collectors.size() == 0)
			throw new InfraException(null, "consumer is not installed");

		// Must run before addInstance, since it may rename m_instance, which addInstance then
		// uses.
		findAvailableInstanceName();
		DbInstance dbInstance =  addInstance();

		// Any failure from here on removes the instance that was just added and rethrows it
		// wrapped, so a partly linked instance does not stay registered.
		try
		{
			install(dbInstance, collectors);
			// The action item is attached to the first collector only.
			addApplicationActionItem(dbInstance, collectors.getFirst());
			updateCacheAndInform(dbInstance);
			return dbInstance;
		}

		catch (Exception e)
		{
			new EntityInstance(dbInstance).remove(true);
			throw new InfraException(e, "install failed, instance rolledback");
		}
	}

	//***********************************************************************************
	private void addApplicationActionItem(DbInstance dbInstance, DbInstallation collector) throws PssInternalException
	{
		// Skipped in trial mode and when the application was given explicitly. Otherwise an action
		// item carrying the instance and server names asks for an application.
		if (ThinRegistrySettings.isTrial())
			return;

		if (m_isApplicationConfigured)
			return;

		UiMessage message = new UiMessage(23045, "you need to define application for you instance.");
		message.setParameter("instance-name", m_instance);
		message.setParameter("server-name", m_host);

		ActionItem item = new ActionItem(collector, dbInstance, ActionItemOrigin.INSTALL, null, message, null);
		item.add();
	}

	//***********************************************************************************
	private void install(DbInstance dbInstance, DbInstallations collectors) throws PssInternalException
	{
		// Links the instance to every remote collector, then to the PW, alerts and insight focal
		// installations. connect skips any link that already exists.
		for (DbInstallation collector : collectors)
			connect(dbInstance, collector);

		connect(dbInstance, RegisteredProductPw.TYPE_FOCAL);
		connect(dbInstance, RegisteredProductAlertsFocal.TYPE_FOCAL);
		connect(dbInstance, RegisteredProductInsight.TYPE_FOCAL);
	}

	//***********************************************************************************
	private void updateCacheAndInform(DbInstance dbInstance) throws CommunicationException, PssInternalException
	{
		
		// Order matters here: the local and main caches are refreshed and the proxy synced before
		// the focal-point products are updated and the informers run. A full cache update and a
		// second product update follow.
		new CacheUpdate().updateLocalOnly();
		CacheUpdate.updateMain();
		SyncProxy.syncToProxyStandard(getProxy().getId());
		InstallerUpdateI3FocalPoint.updateProducts(getProxy());
		inform(dbInstance);
		new CacheUpdate().update();
		InstallerUpdateI3FocalPoint.updateProducts(getProxy());
	}

	//***********************************************************************************
	private void findAvailableInstanceName() throws PssInternalException
	{
		// Tries the name, then name_1, name_2 and so on, until no instance of that name exists on
		// the host or the existing one carries this request's unique id. Suffixes are always added
		// to the original prefix, so with "app" and "app_1" taken by others the result is "app_2".
		String prefix = m_instance;
		int index = 0;
		while(true)
		{
			DbInstance dbInstance = getExistingInstance(false);
			if (dbInstance == null)
				return;
			
			// Matching cluster data keeps the current name instead of moving to a new suffix.
			if (m_uniqueId.equals(dbInstance.getClusterData()))
				return;

			index++;
			m_instance = prefix + "_" + index;
		}
	}

	//***********************************************************************************
	private void inform(DbInstance dbInstance) throws PssInternalException
	{
		informPerMode(dbInstance, "INSTALL");
		// m_recoveredId is non-null here only if it came from the parameter, or if it was
		// auto-recovered and no live instance holds it.
		if (m_recoveredId != null)
			informPerMode(dbInstance, "REUSE-INSTANCE-ID");
	}

	//***********************************************************************************
	private void informPerMode(DbInstance dbInstance, String workMode) throws PssInternalException
	{
		// Each mode is sent as its own informer request, built with the infrastructure focal
		// installation on the proxy.
		DbInstallation i3fp = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallation(getProxy());
		InformerParameters parameters = InstallerInstanceInformer.getParameters(dbInstance, i3fp, workMode, m_previousMainId);
		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(parameters);
		requestor.send();
	}

	//***********************************************************************************
	private DbInstance addInstance() throws PssInternalException
	{
		// The trial limit is checked before any server or instance row is created.
		checkMaxInstances();
		SetupLogger.trace("starting install of remote instance " +  m_instance + " on " + m_host  + " folder " + m_folder);
		// Reuses the server row for m_host, or creates a new remote server.
		DbServer dbServer = getInstanceServer();

		EntityInstance entityInstance = new EntityInstance(m_instance, RegisteredProductJ2ee.TECHNOLOGY_J2EE, dbServer, m_application, m_tier);
		// May set a recovered id on the entity before add(), and may fill m_previousMainId.
		getRecoveredInstanceId(entityInstance);
		entityInstance.setInstanceVendor(VENDOR);
		DbInstance dbInstance = entityInstance.add();
		// Cluster data is written after add(), which requires a second update().
		// findAvailableInstanceName reads it on later installs.
		dbInstance.setClusterData(m_uniqueId);
		dbInstance.update();

		return dbInstance;
	}

	private void getRecoveredInstanceId(EntityInstance entityInstance) throws PssInternalException
	{
		// An id from the recovered-id parameter skips the automatic lookup.
		if (m_recoveredId != null)
			return;

		m_recoveredId = EntryAppTierRecoveredInstanceId.getAutoRecoveredId(getProxy(), m_instance, m_host, RegisteredProductJ2ee.TECHNOLOGY_J2EE);
		if (m_recoveredId == null)
			return;
		
		entityInstance.setRecoveredInstanceId(m_recoveredId);

		// If an instance with that id still exists, m_recoveredId is cleared, so no
		// REUSE-INSTANCE-ID request is sent.
		DbInstance dbInstance = DbInstance.loadById(m_recoveredId, false);
		if (dbInstance != null)
		{
			m_recoveredId = null;
			return;
		}

		// The previous main id is looked up only when the recovered id is not held by a live
		// instance.
		m_previousMainId = InstallerInstanceInformer.getPreviousMainId(m_recoveredId, getProxy());
	}

	//***********************************************************************************
	private void checkMaxInstances() throws PssInternalException
	{
		//only trial mode
		if (!ThinRegistrySettings.isTrial())
			return;

		// In trial mode the application name is also the environment name. If no such environment
		// exists, the check passes.
		DbEnvironment dbEnvironment = DbEnvironment.loadByName(m_application, false);
		if (dbEnvironment == null)
			return;

		int max = ThinRegistrySettings.getInstance().getSettingInt(ThinRegistrySettings.SETTING_MAX_INSTANCES_PER_USER);
		String userPath = "/registry/products/infrastructure/thin/" + this.m_user + "/" +ThinRegistrySettings.SETTING_MAX_INSTANCES_PER_USER;
		// The global setting serves as the default, and a per-user registry value under the user's
		// path overrides it.
		max = QuickRegistry.getValueIntWithDefault(userPath, max);

		int current = getInstancesCount(dbEnvironment);
		// Fails once enabled instances reach the limit; for example, a max of 3 with 3 enabled
		// blocks a fourth.
		if (current < max)
			return;

		throw new InfraException(null, "user " + this.m_user + ERROR_MAX + " (" + max + ")");
	}

	//***********************************************************************************
	private int getInstancesCount(DbEnvironment dbEnvironment) throws PssInternalException
	{
		int count = 0;
		for (DbInstance instance : dbEnvironment.getInstances(true))
		{
			// Only enabled instances count, so disabled ones do not use up the limit.
			if (instance.getEnabled())
				count++;
		}

		return count;
	}

	//***********************************************************************************
	private void connect(DbInstance dbInstance, ComponentInstallationTypeUnique type) throws PssInternalException
	{
		// Loads the single installation of the given type on the proxy, then links it the same way
		// as a collector.
		DbInstallation dbInstallation = DbInstallation.loadByComponentInstallationType(getProxy(), type, false, true);
		connect(dbInstance, dbInstallation);
	}

	//***********************************************************************************
	private void connect(DbInstance dbInstance, DbInstallation dbInstallation) throws PssInternalException
	{
		DbInstanceInstallation dbInstanceInstallation = DbInstanceInstallation.load(dbInstance, dbInstallation, false);
		// The link is added only when it is absent, so repeated calls leave a single link.
		if (dbInstanceInstallation != null)
			return;

		dbInstanceInstallation = new DbInstanceInstallation(dbInstance, dbInstallation, true);
		dbInstanceInstallation.add();
	}

	//***********************************************************************************
	private DbServer getInstanceServer() throws PssInternalException
	{
		DbServer dbServer = DbServer.loadByProxyAndName(getProxy(), m_host, false, false);
		if (dbServer != null)
			return dbServer;

		// An unknown host gets a new remote server created with locate turned off.
		EntityRemoteServer entityServer = new EntityRemoteServer(getProxy(), this.m_host, null);
		entityServer.setUseLocate(false);
		dbServer = entityServer.addNew();
		return dbServer;
	}

	//***********************************************************************************
	public DbInstance getExistingInstance(boolean mandatory) throws PssInternalException
	{
		// With mandatory false, a missing server or instance yields null;
		// findAvailableInstanceName depends on this.
		DbServer dbServer = DbServer.loadByProxyAndName(getProxy(), m_host, false, mandatory);
		if (dbServer == null)
			return null;

		return DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductJ2ee.TECHNOLOGY_J2EE, m_instance, false, mandatory);
	}

	//***********************************************************************************
	public int getExistingInstanceTranslatedId() throws PssInternalException
	{
		// Passes this object's current host and instance name, after any renaming, to ThinCache.
		return ThinCache.getInstance().getTranlatedInstanceId(getProxy(), m_host, m_instance, this);
	}

	//***********************************************************************************
	public static void reset()
	{
		// The next getProxy call rebuilds the proxy from the site configuration.
		m_proxyCached = null;
	}
}

/*
 * Models one application tier of an environment's site map. A tier is built from a database row,
 * cloned from another tier, or created for an instance. It collects I3Instance objects through
 * loadInstance and consumer ids through loadConnection, and turns on installation indications as
 * instances arrive. It persists itself through EntityAppTier and connects or disconnects
 * DbInstances through EntityInstanceAppTier, but only after proxy, duplicate-membership,
 * SmartLink-exclusivity and STS checks. print writes the tier as XML to a stream; toXml and
 * setAppTierProperties reuse that output to fill JDOM elements, and setAlertsStatus stores an
 * alerts subtree that print replays.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityAppTier;
import com.sydalia.infra.setup.core.entities.EntityInstanceAppTier;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.sitemap.SiteMapLogger;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.I3InstanceNameComparator;
import com.sydalia.insight.setup.components.types.TechnologyCodeOther;
import com.sydalia.insight.smartlink.correlation.CorrelationTransactionColoring;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlStreamWriter;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybase;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybaseReplicationServer;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import org.jdom.Element;

public class AppTier
{
	// Exception parameters
	public static final String EXCEPTION_PARAMETER_APPTIER = "apptier";
	public static final String EXCEPTION_PARAMETER_ENVIRONMENT = "environment";
	/**
	 * Error number set by verifyRemovalAllowed when it refuses to take the last instance out of a
	 * TAC SmartLink tier.
	 */
	public static final int EXCEPTION_REMOVE_SMARTLINK_LAST_INSTANCE = 11124;

	public static final String APPTIER = "app-tier";
	public static final String INSTANCES = "instances";
	/**
	 * These keys serve twice: as column names read from the row in the first constructor and
	 * extractId, and as element names written by print. Changing one changes both the input and
	 * the output format.
	 */
	private static final String ID = "APPTIER_ID";
	private static final String SYBASE_ID = "APPTIER_SYBASE_ID";
	public static final String NAME = "APPTIER_NAME";
	private static final String TECHNOLOGY = "APPTIER_TECHNOLOGY";
	private static final String ORDER = "APPTIER_ORDER";
	private static final String TAC_ORDER = "TAC_ORDER";
	private static final String SPR_ORDER = "SPR_ORDER";
	private static final String FRONTEND = "APPTIER_FRONTEND";
	private static final String APPLICATION = "APPLICATION";
	private static final String SPR_SUPPORT = "SPR_SUPPORT";
	private static final String CONSUMERS = "consumers";
	private static final String CONSUMER = "consumer";
	private static final String CONSUMER_ID = "CONSUMER_ID";
	public static final String INCLUDING_INSTANCE = "APPTIER_INCLUDING_INSTANCE";
	/**
	 * Written as "false" for existing tiers by getInstanceEnvironmentsAppTiers and as "true" for a
	 * proposed tier by getInstanceAppTier.
	 */
	private static final String NEW_APPTIER = "APPTIER_IS_NEW";

	private Environment m_environment;
	/**
	 * Stays null until add stores the generated id. getDbAppTier and print both depend on it, so a
	 * tier built by the second or third constructor must be added before it is printed or
	 * connected.
	 */
	private Integer m_id;
	private String m_name;
	/**
	 * Only the row constructor sets this; cloned and newly created tiers leave it null.
	 */
	private String m_order;
	private int m_tacOrder;
	private int m_sprOrder;
	private boolean m_frontEnd;
	private String m_application;
	private DbTechnology m_dbTechnology;
	/**
	 * Id of a Sybase tier in the same environment when this tier is a Replication Server tier,
	 * otherwise an empty string. The clone constructor copies it, and the instance constructor
	 * leaves it null.
	 */
	private String m_idSybase;

	/**
	 * These indications only ever go from false to true, in loadInstance or setOa. print emits
	 * them as 1/0 attributes.
	 */
	private boolean m_indicationWwweb = false;
	private boolean m_indicationWwins = false;
	private boolean m_indicationWwdyn = false;
	private boolean m_indicationOroa = false;
	private boolean m_webExtended = false;
	/**
	 * Highest numeric value found among the alert children by setAlertsStatus; 0 when no alerts
	 * are present.
	 */
	private int m_alertsStatus = 0;
	private String m_alertsMetrics = null;

	/**
	 * Consumer ids in the order loadConnection receives them; duplicates are kept.
	 */
	private LinkedList<Integer> m_consumers = new LinkedList<Integer>();
	/**
	 * Keyed by instance id, so loading the same instance twice replaces the earlier entry.
	 */
	private HashMap<Integer, I3Instance> m_instances = new HashMap<Integer, I3Instance>();

	/**
	 * Builds a tier from a query row. SPR_ORDER and TAC_ORDER must hold integers or parseInt
	 * throws. ID may be missing or empty, in which case m_id is null. The Sybase id is computed
	 * last because it needs both m_environment and m_dbTechnology to be set first.
	 */
	public AppTier(Environment environment, DbTechnologies dbTechnologies,
			HashMap<String, String> row)
			throws PssInternalException
	{
		m_environment = environment;
		m_id = extractId(row);
		m_name = row.get(AppTier.NAME);
		m_application = row.get(AppTier.APPLICATION);
		m_frontEnd = new DbField(row.get(AppTier.FRONTEND)).getIndication();
		m_order = row.get(AppTier.ORDER);
		m_sprOrder = Integer.parseInt(row.get(AppTier.SPR_ORDER));
		m_tacOrder = Integer.parseInt(row.get(AppTier.TAC_ORDER));
		String technology = row.get(AppTier.TECHNOLOGY);
		m_dbTechnology = dbTechnologies.getTechnology(technology);
		m_idSybase = getSybaseAppTierIdFromReplication();
	}

	/**
	 * Copies the application, front-end flag, technology, SmartLink orders and Sybase id of an
	 * existing tier under a new name. Instances, consumers and m_order are not copied, and m_id is
	 * null, so add inserts a new row. The name is validated against the instance's name and
	 * technology code.
	 */
	public AppTier(Environment environment, AppTier cloned, String name, DbInstance dbInstance)
			throws PssInternalException
	{
		m_id = null;
		m_environment = environment;
		m_name = name;
		m_application = cloned.m_application;
		m_frontEnd = cloned.m_frontEnd;
		m_dbTechnology = cloned.m_dbTechnology;
		m_tacOrder = cloned.m_tacOrder;
		m_sprOrder = cloned.m_sprOrder;
		m_idSybase = cloned.m_idSybase;
		EntityAppTier.validateName(m_name, dbInstance.getName(), dbInstance.getTechnology().getTechnologyCode());
	}
	
	/**
	 * Creates a tier for an instance. A null application falls back to the instance's own
	 * application, while a given one is validated against the instance technology. A null frontEnd
	 * means false. Both orders start at 0, so no SmartLink is defined.
	 */
	public AppTier(Environment environment, DbInstance dbInstance, String name, Boolean frontEnd, String application)
	throws PssInternalException
	{
		m_id = null;
		m_environment = environment;
		m_name = name;
		
		if (application == null)
		{
			m_application = dbInstance.getApplication();
		}
		else
		{
			ApplicationCode.validate(application, dbInstance.getTechnology().getTechnologyCode());
			m_application = application;
		}
		
		m_frontEnd = false;
		if (frontEnd != null)
		{
			m_frontEnd = frontEnd.booleanValue();
		}
		m_dbTechnology = dbInstance.getTechnology();
		m_tacOrder = 0;
		m_sprOrder = 0;
		
		EntityAppTier.validateName(m_name, dbInstance.getName(), dbInstance.getTechnology().getTechnologyCode());
	}
	
	/**
	 * For a Replication Server tier, asks the environment for its Sybase-technology tiers and uses
	 * the id of the first one. The result therefore depends on the tiers the environment returns
	 * at construction time, and it is "" when none exist.
	 */
	private String getSybaseAppTierIdFromReplication() throws PssInternalException
	{
		if (m_dbTechnology.getCode().equals(new TechnologyCodeSybaseReplicationServer().getCode()))
		{
			//get Sybase apptier
			LinkedList<AppTier> apptieres = m_environment.getApptiersByTechnology(DbTechnology.loadByCode(new TechnologyCodeSybase().getCode(), true));		
			if (apptieres.size() == 0)
			{
				return "";
			}
			return String.valueOf(apptieres.getFirst().getId());
		}
		return "";
	}

	/**
	 * Registers an instance, then scans its INSTALLATIONS parameter to turn on the installation
	 * flags. Each flag is checked only while it is still false, so one instance with the Web
	 * filters code is enough to keep m_indicationWwweb true for the whole tier. If the instance
	 * has no additional parameters, only the map entry is added.
	 */
	public void loadInstance(I3Instance instance) throws PssInternalException
	{
		SiteMapLogger.fine("adding instance " + instance.getId() + " to " + m_id);
		m_instances.put(instance.getId(), instance);

		Parameters parameters = instance.getAddtionalParameters();
		if (parameters == null)
		{
			return;
		}
		String installations = parameters.getParameterValue("INSTALLATIONS", true);
		if (!m_indicationOroa)
		{
			m_indicationOroa = checkInstallation(installations, RegisteredProductOracle.INSTALLATION_OA);
		}
		if (!m_indicationWwdyn)
		{
			m_indicationWwdyn = checkInstallation(installations, RegisteredProductWeb.INSTALLATION_DYNAMIC_INSTRUMENTATION);
		}
		if (!m_indicationWwins)
		{
			m_indicationWwins = checkInstallation(installations, RegisteredProductWeb.INSTALLATION_INSTRUMENTATION);
		}
		if (!m_indicationWwweb)
		{
			m_indicationWwweb = checkInstallation(installations, RegisteredProductWeb.INSTALLATION_FILTERS);
		}
		// Might not be upgraded yet
		try
		{
			Boolean extended = parameters.getParameterValueAsBoolean("EXTENDED_INFORMATION", false);
			if (extended != null && extended.booleanValue())
			{
				m_webExtended = true;
			}
		}
		catch (Exception e)
		{
			SiteMapLogger.getLogger().fine("ignore - might not be upgraded yet", e);
		}
	}

	/**
	 * Uses a plain substring search, so the code counts as installed wherever it occurs inside the
	 * installations string.
	 */
	public static boolean checkInstallation(String installations, Code code)
	{
		if (installations.indexOf(code.getCode()) == -1)
		{
			return false;
		}
		return true;
	}

	/**
	 * Maps true to 1 and false to 0 as a short.
	 */
	public static short getInstallationIndication(boolean indication)
	{
		short value = 0;
		if (indication)
		{
			value = 1;
		}
		return value;
	}

	/**
	 * A storage-technology tier never counts as empty; any other tier is empty exactly when it
	 * holds no instances.
	 */
	public boolean isEmpty() throws PssInternalException
	{
		if (m_dbTechnology.getCode().equals(RegisteredProductInfrastructure.TECHNOLOGY_STORAGE.getCode()))
		{
			return false;
		}
		if (m_instances.size() == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns null for a missing or empty ID; non-numeric text makes parseInt throw
	 * NumberFormatException.
	 */
	protected static Integer extractId(HashMap<String, String> row) throws PssInternalException
	{
		String id = row.get(AppTier.ID);
		if (id == null || id.length() == 0)
		{
			return null;
		}

		return Integer.parseInt(id);
	}

	public Integer getId()
	{
		return m_id;
	}

	/**
	 * CONSUMER_ID must be present and numeric. Each call appends one consumer, even if that id is
	 * already listed.
	 */
	public void loadConnection(HashMap<String, String> row) throws PssInternalException
	{
		int consumer = Integer.parseInt(row.get(AppTier.CONSUMER_ID));
		m_consumers.add(consumer);
	}

	public void setOa() throws PssInternalException
	{
		m_indicationOroa = true;
	}

	@Override
	public String toString()
	{
		return m_id + " " + m_name;
	}

	/**
	 * With exactId, the tier qualifies only if the instance's id is one of its loaded instances.
	 * Otherwise it qualifies by matching technology, and for an "other" technology the tier name
	 * must also equal the instance name. On a match it returns the tier properties plus the two
	 * flags. Because print dereferences m_id, the tier must already be persisted.
	 */
	public Element getInstanceEnvironmentsAppTiers(DbInstance dbInstance, boolean exactId) throws PssInternalException
	{
		if (exactId)
		{
			I3Instance instance = m_instances.get(dbInstance.getId());
			if (instance == null)
			{
				return null;
			}
		}

		else
		{
			if (!dbInstance.getTechnology().getTechnologyCode().equals(m_dbTechnology.getCode()))
			{
				return null;
			}
			if (dbInstance.getTechnology().getTechnologyCode() instanceof TechnologyCodeOther)
			{
				if (!this.m_name.equals(dbInstance.getName()))
				{
					return null;
				}
			}
		}
		Element apptier = new Element(AppTier.APPTIER);
		setAppTierProperties(apptier);
		if (exactId)
		{
			apptier.addContent(new Element(AppTier.INCLUDING_INSTANCE).setText("true"));
		}
		else
		{
			apptier.addContent(new Element(AppTier.INCLUDING_INSTANCE).setText("false"));
		}
		apptier.addContent(new Element(AppTier.NEW_APPTIER).setText("false"));
		return apptier;
	}

	/**
	 * Describes a tier that does not exist yet. The name is the instance name for an "other"
	 * technology, and otherwise the technology's localized text in the given language.
	 */
	public static Element getInstanceAppTier(DbInstance dbInstance, UiLanguage language) throws PssInternalException
	{
		Element apptier = new Element(AppTier.APPTIER);
		String name;
		if (dbInstance.getTechnology().getTechnologyCode() instanceof TechnologyCodeOther)
		{
			name = dbInstance.getName();
		}
		else
		{
			name = dbInstance.getTechnology().getTechnologyCode().getResourceTextSafe(language);
		}
		apptier.addContent(new Element(AppTier.NAME).setText(name));
		apptier.addContent(new Element(AppTier.INCLUDING_INSTANCE).setText("false"));
		apptier.addContent(new Element(AppTier.NEW_APPTIER).setText("true"));
		return apptier;
	}

	public String getName()
	{
		return m_name;
	}

	public boolean contains(DbInstance dbInstance) throws PssInternalException
	{
		return m_instances.containsKey(dbInstance.getId());
	}

	/**
	 * Equality and hashCode both rest on the environment plus the name, so two tiers with the same
	 * name in one environment are equal whatever their ids.
	 */
	@Override
	public boolean equals(Object other)
	{
		return equals((AppTier) other);
	}

	@Override
	public int hashCode()
	{
		return (m_environment + " " + m_name).hashCode();
	}

	public boolean equals(AppTier other)
	{
		return m_environment.equals(other.m_environment) && m_name.equals(other.m_name);
	}

	/**
	 * Only tiers with a TAC SmartLink (tac order above 0) are restricted. For them, removal is
	 * refused with 11124 unless more than one instance is loaded; for example, a tier with tac
	 * order 2 and one instance throws.
	 */
	public void verifyRemovalAllowed() throws PssInternalException
	{
		if (!isSmartLinkDefinedTac())
		{
			return;
		}
		if (m_instances.size() > 1)
		{
			return;
		}

		InfraException e = new InfraException(null, "cannot remove last instance from smartlink");
		e.setErrorNumber(EXCEPTION_REMOVE_SMARTLINK_LAST_INSTANCE);
		e.setParameter(EXCEPTION_PARAMETER_APPTIER, m_name);
		e.setParameter(EXCEPTION_PARAMETER_ENVIRONMENT, m_environment.getName());
		throw e;
	}

	public void add() throws PssInternalException
	{
		add(true);
	}

	private void addNotSetDirty() throws PssInternalException
	{
		add(false);
	}

	/**
	 * Inserts the tier through EntityAppTier and keeps the generated id. setDirty selects add or
	 * addNotSetDirty on the entity.
	 */
	private void add(boolean setDirty) throws PssInternalException
	{
		EntityAppTier appTier = new EntityAppTier(m_name, m_environment.getDbEnvironment(), m_dbTechnology, m_application);
		appTier.setFrontEnd(m_frontEnd);
		if (setDirty)
		{
			m_id = appTier.add().getId();
		}
		else
		{
			m_id = appTier.addNotSetDirty().getId();
		}
	}

	public boolean isSmartLinkDefinedAny() throws PssInternalException
	{
		return isSmartLinkDefined(true, true);
	}

	public boolean isSmartLinkDefinedTac() throws PssInternalException
	{
		return isSmartLinkDefined(true, false);
	}

	public boolean isSmartLinkDefinedSmt() throws PssInternalException
	{
		return isSmartLinkDefined(false, true);
	}

	/**
	 * A TAC SmartLink exists when the tac order is above 0. An SMT SmartLink exists when the
	 * environment's correlation string equals the transaction coloring one and the spr order is
	 * above 0. Example: tac 0, spr 3, coloring correlation gives Any true, Tac false, Smt true.
	 */
	private boolean isSmartLinkDefined(boolean checkTac, boolean checkSmt) throws PssInternalException
	{
		boolean isSmartLink = false;

		if (checkTac)
		{
			if (m_tacOrder > 0)
			{
				isSmartLink = true;
			}
		}
		if (checkSmt)
		{
			if (m_environment.getSmartLinkCorrelation().equals(new CorrelationTransactionColoring().toString()))
			{
				if (m_sprOrder > 0)
				{
					isSmartLink = true;
				}
			}
		}

		return isSmartLink;
	}

	/* -- Get/Connect/Disconnect Instances -- */

	public void setInstanceAppTiersCommitNotSetDirty(DbInstance dbInstance) throws PssInternalException
	{
		if (m_id == null)
		{
			addNotSetDirty();
		}
		connectInstanceAppTierNotSetDirty(dbInstance);
	}

	/**
	 * All connection checks run before the link row is added, so a failed check leaves neither the
	 * database nor the connect cache changed.
	 */
	private void connectInstanceAppTierNotSetDirty(DbInstance dbInstance) throws PssInternalException
	{
		DbAppTier dbAppTier = getDbAppTier(true);
		verifyNewConnectionAllowed(dbInstance, dbAppTier, null, false);
        new EntityInstanceAppTier(dbInstance, dbAppTier).add();
        EntityInstanceAppTier.updateCacheConnect(m_environment.getId(), dbInstance.getId(), dbInstance.getTechnology().getCode());
	}

	/**
	 * Returns a "row" element with the tier properties when the technologies match, and null
	 * otherwise.
	 */
	public Element getSuitableAppTiers(DbInstance dbInstance, UiLanguage language) throws PssInternalException
	{
		if (!dbInstance.getTechnology().getTechnologyCode().equals(m_dbTechnology.getTechnologyCode()))
		{
			return null;
		}
		Element apptier = new Element("row");
		setAppTierProperties(apptier);
		return apptier;
	}

	/**
	 * Reports that a restart is needed whenever either kind of SmartLink is defined.
	 */
	public boolean setInstanceAppTiersCheckRestart() throws PssInternalException
	{
		if (isSmartLinkDefinedAny())
		{
			return true;
		}
		return false;
	}

	/**
	 * Unless force is set, a cluster change error from EntityInstanceAppTier is thrown before
	 * anything changes. Connecting requires a persisted tier and marks the environment dirty for
	 * users. Disconnecting requires the instance to be loaded here (11126) and removal to be
	 * allowed. Both paths then sync the instance's proxy and inform Environments.
	 */
	public void updateInstanceAppTier(DbInstance dbInstance, boolean connect, boolean force) throws PssInternalException
	{
		if (!force)
		{
			InfraException e = EntityInstanceAppTier.getClusterChangeError(dbInstance, true);
			if (e != null)
			{
				throw e;
			}
		}

		if (connect)
		{
			/* connect dbInstance to this */
			connectInstanceAppTierNotSetDirty(dbInstance);
			Users.getInstance().setDirty(getDbAppTier(true).getEnvironment().getId());
		}

		/* Delete the relationship */
		else
		{
			if (m_instances.get(dbInstance.getId()) == null)
			{
				InfraException e = new InfraException(null, "the instance is not part of apptier");
				e.setErrorNumber(11126);
				throw e;
			}
			verifyRemovalAllowed();
			removeInstance(dbInstance);
		}
		
		SyncProxy.syncToProxy(dbInstance.getServer().getProxy().getId(), true, false, false, false, true);
		Environments.inform(dbInstance);
	}

	/**
	 * Refuses with 11125 when the instance belongs to only one tier, so every instance keeps at
	 * least one tier.
	 */
	private void removeInstance(DbInstance dbInstance) throws PssInternalException
	{
		DbInstanceAppTiers apptiers = dbInstance.getAppTiers();

		if (apptiers.size() == 1)
		{
			InfraException e = new InfraException(null, "instance must be in at least one apptier");
			e.setErrorNumber(11125);
			throw e;
		}

		DbAppTier dbAppTier = getDbAppTier(true);
		(new EntityInstanceAppTier(dbInstance, dbAppTier)).remove(true, true, true);
	}

	public Map<Integer, I3Instance> getInstances()
	{
		return m_instances;
	}

	public Environment getEnvironment()
	{
		return m_environment;
	}

	public DbTechnology getDbTechnology()
	{
		return m_dbTechnology;
	}

	/**
	 * Checks run in this order and stop at the first failure: same proxy as the tier's environment
	 * (11134), not already linked to this tier (11140), SmartLink exclusivity, then STS validity.
	 * currentDbAppTier may be null when nothing is being moved, and currentEnvironmentId then
	 * stays null.
	 */
	public static void verifyNewConnectionAllowed(DbInstance dbInstance, DbAppTier newDbAppTier,
		DbAppTier currentDbAppTier, boolean operationIsMove) throws PssInternalException
	{
		// Check proxy
		DbProxy instanceProxy = dbInstance.getServer().getProxy();
		DbProxy apptierProxy = newDbAppTier.getEnvironment().getProxy();
		if (!instanceProxy.equals(apptierProxy))
		{
			InfraException e = new InfraException(null, "not installed on the same proxy");
			e.setErrorNumber(11134);
			e.setParameter("instance-name", dbInstance.getName());
			e.setParameter("server-name", dbInstance.getServer().getName());
			e.setParameter("technology-code", dbInstance.getTechnology().getCode());
			e.setParameter("environment", newDbAppTier.getEnvironment().getName());
			e.setParameter("apptier", newDbAppTier.getName());
			throw e;
		}

		// Check instance already in apptier
		if (DbInstanceAppTier.load(dbInstance, newDbAppTier, false) != null)
		{
			InfraException e = new InfraException(null, "instance is already connected to this apptier");
			e.setErrorNumber(11140);
			e.setParameter("instance-name", dbInstance.getName());
			e.setParameter("server-name", dbInstance.getServer().getName());
			e.setParameter("technology-code", dbInstance.getTechnology().getCode());
			e.setParameter("environment", newDbAppTier.getEnvironment().getName());
			e.setParameter("apptier", newDbAppTier.getName());
			throw e;
		}
		
		Integer newEnvironmentId = newDbAppTier.getEnvironment().getId();
		Integer currentEnvironmentId = null;
		if (currentDbAppTier != null)
		{
			currentEnvironmentId = currentDbAppTier.getEnvironment().getId();
		}

		// Smartlink
		verifySmartLinkValidity(newEnvironmentId, currentEnvironmentId,
				dbInstance.getId(), operationIsMove, dbInstance, newDbAppTier);

		// STS limitations
		EnvironmentsSliceSizesCache.getInstance().verifyStsValidity(newEnvironmentId, currentEnvironmentId,
				operationIsMove, dbInstance, newDbAppTier);
	}

	/**
	 * Runs the SmartLink exclusivity checks for an instance joining newEnvironmentId. On a move,
	 * the instance is first taken out of its current environment in the SmartLink cache so that
	 * its own membership there is not counted as a conflict. It is put back once the three checks
	 * have run, whether or not they pass.
	 */
	private static void verifySmartLinkValidity(Integer newEnvironmentId, Integer currentEnvironmentId, 
			Integer instanceId, boolean isMove, DbInstance dbInstance, DbAppTier newDbApptier) throws PssInternalException
	{
		if (!verifyRequired(currentEnvironmentId, newEnvironmentId, instanceId))
		{
			return;
		}

		SmartLinkCache smartLinkCache = SmartLinkCache.getInstance();

		/*
		 * this is a move of an instance to another apptier. remove the instance from the cache
		 * and check it again.
		 */
		if (currentEnvironmentId != null && isMove)
		{
			smartLinkCache.disconnectInstanceFromEnvironment(currentEnvironmentId, instanceId);
		}

		String instanceTechnology = dbInstance.getTechnology().getCode();

		try
		{
			verifyFromTransactionColoringToPeopleSoftOrTuxedo(instanceTechnology, newEnvironmentId, instanceId,
					dbInstance, newDbApptier);
			verifyFromPeopleSoftOrTuxedoToTransactionColoring(instanceTechnology, newEnvironmentId, instanceId,
					dbInstance, newDbApptier);
			verifyFromPeopleSoftOrTuxedoToPeopleSoftOrTuxedo(instanceTechnology, newEnvironmentId, instanceId,
					dbInstance, newDbApptier);
		}
		finally
		{
			/*
			 * this is a move of an instance to another apptier. restore the instance.
			 */
			if (currentEnvironmentId != null && isMove)
			{
				smartLinkCache.connectInstanceToEnvironment(currentEnvironmentId, instanceId, dbInstance
						.getTechnology().getCode());
			}
		}
	}

	/**
	 * Throws 11116 when a PeopleSoft or Tuxedo instance joins a PeopleSoft or Tuxedo SmartLink
	 * environment while the cache already lists it in such an environment.
	 */
	private static void verifyFromPeopleSoftOrTuxedoToPeopleSoftOrTuxedo(String instanceTechnology,
			Integer newEnvironmentId, Integer instanceId, DbInstance dbInstance, DbAppTier newDbApptier)
			throws PssInternalException
	{
		SmartLinkCache smartLinkCache = SmartLinkCache.getInstance();

		if (SmartLinkCache.isPeopleSoftOrTuxedoTechnology(instanceTechnology)
				&& smartLinkCache.isPeopleSoftOrTuxedoEnvironment(newEnvironmentId)
				&& smartLinkCache.isPeopleSoftOrTuxedoInstance(instanceId))
		{
			InfraException e = new InfraException(11116,
					"can not connect the instance to SmartLink for PeopleSoft or Tuxedo environment while it is also connected to another SmartLink for PeopleSoft or Tuxedo environment");
			e.setParameter("instance-name", dbInstance.getName());
			e.setParameter("server-name", dbInstance.getServer().getName());
			e.setParameter("technology-code", dbInstance.getTechnology().getCode());
			e.setParameter("environment", newDbApptier.getEnvironment().getName());
			throw e;
		}
	}

	/**
	 * Throws 11115 when a transaction coloring instance joins a transaction coloring environment
	 * while the cache lists it in a PeopleSoft or Tuxedo SmartLink environment.
	 */
	private static void verifyFromPeopleSoftOrTuxedoToTransactionColoring(String instanceTechnology,
			Integer newEnvironmentId, Integer instanceId, DbInstance dbInstance, DbAppTier newDbApptier)
			throws PssInternalException
	{
		SmartLinkCache smartLinkCache = SmartLinkCache.getInstance();

		if (SmartLinkCache.isTransactionColoringTechnology(instanceTechnology)
				&& smartLinkCache.isTransactionColoringEnvironment(newEnvironmentId)
				&& smartLinkCache.isPeopleSoftOrTuxedoInstance(instanceId))
		{
			InfraException e = new InfraException(
					11115,
					"can not connect the instance to SmartLink for Transaction Coloring environment while it is also connected to SmartLink for PeopleSoft or Tuxedo environment");
			e.setParameter("instance-name", dbInstance.getName());
			e.setParameter("server-name", dbInstance.getServer().getName());
			e.setParameter("technology-code", dbInstance.getTechnology().getCode());
			e.setParameter("environment", newDbApptier.getEnvironment().getName());
			throw e;
		}
	}

	/**
	 * Throws 11114 when a PeopleSoft or Tuxedo instance joins such an environment while the cache
	 * lists it in a transaction coloring SmartLink environment.
	 */
	private static void verifyFromTransactionColoringToPeopleSoftOrTuxedo(String instanceTechnology,
			Integer newEnvironmentId, Integer instanceId, DbInstance dbInstance, DbAppTier newDbApptier)
			throws PssInternalException
	{
		SmartLinkCache smartLinkCache = SmartLinkCache.getInstance();

		if (SmartLinkCache.isPeopleSoftOrTuxedoTechnology(instanceTechnology)
				&& smartLinkCache.isPeopleSoftOrTuxedoEnvironment(newEnvironmentId)
				&& smartLinkCache.isTransactionColoringInstance(instanceId))
		{
			InfraException e = new InfraException(
					11114,
					"can not connect the instance to SmartLink for PeopleSoft or Tuxedo environment while it is also connected to SmartLink for Transaction Coloring environment");
			e.setParameter("instance-name", dbInstance.getName());
			e.setParameter("server-name", dbInstance.getServer().getName());
			e.setParameter("technology-code", dbInstance.getTechnology().getCode());
			e.setParameter("environment", newDbApptier.getEnvironment().getName());
			throw e;
		}
	}

	/**
	 * No SmartLink check is needed for a move within one environment (for example current 5, new
	 * 5), when the target is not a SmartLink environment, or when the instance is in no SmartLink
	 * at all.
	 */
	private static boolean verifyRequired(Integer currentEnvironmentId, Integer newEnvironmentId, Integer instanceId)
			throws PssInternalException
	{
		// If move stays within the environment
		if ((currentEnvironmentId != null) && currentEnvironmentId.equals(newEnvironmentId))
		{
			return false;
		}

		SmartLinkCache smartLinkCache = SmartLinkCache.getInstance();
		if (!smartLinkCache.isSmartLinkEnvironment(newEnvironmentId))
		{
			return false;
		}

		if (!smartLinkCache.isSmartLinkInstance(instanceId))
		{
			return false;
		}

		return true;
	}

	/* -- Printing to xml -- */

	public void print(PrintStream out, boolean apptierLevelOnly) throws PssInternalException
	{
		Hashtable<String, String> attributes = new Hashtable<String, String>();
		attributes.put("PDAGT", "0");
		attributes.put(RegisteredProductOracle.INSTALLATION_OA.getCode(),
				Environment.getInstallationIndication(m_indicationOroa));
		attributes.put(RegisteredProductWeb.INSTALLATION_DYNAMIC_INSTRUMENTATION.getCode(),
				Environment.getInstallationIndication(m_indicationWwdyn));
		attributes.put(RegisteredProductWeb.INSTALLATION_INSTRUMENTATION.getCode(),
				Environment.getInstallationIndication(m_indicationWwins));
		attributes.put(RegisteredProductWeb.INSTALLATION_FILTERS.getCode(),
				Environment.getInstallationIndication(m_indicationWwweb));
		attributes.put("WWEXTC", Environment.getInstallationIndication(m_webExtended));
		XmlStreamWriter.printXmlTagStart(out, APPTIER, attributes);
		XmlStreamWriter.printXmlElement(out, ID, m_id.intValue(), null);
		XmlStreamWriter.printXmlElement(out, NAME, m_name, null, false);
		XmlStreamWriter.printXmlElement(out, APPLICATION, m_application, null, false);
		XmlStreamWriter.printXmlElement(out, FRONTEND, DbField.toIndication(m_frontEnd), null, false);
		XmlStreamWriter.printXmlElement(out, ORDER, m_order, null, false);
		XmlStreamWriter.printXmlElement(out, SPR_ORDER, m_sprOrder, null);
		XmlStreamWriter.printXmlElement(out, TAC_ORDER, m_tacOrder, null);
		XmlStreamWriter.printXmlElement(out, TECHNOLOGY, m_dbTechnology.getCode(), null, false);
		XmlStreamWriter.printXmlElement(out, SPR_SUPPORT, DbField.toIndication(m_dbTechnology.getSprSupport()), null,
				false);

        /* Sybase APPTIER_ID, set for a Replication Server apptier */
        XmlStreamWriter.printXmlElement(out, SYBASE_ID, m_idSybase, null, false);

        LinkedList<I3Instance> sortedInstances = new LinkedList<I3Instance>();
        sortedInstances.addAll(m_instances.values());
        Collections.sort(sortedInstances, new I3InstanceNameComparator());

		if (!apptierLevelOnly)
		{
			XmlStreamWriter.printXmlTagStart(out, INSTANCES, null);
			for (I3Instance instance : sortedInstances)
			{
				instance.print(out, "instance");
			}
			XmlStreamWriter.printXmlTagEnd(out, INSTANCES);

			XmlStreamWriter.printXmlTagStart(out, CONSUMERS, null);
			for (Integer consumerId : m_consumers)
			{
				XmlStreamWriter.printXmlTagStart(out, CONSUMER, null);
				XmlStreamWriter.printXmlElement(out, CONSUMER_ID, consumerId.intValue(), null);
				XmlStreamWriter.printXmlTagEnd(out, CONSUMER);
			}
			XmlStreamWriter.printXmlTagEnd(out, CONSUMERS);
		}

		if (m_alertsMetrics != null)
		{
			XmlBuilder xmlBuilder = XmlBuilder.loadString(m_alertsMetrics);
			new XmlPrinter(xmlBuilder.getRoot()).print(out);
		}

		XmlStreamWriter.printXmlTagEnd(out, APPTIER);
	}

	/**
	 * Renders the tier-level XML into a buffer and parses it back into a JDOM element.
	 */
	private Element toXml() throws PssInternalException
	{
		DynamicBufferPrintStream out = new DynamicBufferPrintStream();
		print(out.getPrint(), true);
		return out.toXml(false);
	}

	/**
	 * removeContent detaches the rendered children, which lets them be added to the caller's
	 * element.
	 */
	private void setAppTierProperties(Element apptier) throws PssInternalException
	{
		Element data = toXml();
		apptier.addContent(data.removeContent());
	}

	/* -- Alerts status calculation -- */

	public void setAlertsStatus(Element xml) throws PssInternalException
	{
		m_alertsStatus = 0;
		m_alertsMetrics = null;
		Element alerts = xml.getChild("alerts");
		if (alerts == null)
		{
			return;
		}
		m_alertsMetrics = new XmlPrinter(alerts).toString();
		setAlertsStatus(alerts, "status");
		setAlertsStatus(alerts, "trending");
		setAlertsStatus(alerts, "activity");
		setAlertsStatus(alerts, "service");
	}

	private void setAlertsStatus(Element alerts, String elementName)
	{
		Element data = alerts.getChild(elementName);
		if (data == null)
		{
			return;
		}
		// Non-numeric alert text makes parseInt throw NumberFormatException.
		int alert = Integer.parseInt(data.getText());
		if (alert > m_alertsStatus)
		{
			m_alertsStatus = alert;
		}
	}

	/* -- Getters / Setters -- */

	public static int getAppTierId(Element xml) throws PssInternalException
	{
		// Reads APPTIER_ID as a mandatory integer child of the element.
		return XMLUtility.getChildTextMandatoryAsInt(xml, AppTier.ID);
	}

	public int getAlertsStatus()
	{
		return m_alertsStatus;
	}

	/**
	 * For an unsaved tier, throws when mandatory is true and returns null otherwise; a saved tier
	 * is loaded by its id.
	 */
	public DbAppTier getDbAppTier(boolean madatory) throws PssInternalException
	{
		if (m_id == null)
		{
			if (madatory)
			{
				throw new InfraException(null, "new apptier, not in INFRA DB yet");
			}
			else
			{
				return null;
			}
		}

		return DbAppTier.loadById(m_id, madatory);
	}
}

/*
 * EntityTier creates, updates and deletes one apptier record, identified by its environment and
 * tier name. add() must run on the main thread. Under a lock shared by all instances, it picks an
 * order number, inserts or updates the record, and can run a named query that creates default
 * connections. For a newly inserted tier it also refreshes smartlinks and reloads the record.
 * remove() and deleteCascade() delete the tier's connections and instance links before the tier
 * itself, and can re-sort the other tiers. Orders are allocated per technology type, and on a
 * clash the allocator runs a re-sort query and retries.
 */
package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.applications.core.ApplicationSmartlink;
import com.sydalia.infra.applications.core.custom.ApplicationDraw;
import com.sydalia.infra.db.DatabaseObjectKeyInteger;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApptiersConnections;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.EnhancedDbApptier;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Hashtable;

public class EntityTier {

	/**
	 * One lock object for every instance, so two add() calls cannot compute the same order and
	 * then both write it.
	 */
	private static volatile Object m_synchObject = new Object();

	private String m_tierName;
	private DbEnvironment m_dbEnvironment;
	private TechnologyCode m_technology;
	/**
	 * Set only by getMyOrder() inside add(), and then copied into the record by addDbTier().
	 */
	private int m_order;
	/**
	 * When null, addDbTier() leaves the record's application code as it is rather than clearing
	 * it.
	 */
	private String m_applicationCode;
	private boolean m_frontEnd = false;
	private int m_tacOrder = 0;
	/**
	 * Passed to ApplicationDraw.setApptierFreeLocation(), and only when a new record is created.
	 */
	private boolean m_locationForward = true;

	public EntityTier(DbAppTier dbAppTier) throws PssInternalException {
		this(dbAppTier.getName(), dbAppTier.getEnvironment(), dbAppTier.getTechnologyCode(),
				dbAppTier.getApplicationCode());
	}

	public EntityTier(String tierName, DbEnvironment dbEnvironment, TechnologyCode technologyCode) {
		this(tierName, dbEnvironment, technologyCode, null);
	}

	public EntityTier(String tierName, DbEnvironment dbEnvironment, TechnologyCode technologyCode,
			String applicationCode) {
		m_tierName = tierName;
		m_dbEnvironment = dbEnvironment;
		m_technology = technologyCode;
		m_applicationCode = applicationCode;
		// When ApplicationCode.OAP.equals() matches the given code, the WEB code is stored
		// instead.
		if (ApplicationCode.OAP.equals(m_applicationCode)) {
			m_applicationCode = ApplicationCode.WEB.getCode();
		}
	}

	public void setFrontEnd(boolean front) {
		m_frontEnd = front;
	}

	public void setTacOrder(int tacOrder) {
		m_tacOrder = tacOrder;
	}

	public com.sydalia.infra.db.DbAppTier add(boolean createDefaultConnections) throws PssInternalException {
		MainThread.verifyMainThread();

		com.sydalia.infra.db.DbAppTier dbAppTier;

		synchronized (m_synchObject) {
			// The order has to be in m_order before addDbTier() runs, because addDbTier() copies
			// it into the record.
			getMyOrder();
			dbAppTier = addDbTier();
			if (createDefaultConnections) {
				addAppTiersConnections(dbAppTier);
			}
			// Only an inserted record triggers the smartlink update and a fresh load by id. An
			// updated record is returned as it is.
			if (dbAppTier.isAddMode()) {
				new ApplicationSmartlink(m_dbEnvironment).update();
				dbAppTier = DbAppTier.loadById(dbAppTier.getId(), true);
			}
		}

		return dbAppTier;
	}

	/**
	 * add the db tier record
	 * 
	 * @return the added db tier
	 * @throws PssInternalException
	 *             internal excpetion
	 */
	private com.sydalia.infra.db.DbAppTier addDbTier() throws PssInternalException {
		DbTechnology dbTechnology = DbTechnology.loadByCode(m_technology, true);
		// The lookup is not mandatory, so null means no tier with this name exists in the
		// environment and a new record is built.
		DbAppTier dbTier = getDbAppTier(false);
		boolean exists = true;
		if (dbTier == null) {
			exists = false;
			dbTier = new DbAppTier();
			// Only new records get a free location and a new translated id. Existing records keep
			// theirs.
			ApplicationDraw.setApptierFreeLocation(dbTier, m_dbEnvironment.getTiersSortedByOrder(), m_locationForward);
			dbTier.setTranslatedId(DatabaseObjectKeyInteger.getNewId());
		}
		dbTier.setName(m_tierName);
		dbTier.setEnvironment(m_dbEnvironment);
		dbTier.setProxy(m_dbEnvironment.getProxy());
		dbTier.setTechnology(dbTechnology);
		dbTier.setOrder(m_order);
		dbTier.setTechnologyType(dbTechnology.getType());
		dbTier.setFrontEnd(m_frontEnd);
		dbTier.setTacOrder(m_tacOrder);
		if (m_applicationCode != null) {
			dbTier.setApplicationCode(m_applicationCode);
		}
		// The name, technology, order, front-end flag and TAC order are always overwritten,
		// whichever of the two writes is used.
		if (exists) {
			dbTier.update();
		} else {
			dbTier.add();
		}
		return dbTier;
	}

	public DbAppTier getDbAppTier(boolean mandatory) throws PssInternalException {
		return com.sydalia.infra.db.DbAppTier.loadByEnvironmentAndName(m_dbEnvironment, m_tierName, mandatory);
	}

	public boolean exists() throws PssInternalException {
		com.sydalia.infra.db.DbAppTier dbAppTier = getDbAppTier(false);
		if (dbAppTier == null) {
			return false;
		}
		return true;
	}

	public void remove(boolean resortOtherApptier) throws PssInternalException {
		MainThread.verifyMainThread();

		// The lookup also matches on technology, so a tier with the same name but another
		// technology is not found. Because it is mandatory, a missing tier raises an error before
		// anything is deleted.
		com.sydalia.infra.db.DbAppTier tier = com.sydalia.infra.db.DbAppTier
				.loadByEnvironmentTechnologyAndName(m_dbEnvironment, m_technology, m_tierName, true);
		// Connections and instance links are removed before the tier record they refer to.
		deleteTierConnections(tier);
		deleteTierInstances(tier);
		tier.delete();

		if (resortOtherApptier) {
			// The apptier and SPR orders are re-sorted only when the caller asks for it.
			new EntityApplication(m_dbEnvironment.getId()).setApptiersOrder();
			new EntityApplication(m_dbEnvironment.getId()).setSprOrder();
		}
		// The cache is told about the deletion afterwards, using the id read from the tier that
		// was deleted.
		CacheManager.siteMapApptierDeleted(tier.getId(), m_dbEnvironment.getId());
	}

	private void deleteTierInstances(com.sydalia.infra.db.DbAppTier tier) throws PssInternalException {
		for (com.sydalia.infra.db.DbInstanceAppTier connection : tier.getInstanceAppTiers()) {
			connection.delete();
		}
	}

	private void deleteTierConnections(com.sydalia.infra.db.DbAppTier dbAppTier) throws PssInternalException {
		// Connections are deleted in both directions: first those where this tier is the producer,
		// then those where it is the consumer.
		for (com.sydalia.infra.db.DbApptiersConnection dbApptiersConnection : DbApptiersConnections
				.loadByProducer(dbAppTier)) {
			dbApptiersConnection.delete();
		}

		for (com.sydalia.infra.db.DbApptiersConnection dbApptiersConnection : DbApptiersConnections
				.loadByConsumer(dbAppTier)) {
			dbApptiersConnection.delete();
		}
	}

	/**
	 * Passes the tier id, translated id, environment id and technology code to the named
	 * default-connections query.
	 */
	private void addAppTiersConnections(com.sydalia.infra.db.DbAppTier dbAppTier) throws PssInternalException {
		Parameters parameters = new Parameters();
		parameters.setParameter("id", dbAppTier.getId());
		parameters.setParameter("tid", dbAppTier.getTranslatedId());
		parameters.setParameter("env_id", m_dbEnvironment.getId());
		parameters.setParameter("tech_code", m_technology);

		I3DbQuery.runAndCheck("ApptierAddDefaultConnections", "in_installer_entities.xml", parameters);
	}

	/**
	 * compute and store the next order for this tier
	 * 
	 * @throws PssInternalException
	 *             internal error
	 */
	private void getMyOrder() throws PssInternalException {
		m_order = getNextAppTierOrder(m_dbEnvironment.getId(), m_technology.getCode());
	}

	/**
	 * validate name is legal
	 * 
	 * @param apptierName
	 *            apptier name
	 * @param instanceName
	 *            instance name
	 * @param technologyCode
	 *            technology code
	 * @throws PssInternalException
	 *             internal error
	 */
	public static void validateName(String apptierName, String instanceName, TechnologyCode technologyCode)
			throws PssInternalException {
		Parameters parameters = new Parameters();
		parameters.setParameter("apptier-name", apptierName);
		// The name must be non-empty, at most 50 characters and a valid database text field before
		// the technology-specific rules are checked.
		parameters.validateNotEmpty("apptier-name");
		parameters.validateLength("apptier-name", true, 50);
		DbField.isValidDbTextField(apptierName, true);
		// For a template technology, the tier name must equal the technology's resource text.
		// Otherwise error 11129 is raised with that text as the tier-name parameter.
		if (technologyCode.isPartOfTemplate()) {
			if (!apptierName.equals(technologyCode.getResourceTextSafe())) {
				InfraException e = new InfraException(null,
						technologyCode.getResourceTextSafe() + " apptier name must be "
								+ technologyCode.getResourceTextSafe());
				e.setErrorNumber(11129);
				e.setParameter("tier-name", technologyCode.getResourceTextSafe());
				throw e;
			}
		} else {
			if (technologyCode instanceof com.sydalia.insight.setup.components.types.TechnologyCodeOther) {
				// For the "other" technology, a null instance name skips the check. A non-null one
				// must equal the tier name exactly, or error 11137 is raised.
				if (instanceName != null) {
					if (!apptierName.equals(instanceName)) {
						InfraException e = new InfraException(null, "other apptier name must similar to instance");
						e.setErrorNumber(11137);
						throw e;
					}
				}
			}
		}
	}

	/**
	 * find a vacant order number for apptier in requested technology type
	 * 
	 * @param environmentId
	 *            environment instance id
	 * @param technologyCode
	 *            technology code
	 * @return available if of order
	 * @throws PssInternalException
	 *             internal error
	 */
	public synchronized static int getNextAppTierOrder(int environmentId, String technologyCode)
			throws PssInternalException {
		// This method holds the class lock, which is separate from m_synchObject. Example: the
		// first query gives 5 and order 5 is taken, so a re-sort runs and the query is asked
		// again. After three re-sorts, a fourth clash throws. So there are at most four queries
		// and three re-sorts.
		int order = 0;
		int retries = 0;
		while (true) {
			order = getNextOrderId(environmentId, technologyCode);
			if (!orderExists(order, environmentId)) {
				break;
			}
			if (retries >= 3) {
				throw new PssInternalException("cannot make available order in apptier table");
			}
			retries++;
			resortOrders(order, environmentId);
		}
		return order;
	}

	/**
	 * get the next order
	 * 
	 * @param environmentId
	 *            environment instance id
	 * @param technologyCode
	 *            technology code
	 * @return the next order if order
	 * @throws PssInternalException
	 *             internal error
	 */
	private static int getNextOrderId(int environmentId, String technologyCode) throws PssInternalException {
		// Stays 1 if the query returns no row or an empty ID, for example when no tier of this
		// type exists yet.
		int order = 1;
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("env_id", (new Integer(environmentId)).toString());
		// The query is filtered by the technology's type rather than its code, so all technologies
		// of one type share one run of orders.
		hash.put("tech_type", DbTechnology.loadByCode(technologyCode, true).getType().getCode());
		I3DbQuery query = new I3DbQuery("AppTierGetNextOrderByTechTypeAndEnv", "in_installer_entities.xml", hash);
		if (query.skipToNextRow()) {
			String orderString = query.getCurrentRowColumnValue("ID");
			if (!((new EnhancedString(orderString)).isEmptyOrNull())) {
				order = (new Integer(orderString)).intValue();
			}
		}
		return order;
	}

	/**
	 * check if 'order' exists in apptier table
	 * 
	 * @param order
	 *            request order
	 * @param environmentId
	 *            environment instance id
	 * @return true if order exists
	 * @throws PssInternalException
	 *             internal error
	 */
	private static boolean orderExists(int order, int environmentId) throws PssInternalException {

		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("order", (new Integer(order)).toString());
		hash.put("env_id", (new Integer(environmentId)).toString());
		I3DbQuery query = new I3DbQuery("AppTierCountByOrder", "in_installer_entities.xml", hash);
		// This check covers the whole environment, not one technology type. No row counts as free,
		// and any value other than "0" counts as taken.
		if (query.skipToNextRow()) {
			String amount = query.getCurrentRowColumnValue("EXIST");
			if (amount.equals("0")) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * re sort the apptier table
	 * 
	 * @param order
	 *            order
	 * @param environmentId
	 *            environment instance id
	 * @throws PssInternalException
	 *             internal error
	 */
	private static void resortOrders(int order, int environmentId) throws PssInternalException {
		// The re-sort query gets the clashing order and the environment id, so the next call to
		// getNextOrderId() can return a free value.
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("order", (new Integer(order)).toString());
		hash.put("env_id", (new Integer(environmentId)).toString());
		I3DbQuery.runAndCheck("AppTierUpdateOrders", "in_installer_entities.xml", hash);
	}

	/**
	 * The lookup is mandatory, so a missing tier fails here. Instance links and connections are
	 * bulk-deleted first, and then remove() reloads the tier, deletes whatever is left, deletes
	 * the tier and optionally re-sorts.
	 */
	public void deleteCascade(boolean reSortOtherApptier) throws PssInternalException {
		DbAppTier dbAppTier = getDbAppTier(true);
		DbInstanceAppTiers.deleteAllByApptier(new EnhancedDbApptier(dbAppTier, false));
		DbApptiersConnections.deleteAllByApptier(dbAppTier);
		remove(reSortOtherApptier);
	}

	/**
	 * Sets the direction used when a free location is chosen for a new tier in addDbTier().
	 */
	public void setLocationFormward(boolean forward) {
		m_locationForward = forward;
	}

}

/*
 * Holds an editable, in-memory drawing of one environment's application tiers and the connections
 * between them. It is loaded from the database, kept in the user session between requests and
 * turned into XML for the client. Edits change only the in-memory maps and list. saveEnvironment
 * later writes tiers, then connections, and deletes database rows the drawing no longer holds. New
 * tiers are placed on a 5 by 3 grid of percentage coordinates, using the first slot that does not
 * overlap an existing tier.
 */
package com.sydalia.infra.applications.core.custom;

import com.sydalia.infra.applications.core.InterfaceLocation;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.infra.db.DbApptiersConnections;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.requests.selectinstaller.RequestGuiSetupGetTechnologies;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class ApplicationDraw
{
	
	/**
	 * Grid used for automatic placement: 5 columns by 3 rows. Coordinates are percentages of the
	 * drawing, so a column is 20 wide and a row is 33 high.
	 */
	private static final int APPTIERS_IN_WIDTH = 5;
	private static final int APPTIERS_IN_HEIGHT = 3;

	private DbEnvironment 				m_dbEnvironment;
	private User						m_user;
	/**
	 * Keyed by the generated TierDetails id, not the database id, so tiers that have not been
	 * saved yet can be addressed by the client too.
	 */
	private HashMap<String ,TierDetails>	m_drawApptiers;
	private LinkedList<ConnectionDetails>	m_drawConnections;

	/**
	 * Tiers must be loaded first, because connections find their endpoints through the database-id
	 * to draw-id map that tier loading returns.
	 */
	public ApplicationDraw(User user, DbEnvironment dbEnvironment) throws PssInternalException
	{
		m_dbEnvironment = dbEnvironment;
		m_user = user;
		m_drawConnections = new LinkedList<ConnectionDetails>();
		HashMap<Integer,String> databaseIdToDrawId = loadAppTiersByEnvironment();
		loadConnectionsByEnvironment(databaseIdToDrawId);
	}

	/**
	 * A connection whose producer or consumer is not a tier of this environment fails in
	 * getApptier with "not found". Loaded connections pass false to ConnectionDetails, while
	 * addConnection passes true.
	 */
	private void loadConnectionsByEnvironment(HashMap<Integer, String> databaseIdToDrawId) throws PssInternalException
	{
		for (DbApptiersConnection dbConnection : m_dbEnvironment.getAppTiersConnections())
		{
			String producerId = databaseIdToDrawId.get(dbConnection.getProducer().getId());
			String consumerId = databaseIdToDrawId.get(dbConnection.getConsumer().getId());
			TierDetails producer = getApptier(producerId);
			TierDetails consumer = getApptier(consumerId);
			ConnectionDetails connection = new ConnectionDetails(producer,consumer,false);
			m_drawConnections.add(connection);
		}		
	}

	/**
	 * The returned map lets connections, which refer to database tiers, be translated into the
	 * generated ids used as keys of m_drawApptiers.
	 */
	private HashMap<Integer,String> loadAppTiersByEnvironment() throws PssInternalException
	{
		HashMap<Integer,String> databaseIdToDrawId = new HashMap<Integer,String>();
		m_drawApptiers = new HashMap<String, TierDetails>();
		for (DbAppTier dbAppTier : m_dbEnvironment.getTiersSortedByOrder())
		{
			TierDetails details = new TierDetails(dbAppTier);
			m_drawApptiers.put(details.getId(),details);
			databaseIdToDrawId.put(dbAppTier.getId(), details.getId());
		}
		return databaseIdToDrawId;
	}

	/**
	 * Output holds all apptier elements and then all connection elements. Tier order follows
	 * HashMap iteration, not the stored tier order.
	 */
	public Element toXml() throws PssInternalException 
	{
		Element application = new Element("application");
		
		toXmlApptiers(application);
		toXmlConnections(application);
		return application;
	}

	private void toXmlConnections(Element application) throws PssInternalException 
	{
		for (ConnectionDetails connection : m_drawConnections)
		{
			application.addContent(connection.toXml());
		}
	}

	private void toXmlApptiers(Element application) throws PssInternalException 
	{
		for (TierDetails details : m_drawApptiers.values())
		{
			application.addContent(details.toXml());
		}		
	}

	/**
	 * Stored under this class, so each session holds a single drawing and a later save replaces
	 * the earlier one.
	 */
	public void saveToSession(Element request) throws PssInternalException 
	{
		Session session = GuiApi.getSession(request);
		session.setSessionObjectByClass(this);
	}

	public static ApplicationDraw loadFromSession(Element request) throws PssInternalException 
	{
		Session session = GuiApi.getSession(request);
		return (ApplicationDraw) session.getSessionObject(ApplicationDraw.class, true);
	}

	/**
	 * Lists every known technology that passes isOkForAdd, for offering as new tiers.
	 */
	public TechnologiesCodes getAvailableTechnologies() throws PssInternalException
	{
		TechnologiesCodes technologiesCodes = new TechnologiesCodes();
		for (DbTechnology dbTechnology : DbTechnologies.loadAll().getList())
		{
			TechnologyCode technologyCode =  dbTechnology.getTechnologyCode();
			if (isOkForAdd(technologyCode))
			{
				technologiesCodes.add(technologyCode);
			}
		}
		return technologiesCodes;
	}
	
	/**
	 * Checks run in order. Auto-added technologies are always refused, even in show-all mode.
	 * Show-all then skips the permission, database and template checks. Otherwise the user needs
	 * install-administration permission on the technology, it must support the environment's
	 * database, and it must not be part of a template.
	 */
	private boolean isOkForAdd(TechnologyCode technologyCode) throws PssInternalException 
	{
		if (technologyCode.isAutoAdded())
		{
			return false;
		}

		if (RequestGuiSetupGetTechnologies.isShowAll())
		{
			return true;
		}

		if (! m_user.hasPermission(UserPermissionsManager.ADMINISTRATE_INSTALL, ResourceTypeTechnology.getInstance().getResourceById(technologyCode)))
		{
			return false;
		}
		
		if (! isOkForAddByProxy(technologyCode))
		{
			return false;
		}
		
		if (technologyCode.isPartOfTemplate())
		{
			return false;
		}
		
		return true;
	}

	/**
	 * An Oracle proxy environment needs Oracle support. Every other environment is treated as SQL
	 * Server and needs SQL Server support.
	 */
	private boolean isOkForAddByProxy(TechnologyCode technologyCode) throws PssInternalException 
	{
		ProxyConfiguration proxy = new ProxyConfiguration(m_dbEnvironment.getProxy());
		if (proxy.isOracleEnvironment())
		{
			if (!technologyCode.isSupportForPwOracle())
			{
				return false;
			}
		}
		else
		{
			if (! technologyCode.isSupportForPwSqlServer())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The display name comes from the technology's localized text, made unique by
	 * getAvailableName. The tier is placed before it is put in the map, so the placement search
	 * does not collide with the tier itself. The new DbAppTier has no database row until
	 * saveEnvironment.
	 */
	public TierDetails addApptier(String technology, UiLanguage language) throws PssInternalException
	{
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		String name = technologyCode.getResourceTextMandatory(language);
		name = getAvailableName(name);
		
		DbAppTier dbAppTier = new DbAppTier();
		dbAppTier.setName(name);
		dbAppTier.setTechnology(new DbTechnology(technologyCode, false));
		TierDetails details = new TierDetails(dbAppTier);
		setApptierFreeLocation(dbAppTier);
		m_drawApptiers.put(details.getId(),details);
		return details;
	}

	private void setApptierFreeLocation(DbAppTier dbAppTier) throws PssInternalException
	{
		DbAppTiers dbAppTiers = new DbAppTiers();
		for (TierDetails details : m_drawApptiers.values())
		{
			dbAppTiers.add(details.getDbApptier());
		}
		setApptierFreeLocation(dbAppTier, dbAppTiers,true);
	}
	
	/**
	 * Forward scans columns left to right and, within each column, rows top to bottom. Backward
	 * scans from the bottom-right slot. For example, with one tier at (6,0), slot (0,0) overlaps
	 * it, so the new tier gets (6,33). The first free slot wins, and if none is free the tier is
	 * put at (0,0).
	 */
	public static void setApptierFreeLocation(InterfaceLocation tier, LinkedList<? extends InterfaceLocation> existingTiers, boolean forward) throws PssInternalException
	{
		if (forward) 
		{
			for (int x=0 ; x<APPTIERS_IN_WIDTH ; x++)
			{
				for (int y=0 ; y<APPTIERS_IN_HEIGHT ; y++)
				{
					if (setApptierFreeLocation(tier, existingTiers, x,y))
					{
						return;
					}
				}
			}
		}
		else
		{
			for (int x=APPTIERS_IN_WIDTH-1 ; x>=0 ; x--)
			{
				for (int y=APPTIERS_IN_HEIGHT-1 ; y>=0 ; y--)
				{
					if (setApptierFreeLocation(tier, existingTiers, x,y))
					{
						return;
					}
				}
			}
		}

		//no free space found - use 0,0
		tier.setLocationX(0);
		tier.setLocationY(0);
	}

	/**
	 * Slot (xSquare, ySquare) maps to x = 6 + xSquare*20 and y = ySquare*100/3 with integer
	 * division, so x is one of 6, 26, 46, 66, 86 and y one of 0, 33, 66. The tier's location is
	 * set even when the slot is rejected, so the caller must keep trying or overwrite it.
	 */
	private static boolean setApptierFreeLocation(InterfaceLocation tier, LinkedList<? extends InterfaceLocation> existingTiers, int xSquare, int ySquare) throws PssInternalException 
	{
		int x = 6 + ( xSquare * 100 / APPTIERS_IN_WIDTH);
		int y = ( ySquare * 100 / APPTIERS_IN_HEIGHT);
		tier.setLocationX(x);
		tier.setLocationY(y);
		
		for (InterfaceLocation existing : existingTiers)
		{
			if (isOverlapping(tier, existing))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Two tiers overlap only when they are close on both axes.
	 */
	private static boolean isOverlapping(InterfaceLocation tier1, InterfaceLocation tier2) throws PssInternalException
	{
		if (! isOverlapping(tier1.getLocationX(),tier2.getLocationX(),APPTIERS_IN_WIDTH))
		{
			return false;
		}

		if (! isOverlapping(tier1.getLocationY(),tier2.getLocationY(),APPTIERS_IN_HEIGHT))
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Close means a distance below one slot minus 10: 20-10=10 across and 33-10=23 down. So (6,0)
	 * and (14,20) overlap, but (6,0) and (26,0) do not.
	 */
	private static boolean isOverlapping(int p1, int p2, int amountPerSide) 
	{
		int length = (100 / amountPerSide) - 10;
		if (Math.abs(p2 - p1) < length)
		{
			return true;
		}
		return false;
	}

	/**
	 * Tries the name as is, then name_1, name_2 and so on, so "Web" becomes "Web_1" when "Web" is
	 * taken. Names are compared exactly, including case.
	 */
	private String getAvailableName(String name) throws PssInternalException
	{
		String currentName = name;
		int suffix=0;
		while (true)
		{
			boolean found = false;
			for (TierDetails details : m_drawApptiers.values())
			{
				if (details.getDbApptier().getName().equals(currentName))
				{
					found = true;
					break;
				}
			}
			
			if (!found)
			{
				return currentName;
			}
			
			suffix++;
			currentName = name+"_"+suffix;
		}
	}

	/**
	 * Each apptier element is parsed in full, so id, name, technology code, x and y are all
	 * mandatory. Only x and y are copied onto the matching tier, and an unknown id throws.
	 */
	public void updateLocations(Element request) throws PssInternalException 
	{
		Element application= XmlUtility.getChildMandatory(request, "application");
		for (Element apptier : XmlUtility.getChildren(application,"apptier"))
		{
			updateApptierLocation(apptier);			
		}
	}

	private TierDetails getApptier(String id) throws PssInternalException 
	{
		TierDetails details = m_drawApptiers.get(id);
		if (details == null)
		{
			throw new InfraException(null, "apptier id "+id+" not found");
		}
		return details;
	}

	private void updateApptierLocation(Element apptier) throws PssInternalException 
	{
		TierDetails details = new TierDetails(apptier);
		TierDetails existing = getApptier(details.getId());
		existing.updateLocation(details);
	}

	/**
	 * Tiers are saved before connections. Connections refer to TierDetails whose new tiers only
	 * get database rows in TierDetails.save. Tiers and connections that were not written in this
	 * pass are deleted.
	 */
	public void saveEnvironment() throws PssInternalException
	{
		DbAppTiers handledApptiers = saveApptiers();
		
		deleteNotHandledApptiers(handledApptiers);

		DbApptiersConnections handledConnections = saveConnections();
		
		deleteNotHandledConnections(handledConnections);
		
	}

	private void deleteNotHandledConnections(DbApptiersConnections handledConnections) throws PssInternalException 
	{
		for (DbApptiersConnection connection : m_dbEnvironment.getAppTiersConnections())
		{
			if (handledConnections.contains(connection))
			{
				continue;
			}
			
			connection.delete();
		}
		
	}

	private DbApptiersConnections saveConnections() throws PssInternalException 
	{
		DbApptiersConnections handledConnections = new DbApptiersConnections();
		for (ConnectionDetails connection : m_drawConnections)
		{
			DbApptiersConnection dbApptiersConnection = connection.save();
			handledConnections.add(dbApptiersConnection);
			
		}
		return handledConnections;
	}

	private DbAppTiers saveApptiers() throws PssInternalException 
	{
		DbAppTiers handledApptiers = new DbAppTiers();
		for (TierDetails details : m_drawApptiers.values())
		{
			DbAppTier handledApptier = details.save(m_dbEnvironment);
			handledApptiers.add(handledApptier);
		}
		
		return handledApptiers;
	}

	/**
	 * Any stored tier not returned by saveApptiers was removed from the drawing, and is removed
	 * through EntityTier.
	 */
	private void deleteNotHandledApptiers(DbAppTiers handledApptiers) throws PssInternalException 
	{
		for (DbAppTier dbAppTier : m_dbEnvironment.getTiersSortedByOrder())
		{
			if (handledApptiers.contains(dbAppTier))
			{
				continue;
			}
			
			EntityTier entityAppTier = new EntityTier(dbAppTier);
			entityAppTier.remove(true);
		}
	}

	/**
	 * Connections are dropped before the tier. Dropping the tier alone would leave connections
	 * pointing at an id that is no longer in the map.
	 */
	public void deleteApptier(String apptierId) throws PssInternalException 
	{
		TierDetails details = getApptier(apptierId);
		removeApptierConnections(details.getId());
		if (m_drawApptiers.remove(details.getId())==null)
		{
			throw new InfraException(null, "failed removing apptier "+details);
		}
	}

	/**
	 * A connection is removed when it links apptierId, in either direction, to any id still in the
	 * map.
	 */
	private void removeApptierConnections(String apptierId) throws PssInternalException
	{
		Iterator<ConnectionDetails> iterator = m_drawConnections.iterator();
		while (iterator.hasNext())
		{
			ConnectionDetails connection = iterator.next();
			for (String otherId : m_drawApptiers.keySet())
			{
				if (connection.equals(apptierId, otherId) || connection.equals(otherId, apptierId))
				{
					iterator.remove();
					break;
				}
			}
		}
	}

	public void renameApptier(String apptierId, String newName) throws PssInternalException 
	{
		TierDetails details = getApptier(apptierId);
		verifyNotExistingName(details, newName);
		details.rename(newName);
		
	}

	/**
	 * Compares by reference, so keeping a tier's own current name passes. Another tier with the
	 * same name raises error 11666 with the name as a parameter.
	 */
	private void verifyNotExistingName(TierDetails renamed, String newName) throws InfraException, PssInternalException 
	{
		for (TierDetails existing : m_drawApptiers.values())
		{
			if (existing!=renamed && existing.getDbApptier().getName().equals(newName))
			{
				InfraException e = new InfraException(11666, "already exists");
				e.setParameter("name", newName);
				throw e;
			}
		}
		
	}

	/**
	 * Both ids must exist. Nothing stops the same producer-consumer pair from being added twice.
	 */
	public void addConnection(String producerId, String consumerId) throws PssInternalException 
	{
		TierDetails producerDetails = getApptier(producerId);
		TierDetails consumerDetails = getApptier(consumerId);
		ConnectionDetails connection = new ConnectionDetails(producerDetails,consumerDetails,true);
		m_drawConnections.add(connection);
	}

	public void deleteConnection(String producerId, String consumerId) throws PssInternalException 
	{
		ConnectionDetails connection = getConnection(producerId,consumerId);
		m_drawConnections.remove(connection);
		
	}

	private ConnectionDetails getConnection(String producerId, String consumerId) throws PssInternalException
	{
		for (ConnectionDetails connection : m_drawConnections)
		{
			if (connection.equals(producerId,consumerId))
			{
				return connection;
			}
		}
		throw new InfraException(null, "connection producer "+producerId+" consumer "+consumerId+" not found");
	}

}

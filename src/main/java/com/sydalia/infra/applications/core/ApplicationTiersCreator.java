/*
 * Copies an application type's template apptiers and the template connections between them into
 * one environment as real tiers. createTiers creates one tier per template in sorted order,
 * numbering them from 1, and records each template id against its new tier in a map.
 * createConnections then replays the template consumer/producer links through that map. A template
 * without a technology becomes the database tier, taking its technology from the vendor name given
 * to the constructor. If the storage mapping supports that technology, a storage tier is added
 * last and linked to it.
 */
package com.sydalia.infra.applications.core;

import com.sydalia.infra.applications.types.DatabaseVendorFactory;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApplicationApptier;
import com.sydalia.infra.db.DbApplicationApptiers;
import com.sydalia.infra.db.DbApplicationConnection;
import com.sydalia.infra.db.DbApplicationConnections;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

import java.util.HashMap;

public class ApplicationTiersCreator
{
	private DbEnvironment m_dbEnvironment;
	private String m_databaseVendor;
	/**
	 * Set only while creating a vendor-derived tier whose technology the storage mapping supports,
	 * and read only after every tier exists.
	 */
	private boolean m_storageRequired;
	/**
	 * The tier the storage tier is connected to; it is assigned only in the same case that sets
	 * m_storageRequired.
	 */
	private DbAppTier m_databaseTier;
	
	public ApplicationTiersCreator(DbEnvironment dbEnvironment, String databaseVendor) throws PssInternalException
	{
		super();
		m_dbEnvironment = dbEnvironment;
		m_databaseVendor = databaseVendor;
		m_storageRequired = false;
	}
	
	public void createTiers() throws PssInternalException 
	{
		DbApplicationApptiers dbApplicationApptiers = DbApplicationApptiers.loadByTypeSorted(m_dbEnvironment.getApplicationType());
		HashMap<Integer,DbAppTier> connectionsTranslation = new HashMap<Integer,DbAppTier>();
		// Numbering starts at 1: the first sorted template gets order 1, the second 2, and so on.
		int apptierOrder = 0;
		for (DbApplicationApptier dbApplicationApptier : dbApplicationApptiers)
		{
			apptierOrder++;
			createAppTier(apptierOrder, dbApplicationApptier, connectionsTranslation);
		}
		
		// Runs only after the loop because every connection needs both of its endpoints already
		// present in the translation map.
		createConnections(connectionsTranslation);
		
		if (m_storageRequired) createStorageApptier(); 
	}
	
	private void createAppTier(int apptierOrder, DbApplicationApptier dbApplicationApptier, HashMap<Integer,DbAppTier> connectionsTranslation) throws PssInternalException 
	{
		boolean isDatabaseTier = false;
		
		String apptierName = dbApplicationApptier.getName();
		
		TechnologyCode technologyCode = dbApplicationApptier.getTechnologyCode();
		// A template with no technology stands for the database tier, so both its technology and
		// its display name come from the configured vendor.
		if (technologyCode == null)
		{
			technologyCode = new DatabaseVendorFactory().getByName(m_databaseVendor);
				
			if (RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING.isTechnologySupported(technologyCode))
			{
				m_storageRequired = true;
				isDatabaseTier = true;
			}
			apptierName = technologyCode.getResourceTextSafe();
		}
		
		String applicationCode = null;
		// Stays null unless the technology accepts an application code, and even then
		// getApplicationCode yields a value only for PeopleSoft.
		if (technologyCode.isApptierSupportApplicationCode()) applicationCode = getApplicationCode();
		
		EntityTier entityAppTier = new EntityTier(
				apptierName,
				m_dbEnvironment,
				technologyCode,
				applicationCode);
		
		setTacOrder(entityAppTier, technologyCode, apptierOrder);
		
		DbAppTier dbApptier = entityAppTier.add(false);
		
		// Links the new tier to its template and copies the template's diagram coordinates, then
		// persists them with update().
		dbApptier.setOriginalApptierApplication(dbApplicationApptier);
		dbApptier.setLocationX(dbApplicationApptier.getLocationX());
		dbApptier.setLocationY(dbApplicationApptier.getLocationY());
		dbApptier.update();

		// Keyed by template id so createConnections can turn template endpoints into the tiers
		// created here.
		connectionsTranslation.put(dbApplicationApptier.getId(), dbApptier);
		
		if (isDatabaseTier) m_databaseTier = dbApptier;
	}
	
	private void createStorageApptier() throws PssInternalException 
	{
		String apptierName = RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING.getResourceTextSafe();
		EntityTier entityTier = new EntityTier(apptierName, m_dbEnvironment, RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING, null);
		entityTier.setLocationFormward(false);
		DbAppTier storage = entityTier.add(false);
		// The database tier goes in the first (consumer) position and the new storage tier in the
		// second, matching the argument order used in createConnections.
		new DbApptiersConnection(m_databaseTier, storage, true).addOrUpdate();
	}

	private void createConnections(HashMap<Integer, DbAppTier> connectionsTranslation) throws PssInternalException
	{
		DbApplicationConnections dbApplicationConnections = DbApplicationConnections.loadByType(m_dbEnvironment.getApplicationType());
		for (DbApplicationConnection dbApplicationConnection : dbApplicationConnections)
		{
			int dbAppTierConsumerID = dbApplicationConnection.getConsumer().getId();
			int dbAppTierProducerID = dbApplicationConnection.getProducer().getId();
			
			// Template consumer and producer ids are looked up in the map to get the tiers created
			// from those templates.
			DbAppTier dbAppTierConsumer = connectionsTranslation.get(dbAppTierConsumerID);
			DbAppTier dbAppTierProducer = connectionsTranslation.get(dbAppTierProducerID);
			
			new DbApptiersConnection(dbAppTierConsumer, dbAppTierProducer, true).addOrUpdate();
		}

	}
	
	private boolean isPeoplesoft() throws PssInternalException
	{
		// Compared case-insensitively against the application type's name.
		if (m_dbEnvironment.getApplicationType().getType().equalsIgnoreCase("PeopleSoft")) return true;
		return false;
	}
	
	private void setTacOrder(EntityTier entityAppTier, TechnologyCode technologyCode, int order) throws PssInternalException
	{
		// Only PeopleSoft environments get a tac order; tiers in other environments keep whatever
		// EntityTier sets by default.
		if (!isPeoplesoft()) return;

		entityAppTier.setTacOrder(order);
	}
	
	private String getApplicationCode() throws PssInternalException
	{	
		// PeopleSoft tiers get the PST code; every other application type gets null.
		if (isPeoplesoft()) return ApplicationCode.PST.getCode();
		return null;
	}
}

package com.sydalia.infra.applications.core;

import com.sydalia.infra.applications.core.custom.ApplicationDraw;
import com.sydalia.infra.applications.core.install.InstallRecommends;
import com.sydalia.infra.applications.types.DatabaseVendorFactory;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApplicationApptier;
import com.sydalia.infra.db.DbApplicationConnection;
import com.sydalia.infra.db.DbApplicationConnections;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.insight.smartlink.correlation.CorrelationTransactionColoring;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * What the application screens show of one application, or of one application type before an
 * application is made of it: the tiers with their locations, and the connections between them.
 * The storage tier, when the database tier needs one that does not exist yet, is shown as a
 * placeholder.
 */
public class ApplicationDetails
{
	private Element m_application;
	private LinkedList<TierData> m_tiers = new LinkedList<TierData>();

	/**
	 * An existing application. The recommendations counted on the tiers are those the user may
	 * install.
	 */
	public ApplicationDetails(DbEnvironment dbEnvironment, boolean isClusterForEmptyApptier, TreeNodeRoot nodeRoot, int userId, UiLanguage language) throws PssInternalException
	{
		m_application = new Element("application");
		m_application.setAttribute("id", Integer.toString(dbEnvironment.getId()));
		m_application.setAttribute("name", dbEnvironment.getName());
		m_application.setAttribute("proxy-alias", dbEnvironment.getProxy().getAlias());
		DbApplicationType dbApplicationType = dbEnvironment.getApplicationType();
		if (dbApplicationType != null)
			m_application.setAttribute("application-type", dbApplicationType.getName());
		m_application.setAttribute("smartlink", Boolean.toString(new CorrelationTransactionColoring().equals(dbEnvironment.getCorrelationCode())));

		InstallRecommends recommends = InstallRecommends.loadByApplication(dbEnvironment).filterByUser(new UserPermissionsManager(userId));

		boolean storageRequired = false;
		boolean storageExist = false;
		for (DbAppTier dbAppTier : dbEnvironment.getTiersSortedByOrder())
		{
			m_tiers.add(new TierData(dbAppTier, recommends, nodeRoot, isClusterForEmptyApptier, language));
			TechnologyCode technology = dbAppTier.getTechnologyCode();
			if (RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING.equals(technology))
				storageExist = true;
			else if (RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING.isTechnologySupported(technology))
				storageRequired = true;
		}
		if (storageRequired && !storageExist)
			addStoragePlaceholder(language);

		for (DbApptiersConnection connection : dbEnvironment.getAppTiersConnections())
			addConnection(connection.getProducer().getId(), connection.getConsumer().getId());
	}

	/**
	 * An application type as its template draws it. The template's database tier, which has no
	 * technology, takes the vendor's name when one is given. The view is the same for every user.
	 */
	public ApplicationDetails(DbApplicationType dbApplicationType, String databaseVendor, int userId, UiLanguage language) throws PssInternalException
	{
		m_application = new Element("application-type");
		m_application.setAttribute("id", Integer.toString(dbApplicationType.getId()));
		m_application.setAttribute("name", dbApplicationType.getName());
		m_application.setAttribute("type", dbApplicationType.getType());
		m_application.setAttribute("custom", Boolean.toString(dbApplicationType.getCustom()));

		boolean storageRequired = false;
		for (DbApplicationApptier dbApplicationApptier : dbApplicationType.getApplicationApptiers())
		{
			m_tiers.add(new TierData(dbApplicationApptier, databaseVendor, language));
			if ((dbApplicationApptier.getTechnologyCode() == null) && !new EnhancedString(databaseVendor).isEmptyOrNull())
			{
				TechnologyCode vendor = new DatabaseVendorFactory().getByName(databaseVendor);
				if (RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING.isTechnologySupported(vendor))
					storageRequired = true;
			}
		}
		if (storageRequired)
			addStoragePlaceholder(language);

		for (DbApplicationConnection connection : DbApplicationConnections.loadByType(dbApplicationType))
			addConnection(connection.getProducer().getId(), connection.getConsumer().getId());
	}

	/**
	 * Placed searching backward from the last cell, where the storage tier is placed when it is
	 * created.
	 */
	private void addStoragePlaceholder(UiLanguage language) throws PssInternalException
	{
		TierData storage = new TierData(language);
		ApplicationDraw.setApptierFreeLocation(storage, m_tiers, false);
		m_tiers.add(storage);
	}

	private void addConnection(int producerId, int consumerId)
	{
		Element connection = new Element("connection");
		connection.setAttribute("producer", Integer.toString(producerId));
		connection.setAttribute("consumer", Integer.toString(consumerId));
		m_application.addContent(connection);
	}

	public Element toXml() throws PssInternalException
	{
		Element application = (Element) m_application.clone();
		int index = 0;
		for (TierData tier : m_tiers)
			application.addContent(index++, tier.toXml());
		return application;
	}
}

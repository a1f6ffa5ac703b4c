/*
 * Wraps one application tier for the drawing. It gives the tier a generated id, turns it to and
 * from the client's apptier XML, and decides whether the client may rename or delete it. A tier
 * built from the database holds the real DbAppTier. A tier parsed from request XML holds a dummy
 * DbAppTier and serves only as a carrier of an id and a location. save either updates the existing
 * row or creates a new tier and then takes over the created DbAppTier.
 */
package com.sydalia.infra.applications.core.custom;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Random;

import org.jdom.Element;

public class TierDetails  
{
	public static final String ID = "apptier-id";
	private static final String RENAME_ENABLED = "rename-enabled";
	private static final String DELETE_ENABLED = "delete-enabled";
	private String 		m_id;
	private DbAppTier 	m_dbAppTier;
	
	public TierDetails(DbAppTier dbAppTier) throws PssInternalException
	{
		m_dbAppTier = dbAppTier;
		// The id combines a prefix, the name and a random long, so two tiers with the same name
		// still get distinct keys.
		m_id = "ORIG_"+dbAppTier.getName()+"_"+new Random().nextLong();
	}
	public TierDetails(Element apptier) throws PssInternalException
	{
		m_id = XmlUtility.getChildTextMandatory(apptier, ID);
		// Built as a dummy with database id 0. It is never saved, and only its location is read by
		// updateLocation.
		m_dbAppTier = new DbAppTier(0,false);
		m_dbAppTier.setDummyObject(true);
		String name = XmlUtility.getChildTextMandatory(apptier, "apptier-name");
		m_dbAppTier.setName(name);
		String technology = XmlUtility.getChildTextMandatory(apptier, "technology-code");
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		m_dbAppTier.setTechnology(new DbTechnology(technologyCode, false));
		int x = XmlUtility.getChildTextMandatoryAsInt(apptier, "x");
		m_dbAppTier.setLocationX(x);
		int y= XmlUtility.getChildTextMandatoryAsInt(apptier, "y");
		m_dbAppTier.setLocationY(y);
	}
	public Element toXml() throws PssInternalException 
	{
		Element result = new Element("apptier");
		
		result.addContent(new Element(ID).setText(m_id));
		result.addContent(new Element("apptier-name").setText(m_dbAppTier.getName()));
		result.addContent(new Element("technology-code").setText(m_dbAppTier.getTechnologyCode().getCode()));
		result.addContent(new Element(RENAME_ENABLED).setText(Boolean.toString(isRenameAllowed())));
		result.addContent(new Element(DELETE_ENABLED).setText(Boolean.toString(isDeleteAllowed())));
		result.addContent(new Element("x").setText(Integer.toString(m_dbAppTier.getLocationX())));
		result.addContent(new Element("y").setText(Integer.toString(m_dbAppTier.getLocationY())));
		
		return result;
	}


	/**
	 * Deletion is refused for a stored tier that already has instance tiers, and for any tier with
	 * an original apptier application.
	 */
	private boolean isDeleteAllowed() throws PssInternalException
	{
		if (!m_dbAppTier.isAddMode() && m_dbAppTier.getInstanceAppTiers().size()>0)
		{
			return false;
		}
		
		if (m_dbAppTier.getOriginalApptierApplication() != null)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Renaming is refused for template technologies, for a stored tier of the "other" technology
	 * that has instances, and for any tier with an original apptier application.
	 */
	private boolean isRenameAllowed() throws PssInternalException 
	{
		if (m_dbAppTier.getTechnologyCode().isPartOfTemplate())
		{
			return false;
		}
		
		if (!m_dbAppTier.isAddMode() && RegisteredProductInsight.TECHNOLOGY_OTHER.equals(m_dbAppTier.getTechnologyCode()) && m_dbAppTier.getInstanceAppTiers().size()>0)
		{
			return false;
		}
		
		if (m_dbAppTier.getOriginalApptierApplication() !=null)
		{
			return false;
		}
		
		return true;
	}
	public void updateLocation(TierDetails updated) throws PssInternalException 
	{
		m_dbAppTier.setLocationX(updated.m_dbAppTier.getLocationX());
		m_dbAppTier.setLocationY(updated.m_dbAppTier.getLocationY());		
	}

	/**
	 * A tier in add mode is created through EntityTier. Its drawn location is copied and written
	 * with a second update, and the returned row replaces m_dbAppTier, so a later save takes the
	 * update branch.
	 */
	public DbAppTier save(DbEnvironment dbEnvironment) throws PssInternalException 
	{
		if (m_dbAppTier.isAddMode())
		{
			EntityTier entity = new EntityTier(m_dbAppTier.getName(),dbEnvironment,m_dbAppTier.getTechnologyCode());
			DbAppTier handledApptier = entity.add(false);
			handledApptier.setLocationX(m_dbAppTier.getLocationX());
			handledApptier.setLocationY(m_dbAppTier.getLocationY());
			handledApptier.update();
			m_dbAppTier = handledApptier;
		}
		else
		{
			m_dbAppTier.update();
		}
		return m_dbAppTier;
		
	}
	public DbAppTier getDbApptier() 
	{
		return m_dbAppTier;
	}
	public String getId() 
	{ 
		return m_id;
	}

	/**
	 * An unchanged name returns before validation, so an existing name that would now fail
	 * validation can still be kept.
	 */
	public void rename(String newName) throws PssInternalException 
	{
		if (m_dbAppTier.getName().equals(newName))
		{
			return;
		}
		
		EntityTier.validateName(newName,null,m_dbAppTier.getTechnologyCode());
		
		m_dbAppTier.setName(newName);
	}

	@Override
	public String toString() 
	{
		return m_id;
	}
}

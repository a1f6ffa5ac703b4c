package com.sydalia.shared.ddml;

import com.sydalia.shared.util.BooleanUtil;
import com.sydalia.shared.util.InvalidVersionException;
import com.sydalia.shared.util.MultiLevelVersion;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Base of every object read from a DDML file (tables, columns, indexes, views, statistics).
 * Holds the attributes common to all of them: the DBMS and installation type the object is
 * restricted to, the DBMS versions it applies to, and its validity.
 */
public abstract class DatabaseEntity
{
	public static final String dbmsS = "dbms";
	public static final String installationTypeS = "installationtype";
	public static final String autoUpgradeS = "auto-upgrade";

	/** False once any error was found in the element. */
	protected boolean valid = true;
	/** True once the name passed its checks. */
	protected boolean nameValidity = false;
	/** The DBMS the object is restricted to, null for all. */
	protected String m_dbmsTag = null;
	/** The installation type the object is restricted to, null for all. */
	protected String m_installationType = null;
	/** The DBMS version the object belongs to (matched by its levels), null for all. */
	protected String m_version = null;
	protected String m_versionGreater = null;
	protected String m_versionLess = null;
	protected String m_versionGreaterEqual = null;

	/** Upgrade mark: an old object still marked after the new definitions were matched is dropped. */
	private boolean m_oldElementToBeDroppedInUpgrade = true;
	private boolean m_automaticUpgrade = true;

	/**
	 * Subclasses call validate from their own constructors, once their fields are set.
	 */
	public DatabaseEntity(Element entity)
	{
	}

	/**
	 * For an entity built without a DDML element.
	 */
	protected DatabaseEntity()
	{
	}

	protected abstract void validate(Element entity);

	/**
	 * Checks the attribute names of the element and reads the common attributes.
	 */
	protected void validateEntity(Element databaseEntity)
	{
		checkValidAttributeNames(databaseEntity);
		m_dbmsTag = databaseEntity.getAttributeValue(dbmsS);
		m_installationType = databaseEntity.getAttributeValue(installationTypeS);
		String autoUpgrade = databaseEntity.getAttributeValue(autoUpgradeS);
		if (autoUpgrade != null)
		{
			try
			{
				m_automaticUpgrade = BooleanUtil.convertBooleanStringToBoolean(autoUpgrade);
			}
			catch (IllegalArgumentException e)
			{
				DdmlLogger.println("Error: Encountered invalid " + autoUpgradeS + " value: " + autoUpgrade + ". Expected: TRUE or FALSE.");
				valid = false;
			}
		}
	}

	/**
	 * Logs every attribute of the element that is not in getValidAttributesNames and marks the
	 * entity invalid.
	 */
	protected void checkValidAttributeNames(Element databaseEntity)
	{
		List<String> validNames = getValidAttributesNames();
		Iterator<Attribute> itor = XmlUtility.getAttributeList(databaseEntity).iterator();
		while (itor.hasNext())
		{
			String attributeName = itor.next().getName();
			if (!validNames.contains(attributeName))
			{
				DdmlLogger.println("Error: Invalid attribute name \"" + attributeName + "\" found in <" +
						databaseEntity.getName() + "> tag.");
				valid = false;
			}
		}
	}

	/**
	 * @return a new list, which subclasses extend with their own attribute names
	 */
	protected List<String> getValidAttributesNames()
	{
		List<String> names = new ArrayList<String>();
		names.add(dbmsS);
		names.add(installationTypeS);
		names.add(autoUpgradeS);
		return names;
	}

	protected void setVersion(String version)
	{
		m_version = checkVersionAttribute(version);
	}

	protected void setVersion(String version, String versionGreater, String versionLess, String versionGreaterEqual)
	{
		m_version = checkVersionAttribute(version);
		m_versionGreater = checkVersionAttribute(versionGreater);
		m_versionLess = checkVersionAttribute(versionLess);
		m_versionGreaterEqual = checkVersionAttribute(versionGreaterEqual);
	}

	private String checkVersionAttribute(String version)
	{
		if (version == null)
			return null;
		try
		{
			new MultiLevelVersion(version);
		}
		catch (InvalidVersionException e)
		{
			DdmlLogger.println("Error: Invalid version \"" + version + "\": " + e.getMessage());
			valid = false;
		}
		return version;
	}

	public String getVersion()
	{
		return m_version;
	}

	/**
	 * Tells whether the object applies to the given DBMS version. A null version applies to all.
	 * "version" must hold the given version (8.0 holds 8.0.194), the other three compare.
	 */
	protected boolean checkVersion(String dbmsVersion)
	{
		if (dbmsVersion == null)
			return true;
		try
		{
			MultiLevelVersion current = new MultiLevelVersion(dbmsVersion);
			if (m_version != null && !new MultiLevelVersion(m_version).includes(current))
				return false;
			if (m_versionGreater != null && current.compareTo(new MultiLevelVersion(m_versionGreater)) <= 0)
				return false;
			if (m_versionLess != null && current.compareTo(new MultiLevelVersion(m_versionLess)) >= 0)
				return false;
			if (m_versionGreaterEqual != null && current.compareTo(new MultiLevelVersion(m_versionGreaterEqual)) < 0)
				return false;
		}
		catch (InvalidVersionException e)
		{
			DdmlLogger.println("Error: Invalid version \"" + dbmsVersion + "\": " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * @return true if both entities carry the same version attributes
	 */
	public boolean isSameDBEntityVersion(DatabaseEntity other)
	{
		return same(m_version, other.m_version) && same(m_versionGreater, other.m_versionGreater)
				&& same(m_versionLess, other.m_versionLess) && same(m_versionGreaterEqual, other.m_versionGreaterEqual);
	}

	private static boolean same(String a, String b)
	{
		return (a == null) ? b == null : a.equals(b);
	}

	public String getDbms()
	{
		return m_dbmsTag;
	}

	public String getInstallationType()
	{
		return m_installationType;
	}

	public boolean isValid()
	{
		return valid;
	}

	public boolean getOldElementToBeDroppedInUpgrade()
	{
		return m_oldElementToBeDroppedInUpgrade;
	}

	public void setOldTableToBeDroppedInUpgrade(boolean toBeDropped)
	{
		m_oldElementToBeDroppedInUpgrade = toBeDropped;
	}

	/**
	 * @return false when the DDML marks the object auto-upgrade="FALSE": upgrades then leave it as is
	 */
	public boolean shouldBeAutomaticallyUpgraded()
	{
		return m_automaticUpgrade;
	}
}

/*
 * Serializable bean for one i3 product's support entry, filled row by row by
 * SupportMatrixDAOHibernate. It holds the product name and notes, the raw is_supported level, the
 * support and technology notes, the version name and the patch. getProductSupportLevel turns the
 * raw level into a SupportLevel, and getNotesSummery joins the text fields for display. The
 * natural order is by version, then by product name, and the DAO's TreeSet relies on it to sort
 * and deduplicate results.
 */
package com.sydalia.autodiscovery.supportMatrix;

import java.io.Serializable;

public class I3Product implements Serializable,Comparable<I3Product> {

	private static final long serialVersionUID = -6440613854518527533L;

	private Long i3ProdID;
	private String i3ProdName;  //i3_prod_name
	private String i3ProdNotes;
	private Long m_supportLevel;  //Support_Matrix.is_supported
	private String m_supportNotes;//Support_Matrix.notes
	private String m_techNotes;
	private String m_i3Version;
	private String m_supportPatch;

	public Long getI3ProdID()
	{
		return i3ProdID;
	}

	public void setI3ProdID (Long prodID)
	{
		this.i3ProdID = prodID;
	}

	public String getI3ProdName()
	{
		return i3ProdName;
	}

	public void setI3ProdName (String prodName)
	{
		this.i3ProdName = prodName;
	}

	public String getI3ProdNotes()
	{
		return i3ProdNotes;
	}

	public void setI3ProdNotes (String prodNotes)
	{
		this.i3ProdNotes = prodNotes;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "\nI3Product name: " + i3ProdName + "\nnotes: " + i3ProdNotes;
	}

	public enum SupportLevel{
		SUPPORTED,NOT_SUPPORTED,UNKNOWN
	}

	/**
	 * Maps a Support_Matrix is_supported value to a SupportLevel:
	 * 0 is not supported, 1 and 2 are supported, anything else is unknown.
	 */
	public static SupportLevel getProductSupportLevel(Long supportLevel)
	{
		SupportLevel level = SupportLevel.UNKNOWN;
		if(supportLevel != null)
		{
			switch(supportLevel.intValue())
			{
			case 0:
				level = SupportLevel.NOT_SUPPORTED;
				break;
			case 1:
			case 2:
				level = SupportLevel.SUPPORTED;
				break;
			default:
				level = SupportLevel.UNKNOWN;
			}
		}
		return level;
	}

	/**
	 * Applies the same mapping to this product's stored level, so an unset level gives UNKNOWN.
	 */
	public SupportLevel getProductSupportLevel()
	{
		return getProductSupportLevel(this.m_supportLevel);
	}

	public String getI3Version() {
		return m_i3Version;
	}

	public void setI3Version(String version) {
		m_i3Version = version;
	}

	public Long getSupportLevel() {
		return m_supportLevel;
	}

	public void setSupportLevel(Long supportLevel) {
		this.m_supportLevel = supportLevel;
	}

	public String getSupportNotes() {
		return m_supportNotes;
	}

	public void setSupportNotes(String supportNotes) {
		this.m_supportNotes = supportNotes;
	}

	public String getTechNotes() {
		return m_techNotes;
	}

	public void setTechNotes(String techNotes) {
		this.m_techNotes = techNotes;
	}

	public String getSupportPatch() {
		return m_supportPatch;
	}

	public void setSupportPatch(String supportPatch) {
		this.m_supportPatch = supportPatch;
	}

	@Override
	public int compareTo(I3Product o) {

		final int EQUAL = 0;
		final int NOT_EQUAL = 1;

		if (this == o)
			return 0;
		int rc = 0;
		I3Product other = o;
		String otherVersion = other.getI3Version();
		// Versions compare as plain strings, so "7.5.1" sorts before "8.0". A missing version
		// sorts before any present one, and two missing versions count as a tie.
		if(m_i3Version != null && otherVersion != null)
			rc = m_i3Version.compareTo(otherVersion);
		else if (m_i3Version == null && otherVersion != null)
			rc = -NOT_EQUAL;
		else if (m_i3Version != null && otherVersion == null)
			rc = NOT_EQUAL;

		// Ties fall to the product name, so two entries are equal only when both version and name
		// match. String.compareTo needs both names to be non-null here.
		if(rc == EQUAL)
			rc = i3ProdName.compareTo(other.getI3ProdName());
		return rc;
	}

	public String getNotesSummery() {
		String rc = "";

		// Only non-empty fields are added, in the order patch, product notes, technology notes,
		// support notes. For example, patch "P1" with technology notes "T" gives "Patches:P1 T",
		// while product notes "N" alone gives " N" with a leading space.
		if (m_supportPatch != null && m_supportPatch.length() > 0)
			rc += "Patches:" + m_supportPatch;
		if (i3ProdNotes != null && i3ProdNotes.length() > 0)
			rc += " " + i3ProdNotes;
		if (m_techNotes != null && m_techNotes.length() > 0)
			rc += " " + m_techNotes;
		if (m_supportNotes != null && m_supportNotes.length() > 0)
			rc += " " + m_supportNotes;

		return rc;
	}




}

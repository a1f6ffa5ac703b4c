/*
 * Holds the header of one STS entry: its table, entity Id, time slice, type and smart link file
 * name. The header is built either by reading fields from a stream or from given values. A key
 * string made from the table, entity, time slice and smart link name is fixed at construction and
 * drives toString, equals and hashCode, so the type plays no part in equality. print writes the
 * fields in the same order as the stream constructor reads them.
 */
package com.sydalia.shared.util.sts;

import com.sydalia.infra.sts.core.SeperatedFieldsInputStream;
import com.sydalia.infra.sts.core.StsEntryPropertiesType;
import com.sydalia.infra.sts.core.StsUnitStream;
import com.sydalia.shared.exception.PssInternalException;

public class StsEntryProperties
{
	private String m_tableName;
	private int m_entityId;
	private long m_timeslice;
	private StsEntryPropertiesType m_type;
    private String m_smartLinkFileName;
    private String m_key;

	public StsEntryProperties(SeperatedFieldsInputStream fieldsStream) throws PssInternalException
	{
		m_entityId = fieldsStream.getNextFieldAsInt(true);
		m_tableName = fieldsStream.getNextField(true);
		m_timeslice = fieldsStream.getNextFieldAsLong(true);
		m_type = StsEntryPropertiesType.valueOf(fieldsStream.getNextField(true));
        m_smartLinkFileName = fieldsStream.getNextField(true);
        setKey();
	}

	public StsEntryProperties(String tableName, int entityId, long timeslice, StsEntryPropertiesType type, String smartLinkFileName)
	{
		super();
		m_tableName = tableName;
		m_entityId = entityId;
		m_timeslice = timeslice;
		m_type = type;
		if(smartLinkFileName == null)
		{
		    // A null smart link name is stored as the text NULL, so entries built here carry a
		    // value in the key and the printed header.
		    smartLinkFileName = "NULL";
		}
		m_smartLinkFileName = smartLinkFileName;
		setKey();
	}
	
	private void setKey()
	{
	    // For table t, entity 5, time slice 100 and no smart link name, the key is "t 5 100 NULL".
	    m_key = m_tableName + " " + m_entityId + " " + m_timeslice + " " + m_smartLinkFileName;
	}
	
	public void print(StsUnitStream unitStream)
	{
        String toPrint =
            m_entityId + "$LF$\n"
            + m_tableName + "$LF$\n"
            + m_timeslice + "$LF$\n"
            + m_type + "$LF$\n"
            + m_smartLinkFileName + "$LF$\n";
        unitStream.printHeader(toPrint);
	}

	// Without setters
	public String getTableName()
	{
		return m_tableName;
	}

	public int getEntityId()
	{
		return m_entityId;
	}

	public StsEntryPropertiesType getType()
	{
		return m_type;
	}

	public long getTimeslice()
	{
		return m_timeslice;
	}

    public String getSmartLinkFileName()
    {
        return m_smartLinkFileName;
    }

    public String toString()
    {
    	return m_key;
    }
    
    public boolean equals(Object otherEntry)
    {
        return this.m_key.equals(((StsEntryProperties)otherEntry).m_key);
    }
    
    public int hashCode()
    {
    	return m_key.hashCode();
    }
}

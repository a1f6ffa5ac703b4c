/*
 * Holds a unit id together with a flag saying whether it comes from backup or from the live queue.
 * Equality and hashing use only the id, so the same id from both sources counts as one unit.
 * toString tags the id with its source.
 */
package com.sydalia.infra.sts.core.collector;

/**
 * Represents the sending task <br>
 * It contains the unitId and related backup flag
 */
public class UnitForSend
{
    public static final String PREFIX_BACKUP = "Backup_";
    /**
     * Padded to seven characters, the same length as PREFIX_BACKUP.
     */
    public static final String PREFIX_QUEUE = "Queue__";

    private String m_id;
    private boolean m_isBackup;

    public UnitForSend(String unitId, boolean isBackup)
    {
        m_id = unitId;
        m_isBackup = isBackup;
    }

    public String getId()
    {
        return m_id;
    }

    public boolean isBackup()
    {
        return m_isBackup;
    }

    @Override
    public String toString()
    {
        if (isBackup())
        {
            return PREFIX_BACKUP + m_id;
        }

        return PREFIX_QUEUE + m_id;
    }

    @Override
    public int hashCode()
    {
        // Ignores m_isBackup, matching equals.
        return m_id.hashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        return equals((UnitForSend) other);
    }

    public boolean equals(UnitForSend other)
    {
        return m_id.equals(other.m_id);
    }
}

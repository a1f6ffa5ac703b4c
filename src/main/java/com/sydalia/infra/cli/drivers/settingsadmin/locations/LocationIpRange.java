/*
 * Holds one imported IP range as the start and end strings from the file. It parses them to
 * numbers only when the long getters are called, and it renders as start-end in messages.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.locations;

import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntityRule;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.shared.exception.PssInternalException;

import java.text.ParseException;

public class LocationIpRange extends DialogEntityRule
{
    /**
     * IP start
     */
    private String m_locationIpStart;

    /**
     * IP end
     */
    private String m_locationIpEnd;

    public LocationIpRange()
    {
    }

    public String getLocationIpStart()
    {
        return m_locationIpStart;
    }

    /**
     * Parses on every call. A ParseException is rethrown as PssInternalException, so callers see
     * one exception type.
     */
    public long getLocationIpStartLong() throws PssInternalException
    {
        try
        {
            return DialogsUtils.convertIpToLong(m_locationIpStart);
        }
        catch (ParseException e)
        {
            throw new PssInternalException(e);
        }
    }

    public void setLocationIpStart(String ipStart)
    {
        m_locationIpStart = ipStart;
    }

    public String getLocationIpEnd()
    {
        return m_locationIpEnd;
    }

    public long getLocationIpEndLong() throws PssInternalException
    {
        try
        {
            return DialogsUtils.convertIpToLong(m_locationIpEnd);
        }
        catch (ParseException e)
        {
            throw new PssInternalException(e);
        }
    }

    public void setLocationIpEnd(String ipEnd)
    {
        m_locationIpEnd = ipEnd;
    }

    /**
     * Ends are inclusive. Ranges that share no address never conflict; identical ranges always do.
     * A range inside the other conflicts only when nestingConflicts is set.
     */
    public static boolean isConflicting(long start, long end, long compStart, long compEnd, boolean nestingConflicts)
    {
        if (end < compStart || start > compEnd)
        {
            return false;
        }
        // Example: 12-18 against 10-20 is nested, so the result is true only if nestingConflicts
        // is set. 10-20 against 15-30 overlaps without nesting and returns true. 1-5 against 6-9
        // returns false at the first test.
        boolean nested = (start >= compStart && end <= compEnd) || (compStart >= start && compEnd <= end);
        return nestingConflicts || !nested || (start == compStart && end == compEnd);
    }

    @Override
    public String toString()
    {
        return m_locationIpStart + "-" + m_locationIpEnd;
    }

}

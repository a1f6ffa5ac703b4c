/*
 * Version type whose code is a numeric string. compareTo parses both codes with new Integer, so
 * versions order by value, and a non-numeric code makes it throw NumberFormatException.
 * getResourceTextPrefix supplies "ORACLE_VERSION_" to Code.
 */
package com.sydalia.oracle.setup.components.types.version;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;

public class OracleVersion extends Code
    implements Comparable<OracleVersion>
{
    /**
     * Constructor
     * @param code - the version code
     */
    protected OracleVersion(String code)
        throws PssInternalException
    {
        super(code);
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(OracleVersion other)
    {
        return new Integer(getCode()).compareTo(new Integer(other.getCode()));
    }

    /**
     * {@inheritDoc}
     * @see com.sydalia.shared.util.collection.Code#getResourceTextPrefix()
     */
    @Override
    protected String getResourceTextPrefix()
    {
        return "ORACLE_VERSION_";
    }
}

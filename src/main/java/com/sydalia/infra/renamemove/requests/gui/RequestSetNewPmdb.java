/*
 * Checks the new database details by connecting with the database included and reading the server
 * version string. A Standard Edition server is rejected with error 11329, and the version text is
 * passed as a parameter. Nothing is added to the response, but the base class still keeps the
 * handler in the session for the later move.
 */
package com.sydalia.infra.renamemove.requests.gui;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.ResultSet;

import org.jdom.Element;

public class RequestSetNewPmdb extends AbstractRequestHandlePmdbDetails
{
    public static final String REQUEST_TYPE = "set-new-pmdb-details";

    @Override
    protected String getQuery()
    {
        // The query returns a single text column that holds the full version description.
        return "select @@version";
    }

    @Override
    protected boolean isDatabaseIncluded()
    {
        return true;
    }

    @Override
    protected void updateResult( Element element ) throws PssInternalException
    {
        // empty
    }

    @Override
    protected void handleResultSet( ResultSet resultSet ) throws Exception
    {
        // 1. iterate on records
        while( resultSet.next() )
        {
            // get current record value
            String value = resultSet.getString( 1 );

            // check if this is standard edition
            if( EnhancedString.lower( value ).contains( "standard edition" ) )
            {
                // The value is lowercased before matching, so any casing of "standard edition" in
                // any returned row causes the rejection.
                InfraException infraException = new InfraException( 11329, "version not supported" );
                infraException.setParameter( "version", value );
                throw infraException;
            }
        }
    }
}

/*
 * Lists the database names on the server by reading the master catalogue without selecting a
 * database. It collects every returned name in row order and adds them to the response as a
 * "database" setup list.
 */
package com.sydalia.infra.renamemove.requests.gui;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.exception.PssInternalException;

import java.sql.ResultSet;
import java.util.LinkedList;

import org.jdom.Element;

public class RequestDetectDatabases extends AbstractRequestHandlePmdbDetails
{
    public static final String REQUEST_TYPE = "detect-databases";

    /**
     * Set by handleResultSet and read by updateResult, which the base class calls in that order.
     */
    private Element              m_result;

    @Override
    protected boolean isDatabaseIncluded()
    {
        // No database is needed, because the query reads the server-wide master.dbo.sysdatabases.
        return false;
    }

    @Override
    protected String getQuery()
    {
        return "select name from master.dbo.sysdatabases";
    }

    @Override
    protected void updateResult( Element response ) throws PssInternalException
    {
        response.addContent( m_result );

    }

    @Override
    protected void handleResultSet( ResultSet resultSet ) throws Exception
    {
        LinkedList<String> names = new LinkedList<String>();
        while( resultSet.next() )
        {
            String name = resultSet.getString( 1 );
            names.add( name );
        }
        m_result = ComplexParameter.getSetupList( "database", names );
    }
}

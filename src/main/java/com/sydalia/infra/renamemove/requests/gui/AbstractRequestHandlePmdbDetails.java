/*
 * Runs one SQL query on a connection described by the request and lets subclasses read the rows
 * and fill the response. performRequest builds a MovePmdbSqlHandler from the request and stores it
 * in the session by its class, so later requests can fetch it. It then runs the query, calls
 * updateResult and marks progress complete. Subclasses supply the query, choose whether the
 * database is included, and handle the rows. Because handleResultSet always runs before
 * updateResult, state captured from the rows is ready when the response is filled.
 */
package com.sydalia.infra.renamemove.requests.gui;

import com.sydalia.infra.renamemove.core.pmdb.MovePmdbSqlHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.jdom.Element;

abstract public class AbstractRequestHandlePmdbDetails extends GuiApiProgress
{
    protected abstract boolean isDatabaseIncluded();

    protected abstract String getQuery();

    protected abstract void handleResultSet( ResultSet resultSet ) throws Exception;

    protected abstract void updateResult( Element element ) throws PssInternalException;

    @Override
    public void performRequest( Element request, Element response ) throws Throwable
    {
        MovePmdbSqlHandler details = new MovePmdbSqlHandler( request, isDatabaseIncluded() );
        // The handler is stored before connecting, so it stays in the session even when the query
        // later throws.
        setSessionObjectByClass( details );

        connect( details );

        updateResult( response );

        updateProgressCompleted( this );
    }

    private void connect( MovePmdbSqlHandler details ) throws PssInternalException
    {
        String internal;
        try
        {
            connectSafe( details );
        }
        catch( Exception exception )
        {
            // Any failure in the query or in a subclass's row handling is wrapped in one
            // InfraException with error number 11323. The underlying error text is attached as the
            // "internal" parameter.
            InfraException infraException = new InfraException( exception, "connect failed" );
            infraException.setErrorNumber( 11323 );
            internal = PssInternalException.getError( exception ).getTextSafe();
            infraException.setParameter( "internal", internal );
            throw infraException;
        }
    }

    private void connectSafe( MovePmdbSqlHandler details ) throws Exception
    {
        // get native connection represent by details
        Connection connection = details.getConnection();

        Statement statement = null;
        ResultSet resultSet = null;
        try
        {
            statement = connection.createStatement();

            resultSet = statement.executeQuery( getQuery() );

            handleResultSet( resultSet );
        }
        finally
        {
            // The nested finally blocks close the result set, then the statement, then the
            // connection, and each close is still tried if an earlier one throws.
            try
            {
                if( resultSet != null )
                {
                    resultSet.close();
                }
            }
            finally
            {
                try
                {
                    if( statement != null )
                    {
                        statement.close();
                    }
                }
                finally
                {
                    connection.close();
                }
            }
        }
    }
}

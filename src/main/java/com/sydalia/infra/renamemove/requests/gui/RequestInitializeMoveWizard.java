/*
 * Prepares the move wizard by answering whether a move is required and by supplying a welcome
 * message. A move is required when any SQL Server instance on any proxy runs on the same host as
 * the DBMS server configured for the first proxy. Only the host parts of the two names are
 * compared. The welcome message comes from the edition of the backup license file that
 * RequestMoveAndUpgrade also uses.
 */
package com.sydalia.infra.renamemove.requests.gui;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.edition.AbstractEdition;
import com.sydalia.infra.license.core.actions.apply.LicenseApplier;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import java.util.Iterator;

import org.jdom.Element;

public class RequestInitializeMoveWizard extends GuiApiProgress
{
    public static final String REQUEST_TYPE = "initialize-move-wizard";

    @Override
    public void performRequest( Element request, Element response ) throws Throwable
    {
        boolean move =  isMoveRequired();
        String welcomeMessage = getWelcomeMessage();

        response.addContent( new Element( "is-move-required" ).setText( Boolean.toString( move ) ) );
        response.addContent( new Element( "welcome-message" ).setText( welcomeMessage ) );

        updateProgressCompleted( this );
    }

    private String getWelcomeMessage() throws PssInternalException
    {
        // our own backup license path
        LicenseApplier licenseApplier = new LicenseApplier();
        AbstractEdition edition = licenseApplier.getLicenseEdition( RequestMoveAndUpgrade.LICENSE_FILE );
        // The edition yields a resource id, and UiMessage turns that id into the displayed text.
        int resource = edition.getWelcomeMessage();
        return new UiMessage( resource ).getText();
    }

    private boolean isMoveRequired() throws PssInternalException
    {
        // check if there are sql server instances on any proxy
        DbInstances instances = DbInstances.loadByTechnologyOnAllProxies( RegisteredProductSqlServer.TECHNOLOGY_SQL, true );
        // With no instances there is nothing to compare, so the DBMS settings are never loaded.
        if( instances.size() == 0 )
        {
            return false;
        }

        // using our dbms server host
        DbProxy proxy = DbProxy.loadFirst();
        DbmsParameters parameters = new DbmsParameters( proxy );
        String server = parameters.getDbmsServer();

        // move is required if an instance runs on the same server as the dbms
        Iterator iterator = instances.iterator();
        while( iterator.hasNext() )
        {
            DbInstance instance = ( DbInstance ) iterator.next();
            // The loop stops at the first instance whose host matches the DBMS host.
            if( isMatch( server, instance.getName() ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Both names are reduced to their host part and then compared case-insensitively. For example,
     * "DBHOST" and "dbhost\SQL01" both become "dbhost" and match.
     */
    private boolean isMatch( String dbmsServer, String instanceServer )
    {
        dbmsServer = getOnlyServer( dbmsServer );
        instanceServer = getOnlyServer( instanceServer );
        if( instanceServer.equalsIgnoreCase( dbmsServer ) )
        {
            return true;
        }
        return false;
    }

    /**
     * The name is lowercased and cut at the first comma, then at the first backslash. For example,
     * "Host\SQL01,1433" becomes "host\sql01" and then "host". A name with neither character is
     * returned only lowercased.
     */
    private String getOnlyServer( String instanceName )
    {
        instanceName = EnhancedString.lower( instanceName );
        int index = instanceName.indexOf( "," );
        if( index != -1 )
        {
            instanceName = instanceName.substring( 0, index );
        }
        index = instanceName.indexOf( "\\" );
        if( index != -1 )
        {
            instanceName = instanceName.substring( 0, index );
        }
        return instanceName;
    }
}

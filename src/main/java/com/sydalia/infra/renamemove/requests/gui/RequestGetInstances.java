/*
 * Detects SQL Server instances by running the setup detection entry outside a full setup. It
 * builds install-mode setup parameters that point at the first proxy's id and initialises a SQL
 * Server tier setup process, with this request as its progress owner. The detection entry is
 * created on that process with an empty Defaults object, and its result element is added to the
 * response.
 */
package com.sydalia.infra.renamemove.requests.gui;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerDetectInstances;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessTierSqlServer;

import org.jdom.Element;

public class RequestGetInstances extends GuiApiProgress
{
    public static final String REQUEST_TYPE = "get-instances";

    @Override
    public void performRequest( Element request, Element response ) throws Throwable
    {
        addInstances( response );

        updateProgressCompleted( this );
    }

    private void addInstances( Element response ) throws PssInternalException
    {
        DbProxy proxy = DbProxy.loadFirst();

        // get instances list using setup mode
        SetupParameters parameters = new SetupParameters();
        // Install mode, together with the detected proxy id, is what the detection entry runs
        // under here.
        parameters.setParameter( "setup-mode", FactorySetupMode.INSTALL );
        parameters.setParameter( "detected-proxy-id", proxy.getId() );

        SetupProcessTierSqlServer process = new SetupProcessTierSqlServer();
        // Passing this request lets the process report through the same progress as the GUI
        // request.
        process.init( parameters, this );
        EntrySqlServerDetectInstances instances = new EntrySqlServerDetectInstances( process );
        Defaults defaults = new Defaults();

        instances.setDefaults( defaults );
        // The element returned by invoke is added to the response as is.
        Element content = instances.invoke();
        response.addContent( content );
    }
}

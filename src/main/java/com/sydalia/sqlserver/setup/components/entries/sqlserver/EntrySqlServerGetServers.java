/*
 * Handles the choice of SQL Server server in setup, built on the generic get-servers entry for the
 * SQL Server collector type. When the edition does not allow adding servers, the entry is disabled
 * and its default is the focal product's installed database server. Otherwise the default comes
 * from matching the host part of the instance-name parameter against the servers loaded through
 * the proxy.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class EntrySqlServerGetServers extends EntryGetServers {
    /**
     * A single backslash, which separates the host from the instance name.
     */
    private static final String SEPARATOR = "\\";
    
    public EntrySqlServerGetServers(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess, RegisteredProductSqlServer.TYPE_COLLECTOR);
    }

    @Override
    protected void handleDefaults() throws PssInternalException {
        super.handleDefaults();
        
        if (! FactoryEdition.getEdition().isAddServerAllowed()) {
            // focal server is the default server
            DbServer focalServer = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(getProxy());
            getDefaults().setDefaultValue(getRequiredField(), focalServer.getName(), false);
            return;
        }
        
        String instance = getSetupProcess().getParameters().getParameterValue("instance-name", false);
        // With no instance name, the defaults set by the parent stay in place.
        if ((instance == null) || (instance.equals(""))) return; 
        
        String serverOnly = instance;
        
        // For example, HOST\SQLEXPRESS gives serverOnly HOST, while a name without a backslash is
        // used whole.
        int separatorLocation = instance.indexOf(SEPARATOR);
        if (separatorLocation != -1) {
            // located the server part
            serverOnly = instance.substring(0, separatorLocation);
        }
        
        for (DbServer dbServer : DbServers.loadByProxy(getSetupProcess().getProxy(), true, true)) {
            if (! isValid(dbServer)) continue;
            // Matching ignores case and skips servers rejected by isValid; if several servers
            // match, the last one set wins.
            if (serverOnly.equalsIgnoreCase(dbServer.getName())) {
                getDefaults().setDefaultValue(getRequiredField(), dbServer.getName(), false);
            }
        }
    }
    
    @Override
    protected boolean isEnabled() throws PssInternalException {
        if (! super.isEnabled()) return false;
        
        // Uses the same edition check as handleDefaults, so the entry is enabled only when the
        // focal default is not forced.
        return FactoryEdition.getEdition().isAddServerAllowed();
    }
}

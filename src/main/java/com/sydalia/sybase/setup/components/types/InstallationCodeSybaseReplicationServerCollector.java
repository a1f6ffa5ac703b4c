package com.sydalia.sybase.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SYRSC" of the Sybase replication server collector, always reported as connected to an instance.
 */
public class InstallationCodeSybaseReplicationServerCollector extends InstallationCode {
    public InstallationCodeSybaseReplicationServerCollector() {
        super("SYRSC");
    }

    @Override
    public boolean isAlwaysConnectedToInstance() {
        return true;
    }
}

package com.sydalia.sybase.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SYCOL" of the Sybase collector, always reported as connected to an instance.
 */
public class InstallationCodeSybaseCollector extends InstallationCode {
    public InstallationCodeSybaseCollector() {
        super("SYCOL");
    }

    @Override
    public boolean isAlwaysConnectedToInstance() {
        return true;
    }
}

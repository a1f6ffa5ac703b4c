/*
 * Specializes EntryGetServers for Tuxedo. Its only added behaviour is passing the Tuxedo product
 * type to the parent, and all listing logic is inherited.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Get the list of Tuxedo servers.
 */
public class EntryTuxedoGetServers extends EntryGetServers {
    public EntryTuxedoGetServers(SetupProcess p_setupProcess) throws PssInternalException {
        // The product type is what separates this entry from other server-listing entries built on
        // the same parent.
        super(p_setupProcess, RegisteredProductInsight.TYPE_TUXEDO);
    }
}

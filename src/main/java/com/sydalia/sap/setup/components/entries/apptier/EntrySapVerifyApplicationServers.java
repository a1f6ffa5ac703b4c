/*
 * Checks the hosts in the user's "app-servers" list against the hosts found by the detection run
 * of EntrySapDetectSystem. This works only after that entry has run its script.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Verify the application server input by the user against the application servers detected by detection script
 *
 */
public class EntrySapVerifyApplicationServers extends CollectionEntryNoResponse {

    public EntrySapVerifyApplicationServers(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("app-servers");
    }

    @Override
    protected void execute() throws PssInternalException {
        // This reads the detection entry's state directly, so the result depends on whether that
        // entry has already executed.
        EntrySapDetectSystem entrySapDetectSystem = getEntries()
                .getFirstEntryByClass(EntrySapDetectSystem.class);
        // If the detection script never ran, there is nothing to compare against, so the user's
        // list is accepted unchecked.
        if (!entrySapDetectSystem.getIsScriptInvoked()) {
            return;
        }
        ComplexParameter appServersDetected = entrySapDetectSystem.getDetectedApplicationServers();
        // A null detected list also skips validation.
        if (appServersDetected != null) {
            // The allowed set is the "host" attribute of every detected server, and it is matched
            // against each user entry's "host" attribute.
            getParameters().validateCollection("app-servers",
                                               true,
                                               appServersDetected.getCrossAttributeValues("host"),
                                               "host");
        }
    }
}

/*
 * Reuses the inherited instance-name validation for the Tuxedo flow unchanged; the constructor
 * only forwards the setup process and adds no scope or override.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryTuxedoInstanceNameValidate extends EntryInstanceNameValidate {
    public EntryTuxedoInstanceNameValidate(SetupProcess p_setupProcess) throws PssInternalException {
        super(p_setupProcess);
    }
}

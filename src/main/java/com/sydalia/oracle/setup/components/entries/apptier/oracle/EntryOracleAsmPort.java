/*
 * Offers the ASM port as a choice list, enabled only when "install-asm" is true. The candidate
 * ports come from the EntryOracleAsmInstance entry, which is asked for the ports of the instance
 * named in "oracle-asm-instance". The first port becomes the default, and the same list is what
 * the user chooses from.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryOracleAsmPort extends CollectionEntryDetectList {

    public EntryOracleAsmPort(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    private boolean isAsm() throws PssInternalException {
        return getParameters().getParameterValueAsBooleanWithDefault("install-asm", false);
    }

    @Override
    protected boolean isEnabled() throws PssInternalException {
        if (!isAsm()) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        return true;
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "oracle-asm-port";
    }

    /**
     * Returns null rather than an empty list when ASM is off. handleDefaults checks for this, but
     * getList passes the null on unchanged.
     */
    private LinkedList<String> getPorts() throws PssInternalException {
        if (!isAsm()) {
            return null;
        }

        // Looks up the first EntryOracleAsmInstance among the entries and asks it for the ports of
        // the currently selected instance name.
        EntryOracleAsmInstance asmInstance = getEntries().getFirstEntryByClass(EntryOracleAsmInstance.class);
        LinkedList<String> ports = asmInstance.getPorts(getParameters().getParameterValue("oracle-asm-instance", true));

        return ports;
    }

    @Override
    protected void handleDefaults() throws PssInternalException {
        LinkedList<String> ports = getPorts();
        // With no ports found, the default is left unset. Otherwise a list such as [1521, 1522]
        // makes 1521 the default.
        if (ports == null || ports.size() == 0) {
            return;
        }

        getDefaults().setDefaultValue(getRequiredField(), ports.getFirst());
    }

    @Override
    protected List<String> getList() throws PssInternalException {
        return getPorts();
    }
}

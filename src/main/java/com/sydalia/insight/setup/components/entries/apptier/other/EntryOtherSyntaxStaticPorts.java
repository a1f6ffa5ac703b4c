/*
 * Validates the from/to port ranges of the other-static-ports parameter, but only when
 * other-monitor-ports selects static ports. That is also the only case in which the entry is
 * mandatory. execute returns without checks for any other port mode. Otherwise it passes each
 * sub-parameter's from and to attributes to validatePorts, and the first invalid range ends the
 * loop with an exception.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.OtherMonitorPortsEnum;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.IpUtil;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Validate the static port ranges when static ports monitoring is selected.
 * entry=EntryOtherSyntaxStaticPorts
 */
public class EntryOtherSyntaxStaticPorts extends CollectionEntryNoResponse
{
    public EntryOtherSyntaxStaticPorts(SetupProcess process) throws PssInternalException
    {
        super(process);
        addScope("other-static-ports");
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // The comparison ignores case, so the stored mode need not match the enum text's letter
        // case.
        String monitorPorts = getParameters().getParameterValue("other-monitor-ports", true);
        if (!monitorPorts.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_STATIC.toString())){
            return;
        }
        
        ComplexParameter parameter = (ComplexParameter)getParameters().getParameter("other-static-ports", true);
        
        for (ComplexSubParameter subParameter : parameter.getSubParameters())
        {
            String from = subParameter.getAttribute("from").getValue();
            String to = subParameter.getAttribute("to").getValue();
            validatePorts(from, to);
        }
    }
    
    /**
     * Both ends go through IpUtil.validatePort before the numeric comparison. Equal ends form a
     * valid one-port range, while from 8080 to 80 throws because 8080 > 80.
     */
    private void validatePorts(String from, String to) throws PssInternalException {
        IpUtil.validatePort(from);
        IpUtil.validatePort(to);
        
        if (Integer.parseInt(from) > Integer.parseInt(to)){
            throw new CommunicationException("Invalid port range. from port should be greater than to port.");
        }
    }
    
    @Override
    public boolean isMandatory() throws PssInternalException {
        String monitorPorts = getParameters().getParameterValue("other-monitor-ports", true);
        if (monitorPorts.equalsIgnoreCase(OtherMonitorPortsEnum.MONITOR_PORTS_STATIC.toString())){
            return true;
        }
        return false;
    }
}

/*
 * Turns the services probe into topology instances. createProbeParams builds params around an
 * empty ServicesFilter, which updateProbeParams then fills in place through getServicesFilter, and
 * runProbe0 runs the probe through the ProbesManager. run0 reads the stored result and builds one
 * instance per service.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.Service;
import com.sydalia.autodiscovery.detectors.ServicesFilter;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.probes.ServicesProbeParams;
import com.sydalia.autodiscovery.probes.ServicesProbeResult;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.TopologyEntity;

import org.jdom.Element;

/**
 * Runs the services probe for the service name patterns of the param serviceNames (comma
 * separated) and the command filter of the param commandFilter, and adds an instance of the target
 * host for each service found (properties serviceName, serviceCommand, pid). Its children then run
 * once per instance.
 */
public class ScanServices extends AbstractProbeCommand {
    /**
     * Names of the command params read by updateProbeParams; when one is missing, the filter is
     * left without that part.
     */
    public static final String SERVICE_NAMES = "serviceNames";
    public static final String COMMAND_FILTER = "commandFilter";

    public ScanServices(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
        super(parentCommand, commandElement, commandChildIndex);
    }

    protected ProbeParams createProbeParams() {
        // The filter starts empty; updateProbeParams changes this same object instead of replacing
        // it.
        return new ServicesProbeParams(new ServicesFilter());
    }

    protected void updateProbeParams(ProbeParams probeParams) throws GenericDetectorException {
        ServicesFilter filter = ((ServicesProbeParams) probeParams).getServicesFilter();
        String serviceNames = getParam(SERVICE_NAMES);
        if (serviceNames != null) {
            // Example: " httpd , sshd" gives the patterns "httpd" and "sshd"; trailing commas give
            // no pattern, since split drops trailing empty strings, while "a,,b" adds an empty
            // pattern between the two.
            String[] names = serviceNames.split(",");
            for (int i = 0; i < names.length; i++) {
                filter.addServicePattern(names[i].trim());
            }
        }
        // The command filter is set only when the param is given, so a missing param leaves the
        // filter's own value.
        if (getParam(COMMAND_FILTER) != null) {
            filter.setCommandFilter(getParam(COMMAND_FILTER));
        }
    }

    protected ProbeResult runProbe0(ProbesManager probesManager, ProbeParams probeParams) throws ADException {
        return probesManager.getServicesProbeResult((ServicesProbeParams) probeParams);
    }

    /**
     * targetOSType and instanceIndex are not used, and a null probe result gives an empty output.
     */
    protected CommandOutput run0(String targetHostName, String targetOSType, int instanceIndex) {
        CommandOutput commandOutput = getNewCommandOutput();
        ServicesProbeResult result = (ServicesProbeResult) getProbeResult();
        if (result != null) {
            for (Service service : result.getServices().getServices()) {
                Instance instance = new Instance(targetHostName, TopologyEntity.DiscoveryStatus.FULL);
                instance.setProperty("serviceName", service.getServiceName());
                instance.setProperty("serviceCommand", service.getServiceCommand());
                // The service PID is stored as getServicePid returns it, without the
                // String.valueOf conversion used for processes.
                instance.setProperty(Instance.PID, service.getServicePid());
                commandOutput.addInstance(targetHostName, instance);
            }
        }
        return commandOutput;
    }

    /**
     * The message code of the services probe, the same one ProbesManager.getServicesProbeResult
     * runs.
     */
    public String getProbeMessageCode() {
        return ServicesProbeParams.MSG_CODE;
    }
}

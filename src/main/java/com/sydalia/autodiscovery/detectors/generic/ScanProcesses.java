/*
 * Turns the processes probe into topology instances. createProbeParams builds the params with two
 * probe flags set, updateProbeParams adds the filter taken from the command's params, and
 * runProbe0 runs the probe through the ProbesManager. run0 then reads the stored result through
 * getProbeResult and builds one instance per process listed.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.Process;
import com.sydalia.autodiscovery.detectors.ProcessFilter;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.probes.ProcessesProbeParams;
import com.sydalia.autodiscovery.probes.ProcessesProbeResult;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.TopologyEntity;

import org.jdom.Element;

/**
 * Runs the processes probe with the filters given by the params processNameFilter,
 * commandLineFilter and commandLineExclude, and adds an instance of the target host for each
 * process found (properties pid, processName, commandLine, workingDir, executablePath, user). Its
 * children then run once per instance.
 */
public class ScanProcesses extends AbstractProbeCommand {
    /**
     * Names of the command params that updateProbeParams reads; each is read with an empty string
     * as its default.
     */
    public static final String PROCESS_NAME_FILTER = "processNameFilter";
    public static final String COMMAND_LINE_FILTER = "commandLineFilter";
    public static final String COMMAND_LINE_EXCLUDE = "commandLineExclude";

    public ScanProcesses(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
        super(parentCommand, commandElement, commandChildIndex);
    }

    /**
     * The fresh params get setProcessWorkingDirInd and setParentProcessInfo here; the filter is
     * left for updateProbeParams.
     */
    protected ProbeParams createProbeParams() {
        ProcessesProbeParams params = new ProcessesProbeParams();
        params.setProcessWorkingDirInd();
        params.setParentProcessInfo();
        return params;
    }

    /**
     * ProcessFilter takes the command line filter first, then the process name filter, then the
     * exclude, which is not the order of the constants above, so swapping arguments would filter
     * on the wrong text.
     */
    protected void updateProbeParams(ProbeParams probeParams) throws GenericDetectorException {
        ((ProcessesProbeParams) probeParams).setProcessFilter(new ProcessFilter(getParam(COMMAND_LINE_FILTER, ""),
            getParam(PROCESS_NAME_FILTER, ""), getParam(COMMAND_LINE_EXCLUDE, "")));
    }

    /**
     * The cast holds only for params built by createProbeParams.
     */
    protected ProbeResult runProbe0(ProbesManager probesManager, ProbeParams probeParams) throws ADException {
        return probesManager.getProcessesProbeResult((ProcessesProbeParams) probeParams);
    }

    /**
     * targetOSType and instanceIndex are not used; each instance belongs to targetHostName with
     * status FULL, and a null probe result gives an empty output instead of an exception.
     */
    protected CommandOutput run0(String targetHostName, String targetOSType, int instanceIndex) {
        CommandOutput commandOutput = getNewCommandOutput();
        ProcessesProbeResult result = (ProcessesProbeResult) getProbeResult();
        if (result != null) {
            for (Process process : result.getProcesses().getProcesses()) {
                Instance instance = new Instance(targetHostName, TopologyEntity.DiscoveryStatus.FULL);
                // The numeric PID is stored as text, so 1234 becomes "1234"; the other properties
                // are stored as the Process returns them.
                instance.setProperty(Instance.PID, String.valueOf(process.getPID()));
                instance.setProperty("processName", process.getProcessName());
                instance.setProperty("commandLine", process.getCommandLine());
                instance.setProperty("workingDir", process.getWorkingDir());
                instance.setProperty("executablePath", process.getExecutablePath());
                instance.setProperty("user", process.getUser());
                // Instances are added under the target host name in the order the result lists the
                // processes.
                commandOutput.addInstance(targetHostName, instance);
            }
        }
        return commandOutput;
    }

    /**
     * The message code of the processes probe, the same one ProbesManager runs by default.
     */
    public String getProbeMessageCode() {
        return ProcessesProbeParams.MSG_CODE;
    }
}

package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

import org.jdom.Element;

/**
 * A command that runs a probe.
 * The child commands contribute in preparing the probe parameters.
 * Running the probe with the probe parameters derives in probe results.
 */
public abstract class AbstractProbeCommand extends AbstractCommand {
    /**
     * A single params object shared by all instances: prepareProbeParams adds to it for each
     * instance, and the probe then runs once over the combined set.
     */
    private ProbeParams m_probeParams;
    private ProbeResult m_probeResult;

    /**
     * @param parentCommand
     * @param commandElement
     * @param commandChildIndex
     * @throws GenericDetectorException
     */
    public AbstractProbeCommand(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
        super(parentCommand, commandElement, commandChildIndex);
        // Assigned only after the superclass constructor returns. Overrides invoked during init()
        // and child creation therefore still see it as null.
        m_probeParams = createProbeParams();
    }

    /**
     * create suitable instance of probe params 
     */
    protected abstract ProbeParams createProbeParams();

    /**
     * update probe params according to parameters contained in command properties 
     * @param probeParams
     * @throws GenericDetectorException
     */
    protected abstract void updateProbeParams(ProbeParams probeParams) throws GenericDetectorException;

    protected abstract CommandOutput run0(String targetHostName, String targetOSType, int instanceIndex);

    /**
     * run probe according to given  probe params using given probes manager
     * @param probesManager
     * @throws ADException
     */
    protected void runProbe(ProbesManager probesManager) throws ADException {
        // If runProbe0 throws, m_probeResult keeps whatever value it held before.
        m_probeResult = runProbe0(probesManager, m_probeParams);
    }

    /**
     * run probe according to given probe params using given probesManager.
     * 
     * @param probesManager
     * @param probeParams
     * @return ProbeResult
     * @throws ADException
     */
    protected abstract ProbeResult runProbe0(ProbesManager probesManager, ProbeParams probeParams) throws ADException;

    /**
     * The command's own params are applied first, then those of each child whose preRun passes.
     * Every child of a probe command must implement ProbeCommandChild for the cast. The return
     * value is always RUN_COMMAND.
     */
    protected int prepareProbeParams(Context context, ProbesManager probesManager) throws GenericDetectorException {
        int rcProbeCommand = RUN_COMMAND;
        int rcProbeChildCommand = RUN_COMMAND;
        updateProbeParams(m_probeParams);
        AbstractCommand[] probeChilds = getChildren();
        for (int i = 0; i < probeChilds.length; i++) {
            rcProbeChildCommand = probeChilds[i].preRun(context, probesManager);
            if (rcProbeChildCommand == RUN_COMMAND) {
                ((ProbeCommandChild) probeChilds[i]).updateProbeParams(m_probeParams);
            } else {
                ADLogger.focalLogger.log(Level.FINER, "1005144", new Object[] {probeChilds[i], String.valueOf(rcProbeChildCommand)});
            }
        }
        return rcProbeCommand;
    }

    protected void postRun() {

    }

    public ProbeResult getProbeResult() {
        return m_probeResult;
    }

    /**
     * get result code according to probe results 
     */
    public abstract String getProbeMessageCode();
    
    public boolean isProbeParamsEmpty() {
        return m_probeParams.isEmpty();
    }

    /**
     * Unlike the base toString, which returns the command ID, this shows params and result.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append(AbstractProbeCommand.class.getSimpleName()).append(": ");
        sb.append("Params:" + m_probeParams).append("\n");
        sb.append("Result:" + m_probeResult);
        return sb.toString();
    }
}

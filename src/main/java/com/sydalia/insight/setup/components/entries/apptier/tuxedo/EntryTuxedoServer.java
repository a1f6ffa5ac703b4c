/*
 * Detects a Tuxedo domain by running the ad-detect-tuxedo auto-discovery script on the instance's
 * database server. getScript supplies that server's name and id as input.
 * getXmlDetectorConnections maps the detector's output fields onto setup parameters, and
 * tuxedo-domain is the field this detector must fill.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAutoDiscoveryScript;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptAutoDiscovery;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierTuxedo;
import com.sydalia.shared.exception.PssInternalException;

public class EntryTuxedoServer extends CollectionEntryDetectAutoDiscoveryScript {

    public EntryTuxedoServer(SetupProcess p_setupProcess) throws PssInternalException {
        super(p_setupProcess);
        addScope("collector-server-machine-name");
    }

    @Override
    protected Script getScript() throws PssInternalException {
        // The cast requires the setup process to be a SetupProcessAppTierTuxedo, which supplies
        // the instance database server.
        SetupProcessAppTierTuxedo process = (SetupProcessAppTierTuxedo)getSetupProcess();
        DbServer dbServer = process.getInstanceDbServer();
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.addLine("server-name", dbServer.getName());
        scriptInput.addLine("server-id", dbServer.getId());
        scriptInput.setAutoInput(false);
        ScriptAutoDiscovery script = new ScriptAutoDiscovery(getSetupProcess(), "ad-detect-tuxedo", scriptInput);
        script.setOptionalDetection(true);
        return(script);
    }

    @Override
    protected DetectorParametersConnections getXmlDetectorConnections() throws PssInternalException {
        DetectorParametersConnections connections = new DetectorParametersConnections();
        // Each pair maps a detector field (left) to a parameter (right). For example, a detected
        // homeDir fills tuxedo-directory. The detector's instanceName fills tuxedo-domain, not
        // instance-name.
        connections.addConnection("instanceName", "tuxedo-domain");
        connections.addConnection("configFile", "tuxedo-config-file");
        connections.addConnection("homeDir", "tuxedo-directory");
        connections.addConnection("version", "tuxedo-version");
        return(connections);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        // This matches the target of the instanceName connection above.
        return("tuxedo-domain");
    }
}

package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * collection entry that detects by running a script on a server
 * ** customize getScript() and getConnections(); changeScriptResults() may adjust the results
 */
abstract public class CollectionEntryDetectScript extends CollectionEntryDetect {

    /**
     * @return the detection script, or null when nothing is to be detected
     * @throws PssInternalException failed building the script
     */
    protected abstract Script getScript() throws PssInternalException;

    public CollectionEntryDetectScript(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    /**
     * Called after the script ran and before its results are read.
     * @param script the script that ran
     * @throws PssInternalException internal problem
     */
    protected void changeScriptResults(Script script) throws PssInternalException {
    }

    @Override
    protected Element getDetectedSection() throws PssInternalException {
        Script script = getScript();
        if (script == null) {
            return null;
        }
        script.invoke();
        changeScriptResults(script);
        return UiResponseFormatter.getDetectedResponse(script, getConnections());
    }
}

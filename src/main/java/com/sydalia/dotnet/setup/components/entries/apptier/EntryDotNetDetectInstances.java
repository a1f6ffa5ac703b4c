/*
 * Runs a detection script against the instance database server and sorts the instances it reports
 * into three rowsets, one each for SQL, general and web types, which other entries read through
 * the getters. The entry gives no response of its own: execute runs the script, formats its output
 * with the shared formatter, and moves each row into the matching rowset. The rowsets are replaced
 * at construction and again at the start of each execute, so the getters return empty rowsets
 * before the first run and only the latest run's rows afterwards.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.processes.SetupProcessAppTierDotNet;
import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.UiResponseFormatter;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class EntryDotNetDetectInstances extends CollectionEntryNoResponse {

    /**
     * Each holds a 'rowset' element whose 'row' children are the detected instances of one type.
     * All three are replaced together by resetResults.
     */
    private Element m_sqlDetectedInstances;
    private Element m_generalDetectedInstances;
    private Element m_webDetectedInstances;

    public EntryDotNetDetectInstances(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);

        // Registers the parameters this entry is scoped to; the server name is also read in
        // execute.
        addScope("detected-proxy-id");
        addScope("collector-server-machine-name");

        // Creates empty rowsets up front, so the getters never return null, even before execute
        // has run.
        resetResults();
    }

    @Override
    protected void execute() throws PssInternalException {
        SetupProcessAppTierDotNet process = (SetupProcessAppTierDotNet)getSetupProcess();
        DbServer dbServer = process.getInstanceDbServer();

        // Gives each run fresh rowsets; without this, a second run would append its rows to those
        // of the first.
        resetResults();

        String server = getParameters().getParameterValue("collector-server-machine-name", true);
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLine("server-name", server);
		// The home directory comes from the instance database server, the same server the script
		// collection is bound to.
		scriptInput.addLine("home-dir", dbServer.getInstallationFolder());

        ScriptCollection scriptCollection = new ScriptCollection(getSetupProcess(), "dn-col-detect", scriptInput,
                dbServer);

        scriptCollection.setOldStdoutFormat(true, true);

        DetectorParametersConnections detectorParametersConnections = new DetectorParametersConnections();

        // Connects the script's 'default-instance-name' field to the 'instance-name' parameter,
        // while each field below is connected under a single name.
        detectorParametersConnections.addConnection("default-instance-name", "instance-name");

        detectorParametersConnections.addImmediateConnection("process-name");
        detectorParametersConnections.addImmediateConnection("type");
        detectorParametersConnections.addImmediateConnection("application-name");
        detectorParametersConnections.addImmediateConnection("sql-instance");

        // Limits results to this server's path; for example, server 'host1' gives the filter
        // '/instances/DN/host1'.
        detectorParametersConnections.setFilter("/instances/DN/"
                + getParameters().getParameterValue("collector-server-machine-name", true));

        scriptCollection.invoke();

        Element result = UiResponseFormatter.getDetectedResponse(scriptCollection, detectorParametersConnections);

        Element dbnames = result.getChild("rowset");
        List allInstances = dbnames.getChildren("row");
        Iterator iter = allInstances.iterator();

        // Split the detected rows into a separate rowset per instance type
        while (iter.hasNext()) {
            Element originalInstanceElement = (Element)iter.next();

            // The 'type' child of each row picks the target rowset. A row whose type is missing or
            // matches none of the three is left out of every rowset.
            String type = originalInstanceElement.getChildText("type");

            Element choiceSetElement = getRowsetByType(type);

            if (choiceSetElement != null) {
                Element choicesRow = new Element("row");
                // removeContent detaches all children from the original row so they can be
                // attached to the new row, since a JDOM node can have only one parent. The
                // original row is left empty.
                choicesRow.addContent(originalInstanceElement.removeContent());
                choiceSetElement.addContent(choicesRow);
            }
        }
    }

    /**
     * Compares each instance-type constant with the raw type string and returns null when none of
     * the three matches, which execute treats as a row to skip.
     */
    private Element getRowsetByType(String type) throws PssInternalException {
        if (DotNetInstanceType.SQL.equals(type)) {
            return m_sqlDetectedInstances;
        } else if (DotNetInstanceType.GENERAL.equals(type)){
            return m_generalDetectedInstances;
        } else if (DotNetInstanceType.WEB.equals(type)){
            return m_webDetectedInstances;
        }

        return null;
    }

    public Element getSqlDetectedInstances() {
        return m_sqlDetectedInstances;
    }

    public Element getGeneralDetectedInstances() {
        return m_generalDetectedInstances;
    }

    public Element getWebDetectedInstances() {
        return m_webDetectedInstances;
    }

    private void resetResults() {
        m_sqlDetectedInstances = new Element("rowset");
        m_generalDetectedInstances = new Element("rowset");
        m_webDetectedInstances = new Element("rowset");
    }

}

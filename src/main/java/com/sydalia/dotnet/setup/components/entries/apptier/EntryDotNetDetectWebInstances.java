/*
 * Offers the web-type instances found by EntryDotNetDetectInstances as a rowset to choose from,
 * reading the web rowset of the first such entry in the collection. Its connections differ from
 * the SQL instance entry's by carrying 'application-name' in place of 'sql-instance'.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectRowset;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class EntryDotNetDetectWebInstances extends CollectionEntryDetectRowset {

    private static final String DETECTED_WEB_INSTANCES = "detected-web-instances";

    public EntryDotNetDetectWebInstances(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected Element getRowset() throws PssInternalException {
        // This rowset is empty until the detection entry has executed, and each rerun replaces it
        // with a new element.
        return getEntries().getFirstEntryByClass(EntryDotNetDetectInstances.class).getWebDetectedInstances();
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return DETECTED_WEB_INSTANCES;
    }

    @Override
    protected DetectorParametersConnections getConnections() throws PssInternalException {
        DetectorParametersConnections detectorParametersConnections = new DetectorParametersConnections();

        detectorParametersConnections.addImmediateConnection("instance-name");
        detectorParametersConnections.addImmediateConnection("type");
        detectorParametersConnections.addImmediateConnection("process-name");
        // 'application-name' is the field the syntax check requires to be non-empty when the type
        // is web.
        detectorParametersConnections.addImmediateConnection("application-name");
        detectorParametersConnections.addComplexConnection(DETECTED_WEB_INSTANCES);

        return detectorParametersConnections;
    }
}

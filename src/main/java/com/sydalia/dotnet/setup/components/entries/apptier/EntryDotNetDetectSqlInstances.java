/*
 * Presents the SQL-type instances found by EntryDotNetDetectInstances as a rowset to choose from.
 * It reads that rowset from the first such entry in the entry collection, so the rowset stays
 * empty until that entry has executed.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectRowset;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class EntryDotNetDetectSqlInstances extends CollectionEntryDetectRowset {

    private static final String DETECTED_SQL_INSTANCES = "detected-sql-instances";

    public EntryDotNetDetectSqlInstances(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected Element getRowset() throws PssInternalException {
        // Returns the element the detection entry holds, not a copy, and a later detection run
        // replaces that element with a new one.
        return getEntries().getFirstEntryByClass(EntryDotNetDetectInstances.class).getSqlDetectedInstances();
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return DETECTED_SQL_INSTANCES;
    }

    @Override
    protected DetectorParametersConnections getConnections() throws PssInternalException {
        DetectorParametersConnections detectorParametersConnections = new DetectorParametersConnections();

        detectorParametersConnections.addImmediateConnection("instance-name");
        detectorParametersConnections.addImmediateConnection("type");
        detectorParametersConnections.addImmediateConnection("process-name");
        // 'sql-instance' is also the parameter the database-name detection reads to build its
        // filter and script input.
        detectorParametersConnections.addImmediateConnection("sql-instance");
        // Besides the four row fields, this connects the complex parameter whose name is also
        // returned as the required field.
        detectorParametersConnections.addComplexConnection(DETECTED_SQL_INSTANCES);

        return detectorParametersConnections;
    }

}

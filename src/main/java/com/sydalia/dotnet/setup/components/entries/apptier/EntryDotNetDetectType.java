/*
 * Detects the single 'type' parameter and sets its default from the rowsets filled by the instance
 * detection entry.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDotNetDetectType extends CollectionEntryDetectOneField {

    public EntryDotNetDetectType(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "type";
    }

    @Override
    protected void handleDefaults() throws PssInternalException {
        // The default follows a priority: web if any web instance was found, otherwise SQL if any
        // SQL instance was found, otherwise general. For example, one web row and two SQL rows
        // give web, and no rows at all (including before detection runs) give general.
        EntryDotNetDetectInstances detectInstances = getEntries().getFirstEntryByClass(EntryDotNetDetectInstances.class);

        if (detectInstances.getWebDetectedInstances().getChildren().size() > 0) {
            getDefaults().setDefaultValue("type", DotNetInstanceType.WEB.toString());
        } else if (detectInstances.getSqlDetectedInstances().getChildren().size() > 0) {
            getDefaults().setDefaultValue("type", DotNetInstanceType.SQL.toString());
        } else {
            getDefaults().setDefaultValue("type", DotNetInstanceType.GENERAL.toString());
        }
    }
}

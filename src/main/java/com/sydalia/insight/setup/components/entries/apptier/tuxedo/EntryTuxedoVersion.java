/*
 * Offers the Tuxedo version as a choice from a table. buildTable lists every version code the
 * factory knows, each with its display text in the UI language. handleDefaults turns a default
 * version code into the matching display default, so both columns stay consistent.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.versions.FactoryTuxedoVersion;
import com.sydalia.insight.setup.components.types.versions.TuxedoVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntryTuxedoVersion extends CollectionEntryDetectTable {

    public EntryTuxedoVersion(SetupProcess p_setupProcess) throws PssInternalException {
        super(p_setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return("tuxedo-version");
    }

    @Override
    protected void buildTable() throws PssInternalException {
        // The first name is the code column and the second is the display column, matching the
        // order of values in addRow.
        setNames("tuxedo-version", "tuxedo-version-display");
        for (TuxedoVersion version : new FactoryTuxedoVersion().getAllVersions()) {
            // The display text is resolved from a UiLanguage built from this entry's parameters,
            // so it follows the current language setting.
            addRow(version.getCode(), version.getResourceText(new UiLanguage(getParameters())));
        }
    }

    @Override
    protected void handleDefaults() throws PssInternalException {
        String versionCode = getDefaults().getParameterValue("tuxedo-version");
        // With no default code there is nothing to translate, so the display default is left as
        // is.
        if (versionCode != null) {
            getDefaults().setDefaultValue("tuxedo-version-display", new FactoryTuxedoVersion().getVersion(versionCode).getResourceText(new UiLanguage(getParameters())));
        }
    }

    @Override
    protected boolean isAllowEditChange() {
        return true;
    }
}

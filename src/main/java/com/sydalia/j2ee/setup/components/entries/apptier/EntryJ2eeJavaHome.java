/*
 * Detects the J2EE Java home as a single field, j2ee-java-home, and gives that field an empty
 * default.
 */
package com.sydalia.j2ee.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * <p> Title: EntryJ2eeJavaHome</p>
 */
public class EntryJ2eeJavaHome extends CollectionEntryDetectOneField
{
    public EntryJ2eeJavaHome(SetupProcess setupProcess)
                      throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "j2ee-java-home";
    }

    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // The default is stored under the same field name that getRequiredField returns, with an
        // empty string as its value.
        this.getDefaults().setDefaultValue(this.getRequiredField(), "");
    }

}

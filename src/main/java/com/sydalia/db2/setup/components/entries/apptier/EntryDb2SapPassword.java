/*
 * Collects the encrypted SAP password as the single field db2-sap-encrypted-password. The field is
 * always enabled, and its default is produced by the same encryption helper used for stored
 * values.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;

public class EntryDb2SapPassword extends CollectionEntryDetectOneField
{

    public EntryDb2SapPassword ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
    }

    @Override
    protected String getRequiredField ( ) throws PssInternalException
    {
        return "db2-sap-encrypted-password";
    }

    @Override
    protected boolean isEnabled ( ) throws PssInternalException
    {
        return true;
    }

    @Override
    protected void handleDefaults ( ) throws PssInternalException
    {
        // The empty default is passed through I3Encrypt, so the default is held in the same
        // encrypted form that EntryDb2SapValidate later passes as a password line.
        getDefaults().setDefaultValue(getRequiredField(), new I3Encrypt().encrypt(""));
    }
}

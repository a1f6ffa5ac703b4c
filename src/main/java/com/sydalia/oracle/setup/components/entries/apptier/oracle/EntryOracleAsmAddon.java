/*
 * Detected one-field entry for install-asm that defaults to false, may be edited, and is shown
 * only when install-storage-type equals the symmetric-mapping installation constant. The storage
 * type is read from defaults or parameters, so a preset type also enables it.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleAsmAddon extends CollectionEntryDetectOneField
{

  public EntryOracleAsmAddon(SetupProcess process) throws PssInternalException
  {
    super(process);
  }

  @Override
  protected String getRequiredField() throws PssInternalException
  {
    return "install-asm";
  }

  @Override
  protected boolean isAllowEditChange() throws PssInternalException
  {
    return true;
  }

  @Override
  protected void handleDefaults() throws PssInternalException
  {
    // A default of false means ASM stays off unless the user turns it on.
    getDefaults().setDefaultValue(getRequiredField(), false);
  }

  @Override
  protected boolean isEnabled() throws PssInternalException
  {
    // If no storage type is known, or it is any type other than symmetric mapping, the entry is
    // hidden.
    String type = getFromDefaultsOrParameters("install-storage-type", false);
    if (type != null && RegisteredProductOracle.INSTALLATION_SYMMETRIC_MAPPING.equals(type))
    {
      return true;
    }
    return false;
  }
}

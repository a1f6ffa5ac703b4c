/*
 * Optional cross-check between install-asm and install-storage-type: ASM may be turned on only
 * with the symmetric-mapping storage type. When install-asm is false the check passes at once.
 * Otherwise, a missing or different storage type raises an InfraException.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleAsmAddonValidate extends CollectionEntryNoResponse
{
  /**
   * Constructor.
   * 
   * @param process Setup Process.
   * @throws PssInternalException
   */
  public EntryOracleAsmAddonValidate(
      SetupProcess process)
  throws PssInternalException
      {
    super(process);
    addScope("install-asm");
    addScope("install-storage-type");
      }

  @Override
  protected boolean isMandatory()
  throws PssInternalException
  {
    return false;
  }

  @Override
  protected void execute()
  throws PssInternalException
  {
    boolean asm = getParameters().getParameterValueAsBoolean("install-asm", true);
    if (!asm)
    {
      return;
    }

    // The storage type may come from defaults as well as parameters, matching the rule
    // EntryOracleAsmAddon uses to enable itself.
    String type = getFromDefaultsOrParameters("install-storage-type", false);
    if (type != null && RegisteredProductOracle.INSTALLATION_SYMMETRIC_MAPPING.equals(type))
    {
      return;
    }
    // Example: install-asm true with no storage type set reaches here; the exception carries the
    // message text and error number 17553.
    InfraException e = new InfraException(null, "must select symmetric");
    e.setErrorNumber(17553);
    throw e;
  }
}

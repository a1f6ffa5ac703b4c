/*
 * Checks the setup mode for the remote collector part: the entry runs in every mode and fails
 * unless the process is uninstalling.
 */
package com.sydalia.j2ee.setup.components.entries.jr;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryJ2eeRemoteSetupModeValidate extends CollectionEntryNoResponse {

  public EntryJ2eeRemoteSetupModeValidate(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    addScope("setup-mode");
  }

  @Override
  public void setDone(boolean done, boolean simulate) {
    // In a simulated run the done flag is left unchanged, so only a real run records completion.
    if (simulate) {
      return;
    }
    super.setDone(done, simulate);
  }

  @Override
  protected boolean runInMode(SetupMode setupMode) throws PssInternalException {
    // Returning true for every mode lets execute itself reject the unsupported ones.
    return true;
  }

  @Override
  protected void execute() throws PssInternalException {
    SetupMode setupMode = getSetupProcess().getMode();
    if (setupMode.equals(FactorySetupMode.UNINSTALL)) {
      return;
    }
    throw new InfraException(null, "only uninstall is supported");
  }

}

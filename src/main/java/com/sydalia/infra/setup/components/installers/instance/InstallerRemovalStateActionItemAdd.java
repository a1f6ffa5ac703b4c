/*
 * Stores the uninstall action item built by the parent. It calls add() and reports
 * UNINSTALL_TIME_ESTIMATION units of progress only when the instance admin mode read from the
 * parameters equals NONE. In any other mode it returns without adding or reporting. The
 * UNINSTALL_ADD_ACTION_ITEMS priority places it among the other installers.
 */
package com.sydalia.infra.setup.components.installers.instance;

import com.sydalia.infra.renamemove.core.instance.InstanceAdminMode;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerRemovalStateActionItemAdd extends InstallerRemovalStateActionItem {

   public InstallerRemovalStateActionItemAdd(SetupProcess setupProcess) throws PssInternalException {
      super(setupProcess);
   }

   @Override
   protected void doWorkOnce() throws PssInternalException {
      InstanceAdminMode mode = InstanceAdminMode.produce(getParameters());
      if (!mode.equals(InstanceAdminMode.NONE)) {
         return;
      }
      m_actionItem.add();
      getSetupProcess().progressReportCompleted(UNINSTALL_TIME_ESTIMATION,
            "finish adding the uninstall action item");
   }

   @Override
   protected InstallerPriority getPriority() throws PssInternalException {
      return InstallerPriority.UNINSTALL_ADD_ACTION_ITEMS;
   }
}

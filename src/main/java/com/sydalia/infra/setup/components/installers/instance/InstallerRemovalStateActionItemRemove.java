/*
 * Deletes the uninstall action item built by the parent. It calls delete() and reports
 * UNINSTALL_TIME_ESTIMATION units of progress only when the instance admin mode read from the
 * parameters equals NONE. In any other mode it returns without deleting or reporting. The
 * COMMIT_UNINSTALL_ACTION_ITEMS priority places it among the other installers.
 */
package com.sydalia.infra.setup.components.installers.instance;

import com.sydalia.infra.renamemove.core.instance.InstanceAdminMode;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerRemovalStateActionItemRemove extends InstallerRemovalStateActionItem {

   public InstallerRemovalStateActionItemRemove(SetupProcess setupProcess) throws PssInternalException {
      super(setupProcess);
   }

   @Override
   protected void doWorkOnce() throws PssInternalException {
      InstanceAdminMode mode = InstanceAdminMode.produce(getParameters());
      if (!mode.equals(InstanceAdminMode.NONE)) {
         return;
      }
      m_actionItem.delete();
      getSetupProcess().progressReportCompleted(UNINSTALL_TIME_ESTIMATION,
            "finish removing the uninstall action item");
   }

   @Override
   protected InstallerPriority getPriority() throws PssInternalException {
      return InstallerPriority.COMMIT_UNINSTALL_ACTION_ITEMS;
   }
}

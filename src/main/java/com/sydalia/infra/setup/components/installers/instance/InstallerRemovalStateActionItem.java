/*
 * Creates an uninstall action item for a database instance and lets a subclass act on it once.
 * getTimeEstimationUninstall casts the setup process to SetupProcessAppTier and fills a UiMessage
 * with the instance name, server, technology code and CLI arguments for rerunning setup in
 * uninstall mode. It stores the resulting ActionItem in m_actionItem, so it must run before
 * doWorkOnce uses that field. doDelete and doUninstall both go through doWork, which calls
 * doWorkOnce at most once per object. Edit and install do nothing and estimate zero.
 */
package com.sydalia.infra.setup.components.installers.instance;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public abstract class InstallerRemovalStateActionItem extends InstallerProcessOnce {

   protected ActionItem m_actionItem;

   protected static final int UNINSTALL_TIME_ESTIMATION = 2;
   public static final int UNINSTALL_ACTION_ITEMS_RESOURCE = 17660;
   private boolean m_done = false;

   public InstallerRemovalStateActionItem(SetupProcess setupProcess) throws PssInternalException {
      super(setupProcess);
   }

   protected abstract void doWorkOnce() throws PssInternalException;

   @Override
   protected void doEdit() throws PssInternalException {}

   @Override
   protected void doInstall() throws PssInternalException {}

   @Override
   protected void doDelete() throws PssInternalException {
      doWork();
   }

   @Override
   protected void doUninstall() throws PssInternalException {
      doWork();
   }

   /**
    * If both doDelete and doUninstall are called, only the first runs the work. m_done is set only
    * after doWorkOnce returns, so a run that throws leaves the flag false and can be repeated.
    */
   private void doWork() throws PssInternalException {
      if (m_done) {
         return;
      }
      doWorkOnce();
      m_done = true;
   }

   @Override
   protected int getTimeEstimationEdit() throws PssInternalException {
      return 0;
   }

   @Override
   protected int getTimeEstimationInstall() throws PssInternalException {
      return 0;
   }

   @Override
   protected int getTimeEstimationUninstall() throws PssInternalException {
      SetupProcessAppTier setupProcess = (SetupProcessAppTier) getSetupProcess();
      DbInstance dbInstance = setupProcess.getDbInstance();
      UiMessage message = new UiMessage(UNINSTALL_ACTION_ITEMS_RESOURCE);
      message.setParameter("instance-name", dbInstance.getName());
      message.setParameter("server", dbInstance.getServer().getName());
      message.setParameter("technology-code", dbInstance.getTechnology().getCode());
      message.setParameter("cli-action", "setup");
      message.setParameter("cli-dynamic-parameter-to-replace1", "setup-process=" + getSetupProcess().getName());
      message.setParameter("cli-dynamic-parameter-to-replace2", "setup-mode=" + FactorySetupMode.UNINSTALL);
      message.setParameter("cli-dynamic-parameter-to-replace3", "instance-id=" + dbInstance.getId());

      m_actionItem = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(), dbInstance,
            ActionItemOrigin.UNINSTALL, null, message, null);
      // The estimate of 2 equals the amount each subclass reports as completed, so progress totals
      // stay balanced.
      return UNINSTALL_TIME_ESTIMATION;
   }
}

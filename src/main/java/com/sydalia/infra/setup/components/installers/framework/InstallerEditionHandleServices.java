package com.sydalia.infra.setup.components.installers.framework;

import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 Installer to handle the framework services according to the current edition.
 <p>Type: java</p>
 **/
public class InstallerEditionHandleServices extends InstallerProcess
{
 /** estimation of the service installation time */
 private static final int TIME = 10;

 /** Standard constructor */
 public InstallerEditionHandleServices(SetupProcess setupProcess) throws PssInternalException
 {
  super(setupProcess);
 }
 
 /** Returns the time needed to handle the edition services */
 @Override
 protected int getTimeEstimationInstall() throws PssInternalException
 {
  // Matches the amount reported as completed in doInstall.
  return TIME;
 }
 
 /** There is no time in uninstall */
 @Override
 protected int getTimeEstimationUninstall() throws PssInternalException
 {
  return 0;
 }
 
 /** There is no time in edit */
 @Override
 protected int getTimeEstimationEdit() throws PssInternalException
 {
  return 0;
 }
 
 /** Desired priority after normal installs */
 @Override
 protected InstallerPriority getPriority() throws PssInternalException
 {
  // Runs after the normal installs have been committed.
  return InstallerPriority.POST_COMMIT_INSTALL_NORMAL;
 }

 /** Removes the framework services of the current edition */
 @Override
 protected void doInstall() throws PssInternalException
 {
  // Runs on install only; edit and uninstall leave the services as they are.
  FactoryEdition.getEdition().removeFwServices();
  // Reports exactly TIME, so the progress matches getTimeEstimationInstall.
  getSetupProcess().progressReportCompleted(TIME, "handle services");
 }
 
 /** Doesn't do anything */
 @Override
 protected void doUninstall() throws PssInternalException
 {
 }

 /** Doesn't do anything */
 @Override
 protected void doEdit() throws PssInternalException
 {
 }
 
 /** Doesn't do anything */
 @Override
 protected void doDelete() throws PssInternalException
 {
 }
}

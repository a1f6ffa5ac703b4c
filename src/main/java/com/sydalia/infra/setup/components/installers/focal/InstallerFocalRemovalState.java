package com.sydalia.infra.setup.components.installers.focal;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 Cancels the default installers of installing and uninstalling a focal point, replacing them by sending a special action item.
 <p>Type: java</p>
 **/
public abstract class InstallerFocalRemovalState extends InstallerProcessOnce
{
 /**
  * Message resource for the uninstall action item built in getTimeEstimationUninstall.
  */
 public final static int UNINSTALL_ACTION_ITEMS_RESOURCE = 11277;
 public final static String PRODUCT = "product-code";
 public final static String PROXY = "proxy";
 
 /** Uninstall action item prepared during the time estimation */
 protected ActionItem m_actionItem;
 
 /**
  * Uninstall time reported once the action item has been prepared.
  */
 protected final static int UNINSTALL_TIME_ESTIMATION = 2;
 
 /** True if the work is done and should not be done again */
 private boolean m_done = false;
 
 /** Constructor */
 public InstallerFocalRemovalState(SetupProcess setupProcess) throws PssInternalException
 {
  super(setupProcess);
 }
 
 /**
  * Called at most once per instance, and never while "component-still-active" is true.
  */
 protected abstract void doWorkOnce() throws PssInternalException;
 
 /** Doesn't do anything */
 @Override
 protected void doEdit() throws PssInternalException
 {
 }
 /** Doesn't do anything */
 @Override
 protected void doInstall() throws PssInternalException
 {
 }
 /** Executes the removal work once */
 @Override
 protected void doDelete() throws PssInternalException
 {
  // Delete and uninstall share doWork, so when both run, the removal work still happens only once.
  doWork();
 }

 /** Executes the removal work once */
 @Override
 protected void doUninstall() throws PssInternalException
 {
  doWork();
 }

 /**
   Executes the work once, checking conditions
  **/
 private void doWork() throws PssInternalException
 {
  // This check comes before the done flag. A skipped call leaves m_done false, so a later call
  // with the flag cleared still does the work.
  if ( getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false) )
   // Don't generate action item - can't do anything about it as the components are still active
   return;
  
  if ( m_done )
   return;
  
  doWorkOnce();
  
  // Done here
  m_done = true;
 }

 /** Returns 0 as no work is performed */
 @Override
 protected int getTimeEstimationEdit() throws PssInternalException
 {
  return 0;
 }
 
 /** Returns 0 as no work is performed */
 @Override
 protected int getTimeEstimationInstall() throws PssInternalException
 {
  return 0;
 }
 
 /** Prepares the uninstall action item and returns the time to remove the infrastructure */
 @Override
 protected int getTimeEstimationUninstall() throws PssInternalException
 {
  // The cast requires this installer to run under a SetupProcessIndepthFocal; any other setup
  // process throws ClassCastException.
  SetupProcessIndepthFocal setupProcess = (SetupProcessIndepthFocal)getSetupProcess();
  
  DbProxy dbProxy = setupProcess.getProxy();
  ProductCode productCode = setupProcess.getFocalProductCode();
  DbInstallation dbInstallation = DbInstallation.loadByProductAndType(dbProxy, productCode, InstallationCode.FOCAL, false, true);
  
  // An action item is used for this purpose, as we need the BO to be active to send the request
  UiMessage uiMessage = new UiMessage(UNINSTALL_ACTION_ITEMS_RESOURCE);
  // The server name comes from the focal installation of this product on this proxy.
  uiMessage.setParameter("server", dbInstallation.getServer().getName());
  uiMessage.setParameter(PRODUCT, productCode);
  uiMessage.setParameter(PROXY, dbProxy.getId());

  // Add the command line to the request (original command line shall be injected from the action item process)
  final String commandLineArgument = "cli-dynamic-parameter-to-replace";
  // Placeholders are numbered from 1: "cli-dynamic-parameter-to-replace1" is the setup process,
  // then 2 is the mode and 3 is the proxy id.
  int i=1;
  uiMessage.setParameter("cli-action", "setup");
  uiMessage.setParameter(commandLineArgument+i, "setup-process="+getSetupProcess().getName());
  i++;
  uiMessage.setParameter(commandLineArgument+i, "setup-mode="+FactorySetupMode.UNINSTALL); // Needs also to be uninstall to have the uninstall excecuted
  i++;
  uiMessage.setParameter(commandLineArgument+i, "detected-proxy-id="+dbProxy.getId());
  
  // This is the only place in this class where m_actionItem is assigned. Until the uninstall
  // estimate has run, it stays null.
  m_actionItem = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(), null, ActionItemOrigin.UNINSTALL, null, uiMessage, null);
  
  return UNINSTALL_TIME_ESTIMATION;
 }
}

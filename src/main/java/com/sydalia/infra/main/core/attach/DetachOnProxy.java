package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.core.streams.crypt.install.KeyDistribution;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.shared.communication.TargetRouter;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.backup.BackupTask;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

import org.jdom.Element;

/**
 * This class is responsible of detach operation on the proxy side.
 *
 */
public class DetachOnProxy
{
  public static final String SEQUENCE = "sequence";
  public static final String RELAY_TO_MAIN = "relay-to-main";

  private ActionItems m_items;


  public DetachOnProxy()
    {
      m_items = new ActionItems();
    }

  /**
   * Invoke the detach operation with no request parameters
   * (force detach).
   *
   * @throws PssInternalException  in case of error
   */
  public void invokeForce()
    throws PssInternalException
    {
      invoke(null);
    }

  /**
   * Invoke the detach operation.
   *
   * The data parameter given gives main data to work with.
   * In case data is not given, this is "force detach operation".
   *
   * @param data xml - if not given this is force detach.
   * @throws PssInternalException in case of error
   */
  public void invoke(Element data)
    throws PssInternalException
    {
      String oldMainServerName = MainRegistryDetails.getInstance().getMainHost();
      BackupTask.backup();
      // the local data are read before the main's rows are cleared
      Attach localAttach = new Attach();
      MainThread.setMainThread(true);
      clearMain();
      disableRelayRegistryIndication();
      MainThread.setMainThread(false);
      localAttach.invoke(true);
      MainThread.setMainThread(true);

      // if before this was a slave and got to be a main
      // we should detach the components that supposed to
      // be on different server.
      DistributionSource.getInstance().detachOnProxy(
          data, oldMainServerName, m_items);

      handleEncryption(data);

      Detach.addPlugOutActionItems(m_items);
      addJaasActionItem(data);
      disableRelayDbIndication();
      new CacheUpdate().update(true);
    }

  /**
   * Handles encryption replace case (or action item if not).
   *
   * @param data from main; if not given the encryption is replaced
   * @throws PssInternalException in case of error
   */
  private void handleEncryption(Element data)
    throws PssInternalException
    {
      if(data == null)
      {
        replaceEncryption();
      }
      else
      {
        Detach.addEncryptionActionItem(m_items);
      }
    }

  /**
   * Handling of encryption plugin replacement.
   *
   * @throws PssInternalException in case of error
   */
  private void replaceEncryption()
    throws PssInternalException
    {
      String originEncryptionBackup = "./infra/listener/etc/origin_crypt";
      if(isBackupEncryptionRequired(originEncryptionBackup))
      {
        new LocalFilesUtility().copyFileRecursive(
            "./infra/listener/etc/crypt", originEncryptionBackup, true, false);
      }

      // remove all the current encryption plugin files and put
      // simple one instead.
      KeyDistribution.updateLocalCryptFolder("aes", true);
      new ProxyEncryption(RegisteredProductInfrastructure.TYPE_MAIN.getProxy(), 
          originEncryptionBackup).updateCommunicatonEncryption(m_items);

      new LocalFilesUtility().deleteFileRecursive(originEncryptionBackup);
    }

  /**
   * Check if need to use the backup encryption.
   *
   * @param folder name
   * @return if backup is required
   */
  private boolean isBackupEncryptionRequired(String folder)
  {
    File backup = new File(folder);
    if(!backup.exists())
    {
      // backup does not exist
      return true;
    }

    if(backup.listFiles().length == 0)
    {
      // exist but false backup (no files).
      return true;
    }

    return false;
  }

  /**
   * Disable the relay configuration in registry.
   *
   * @throws PssInternalException in case of error
   */
  private void disableRelayRegistryIndication()
    throws PssInternalException
    {
      QuickRegistry.setValue(
          "/registry/products/infrastructure/relay/settings/active", false);
      TargetRouter.clearCache();
    }

  /**
   * Disable the relay configuration in db.
   *
   * @throws PssInternalException in case of error
   */
  private void disableRelayDbIndication()
    throws PssInternalException
    {
      DbProxy dbProxy = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
      dbProxy.setRelayToMain(false);
      dbProxy.update();
    }

  /**
   * Add JAAS login method action item if required.
   *
   * In case data is not given we assume force detach and add
   * a single JAAS login method action item.
   *
   * @param data
   * @throws PssInternalException in case of error
   */
  private void addJaasActionItem(Element data)
    throws PssInternalException
    {
      if(data == null)
      {
        UiMessage message = new UiMessage(11747 , "check JAAS login method");
        ActionItem item = new ActionItem(
            RegisteredProductInfrastructure.
            TYPE_MAIN.getInstalledDbInstallation(),
            null,
            ActionItemOrigin.UNINSTALL,
            null,
            message,
            null);
        item.add();
      }
      else
      {
        ProxyLoginMethod mainMethod = ProxyLoginMethod.loadFromXml(data);
        ProxyLoginMethod proxyMethod = new ProxyLoginMethod();
        if(mainMethod.isDefault() && proxyMethod.isDefault())
        {
          return; // no need to make action.
        }

        UiMessage message = new UiMessage(11746, "check JAAS login method");
        ActionItem item = new ActionItem(
            RegisteredProductInfrastructure.TYPE_MAIN.
            getInstalledDbInstallation(),
            null,
            ActionItemOrigin.UNINSTALL,
            null,
            message,
            null);
        item.add();
      }
    }

  /**
   * Delete main related information in db and in file system.
   *
   * @throws PssInternalException in case of error
   */
  private void clearMain()
    throws PssInternalException
    {
      ProxyDbInformation.clearProxyMainSettings();

      for(DbProxy dbProxy : DbProxies.loadAll(false))
      {
        ProxyDbInformation.cleanProxySettings(dbProxy, true);
        dbProxy.delete();
      }

      // reset registry
      MainRegistryDetails registry = MainRegistryDetails.getInstance();
      registry.setSetting("host", "");
      registry.setSetting("port", "");
      registry.saveSettingsToRegistry();
      MainRegistryDetails.clearCache();
    }
}

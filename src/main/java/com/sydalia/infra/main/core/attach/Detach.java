package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.core.ProxyServersBelonging;
import com.sydalia.infra.communication.relay.install.RelayProxy;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.sdk.core.SdkPlugOutCore;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.sync.core.SyncFilesHandler;
import com.sydalia.shared.util.backup.BackupTask;
import com.sydalia.shared.util.dbms.HsqldbSequence;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.ProductsResources;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

/**
 * This class is in charge of detach operations on main side,
 * Also does some work on the proxy side using request.
 */
public class Detach
{
  // progress hints.
  private static final int PROGRESS_SYNC_DB = 20;
  private static final int PROGRESS_SYNC_REGISTRY = 20;
  private static final int PROGRESS_ALERTS = 30;
  private static final int PROGRESS_DETACH_REMOTE = 200;
  private static final int PROGRESS_LOCAL_DELETE = 5;
  public static final int PROGRESS_ALL = 276;

  private DbProxy m_proxy;
  private GuiApi m_guiApi;
  private boolean m_forced; //should force detach (without restrictions)
  private ActionItems m_items;
  private ServersVersions m_serversVersions;

  /**
   * Constructor.
   *
   * @param alias the proxy alias to detach
   * @param guiApi thread gui api (progress etc)
   * @param forced should force detach (without restrictions)
   * @throws PssInternalException
   */
  public Detach(String alias, GuiApi guiApi , boolean forced)
      throws PssInternalException
  {
    m_proxy = DbProxy.loadByAlias(alias, true);
    m_guiApi = guiApi;
    m_forced = forced;
  }

  /**
   * Invoke the detach task.
   *
   * @return action items created  during the detach operation
   * @throws PssInternalException in case of error
   */
  public ActionItems invoke()
      throws PssInternalException
  {
    GuiApiProgress.updateProgress(m_guiApi, 0, PROGRESS_ALL, "start detach");
    m_items = new ActionItems();
    verifyAllowed();
    verifyUp();

    BackupTask.backup();

    if (m_forced == false)
    {
      checkProxyCanConnectToMain();
      sync();

      GuiApiProgress.updateProgressMessage(m_guiApi,
          new UiMessage(11742, "alerts"));
      Attach.alertsAttach(m_proxy,m_guiApi,true);
      GuiApiProgress.updateProgress(m_guiApi,PROGRESS_ALERTS, "alerts");

      GuiApiProgress.updateProgressMessage(m_guiApi,
          new UiMessage(11743, "convert"));
      if (isProxyInMinimumVersion())
      {
        // SDK resources are updated only on proxies from version 9.0.0
        new ProductsResources().updateProxySdkResources(m_proxy);
      }
      sendDetachRequest();
      GuiApiProgress.updateProgress(
          m_guiApi, PROGRESS_DETACH_REMOTE, "convert");
    }

    DistributionSource.getInstance().detachOnMain(m_proxy, m_forced, m_items);

    handleRelayToMain(m_proxy);
    ProxyServersBelonging.reset();
    addEncryptionActionItem(m_items);

    GuiApiProgress.updateProgressMessage(
        m_guiApi, new UiMessage(11744, "clean"));
    deleteProxyLocally(m_proxy, true);
    Attach.deleteIrrelevantSlaGrouping();
    GuiApiProgress.updateProgress(m_guiApi, PROGRESS_LOCAL_DELETE, "clean");

    addPlugOutActionItems(m_items);
    addCheckProxyActionItem();

    new ServersVersions().handleActionItems();

    CacheUpdate.updateMain();
    inform(RegisteredProductInfrastructure.TYPE_MAIN.getProxy());
    return m_items;
  }

  public void addCheckProxyActionItem()
      throws PssInternalException
  {
    UiMessage message = new UiMessage(
        11752, "check proxy for produced action items");
    message.setParameter("proxy", m_proxy.getAlias());
    ActionItem item = new ActionItem(
        RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(),
        null,
        ActionItemOrigin.UNINSTALL,
        null,
        message,
        null);
    item.add();
    m_items.add(item);
  }

  /**
   * Sync proxy files.
   * db and registry
   * @throws PssInternalException in case of error
   */
  private void sync()
      throws PssInternalException
  {
    GuiApiProgress.updateProgressMessage(
        m_guiApi, new UiMessage(11740, "sync db"));
    SyncProxy.syncToProxy(m_proxy.getId(), true, false, true, false, true);
    GuiApiProgress.updateProgress(m_guiApi, PROGRESS_SYNC_DB, "sync db");

    GuiApiProgress.updateProgressMessage(
        m_guiApi, new UiMessage(11741, "sync registry"));
    new RegistrySync(m_proxy.getId()).sync();
    GuiApiProgress.updateProgress(
        m_guiApi, PROGRESS_SYNC_REGISTRY, "sync registry");
  }

  /**
   * Clean proxy main relay indications.
   *
   * @param dbProxy
   * @throws PssInternalException
   */
  private void handleRelayToMain(DbProxy dbProxy)
      throws PssInternalException
  {
    if(m_forced)
    {
      return;
    }

    DbProxy newDbProxy = DbProxy.loadById(dbProxy.getId(), true);
    newDbProxy.setRelayToMain(false);
    new RelayProxy(dbProxy, newDbProxy).doWork();
    newDbProxy.update();
  }

  /**
   * Inform of the detach.
   *
   * @param proxy detached
   * @throws PssInternalException
   */
  private void inform(DbProxy proxy)
      throws PssInternalException
  {
    InformerParameters parameters =
        new InformerParameters(
            RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
            InstallationCode.FOCAL.getCode(),
            null,
            proxy.getId(),
            "DETACH");
    parameters.setSynchronized(true);
    parameters.setSuppressError(true);
    InformerRequestor requestor = new InformerRequestor();
    requestor.addRequest(parameters);
    requestor.send();
  }

  /**
   * Add an action item suggesting to change the encryption.
   *
   * @param items
   * @throws PssInternalException
   */
  public static void addEncryptionActionItem(ActionItems items)
      throws PssInternalException
  {
    UiMessage message = new UiMessage(
        11717, "you might want to change encryption");
    ActionItem item = new ActionItem(
        RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(),
        null,
        ActionItemOrigin.UNINSTALL,
        null,
        message,
        null);
    item.add();
    items.add(item);
  }

  /**
   * Add plug out action items for SDK technologies that have no
   * instances left on any proxy.
   *
   * @param items list to which new action items are added
   * @throws PssInternalException
   */
  public static void addPlugOutActionItems(ActionItems items)
      throws PssInternalException
  {
    for (DbTechnology dbTechnology :
        DbTechnologies.loadAll().getList())
    {
      if (dbTechnology.getI3Based().equals("SD"))
      {
        if (DbInstances.loadByTechnologyOnAllProxies(
            dbTechnology, true).size() == 0)
        {
          ActionItem item = SdkPlugOutCore.getPlugOutActionItem(
              dbTechnology.getTechnologyCode());
          item.add();
          items.add(item);
        }
      }
    }
  }

  /**
   * Verify detaching the proxy is allowed (it is not the main's own proxy).
   *
   * @throws PssInternalException in case that detach is not allowed.
   */
  private void verifyAllowed()
      throws PssInternalException
  {
    if (RegisteredProductInfrastructure.TYPE_MAIN.getProxy().equals(m_proxy)==false)
    {
      return;
    }
    InfraException e = new InfraException(null, "cannot detach own proxy");
    e.setErrorNumber(11715);
    e.setParameter("proxy", m_proxy.getAlias());
    throw e;
  }

  /**
   * Verify proxy is up.
   *
   * @throws PssInternalException in case proxy is down.
   */
  private void verifyUp()
      throws PssInternalException
  {
    if(m_forced)
    {
      return;
    }
    new CheckServerUp(m_guiApi, m_proxy.getFullName(),m_proxy.getPort()).invoke();
  }

  /**
   * Send the actual detach request to server. If for some reason
   * this request fails - the detach will fail as well.
   *
   * @throws PssInternalException in case of error
   */
  private void sendDetachRequest()
      throws PssInternalException
  {
    Requestor requestor = new Requestor(
        "in-main-simple-handler-with-user", m_proxy.getFullName(), m_proxy.getPort());
    Element data = new Element("data");
    data.addContent(new ProxyLoginMethod().toXml());

    data.addContent(new Element(DetachOnProxy.SEQUENCE)
        .setText(Integer.toString(HsqldbSequence.getCounter())));

    String host = MainRegistryDetails.getInstance().getMainHost();
    data.addContent(new Element("host").setText(host));
    
    int port = MainRegistryDetails.getInstance().getMainPort();
    data.addContent(new Element("port").setText(Integer.toString(port)));

    data.addContent(new Element(DetachOnProxy.RELAY_TO_MAIN).setText(
        String.valueOf(m_proxy.getRelayToMain())));

    requestor.addRequest("detach", data);
    try
    {
      requestor.sendRequests();
    }
    catch(Exception e)
    {
      InfraException mainException = new InfraException(
          e,
          "detach on proxy failed");
      mainException.setErrorNumber(11751);
      mainException.setParameter(
          "internal-code",
          PssInternalException.getError(e).getCode());
      mainException.setParameter("internal-error", e.getMessage());
      mainException.setParameter("alias", m_proxy.getAlias());
      throw mainException;
    }
  }

  /**
   * Delete a proxy locally.
   *
   * @param dbProxy  the proxy to delete locally.
   * @param deleteActionItems should delete action items related to the proxy
   * @throws PssInternalException in case of error
   */
  public static void deleteProxyLocally(
      DbProxy dbProxy, boolean deleteActionItems)
      throws PssInternalException
  {
    SyncFilesHandler.createEmptyProxyFile(dbProxy.getId());
    ProxyDbInformation.cleanProxySettings(dbProxy, deleteActionItems);
    dbProxy.delete();
    SyncFilesHandler.removeProxyFile(dbProxy.getId());
  }

  /**
   * Check if a soft detach operation can start.
   *
   * If proxy is not configured to get info from main we cannot really 
   * do detach from main machine.
   *
   * @throws PssInternalException in case proxy cannot connect to main
   */
  private void checkProxyCanConnectToMain()
      throws PssInternalException
  {
    try
    {
      if (isProxyInMinimumVersion()==false)
      {
        return;
      }
      Requestor requestor = new Requestor(
          "in-main-simple-handler-with-user", m_proxy.getFullName(), m_proxy.getPort());
      requestor.addRequest("check-connection-to-main", new Element("data"));
      requestor.sendRequests();
    }
    catch(PssInternalException e)
    {
      InfraException ie = new InfraException(e, "Proxy cannot connect to main.");
      if(m_proxy.getRelayToMain())
      {
        ie.setErrorNumber(11753);
      }
      else
      {
        ie.setErrorNumber(11754);
      }
      ie.setParameter("proxy", m_proxy.getAlias());
      throw ie;
    }
  }

  /**
   * Check if proxy version is at least 9.0.0
   *
   * @return true if proxy version is not lower than 9.0.0
   * @throws PssInternalException in case of error
   */
  private boolean isProxyInMinimumVersion()
      throws PssInternalException
  {
    ServersVersions serversVersions = getServersVersions();
    DbServer dbServer =
      RegisteredProductInfrastructure.TYPE_FOCAL
      .getInstalledDbInstallation(m_proxy)
      .getServer();
    if (serversVersions.getServerVersion(dbServer)
        .isLowerThan(new UpdateVersion("9.0.0")))
    {
      return false;
    }
    return true;
  }

  /**
   * Get the servers version object (lazily).
   *
   * @return servers version object
   * @throws PssInternalException in case of error
   */
  private ServersVersions getServersVersions()
      throws PssInternalException
  {
    if (m_serversVersions == null)
    {
      m_serversVersions = new ServersVersions();
    }
    return m_serversVersions;
  }
}

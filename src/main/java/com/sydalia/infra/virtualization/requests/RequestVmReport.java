/*
 * Reconciles the servers a proxy reports under one vCenter instance with the monitored VM
 * instances already recorded for it. A reported name missing from the recorded list gets an add
 * task, and a recorded name missing from the report gets a remove task. All tasks run together in
 * one pool. Remove tasks share an InformDelayedServers collector whose syncAndInform runs once
 * after the pool, and the response then says whether any task was queued.
 */
package com.sydalia.infra.virtualization.requests;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.virtualization.core.InformDelayedServers;
import com.sydalia.infra.virtualization.core.VmReportRequestsTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.taskpools.RunnableListRunAndCheck;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.ArrayList;
import java.util.LinkedList;

import org.jdom.Element;

public class RequestVmReport extends MainRedirectedRequest
{
  public static final String REQUEST_TYPE = "vm-report";
  public static final String SERVER_NAME = "server-name";
  public static final String ELEMENT_INSTANCE_ID = "instance-id";
  public static final String IS_VIRTUAL_SERVER = "is-virtual-server";
  /**
   * Set to false at the start of each realDoWork and to true whenever an add or remove task is
   * queued; prepareResponse reports it.
   */
  private volatile boolean m_vmReportServersListChanged;

  @Override
  protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException
  {
    DbProxy dbProxy = DbProxy.loadById(sendingProxyId, true);
    // Proxy-side id of the instance whose dependants are compared; getDependenciesServersNames
    // translates it to the main id.
    int proxyInstanceId = XMLUtility.getChildTextMandatoryAsInt(request, ELEMENT_INSTANCE_ID);

    // Reported names are lowercased, and so are these, since contains is exact.
    ArrayList<String> installedServersList = getDependenciesServersNames(dbProxy, proxyInstanceId);
    ArrayList<String> newServersList = new ArrayList<>();

    InformDelayedServers vmInformServers = new InformDelayedServers();
    m_vmReportServersListChanged = false;
    RunnableListRunAndCheck pool = new RunnableListRunAndCheck("/registry/products/infrastructure/virtualization/settings/vm-report-pool-size");
    // Adds are queued first, so newServersList is complete when addVMRemoveTasks checks it.
    // Example: recorded [a, b] and reported [B, c] give lowercase [b, c], an add task for c and a
    // remove task for a.
    addVMAddTasks(request, installedServersList, newServersList, pool, dbProxy, proxyInstanceId);
    addVMRemoveTasks(installedServersList, newServersList, vmInformServers, pool, dbProxy, proxyInstanceId);
    pool.runAndCheck(true);
    vmInformServers.syncAndInform(dbProxy.getId());
    prepareResponse(response);
  }

  private void addVMAddTasks(Element request, ArrayList<String> installedServersList, ArrayList<String> newServersList,
      RunnableListRunAndCheck pool, DbProxy dbProxy, int proxyInstanceId) throws PssInternalException
  {
    Element servers = XMLUtility.getChildMandatory(request, "servers");
    for(Element child : XMLUtility.getChildren(servers, "server"))
    {
      String serverName = EnhancedString.lower(XMLUtility.getChildTextMandatory(child, SERVER_NAME));
      // Every reported name is kept here, even one already recorded, because the remove pass needs
      // the full report.
      newServersList.add(serverName);
      String VirtualServer = XMLUtility.getChildTextMandatory(child, IS_VIRTUAL_SERVER);
      // Only the text true, in any case and with surrounding spaces, counts, so " True " gives
      // true and "yes" gives false.
      boolean isVirtualServer = EnhancedString.lower(VirtualServer.trim()).equals("true");
      if(!installedServersList.contains(serverName))
      {
        // Add tasks get no inform collector; only remove tasks receive one.
        VmReportRequestsTask vmRequestsTask = new VmReportRequestsTask(dbProxy, serverName,
            proxyInstanceId, isVirtualServer, null);

        vmRequestsTask.setAddMode(true);
        pool.addItem(vmRequestsTask);
        m_vmReportServersListChanged = true;
      }
    }
  }

  /**
   * Protected so a subclass can skip removals; remove tasks always pass false for the
   * virtual-server flag.
   */
  protected void addVMRemoveTasks(ArrayList<String> installedServersList, ArrayList<String> newServersList,
      InformDelayedServers vmInformServers, RunnableListRunAndCheck pool, DbProxy dbProxy, int proxyInstanceId)
  {
    for (String installedServerName : installedServersList)
    {
      if (!newServersList.contains(installedServerName))
      {
        VmReportRequestsTask vmRequestsTask = new VmReportRequestsTask(dbProxy, installedServerName,
            proxyInstanceId, false, vmInformServers);
        vmRequestsTask.setAddMode(false);
        pool.addItem(vmRequestsTask);
        m_vmReportServersListChanged = true;
      }
    }
  }
  private void prepareResponse(Element response)
  {
    Element server = new Element("vm-report-servers-list-changed");
    server.setText(new Boolean(m_vmReportServersListChanged).toString());
    response.addContent(server);
  }

  private ArrayList<String> getDependenciesServersNames(DbProxy dbProxy, int proxyInstanceId) throws PssInternalException
  {
    //Collects the server names of the monitored, non-deleted VM instances that depend on the vcenter instance
    DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndProxyId(dbProxy, proxyInstanceId, DbInstance.class.getSimpleName(), true);
    DbInstance vmwarecenterInstance = DbInstance.loadById(dbProxyTranslatedId.getIdMain(), true);
    // Only dependencies whose major technology equals the vCenter instance's own technology are
    // kept.
    LinkedList<DbInstanceDependency> depends = vmwarecenterInstance.getDependentMinorInstances().filterByMajorTechnology(vmwarecenterInstance.getTechnology());
    ArrayList<String> installedServersList = new ArrayList<>();
    for (DbInstanceDependency depend : depends)
    {
      DbInstance vmInstance = depend.getMinorInstance();
      // Deleted or unmonitored VMs are left out, so a reported server matching one of them gets an
      // add task.
      if ((!vmInstance.getIsDeleted()) && (vmInstance.getMonitored()))
      {
        String serverName = vmInstance.getServer().getName();
        installedServersList.add(EnhancedString.lower(serverName));
      }
    }
    return installedServersList;
  }

  @Override
  protected String getRequestType()
  {
    return REQUEST_TYPE;
  }

  @Override
  protected String getServiceId() { return "in-virtualization-simple"; }
}

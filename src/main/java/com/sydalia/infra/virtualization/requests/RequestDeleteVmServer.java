/*
 * Deletes each server named in a request's servers list, one DeleteServer call per server-name,
 * acting as the admin user for the proxy that sent the request. A list with no server entries is
 * rejected.
 */
package com.sydalia.infra.virtualization.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.virtualization.core.DeleteServer;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class RequestDeleteVmServer extends MainRedirectedRequest {

  public static final String REQUEST_TYPE = "delete-server";

  @Override
  protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException
  {
    boolean worked = false;
    // Both lookups happen once, before the loop, and are shared by every deletion.
    String adminUserId = Users.loadUserByName("admin", true).getKey();
    DbProxy dbProxy = DbProxy.loadById(sendingProxyId, true);

    //get server name
    Element servers = XMLUtility.getChildMandatory(request, "servers");
    for (Element serverElement : XMLUtility.getChildren(servers, "server"))
    {
      String serverName = XMLUtility.getChildTextMandatory(serverElement, "server-name");
      new DeleteServer(dbProxy, serverName, adminUserId).invoke();
      worked = true;
    }// for

    // worked is only set inside the loop, so a servers element with zero server children reaches
    // here as false and fails the request.
    if(!worked) {
      throw new InfraException(null,"received empty servers list");
    }
  }

  @Override
  protected String getRequestType()
  {
    return REQUEST_TYPE;
  }

  @Override
  protected String getServiceId() { return "in-virtualization-simple"; }
}

package com.sydalia.infra.main.requests;

import com.sydalia.infra.communication.relay.i3fp.I3FPRelay;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Receives a request pertaining to a SERVER and a PORT parms<br>
 * The servers table is updated with the new port of the server. <br>
 * Then the server's proxy is synced and a relay server is restarted on the
 * new port
 *
 *
 */
public class RequestUpdateServerPort implements InterfaceRequestXml {

  public static final String REQUEST_TYPE = "update-server-port";
  public static final String SERVER = "server";
  public static final String PORT = "port";

  @Override
  public void doWork(Element request, Element response)
      throws PssInternalException {

    String serverAlias = XMLUtility.getChildTextMandatory(request, SERVER);
    int serverPort = XMLUtility.getChildTextMandatoryAsInt(request, PORT);

    // get the server id on behalf of all proxies
    MainThread.setMainThread(false);
    // The lookup is done with the thread non-main.
    DbServer dbServerExisting = DbServer.loadByNameGlobal(serverAlias, false,
        true);
    int serverId = dbServerExisting.getId();

    // Switch to main before loading by id and updating.
    MainThread.setMainThread(true);

    DbServer dbServer = DbServer.loadById(serverId, true);
    // The port is stored before the sync, so the proxy receives the new value.
    dbServer.setPort(serverPort);
    dbServer.update();

    // force a sync
    SyncProxy.syncToProxyStandard(dbServer.getProxy().getId());

    CacheUpdate.updateMain(true);

    // Only relay servers are restarted. The thread stays non-main afterwards in this case and main
    // otherwise.
    if (dbServer.getRelay()) {

      // restart the relay on the new port
      MainThread.setMainThread(false);

      // The same name is used to stop the old relay and start the new one.
      String relayName = dbServer.getFullName();
      I3FPRelay.stopServer(relayName);
      new I3FPRelay(relayName, serverPort).start();

    }

  }

  @Override
  public InputStream getReturnedStream() throws Throwable {
    return null;
  }

}

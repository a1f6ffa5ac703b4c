/*
 * Handles the locate-server request. It looks up the server named in the request with
 * ServerLocator, using the first loaded database proxy, and answers with either a not-located
 * element or a located-name element holding the found server's name.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestLocateServer implements InterfaceRequestXml
  {

    public static final String REQUEST_TYPE = "locate-server";

    @Override
    // ---------------------------------------------------------
    public void doWork(Element request, Element response) throws Throwable
      // ---------------------------------------------------------
      {
        // getChildText gives null when the server child is absent, and that case is rejected.
        String server = request.getChildText("server");
        if (server == null)
          {
            throw new InfraException(null, "server element missing");
          }
        // The requested server string is passed as both name arguments, followed by 0, the four
        // flags and DbProxy.loadFirst().
        ServerLocator locator = new ServerLocator(server, server, 0, true, false, true, true, DbProxy.loadFirst());
        DbServer dbServer = locator.locate();
        // A null from locate means no server was found. It is reported in the response rather than
        // thrown.
        if (dbServer == null)
          {
            response.addContent(new Element("not-located"));
          }
        else
          {
            response.addContent(new Element("located-name").setText(dbServer.getName()));
          }
      }

    // ---------------------------------------------------------
    public InputStream getReturnedStream() throws Throwable
      // ---------------------------------------------------------
      {
        return null;
      }
  }

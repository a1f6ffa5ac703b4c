package com.sydalia.infra.communication.core.server;

import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.ListenerPortsData;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Url parameters. this class extracts the product code from the location in the
 * first line of the http header, and decides whether the request should be relayed.
 */
public class UrlParms {
  // product code. can be null if you want to access infra directly
  private String productCode;

  private boolean isHttpRelay = false;

  // The original http header, kept without any changes for relaying.
  private String newHttpHeader;

  /**
   * Url parameters. extracts the product code from the location in the
   * first line of the http header.
   *
   * @param httpHeader http header, to extract parameters from.
   * @throws CommunicationException when the location has no product code.
   */
  public UrlParms(String httpHeader) throws CommunicationException {
    // The header must contain CRLF. Without it, indexOf returns -1 and substring throws.
    String firstLine = httpHeader.substring(0, httpHeader.indexOf("\r\n"));

    String location = null;

    int httpPos = firstLine.indexOf("://");
    int startPos = 0;
    if (httpPos == -1) {
      startPos = firstLine.indexOf("/");
    }
    else {
      startPos = firstLine.indexOf("/", httpPos + 3);
    }

    // The query string is cut off: "GET /abc?x=1 HTTP/1.1" gives "/abc". The "?" is searched for
    // across the whole first line.
    int endPos = firstLine.indexOf("?");
    if (endPos == -1) {
      endPos = firstLine.indexOf(" ", startPos);
    }

    location = firstLine.substring(startPos, endPos);

    if (location.equals("/precise/server")) {
      productCode = null;
    }
    else if (location.startsWith("/precise/server")) {
      // The prefix and one separator character are skipped: "/precise/server/abc" gives "abc".
      productCode = location.substring("/precise/server".length() + 1);
    }
    else {
      // Only the first path segment is used: "/abc/def" gives "abc".
      int productEnd = location.indexOf("/", 1);
      if (productEnd == -1) {
        productEnd = location.length();
      }

      productCode = location.substring(1, productEnd);
      int port = 0;
      try {
        // The port is used only in the message below. A lookup failure leaves it at 0.
        port = new ListenerPortsData().getProductPort("IN");
      }
      catch (PssInternalException e) {
        // Do nothing.
      }

      if (productCode.trim().length() == 0) {
        throw new CommunicationException("The port you have specified in the IE is the infra listener port (" +
                port + "). You should specify the tomcat GUI port instead.");
      }

      // Relayed requests keep the whole header unchanged.
      isHttpRelay = true;
      newHttpHeader = httpHeader;
    }
  }

  public boolean isRelay() {
    return isHttpRelay;
  }

  public String getRelayHeader() {
    return newHttpHeader;
  }

  public String getProductCode() {
    return productCode;
  }
}

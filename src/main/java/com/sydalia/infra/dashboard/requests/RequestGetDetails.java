/*
 * Handles a streaming request by reading the request's "category" child text and letting the
 * dashboard picked for this request write its entity listing straight to the output stream; no
 * separate result stream is returned.
 */
package com.sydalia.infra.dashboard.requests;

import com.sydalia.infra.dashboard.core.DashboardFactory;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestGetDetails implements InterfaceRequestStreaming {

  public static final String REQUEST_TYPE = "dashboard-get-details";

  @Override
  public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
    String category = request.getChildText("category");
    DashboardFactory.getDashboard(request, false).listEntities(request, category, output);
  }

  @Override
  public InputStream getReturnedStream() throws Throwable {
    return null;
  }

}

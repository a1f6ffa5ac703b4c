package com.sydalia.infra.dashboard.requests;

import com.sydalia.infra.dashboard.core.DashboardFactory;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * Recalculates the session's dashboard from the request's flags and proxy, then writes its
 * categories; the details request reads the dashboard built here.
 */
public class RequestGetCategories implements InterfaceRequestStreaming {

  public static final String REQUEST_TYPE = "dashboard-get-categories";

  @Override
  public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
    DashboardFactory.getDashboard(request, true).listCategories(request, output);
  }

  @Override
  public InputStream getReturnedStream() throws Throwable {
    return null;
  }

}

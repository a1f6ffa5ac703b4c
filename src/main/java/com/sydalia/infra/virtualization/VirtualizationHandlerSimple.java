/*
 * Registers four request type names, each bound to one request class, in the Handler base class's
 * table for the service identified by in-virtualization-simple.
 */
package com.sydalia.infra.virtualization;

import com.sydalia.infra.virtualization.requests.RequestDeleteVmServer;
import com.sydalia.infra.virtualization.requests.RequestLocateServer;
import com.sydalia.infra.virtualization.requests.RequestVmReport;
import com.sydalia.infra.virtualization.requests.RequestVmReportAdd;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

// ---------------------------------------------------------------------------
public class VirtualizationHandlerSimple extends Handler
{
  public static final String SERVICE_ID = "in-virtualization-simple";

  public VirtualizationHandlerSimple() throws PssInternalException
  {
    super();
  }

  // ---------------------------------------------------------------------------
  protected void fillRequestsTable() throws PssInternalException
  {
    // Each name string is the key its class is registered under, so renaming a string changes the
    // key for that class.
    addRequestType("locate-server", RequestLocateServer.class);
    addRequestType("vm-report", RequestVmReport.class);
    addRequestType("vm-report-add", RequestVmReportAdd.class);
    addRequestType("delete-server", RequestDeleteVmServer.class);
  }

}

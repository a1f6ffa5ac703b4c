/*
 * Runs the same vm-report reconciliation under the vm-report-add request type, but with no removal
 * tasks. Recorded servers absent from the report stay, and the changed flag reflects additions
 * only.
 */
package com.sydalia.infra.virtualization.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.virtualization.core.InformDelayedServers;
import com.sydalia.shared.util.taskpools.RunnableListRunAndCheck;

import java.util.ArrayList;

public class RequestVmReportAdd extends RequestVmReport
{
  public static final String REQUEST_TYPE_ADD = "vm-report-add";

  @Override
  protected void addVMRemoveTasks(ArrayList<String> installedServersList, ArrayList<String> newServersList,
      InformDelayedServers vmInformServers, RunnableListRunAndCheck pool, DbProxy dbProxy, int proxyInstanceId)
  {
  }

  @Override
  protected String getRequestType()
  {
    return REQUEST_TYPE_ADD;
  }
}

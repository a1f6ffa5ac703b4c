package com.sydalia.infra.sdk;

import com.sydalia.infra.sdk.requests.technology.RequestSdkPlugInProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

/**
 * The in-sdk progress service of the main server: the SDK plug-in process of an apptier.
 */
public class SdkHandler extends ProgressHandler
{
  public static final String SERVICE_ID = "in-sdk";


  public SdkHandler() throws PssInternalException
  {
    super();
  }


  protected void fillRequestsTable() throws PssInternalException
  {
    addRequestType(RequestSdkPlugInProcess.REQUEST_TYPE, RequestSdkPlugInProcess.class);
  }
}

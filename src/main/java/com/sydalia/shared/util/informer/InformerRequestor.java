/*
 * Collects informer requests and sends them together through a Requestor created with
 * "in-informer" and "/main". addRequest serializes the parameters at once, so validation errors
 * are thrown before anything is queued. send wraps any failure in InfraException.
 */
package com.sydalia.shared.util.informer;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;

public class InformerRequestor
{
  private Requestor requestor = new Requestor("in-informer", "/main");
  public void addRequest(InformerParameters parameters) throws PssInternalException
  {
    Element request = parameters.toXml();
    requestor.addRequest("in-informer", request);
  }
  
  public void send() throws PssInternalException
  {     
    try
    {
      requestor.sendRequests();
    } catch (Exception e)
    {
      throw new InfraException(e,"Failed to send informed request to i3 FocalPoint.");
    }  
  }

}

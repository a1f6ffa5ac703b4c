package com.sydalia.infra.main.requests;

import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Verifies that the main can be reached. If something goes wrong it throws
 * an exception to the caller.
 *
 *
 */
public class RequestCheckConnectionToMain implements InterfaceRequestXml {

  public static final String REQUEST_TYPE = "check-connection-to-main";

  @Override
  public void doWork(Element request, Element response) throws Throwable {
    // Nothing is added to the response. Success means the verifier threw nothing back to the
    // caller.
    new Verifier().verifyAgentUp("/main");
  }

  @Override
  public InputStream getReturnedStream() throws Throwable {
    return null;
  }

}

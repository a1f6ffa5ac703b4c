/*
 * The contract for one harvester request. It can run in-process or be described as XML for a
 * remote server. It also says whether the server returns a data stream for it, gives an id and
 * reports whether it succeeded.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

abstract public class Request
{
  public Request()
  {};

  abstract public void localPerform() throws PssInternalException;

  abstract public Element toXml() throws PssInternalException;

  abstract public boolean returnStream();

  abstract public String getId();

  abstract public boolean doneOK();
}

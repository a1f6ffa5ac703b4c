/*
 * Tree nodes add environment links, proxy name and technology code to their parameter set, and
 * each of these accessors may throw PssInternalException.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.shared.exception.PssInternalException;

public interface InterfaceTreeObject extends InterfaceObjectWithParameters
{
  public EnvironmentsLinks getEnvironmentLinks() throws PssInternalException;

  public String getProxyName() throws PssInternalException;

  public String getTechnologyCode() throws PssInternalException;
}

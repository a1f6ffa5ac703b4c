/*
 * Declares how an object builds its Parameters from a caller-supplied configuration object.
 */
package com.sydalia.infra.parameters.list;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

public interface InterfaceObjectWithParameters
{   public Parameters getParameters(Object configuration) throws PssInternalException;   
}

/*
 * Defines the two service authentication modes, "localsystem" and "user", as I3Enum constants
 * registered under this class, with lookup from parameter text and a list of the accepted codes.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.enums.base.I3Enum;

import java.util.Collection;

public class ServiceAuthenticationMode extends I3Enum
{
  // static enum defs
  public static final ServiceAuthenticationMode LOCAL_SYSTEM          = new ServiceAuthenticationMode("localsystem");
  public static final ServiceAuthenticationMode USER                  = new ServiceAuthenticationMode("user");

  private ServiceAuthenticationMode(String value)
  {
    super(ServiceAuthenticationMode.class, value);
  }

  /**
   * Looks the text up among the values registered for this class, so "user" returns USER; the
   * generic I3Enum result is cast to this type.
   */
  public static ServiceAuthenticationMode getEnumByName(String value) throws PssInternalException
  {
    return (ServiceAuthenticationMode)I3Enum.getEnumByValue(ServiceAuthenticationMode.class, value);
  }
  
  public static Collection<String> getValidCodes()
  {
    return getValidCodes(ServiceAuthenticationMode.class);
  }
}

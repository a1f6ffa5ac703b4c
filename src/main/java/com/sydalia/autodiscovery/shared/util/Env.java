/*
 * Answers questions about the local machine from static state: OS type and name, host name, and a
 * test mode flag. OS name, OS type and host name are computed on first request and cached in
 * static fields, while test mode is read once from the testMode system property when the class
 * loads.
 */
package com.sydalia.autodiscovery.shared.util;

import com.sydalia.shared.util.os.LocalOsDetailsPlain;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Env
{

  public static final int OS_TYPE_UNIX = 1;
  public static final int OS_TYPE_WINDOWS = 2;
  private static final String TEST_MODE ="testMode";

  /**
   * -1 means not yet computed; getLocalOsType replaces it on the first call.
   */
  private static int m_osType = -1;
  private static String m_osName = null;
  private static String m_localHostName = null;
  
  private static boolean  m_testMode = false;
  
  static {
  	// check running mode: normal or test
  	String testMode = System.getProperty(TEST_MODE);
  	// Test mode is enabled only by the value "true" in any letter case; any other value or an
  	// absent property leaves it off.
  	if (testMode != null && testMode.equalsIgnoreCase("true") ) {
  		m_testMode = true;
  		ADLogger.sharedlogger.finer("in tests mode. testMode property was " + testMode, new Object[0]);
  	}  	
  	
  }

  /**
   * @return Operating System type. Windows or Unix.
   */
  public static int getLocalOsType()
  {
    if (m_osType < 0)
    {
      String osName = getLocalOsName();
      // The match is a case-sensitive substring test; any name without "win" or "nt" is classed as
      // Unix.
      if (osName.indexOf("win") > -1 || osName.indexOf("nt") > -1 )
      {
        m_osType = OS_TYPE_WINDOWS;
      }
      else
      {
        m_osType = OS_TYPE_UNIX;
      }
    }
    return m_osType;
  }

  public static boolean isLocalOSWindows()
  {
    int osType = getLocalOsType();
    if (osType == OS_TYPE_WINDOWS)
    {
      return true;
    }
    return false;
  }

  public static boolean isLocalOSUNIX()
  {
    int osType = getLocalOsType();
    if (osType == OS_TYPE_UNIX)
    {
      return true;
    }
    return false;
  }

  public static String getLocalOsName()
  {
    if (m_osName == null)
    {
      m_osName = LocalOsDetailsPlain.getOsName();
    }
    return m_osName;
  }

  public static String getLocalHostName()
  {
  	// A failed lookup caches "localhost", so later calls return it without trying the lookup
  	// again.
  	if (m_localHostName == null)
  	{
  		try {
	        InetAddress addr = InetAddress.getLocalHost();
	        m_localHostName = addr.getHostName();
      	}
      	catch (UnknownHostException e) {
      		ADLogger.sharedlogger.finer("Could not determine local Hostname. Setting default value localhost. StackTrace:" + e );
	        m_localHostName = "localhost";
      	}
  	}
  	
  	return m_localHostName;
  }

  public static boolean isI3Embedded()
  {
  	return I3Util.isI3Embedded();
  }

  public static boolean isTestMode() 
  {
  	return m_testMode;
  }
  
  /**
   * The flavour is derived from the cached OS name rather than queried again.
   */
  public static OSPlatform.OSFlavor getLocalUnixSpecificType() {
  	String osName = Env.getLocalOsName();
	return OSPlatform.translateOSNameToFlavor(osName);
  }
  
}

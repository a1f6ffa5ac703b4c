/*
 * Holds the relay wire-protocol markers and the ping delay. The ping delay is read from the
 * registry on first use and cached for later calls.
 */
package com.sydalia.infra.communication.relay;

import com.sydalia.shared.registry.QuickRegistry;

public class RelayParameters
{
    public static final String CRLF = "\r\n";

    public static final String DOUBLE_CRLF = "\r\n\r\n";
		
    public static final String HTTP_SIGN = "GET / HTTP/1.1\r\n";
      
    public static final String CONTROL_SIGN = "CONTROL";
    
    public static final String REQUEST_SIGN = "REQUEST";

    public static final String PING = "PING";

		private static final String LISTENER_REGISTRY_PATH = "/registry/products/infrastructure/communication/settings/";
		
		private static Integer myPingDelay = null;

		/**
		 * Reads relay-ping-delay-seconds on the first call only and keeps the parsed value. If the
		 * registry lookup throws, "120" is used.
		 */
		public static int pingDelay()
		{
			if (myPingDelay == null)
			{
				String delay = getFromRegistry("relay-ping-delay-seconds","120");			
				myPingDelay = new Integer(delay);
			}
			return myPingDelay.intValue();
		}				

    /**
     * Builds the key by appending name to the settings path. Any lookup exception is logged as a
     * warning and defaultVal is returned instead.
     */
    private static String getFromRegistry(String name,String defaultVal)
    {
    	try
    	{
        return QuickRegistry.getValue(LISTENER_REGISTRY_PATH + name);
      }
      catch (Exception e)
      {
        String error = "cannot get " + name + " from registry, default applied (" + defaultVal + ")";
        RelayLogger.warning(1000052,new Object[] {error},e);
        return defaultVal;
      }
		}
    
}

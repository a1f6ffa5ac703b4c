/*
 * Provides static logging calls for the relay classes, all sharing one Logger that is created on
 * first use. Each public method calls init() before forwarding to the logger method of the same
 * name, and the numeric resource id is passed on as its decimal string, so 1000050 becomes
 * "1000050".
 */
package com.sydalia.infra.communication.relay;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class RelayLogger
{
    private static Logger logger = null;
    
    private static synchronized void initLogger()
    {   
        logger = LogService.loadLoggerLocal("com.sydalia.shared.communication.relay",null,"IN","INBA",null,null,false,null);
		}
		
    /**
     * Creation is delayed until the first log call, and once the field is set every later call
     * reuses the same logger.
     */
    private static void init()
    {
    	if (logger == null)
    		initLogger();				    	
    }

		public static void severe(int resourceId,Object[] parms,Throwable e)
		{
			init();
			logger.severe(new Integer(resourceId).toString(),null,parms,e);
		}			
					
		public static void warning(int resourceId,Object[] parms,Throwable e)
		{
			init();
			logger.warning(new Integer(resourceId).toString(),null,parms,e);
		}

		public static void info(int resourceId,Object[] parms)
		{
			init();
			logger.info(new Integer(resourceId).toString(),null,parms);
		}

		public static void config(int resourceId,Object[] parms)
		{
			init();
			logger.config(new Integer(resourceId).toString(),null,parms);
		}

		public static void fine(String msg)
		{
			init();
			logger.fine(msg);
		}

		public static void fine(String msg,Throwable e)
		{
			init();
			logger.fine(msg,e);
		}

}

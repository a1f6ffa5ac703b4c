package com.sydalia.shared.util.requests;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * Logger for handling RequestXML
 */
public class RequestsLogger
{
    private static Logger log=null;
    
    /**
     * Get or create the logger
     * @return the logger
     */
    public static Logger getLogger()
    {
        // Created on the first call and the same logger returned afterwards.
        if (log==null)
            log=LogService.loadLogger("com.sydalia.shared.util.requests",null,"IN","FP",null,null,false,null);
        return(log);
    }
}

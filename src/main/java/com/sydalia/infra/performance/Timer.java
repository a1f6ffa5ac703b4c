/*
 * Measures wall-clock milliseconds from construction and logs them with a context label, but only
 * when the performance logger has FINEST enabled.
 */
package com.sydalia.infra.performance;

import com.sydalia.shared.logger.Level;

public class Timer
{  private long 	  		  	  m_start;
   private String 	  		  	  m_context = "";
   
   public Timer() 
   {   m_start = System.currentTimeMillis();
   }
   
   public Timer(String context) 
   {   m_start = System.currentTimeMillis();
   	   m_context = context;
   }
   
   /**
    * Always measures from construction to now, so repeated calls return growing values; no method
    * resets the start.
    */
   public long 	getTime()
   {   long end = System.currentTimeMillis();
	   return end -m_start;
   }  
   
   public void logTime()
   {	  	  	 
	   if(PerformanceLogger.getLogger().isLoggerLevelEnabled(Level.FINEST) == true)
	   		PerformanceLogger.getLogger().finest("-1", "Overall time for operation, "+m_context+", "+getTime(), new Object[0]);
   }
}

package com.sydalia.infra.cli;

import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * logger helper for cli
 * 
 *
 */
public class CliLogger
{
   /** the alias of the logger, used for log naming */
   public static String ALIAS = "infra.cli"; //$NON-NLS-1$

   /** the logger */
   private static volatile Logger m_logger = null;

   private static ThreadLocal<StringBuilder> m_messagesToStdout = new ThreadLocal<StringBuilder>()
         {
      @Override
      protected synchronized StringBuilder initialValue()
      {
         return new StringBuilder();
      }
   };

   /**
    * method for lazy loading of the L server logger
    * 
    * 
    */
   private static synchronized void getLoggerSynced()
   {
      if (m_logger == null)
      {
         m_logger = LogService.loadLogger("com.sydalia.infra.cli", null, "IN", "INBA", null, null, false, ALIAS); //$NON-NLS-1$ //$NON-NLS-2$
      }
   }

   /**
    * method for lazy loading of the server logger
    * @return the logger
    */
   public static Logger getLogger()
   {
      if (m_logger == null)
      {
         getLoggerSynced();
      }
      return m_logger;
   }


   public static void infoToScreen(String msg)
   {
      messageToScreen("Informative message: " + msg); //$NON-NLS-1$
   }

   public static void infoActionItemsWereIssued()
   {
      infoToScreen("Action items were issued."); //$NON-NLS-1$
   }

   public static void warnToScreen(String msg)
   {
      messageToScreen("Warning: " + msg); //$NON-NLS-1$ 
   }

   public static String getStdout()
   {
      String result = m_messagesToStdout.get().toString();
      m_messagesToStdout.set(new StringBuilder());
      return result;
   }
   
   private static void messageToScreen(String msg)
   {
      // inside the focal point the messages are collected per thread instead of printed
      if (CommunicationForI3FP.inI3FP)
      {
         m_messagesToStdout.get().append(msg + "\n");
      }
      else
      {
         System.out.println(msg);
      }
   }
   
   public static void warnToScreenAndContiue(String msg) 
   {
      warnToScreen(msg + " The error will be ignored. " //$NON-NLS-1$ 
            + "Check logs for more details. " //$NON-NLS-1$ 
            + "Fix the problem and retry the operation if required."); //$NON-NLS-1$
   }
}

/*
 * Starts the Java listener process. In relay mode only the remote relay is started. Otherwise the
 * product's listeners and the thin-client side start. In both modes a shutdown hook, the sentry
 * indication, the scheduler and the time-leap thread follow, and the JVM is announced up last. Any
 * failure during startup is logged and ends the process.
 */
package com.sydalia.infra.ba;

import com.sydalia.infra.communication.relay.remote.RemoteMain;
import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.thin.core.ThinKeysCreator;
import com.sydalia.infra.thin.core.server.ThinServerListener;
import com.sydalia.infra.thin.core.server.tasks.ThinConsumerThread;
import com.sydalia.infra.time.core.CheckTimeLeap;
import com.sydalia.shared.communication.PreciseServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogContext;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.logger.ProductJavaLog;
import com.sydalia.shared.util.JVMUtil;
import com.sydalia.shared.util.scheduler.SchedulerManager;
import com.sydalia.shared.util.sentry.SentryIndication;

import java.io.File;

public class ListenerJavaMain
{
   public static final String MY_AGENT_NAME = "i3 Listener Java";
   
   public ListenerJavaMain()
   {
      super();
   }
   
   public static void main(String[] args)
   {
      new ListenerJavaMain().invoke();
   }

   private void invoke()
   {
      LogContext.bindDefaultLogContext("infra.listener.java", "IN", "INBA", null, null);
      Logger logger = LogService.loadLogger(this.getClass().getName(), null, "IN", "INBA", null, null, false, null);
      try
      {
         doWork();
      }
      catch (Throwable e)
      {
         logger.log(Level.SEVERE, "1000070", e);
         // System.exit ends the process even if threads started before the failure are still
         // running.
         System.exit(-1);
      }
   }

   private void doWork() throws PssInternalException
   {
      // Set before any component starts.
      ProductJavaLog.setOutLogPath("logs/infra.listener.java.out");

      // The relay indication file alone decides the mode. A relay runs neither PreciseServer nor
      // the thin side.
      if (isRelay())
      {
         new RemoteMain().start();
      }
      else
      {
         new PreciseServer(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()).startListeners();
         startThin();
      }

      // backs up the data queues and announces the JVM down on exit
      Runtime.getRuntime().addShutdownHook(new Thread(ListenerJavaShut::shut));

      SentryIndication sentry = new SentryIndication("infra", "IN", "INBA");
      sentry.useStuckRecovery("psin_listener_java");
      sentry.stopOnFault(false);
      sentry.sendSentryIndication(true);
      // The sentry is configured before create().
      sentry.create();
      
      SchedulerManager.startScheduler(RegisteredProductInfrastructure.INSTALLATION_BA.getCode());

      CheckTimeLeap.startThread();
      
      I3FocalPointMain.handleBrokenIndication("INBA");
      
      // Reached only when every earlier step succeeded, so the JVM is never announced up after a
      // failed start.
      JVMUtil.announceJVMUp(MY_AGENT_NAME);
   }
   
   /**
    * the thin clients' side: the SSL listener, after its keys, where this server's row has SSL on, and the consumers
    */
   void startThin() throws PssInternalException
   {
      if (ThinServerListener.isRequired())
      {
         new ThinKeysCreator().createServerIfRequired();
         ThinServerListener.start();
      }
      // The consumers are checked for even when no SSL listener is needed.
      ThinConsumerThread.startIfRequired();
   }

   /**
    * check if we are in relay mode, indicated by the relay indication file
    * @return yes or no
    */
   private boolean isRelay()
   {
      // The path is relative, so the answer depends on the process's working directory.
      return new File("./infra/listener/etc/relay_indication").exists(); 
   }
}

/*
 * Announces the JVM as down under ListenerJavaMain's agent name, then backs up all data queues.
 */
package com.sydalia.infra.ba;

import com.sydalia.infra.sts.core.collector.DataQueueFactory;
import com.sydalia.shared.util.JVMUtil;

public class ListenerJavaShut
{
   public ListenerJavaShut()
   {
      super();
   }
   
   public static void shut()
   {
      JVMUtil.announceJVMDown(ListenerJavaMain.MY_AGENT_NAME);
      DataQueueFactory.backupAllQueues();
   }
}

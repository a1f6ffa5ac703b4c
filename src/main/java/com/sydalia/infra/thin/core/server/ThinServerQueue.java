/*
 * Holds incoming ThinPackage objects in a bounded FIFO list shared through one instance, which
 * initOnlyOnce must create before getInstance returns anything but null. Producers call add, which
 * drops packages once the configured maximum is reached and wakes threads blocked in waitForAdd. A
 * consumer calls get with the keys it has finished; get frees those keys and returns the oldest
 * package whose key is not held, so packages sharing a key are handed out one at a time unless a
 * hold outlives the timeslice.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.client.ThinPackage;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class ThinServerQueue
{
   private static volatile ThinServerQueue m_instance;

   private LinkedList<ThinPackage> m_queue;
   /**
    * Maps a package key to the time in milliseconds get last handed it out; a key present here
    * counts as still being processed.
    */
   private HashMap<String, Long> m_activeInstances;
   /**
    * Separate lock used only for wait/notify, so waitForAdd does not hold the queue's own lock and
    * block add or get.
    */
   private Object m_monitor;
   private int m_maxQueueSize;

   private ThinServerQueue() throws PssInternalException
   {
      m_monitor = new Object();
      m_queue = new LinkedList<ThinPackage>();
      m_activeInstances = new HashMap<String, Long>();
      m_maxQueueSize = ThinRegistrySettings.getInstance().getSettingInt("max-data-queue-elements");
   }

   public static void initOnlyOnce() throws PssInternalException
   {
      m_instance = new ThinServerQueue();
   }

   public static ThinServerQueue getInstance()
   {
      return m_instance;
   }

   public synchronized void add(ThinPackage myPackage)
   {
      addPackageToQueue(myPackage);

      synchronized (m_monitor)
      {
         m_monitor.notifyAll();
      }
   }

   public synchronized void clear()
   {
      m_queue.clear();
   }

   private void addPackageToQueue(ThinPackage myPackage)
   {
      if (m_queue.size() < m_maxQueueSize)
      {
         m_queue.add(myPackage);
      }
      else
      {
         ThinServerLogger.getLogger().warning(
            "1000023",
            "Skiping add package",
            new Object[] { m_queue.size(), m_maxQueueSize });
      }
   }

   /**
    * Handled keys are released first, so a package whose key just finished can be returned by this
    * same call. Returns null when the queue is empty or every queued key is held.
    */
   public synchronized ThinPackage get(LinkedList<String> handledKeys) throws PssInternalException
   {
      if (handledKeys != null)
      {
         for (String instance : handledKeys)
         {
            m_activeInstances.remove(instance);
         }
      }
      Iterator<ThinPackage> packages = m_queue.iterator();
      while (packages.hasNext())
      {
         ThinPackage myPackage = packages.next();
         if (isGetOk(myPackage))
         {
            packages.remove();
            return myPackage;
         }
      }
      return null;
   }

   private boolean isGetOk(ThinPackage myPackage) throws PssInternalException
   {
      String key = myPackage.getKey();
      Long lastTime = m_activeInstances.get(key);
      if (lastTime == null)
      {
         ThinServerLogger.getLogger().finer("get ok, not last time exists");
         m_activeInstances.put(key, System.currentTimeMillis());
         return true;
      }
      // Example: with a timeslice of 60000 and a key taken 70000 ms ago, diff 70000 > 60000, so
      // the old hold counts as expired and the key is stamped again.
      long diff = System.currentTimeMillis() - lastTime;
      if (diff > StsRegistrySettings.getInstance().getTimesliceSize())
      {
         ThinServerLogger.getLogger().finer("get ok, due to timeout");
         m_activeInstances.put(key, System.currentTimeMillis());
         ThinServerLogger.getLogger().warning("1000041", "consume timeout", new Object[] { myPackage.getInstanceId() });
         return true;
      }
      return false;
   }

   /**
    * Returns on a notify from add or when the timeout ends; interruption is swallowed and a
    * timeout of 0 waits without limit, so callers must check the queue again.
    */
   public void waitForAdd(long timeoutMilliseconds)
   {
      synchronized (m_monitor)
      {
         try
         {
            m_monitor.wait(timeoutMilliseconds);
         }
         catch (Exception e)
         {
            ;
         }
      }
   }

   public synchronized int getSize()
   {
      return m_queue.size();
   }

   public synchronized String toString()
   {
      EnhancedList<ThinPackage> list = new EnhancedList<ThinPackage>(m_queue);
      return "Queue size " + getSize() + "\n\n" + list.toNiceString("\n\n");
   }
}

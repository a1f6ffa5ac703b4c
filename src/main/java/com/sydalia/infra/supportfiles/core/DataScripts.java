/*
 * Keeps DataScript objects keyed by script name and runs them all in parallel on a task pool.
 * append builds scripts from the "script" children under the configuration mode's element, passing
 * the real mode on to each script's input. invoke starts a pool sized from the registry, queues
 * one DataScriptThread per script, waits until the pool reports no unfinished threads, and stops
 * the pool.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

/**
 * <p>
 * hold multiple scripts
 * </p>
 */
public class DataScripts
{
   // members ////////////////////////////////////////////////////////////////////////////////////
   private Hashtable<String,DataScript> m_scripts = new Hashtable<String,DataScript>();

   // public methods /////////////////////////////////////////////////////////////////////////////

   //------------------------------------------------------------------------------
   public void append( Element p_settings , Mode p_configurationMode, Mode p_realMode, Server p_server, String p_instanceName )
      throws PssInternalException
   {
      if ( p_settings == null )
      {
         return;
      }

      // The configuration mode selects the settings section, while the real mode is what each
      // script receives on its input.
      Element list = p_settings.getChild( p_configurationMode.toString() );
      if ( list == null )
      {
         return;
      }

      Iterator iter = list.getChildren("script").iterator();
      while ( iter.hasNext() )
      {
         Element currentSet = (Element)iter.next();
         DataScript script = new DataScript( currentSet, p_server, p_instanceName, p_realMode );
         // Keyed by script name, so a repeated name replaces the earlier script.
         m_scripts.put( script.getId(), script );
      }
   }

   //------------------------------------------------------------------------------
   public void append( DataScripts p_scripts )
   {
      SupportUtil.addHashtable( m_scripts, p_scripts.m_scripts );
   }

   //------------------------------------------------------------------------------
   public void invoke( String p_outputFolder, ServerHandler p_handler )
   throws PssInternalException
   {
      HashSet<DataScriptThread> threads = new HashSet<DataScriptThread>();
      // createTaskPool returns an already started pool; the finally block stops it even when
      // runScripts throws.
      TaskPool pool = createTaskPool();
      try
      {
         //
         // Run the scripts
         //
         runScripts( threads, pool, p_outputFolder );
      }
      finally
      {
         // stop the scripts pool
         pool.stop( 0L );
      }
   }

   //------------------------------------------------------------------------------
   private void runScripts( HashSet<DataScriptThread> p_threads, TaskPool p_scriptsPool,  String p_outputFolder )
   throws PssInternalException
   {
      // Run each script using the scripts thread pool
      for ( DataScript script : m_scripts.values() )
      {
         DataScriptThread thread = new DataScriptThread( script, p_outputFolder );
         p_threads.add( thread );
         // Each script becomes its own task, all writing into the same output folder.
         p_scriptsPool.addTask( thread );
      }

      // Wait for all the threads to finish
      waitForScripts( p_scriptsPool );
   }

   //------------------------------------------------------------------------------
   public TaskPool createTaskPool() throws PssInternalException
   {
      // The thread count comes from the registry, and the pool is started before it is returned,
      // so the caller must stop it.
      int size = QuickRegistry.getValueInt("/registry/products/infrastructure/support/settings/scripts-threads-pool-size");
      TaskPoolSettings settings = new TaskPoolSettings("scripts-support", 0, size, 0);
      TaskPool pool = new TaskPool(settings);
      pool.start();
      return pool;
   }

   //------------------------------------------------------------------------------
   private void waitForScripts( TaskPool p_scriptsPool )
   {
      // Waits on the pool's monitor and checks the unfinished count again after each wake-up; an
      // interrupt is ignored and the loop waits again, so this returns only once the count is
      // zero.
      while ( p_scriptsPool.getNumberunFinishedThreads() > 0 )
      {
         synchronized( p_scriptsPool )
         {
            try
            {
               p_scriptsPool.wait();
            }
            catch (InterruptedException e) {}
         }
      }
   }
}

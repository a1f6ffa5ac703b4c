/*
 * Runs one command over a list of agents. The command comes either from the constructor or from
 * the request's command child. AgentsGroups splits the agents into groups that are handled one
 * after another. Before each group, NonInfraAgentsServersDown checks server status. Each item in
 * the group becomes an AgentController task on a TaskPool sized from the registry. The calling
 * thread then waits on a shared notification object, up to a registry timeout per wait, and polls
 * the controllers until all are finished. On each finish it collects the controller's response and
 * advances progress. The pool is stopped in a finally block when handleAgents ends.
 */
package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * controls (start/stop) a list of agents, running the agents of each group
 * in parallel on a pool of threads
 */
public class AgentsController
{
   /**
    * Registry folder; pool size and wait timeout are read from keys appended to it.
    */
   public static final String REGISTRY_PATH =
      "/registry/products/infrastructure/agents/settings/";
   public static final String COMMAND = "command";
      
   private LinkedList<AgentWithStatus> m_agents = new LinkedList<AgentWithStatus>();
   private String m_command;
   
   // gui api to update progress status
   private GuiApiProgress m_guiApi;

   // request xml send to me
   private Element m_request;
   
   // response xml in which i collect the agents status
   // optional
   private Element m_response;
   
   private Progress m_progress;

   private LinkedList<AgentController> m_controllers;
   private TaskPool m_taskPool;
   /**
    * Lock passed to each controller. A wait on it ends when it is notified or when
    * m_notificationTimeout elapses.
    */
   private Object m_notification = new Object();
   private long m_notificationTimeout;
   private boolean m_useController;
   
   public AgentsController(
      Element request,
      Element response,
      LinkedList<AgentWithStatus> agents,
      GuiApiProgress guiApi,
      boolean useControlller
      ) throws PssInternalException 
   {
      init(request, response, agents, guiApi, null, useControlller);
   }
   
   public AgentsController(
      LinkedList<AgentWithStatus> agents,
      String command,
      boolean useController
      ) throws PssInternalException 
   {
      init(null, null, agents, null, command, useController);
   }

   private void init(
      Element request,
      Element response,
      LinkedList<AgentWithStatus> agents,
      GuiApiProgress guiApi,
      String command,
      boolean useController
   ) throws PssInternalException 
   {
      m_useController = useController;
      m_agents = agents;
      m_guiApi = guiApi;
      m_request = request;
      m_response = response;
      
      // An explicit command wins. The request-based constructor passes no command, so its request
      // must not be null.
      if (command != null) {
         m_command = command;
      } else {
         m_command = request.getChildText(COMMAND);
      }
      
      // An empty agent list is rejected before any thread pool is created.
      if (agents.size() <= 0)
      {
         throw new InfraException(null,"must provide at least one agent to control");
      }
      
      if (m_command == null)
      {
         throw new InfraException(null,"missing command element ("+COMMAND+")");
      }

      initTaskPool();
   }

   public static TaskPool createTaskPool(String name) throws PssInternalException
   {
      // The pool's thread count comes from the registry key named by the argument.
      int size = QuickRegistry.getValueInt(REGISTRY_PATH + name);
      
      TaskPoolSettings settings =  new TaskPoolSettings("agents",0,size,0);
      
      TaskPool pool = new TaskPool(settings);
      
      pool.start();
      
      return pool;
   }
   
   private void initTaskPool() throws PssInternalException 
   {  
      m_taskPool = createTaskPool("online-threads-pool-size");
      String timeout = 
         QuickRegistry.getValue(REGISTRY_PATH+"threads-wait-timeout-milliseconds");
      // The timeout registry value must parse as a long, or NumberFormatException is thrown.
      m_notificationTimeout = Long.parseLong(timeout);
   }
      
   public void handleAgents() throws PssInternalException 
   {
      try {
         handleAgentsWorker();
      }
      finally {
         // The pool is stopped even when handling fails, so its threads do not outlive the call.
         m_taskPool.stop(0L);
      }
   }
   
   private void handleAgentsWorker() throws PssInternalException 
   {
      AgentsLogger.getLogger().finer("starting to handle agents");
      // Progress total equals the number of agents, and each finished controller adds one.
      m_progress = new Progress(m_agents.size(),"agents handle");
      GuiApiProgress.updateProgress(m_guiApi,m_progress);

      NonInfraAgentsServersDown serversDown = 
         new NonInfraAgentsServersDown(m_agents,m_command);

      AgentsGroups groups = new AgentsGroups(
         m_agents,
         m_command,
         m_guiApi,
         m_useController);
      
      while(groups.hasMoreGroups()) 
      {
         LinkedList<AgentsGroupItem> group = groups.getNextGroup();
         
         serversDown.checkServersStatus(m_guiApi, group);
           
         handleGroup(group,serversDown);
      }

      m_progress.setCompleted();
      GuiApiProgress.updateProgress(m_guiApi,m_progress);
      AgentsLogger.getLogger().finer("handle agents done");
   }

   private void handleGroup(
      LinkedList<AgentsGroupItem> group,
      NonInfraAgentsServersDown serversDown
   ) throws PssInternalException 
   {
      startGroupThreads(group,serversDown);
      waitForGroupThreads();
   }

   private void startGroupThreads(
      LinkedList<AgentsGroupItem> group,
      NonInfraAgentsServersDown serversDown
   ) throws PssInternalException 
   {
      // A fresh list is made per group, so waitForGroupThreads tracks only the current group's
      // controllers.
      m_controllers = new LinkedList<AgentController>();
      
      for(AgentsGroupItem item:group) 
      {
         AgentController controller = new AgentController(
            item.getAgent(),
            item.getRequest(),
            m_notification,
            m_request,
            serversDown
            );
         
         m_controllers.add(controller);
         m_taskPool.addTask(controller);
      }
   }
   
   private void waitForGroupThreads() throws PssInternalException
   {
      // Completion is re-checked after every wake. Because the wait is timed, a finished
      // controller is noticed within one timeout even without a notification.
      while(true) {
         checkThreadsStatus();
         
         if (m_controllers.size() == 0) { 
            // all done
            return;
         }
         
         synchronized(m_notification) {
            try {
               m_notification.wait(m_notificationTimeout);
            }
            catch(InterruptedException e) { }
         }
      }
   }
   
   private void checkThreadsStatus() throws PssInternalException
   {
      Iterator<AgentController> controllers = m_controllers.iterator();
      
      while(controllers.hasNext()) {
         AgentController controller = controllers.next();
         
         if (controller.isFinished()) {
            // The controller is removed through the iterator, which is the only way to remove
            // while iterating without ConcurrentModificationException.
            controllers.remove();
            handleFinishedController(controller);
         }
      }
   }
   
   private void handleFinishedController(AgentController controller) throws PssInternalException 
   {
      if (m_response != null) {
         controller.addResponse(m_response);
      }                        
      m_progress.addToCurrent(1,"agent handled");
      GuiApiProgress.updateProgress(m_guiApi,m_progress);
   }
   
}

/*
 * Holds a table of agents keyed by agent key, loaded from the infrastructure database, and offers
 * filtering, listing and start/stop over it. loadAll runs four queries in a fixed order. The agent
 * rows build the table and a map from instance id to per-instance agents. Environment, IVP and
 * per-server instance rows are then attached to agents already in the table, and rows whose agent
 * is absent are skipped. Filter methods return new Agents that hold the same agent objects, not
 * copies. The two control flags are per-instance state, and getStartedAgents copies them onto its
 * result.
 */
package com.sydalia.infra.agents.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.agents.core.agent.AgentPerInstance;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.agent.FactoryAgent;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.collection.EnhancedListIterator;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * list of agents
 */
public class Agents
{
   /**
    * Error number set on the exception that getAgent throws when a mandatory key is not in the
    * table.
    */
   public static final int ERROR_AGENT_NOT_FOUND = 11524;

   /**
    * Name of the request child whose children each carry one agent key as text, read by getByKeys.
    */
   private static final String AGENTS_KEYS = "agents-keys";
   /**
    * Query definitions file passed to every I3DbResultSetQuery this class runs.
    */
   public static final String QUERIES_FILE = "in_agents.xml";
   
   /**
    * Keyed by getKey(false), so adding a second agent with the same key replaces the first.
    * Hashtable iteration order is unspecified, which is why controlAndWaitForStatusGuiWrapper
    * sorts before acting.
    */
   private Hashtable<String,AgentWithStatus> m_agents = new Hashtable<String, AgentWithStatus>();
   private UiLanguage m_language;
   /**
    * When false, control and getStartedAgents skip agents whose product code is the infrastructure
    * product's code.
    */
   private boolean m_includeInfraAgent = false;
   /**
    * Copied onto each Agent wrapper before it is started, stopped or asked for status.
    */
   private boolean m_ignoreControlErrors = false;
   
   public Agents(UiLanguage language ) throws PssInternalException
   {
      m_language = language;
   }

   public Agents() throws PssInternalException
   {
      m_language = UiLanguage.DEFAULT;
   }

   /**
    * The given table is used as is, not copied, so later addAgent or removeAgents calls also
    * change the caller's table.
    */
   public Agents(Hashtable<String,AgentWithStatus> agents,UiLanguage language ) throws PssInternalException
   {
      m_language = language;
      m_agents = agents;
   }

   public void loadAll() throws PssInternalException
   {
      AgentsLogger.getLogger().finer("creating agents instance");

      // Shared by loadAgents, which passes it to FactoryAgent.produce for every agent row, and
      // loadEnvironments, which reads per-instance agent lists from it by instance id.
      // Environments are therefore loaded after agents.
      HashMap<Integer,LinkedList<AgentPerInstance>> instancesAgents = 
         new HashMap<Integer, LinkedList<AgentPerInstance>>();

      loadAgents(instancesAgents);
      // The steps after loadAgents look agents up in the table and skip unknown keys. They must
      // run after it, or their rows would all be dropped.
      loadEnvironments(instancesAgents);
      loadIvpData();
      loadPerServerAgentsInstances();

      AgentsLogger.getLogger().finer("agents instance created");
   }
   
   /**
    * Loads every agent and then keeps only those on the given server. The result has the default
    * language because filterByServer uses the no-argument constructor.
    */
   public static Agents loadByServer(DbServer dbServer) throws PssInternalException 
   {
      Agents agents = new Agents();
      agents.loadAll();
      return agents.filterByServer(dbServer.getId());
   }

   
   public void startAndWaitForStatusGuiWrapper(
      GuiApiProgress guiApi,
      long timeoutPerAgent
   ) throws PssInternalException {
      controlAndWaitForStatusGuiWrapper(guiApi, timeoutPerAgent, false);
   }

   public void stopAndWaitForStatusGuiWrapper(
      GuiApiProgress guiApi,
      long timeoutPerAgent
   ) throws PssInternalException {
      controlAndWaitForStatusGuiWrapper(guiApi, timeoutPerAgent, true);
   }

   /**
    * Agents are sorted by their natural order so the sequence does not depend on Hashtable order.
    * The iterator is built with !stop, so start and stop differ only in that flag. Each agent is
    * controlled and waited for in this thread before the next one is handled.
    */
   private void controlAndWaitForStatusGuiWrapper(
      GuiApiProgress guiApi,
      long timeoutPerAgent,
      boolean stop
      ) throws PssInternalException
   {
      AgentsLogger.getLogger().fine("stopping(" + stop + ") " + this);
      LinkedList<AgentWithStatus> sorted = getList();
      Collections.sort(sorted);
      
      EnhancedListIterator<AgentWithStatus> agents = new EnhancedListIterator<AgentWithStatus>(sorted, !stop);
      
      while(agents.hasNext()) {
         // The cast requires every table entry to be an AgentBase; a different AgentWithStatus
         // implementation would raise ClassCastException here.
         AgentBase agentBase = (AgentBase)agents.next();
         
         Agent agent = new Agent(agentBase);
         
         // Infrastructure agents are left untouched unless setIncludeInfraAgent(true) was called.
         if (!m_includeInfraAgent &&
             agentBase.getProductCode().equals( RegisteredProductInfrastructure.PRODUCT_CODE.getCode())) {
            continue;
         }

         agent.setIgnoreControlErrors(m_ignoreControlErrors);
         
         if (stop) {
            agent.stopAndWaitForStatusGuiWrapper(guiApi, timeoutPerAgent);
         } else {
            agent.startAndWaitForStatusGuiWrapper(guiApi,timeoutPerAgent);
         }  
      }
   }

   public void setIncludeInfraAgent(boolean include) {
      m_includeInfraAgent = include;
   }
   
   public void setIgnoreControlErrors(boolean ignore) {
      m_ignoreControlErrors = ignore;
   }
   
   /**
    * The UI language is taken from the request before all agents are loaded.
    */
   public static Agents getAllByRequest(Element request) throws PssInternalException
   {
      Agents agents = new Agents(new UiLanguage(request));

      agents.loadAll();

      return agents;
   }

   private void loadAgents(HashMap<Integer,LinkedList<AgentPerInstance>> instancesAgents) throws PssInternalException
   {
      // Pending action items are filtered with filterByIgnoreForAgentStart(false) once. The same
      // set is then passed to the factory for every agent row.
      ActionItems items = ActionItems.getPendingItems().filterByIgnoreForAgentStart( false );
      
      Parameters queryParameters = new Parameters();
      // The query is parameterised by whether SAP agents are registered per instance.
      queryParameters.setParameter("sap-per-agent", RegisteredProductSap.isAgentPerInstance());
      
      I3DbResultSetQuery query = new I3DbResultSetQuery("GetAgents",QUERIES_FILE,queryParameters,null);
      
      try
      {
         Parameters parameters;
   
         // Each row yields one agent through the factory. The query is freed in the finally block
         // even if a row fails.
         while ( (parameters=query.getNextRow()) != null )
         {
            loadAgent( instancesAgents, parameters,items );
         }
      }
      finally
      {
         query.free();
      }
   }

   
   private void loadAgent(HashMap<Integer,LinkedList<AgentPerInstance>> instancesAgents,
                          Parameters parameters, 
                          ActionItems items ) throws PssInternalException
   {
      // The factory gets this instance, the row, the action items and the instance map, and the
      // agent it returns is stored under its key.
      AgentWithStatus agent = new FactoryAgent().produce( instancesAgents,this,parameters,items);
      addAgent( agent);
   }

   private void loadEnvironments(HashMap<Integer,LinkedList<AgentPerInstance>> instancesAgents) throws PssInternalException
   {
      I3DbResultSetQuery query = new I3DbResultSetQuery("GetAgentsEnvironments", QUERIES_FILE);

      try
      {
         Parameters row;

         while ((row = query.getNextRow()) != null)
         {
            loadAgentsEnvironment( instancesAgents, row);
         }
      }
      finally
      {
         query.free();
      }
   }

   /**
    * initialize ivp data that sits in infra db 
    */
   private void loadIvpData()
     throws PssInternalException
   {
      I3DbResultSetQuery query = new I3DbResultSetQuery("GetAgentsIvp", QUERIES_FILE);

      try
      {
         Parameters row;
   
         while ( (row=query.getNextRow()) != null)
         {
            loadAgentIvp( row);
         }
      }
      catch(Exception e) {
         throw new InfraException(e,"error getting agents' ivp from INFRA DB");
      }
      finally
      {
         query.free();
      }
   }
   
   private void loadPerServerAgentsInstances() throws PssInternalException 
   {
      I3DbResultSetQuery query = new I3DbResultSetQuery("GetPerServerAgentsInstances", QUERIES_FILE);

      try
      {
         Parameters row;
   
         while ( (row=query.getNextRow()) != null)
         {
            loadPerServerAgentsInstances(row);
         }
      }
      finally
      {
         query.free();
      }
   }
   
   private void loadPerServerAgentsInstances(Parameters row) throws PssInternalException 
   {
      // The key is built with AgentBase.getKey, while IVP rows use FactoryAgent.getKey. A row
      // whose agent was not loaded is ignored.
      String key = AgentBase.getKey(row);
      AgentBase existingAgent = getAgent(key,false);
      if (existingAgent == null) return;
      
      existingAgent.addMonitoredInstance(row);
   }

   
   public void addAgent( AgentWithStatus agent) throws PssInternalException
   {
      m_agents.put( agent.getKey(false),agent);
   }

   public void addAgents(Agents agents)
   {
      // When both sets hold the same key, the agent from the other set replaces this one's.
      m_agents.putAll(agents.m_agents);
   }
   
   /**
    * With mandatory false a missing key returns null. With mandatory true it throws an
    * InfraException carrying ERROR_AGENT_NOT_FOUND, the key and the database pool name.
    */
   public AgentWithStatus getAgent( String agentKey,boolean mandatory) throws PssInternalException
   {
      AgentWithStatus agent = m_agents.get(agentKey);

      if (agent == null && mandatory) {
         InfraException e = new InfraException(null,"agent not found in INFRA DB");
         e.setErrorNumber(ERROR_AGENT_NOT_FOUND);
         e.setParameter("key" ,agentKey);
         e.addLogAdditionalParameter("pool is " + I3DbQuery.getPoolName());
         
         throw e;
      }

      return agent;
   }

   private void loadAgentIvp( Parameters row) throws PssInternalException
   {
      String key = new FactoryAgent().getKey(row);
      AgentBase existingAgent = getAgent(key,false);
      if (existingAgent == null) return;
      
      existingAgent.initializeIvpData(row);
   }

   private void loadAgentsEnvironment( HashMap<Integer,LinkedList<AgentPerInstance>> instancesAgents,Parameters row)
     throws PssInternalException
   {
      // An instance with no per-instance agent in the map is skipped. Several environment rows for
      // one instance call setAdditionalEnvironment once per row on each of its agents.
      Integer instanceId = row.getParameterValueAsInteger( "INSTANCE_ID",true);
      String environmentName = row.getParameterValue("ENVIRONMENT_NAME",true);
      LinkedList<AgentPerInstance> agents = instancesAgents.get( instanceId);

      if (agents == null) return;

      for(AgentPerInstance agent : agents)
      {
         agent.setAdditionalEnvironment(environmentName);
      }
   }

   public UiLanguage getLanguage()
   {
      return m_language;
   }

   /**
    * The result uses the default language, not this instance's language.
    */
   public Agents filterByServer( int serverId) throws PssInternalException
   {
      Agents serverAgents = new Agents();

      for(AgentWithStatus agent : m_agents.values())
      {
         if ( agent.getServerId() == serverId) {
            serverAgents.addAgent( agent);
         }
      }

      return serverAgents;
   }

   /**
    * The request may be null, as toXml passes. Rows are printed from agentsList after
    * handleFilterSortAndPaging runs. The rowset info element it returns is written inside the
    * rowset after the rows.
    */
   public void listAgents( Element request,OutputStream out,boolean translateKey) throws PssInternalException
   {
      PrintStream printStream = (new EnhancedOutputStream(out)).getUtf8PrintStream();
      LinkedList<AgentBase> agentsList = new LinkedList<AgentBase>();
      agentsList.addAll(m_agents.values());
      EnhancedList<AgentBase> list = new EnhancedList<AgentBase>(agentsList,new AgentFieldIterface(false));
      // These two fields are treated as numbers when filtering and sorting.
      list.setNumericFields("IVP_CREATE_TIME","STATUS_TIME");
      Element rowsetInfo = list.handleFilterSortAndPaging(request,true,true,true);

      XmlStreamWriter.printXmlTagStart(printStream,"rowset",null);

      for(AgentBase agent : agentsList)
      {
         agent.list( printStream,false,translateKey);
      }

      (new XmlPrinter(rowsetInfo)).print( printStream);
      XmlStreamWriter.printXmlTagEnd(printStream,"rowset");

      printStream.flush();
   }

   /**
    * handleFilterSortAndPaging is called with (true,false,false) and its result is not used. The
    * values of one column are then printed in this instance's language.
    */
   public void listByColumnName( OutputStream out,Element request,String columnName) throws PssInternalException
   {
      LinkedList<AgentBase> agentsList = new LinkedList<AgentBase>();
      agentsList.addAll(m_agents.values());
      EnhancedList<AgentBase> enhancedList = new EnhancedList<AgentBase>(agentsList,new AgentFieldIterface(true));
      enhancedList.handleFilterSortAndPaging(request,true,false,false);
      enhancedList.printList( out, columnName,getLanguage(),true);
   }

   /**
    * The order follows the request's key elements. A repeated key yields the same agent twice. The
    * first unknown key aborts with ERROR_AGENT_NOT_FOUND.
    */
   public LinkedList<AgentWithStatus> getByKeys( Element request) throws PssInternalException
   {
      LinkedList<AgentWithStatus> agents = new LinkedList<AgentWithStatus>();
      Element agentsKeys = request.getChild(AGENTS_KEYS);
      
      if (agentsKeys == null) {
         throw new InfraException(null,"missing agents keys element ("+AGENTS_KEYS+")");
      }

      for (Iterator<?> keys=agentsKeys.getChildren().iterator();keys.hasNext();)
      {
         Element keyElement = (Element) keys.next();
         String key = keyElement.getText();
         AgentWithStatus agent = getAgent( key,true);
         agents.addLast( agent);
      }

      return agents;
   }

   public AgentWithStatus getAgentByKey(Element request) throws PssInternalException
   {
      String key = request.getChildText("AGENT_KEY");
      AgentWithStatus agent = getAgent(key,true);
      
      return agent;
   }
   
   /**
    * Returns a new list, so callers may sort or change it without touching the table.
    */
   public LinkedList<AgentWithStatus> getList()
   {
      LinkedList<AgentWithStatus> agents = new LinkedList<AgentWithStatus>();
      
      for(AgentWithStatus agent : m_agents.values())
      {
         agents.addLast( agent);
      }

      return agents;
   }

   /**
    * Reuses listAgents with no request, writing into an in-memory buffer that is then parsed back
    * to an element.
    */
   public Element toXml(boolean translateKey) throws PssInternalException
   {
      DynamicBufferOutputStream out = new DynamicBufferOutputStream();

      listAgents(null,out,translateKey);

      return out.toXml(false);
   }

   /**
    * An agent counts as started unless its status is null or equals the stop code, ignoring case.
    * Any other status, including unrecognised ones, keeps the agent. The result has the default
    * language but copies both control flags.
    */
   public Agents getStartedAgents(GuiApi guiApi) throws PssInternalException
   {
      AgentsLogger.getLogger().fine("getting started from " + this);
      Agents started = new Agents();         
      started.setIgnoreControlErrors(m_ignoreControlErrors);
      started.setIncludeInfraAgent(m_includeInfraAgent);
      
      for(AgentWithStatus agentBase : getList())
      {
         if (!m_includeInfraAgent &&
             agentBase.getProductCode().equals( RegisteredProductInfrastructure.PRODUCT_CODE.getCode())) {
            continue;
         }
         
         Agent agent = new Agent(agentBase);
         agent.setIgnoreControlErrors(m_ignoreControlErrors);
         String status = agent.getStatus(guiApi);

         if (status == null) {
            continue;
         }

         if ( status.equalsIgnoreCase(AgentStatus.STOP.getCode())) {
            continue;
         }

         started.addAgent( agentBase);
      }

      AgentsLogger.getLogger().fine("started result: " + started);
      return started;
   }

   public Agents filterByProduct(ProductCode product) throws PssInternalException
   {
      Agents agents = new Agents(m_language);

      for(AgentWithStatus agent : m_agents.values())
      {
         if (product.equals(agent.getProductCode())) {
            agents.addAgent( agent);
         }
      }

      return agents;
   }

   /**
    * Only AgentPerInstance agents can match; agents of any other kind are never included.
    */
   public Agents filterByInstance(String instanceName) throws PssInternalException
   {
      Agents agents = new Agents(m_language);

      for(AgentWithStatus agent : m_agents.values())
      {
         if (agent instanceof AgentPerInstance) {
            AgentPerInstance perInstance = (AgentPerInstance)agent;
            if (perInstance.getInstanceName().equals(instanceName))
            {
               agents.addAgent( agent);
            }
         }
      }

      return agents;
   }

   /**
    * The exclude string must wrap each code in pipes. For example, "|A|B|" excludes code A, but
    * "A|B" excludes neither, because "|A|" is not found in it.
    */
   public Agents filterByInstallationsExcludeList(String installationsExclude) throws PssInternalException
   {
      Agents agents = new Agents(m_language);

      for(AgentWithStatus agent : m_agents.values())
      {
         if (installationsExclude.indexOf( "|"+agent.getInstallationCode().getCode()+"|") != -1) {
            continue;
         }

         agents.addAgent( agent);
      }

      return agents;
   }

   public Agents filterByInstallation(InstallationCode installationCode) throws PssInternalException
   {
      Agents agents = new Agents(m_language);

      for(AgentWithStatus agent : m_agents.values())
      {
         if (installationCode.equals(agent.getInstallationCode()))
         {
            agents.addAgent( agent);
         }
      }

      return agents;
   }
   
   /**
    * Keeps agents whose proxy id equals the given one.
    */
   public Agents filterByProxy(int proxyId) throws PssInternalException
   {
      Agents agents = new Agents(m_language);

      for(AgentWithStatus agent : m_agents.values())
      {
         if (agent.getProxyId() == proxyId)
         {
            agents.addAgent( agent);
         }
      }

      return agents;
   }

   /**
    * The user id is read from the request's login-user-id child.
    */
   public Agents filterByUser(Element request) throws PssInternalException
   {
      String userId = request.getChildText("login-user-id");
      return filterByUser(userId);
   }

   public Agents filterByUser(String userId) throws PssInternalException
   {
      UserPermissionsManager user = new UserPermissionsManager( userId);

      return filterByUser(user);
   }

   /**
    * Keeps agents for which isViewAllowed returns true for the user's permissions.
    */
   public Agents filterByUser(UserPermissionsManager user) throws PssInternalException
   {
      Agents agents = new Agents(m_language);

      for(AgentWithStatus agent : m_agents.values())
      {
         if (agent.isViewAllowed(user)) {
            agents.addAgent(agent);
         }
      }

      return agents;
   }

   @Override
   public String toString()
   {
      // Lists each agent's string form on its own line, in table iteration order.
      String result = "agents are:\n";

      for(Iterator<AgentWithStatus> iterator = m_agents.values().iterator();iterator.hasNext();)
      {
         AgentBase agent = iterator.next();
         result += agent + "\n";
      }

      return result;
   }

   // removes the agents of the given product and installation from this list
   public void removeAgents(
      String productCode,
      String installationCode
      ) throws PssInternalException
   {
      // Matches are collected first and removed afterwards. Removing from the Hashtable while
      // iterating its values view would make the iterator fail with
      // ConcurrentModificationException.
      LinkedList<AgentBase> removeList = new LinkedList<AgentBase>();
      
      for(Iterator<AgentWithStatus> iterator = m_agents.values().iterator();iterator.hasNext();) {
         AgentBase agent = (AgentBase) iterator.next();
         if (agent.getProductCode().equals(productCode) &&
             agent.getInstallationCode().equals(installationCode) ) {
            removeList.add(agent);
         }
      }
      
      for(AgentBase agent : removeList) {
         m_agents.remove(agent.getKey(false));
      }
   }
   
   
}

/*
 * Caches the Server objects of a setup process, indexed both by server name and by the parameter
 * whose value named them, so a server reached through several parameters is one shared object.
 * Lookups create servers on demand: by parameter from the process parameters, by name from the
 * infrastructure database through the process proxy. getServerByParameter drops a cached server
 * whose name or port parameter has changed, deepClone copies the cache into another process, and
 * reset empties it.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;

import java.util.HashMap;

public class Servers
{
  /**
   * Both maps point to the same Server instances; a server appears once in the by-name map even
   * when several parameters refer to it.
   */
  private HashMap<String, Server> m_serversByServerName       = new HashMap<String, Server>();
  private HashMap<String, Server> m_serversByParameterName    = new HashMap<String, Server>();
  private SetupProcess            m_process;

  public Servers(SetupProcess process)
  {
    m_process = process;
  }

  @Override
  public String toString()
  {
    String serversByName = new EnhancedSet<String>(m_serversByServerName.keySet()).toNiceString();

    String serverByParameter = "";
    for (String parameter : m_serversByParameterName.keySet())
    {
      Server server = m_serversByParameterName.get(parameter);
      serverByParameter += " " + parameter + "=" + server.getName();
    }

    return "server by name: " + serversByName + "\n" + "servers by parameters: " + serverByParameter;
  }

  public String getIds()
  {
    String ids = "";
    for (Server server : m_serversByServerName.values())
    {
      ids += server.toString();
    }

    return "servers ids: " + ids;
  }

  /**
   * Reuses a cached server of that name, otherwise builds one; in both cases the given parameter
   * is then mapped to it.
   */
  private void prepareServer(boolean load, String serverNameParameter, String serverName) throws PssInternalException
  {
    Server server = m_serversByServerName.get(serverName);

    if (server == null)
    {
      if (serverNameParameter == null)
      {
        // With no parameter naming the server, a synthetic key such as
        // "_added_alpha-server-machine-name" is set to the name in the process parameters, so the
        // Server is built from a key that exists.
        serverNameParameter = "_added_" + serverName + ServerParameters.NAME;
        m_process.getParameters().setParameter(serverNameParameter, serverName);
      }

      server = new Server(m_process, serverNameParameter, load);
      m_serversByServerName.put(serverName, server);
    }

    m_serversByParameterName.put(serverNameParameter, server);
  }

  public Server getServerByName(String name, boolean mandatory) throws PssInternalException
  {
    Server server = m_serversByServerName.get(name);
    if (server == null)
    {
      // Only names recorded in the infrastructure database for this process's proxy are added on
      // the fly; unknown names stay null.
      DbServer serverInInfra = DbServer.loadByProxyAndName(m_process.getProxy(), name, true, false);
      if (serverInInfra != null)
      {
        SetupLogger.getLogger().fine("server (" + name + ") not found in process, adding on the fly");

        prepareServer(true, null, name);
        server = m_serversByServerName.get(name);
      }
    }
    else
    {
      // Cached servers are checked with ensureEncryptionOk on each lookup by name; servers just
      // added above are not.
      server.ensureEncryptionOk();
    }

    if (mandatory && server == null)
    {
      throw new InfraException(null, "server name (" + name + ") not found");
    }

    return server;
  }

  public Server getServerByParameter(String serverNameParameter, boolean mandatory) throws PssInternalException
  {
    Server server = m_serversByParameterName.get(serverNameParameter);

    if (server != null)
    {
      // if we have a server, but his parameters are different, than
      // we need to create a new server
      if (isReloadServerRequired(server, serverNameParameter))
      {
        // Both entries are removed so that prepareServer below builds a fresh Server instead of
        // reusing the cached one by name.
        m_serversByServerName.remove(server.getName());
        m_serversByParameterName.remove(serverNameParameter);
        server = null;
      }
    }

    if (server == null)
    {
      String currentServerName = m_process.getParameters().getParameterValue(serverNameParameter, false);

      // A parameter with no value in the process leaves the server null, which throws only when
      // mandatory.
      if (currentServerName != null)
      {
        prepareServer(true, serverNameParameter, currentServerName);
        server = m_serversByParameterName.get(serverNameParameter);
      }
    }

    if (mandatory && server == null)
    {
      throw new InfraException(null, "server name parameter (" + serverNameParameter + ") not found");
    }

    return server;
  }

  /**
   * A reload is needed when the parameter now names another server, or when the cached and the
   * current port are both set and differ; e.g. port 7000 cached with "server-machine-port-alpha"
   * now 7001 returns true, while a missing port on either side returns false.
   */
  private boolean isReloadServerRequired(Server server, String serverNameParameter) throws PssInternalException
  {
    String currentServerName = m_process.getParameters().getParameterValue(serverNameParameter, false);
    if (currentServerName != null && !currentServerName.equals(server.getName())) { return true; }

    Integer currentServerPort = m_process.getParameters().getParameterValueAsInteger(ServerParameters.PORT + server.getName(), false);
    Integer oldServerPort = server.getParameters().getPort(false);
    if (currentServerPort != null && oldServerPort != null && !currentServerPort.equals(oldServerPort))
    {
      return true;
    }

    return false;
  }

  public Servers deepClone(SetupProcess process) throws PssInternalException
  {
    Servers servers = new Servers(process);
    for (String parameter : m_serversByParameterName.keySet())
    {
      Server server = m_serversByParameterName.get(parameter);

      // our parameter must be absent in the cloned process or the same as in the current process
      String newServerName = process.getParameters().getParameterValue(parameter, false);
      // A parameter that names a different server in the target process is left out, so the copy
      // never maps it to the wrong server.
      if (newServerName == null || server.getName().equals(newServerName))
      {
        // A server reached through several parameters is cloned once and shared by all of them.
        Server clone = servers.m_serversByServerName.get(server.getName());
        if (clone == null)
        {
          clone = server.deepClone();
          servers.m_serversByServerName.put(clone.getName(), clone);
        }
        servers.m_serversByParameterName.put(parameter, clone);
      }
    }

    return servers;
  }

  /**
   * Replaces both maps with new empty ones, so every cached server is dropped and later lookups
   * rebuild them.
   */
  public void reset()
  {
    m_serversByParameterName = new HashMap<String, Server>();
    m_serversByServerName = new HashMap<String, Server>();
  }
}

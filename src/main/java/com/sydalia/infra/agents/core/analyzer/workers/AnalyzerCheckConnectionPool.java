/*
 * Checks that a pooled connection for the agent can be obtained. It borrows one from the shared
 * ConnectionManager, under a name built from the instance and server, and hands it straight back.
 * On a pool failure it logs a warning and adds a message naming the connection.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.sql.Connection;

public class AnalyzerCheckConnectionPool extends AbstractRemoteIvpAnalyzer {
  @Override
  public void analyzeOnLocalMachine() throws PssInternalException {
    ConnectionManager connectionManager = ConnectionManager.getInstance();
    String connectionName = getConnectionName();
    doWork(connectionManager, connectionName);
  }

  /**
   * Only ConnectionPoolException is turned into a message here. A connection that was obtained is
   * freed at once, so the check keeps nothing from the pool.
   */
  private void doWork(ConnectionManager connectionManager, String connectionName) throws PssInternalException {
    try {
      Connection connection = connectionManager.getConnection(connectionName);
      connectionManager.freeConnection(connection);
    } catch (ConnectionPoolException e) {
      AgentsLogger.getLogger().warning("1000047", "verify connection failed", new Object[]{connectionName}, e);
      UiMessage message = new UiMessage(11773);
      message.setParameter("connection-name", connectionName);
      addMessage(message);
    }
  }

  /**
   * Joins the display instance name and the server name with a hyphen: instance inst1 on server
   * srv1 gives inst1-srv1. Because it is protected, a subclass can override it to check another
   * pool.
   */
  protected String getConnectionName() throws PssInternalException {
    return getAgent().getDisplayInstanceName() + "-" + getAgent().getServer().getName();
  }
}

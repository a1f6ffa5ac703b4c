/*
 * Restarts a listener after its encryption settings change, first making sure it can be reached.
 * restart pings in the configured install mode and, if that fails, once more in the opposite mode,
 * then verifies the ping and asks the server to restart. The stored mode is never changed, so each
 * call starts from it again.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.communication.core.streams.crypt.install.NewServer;
import com.sydalia.infra.communication.core.streams.crypt.install.PingResult;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class ServerRestarter
{
  private String  m_serverAlias;
  private String  m_serverFullName;
  private int     m_port;
  private boolean m_installMode;

  public ServerRestarter(String serverAlias, String serverFullName, int port, boolean installMode)
  {
    m_serverAlias = serverAlias;
    m_serverFullName = serverFullName;
    m_port = port;
    m_installMode = installMode;
  }

  public void restart() throws PssInternalException
  {
    SetupLogger.getLogger().fine("updating encryption on " + m_serverAlias);

    // The local copy is what gets flipped on retry, leaving the constructor's mode intact for
    // later calls.
    boolean installMode = m_installMode;
    
    NewServer newServer = new NewServer(m_serverAlias, m_serverFullName, m_port, installMode, null);
    PingResult result = newServer.checkPingToServer();
    
    if (result.isPingOk() == false)
    {
      installMode = !installMode;
      
      newServer = new NewServer(m_serverAlias, m_serverFullName, m_port, installMode, null);
      result = newServer.checkPingToServer();

      // After the retry, a connection failure and any other failed ping raise different UI
      // messages, both carrying the server's full name.
      if (result.isConnectFailure())
      {
        UiMessage uiMessage = new UiMessage(18003);
        uiMessage.setParameter("server", m_serverFullName);
        throw new PssInternalException(uiMessage);
      }
      if (!result.isPingOk())
      {
        UiMessage uiMessage = new UiMessage(18004);
        uiMessage.setParameter("server", m_serverFullName);
        throw new PssInternalException(uiMessage);
      }
    }

    newServer.verifyPingToServer();

    newServer.restartServer();
    
    SetupLogger.getLogger().finer("listener (" + m_serverAlias + ") encryption updated");
  }
}

package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * On a server configured for SSL, checks that the SSL listener accepts connections on its port.
 */
public class AnalyzerSslRunning extends AbstractLocalIvpAnalyzer
{
  private static final int CONNECT_TIMEOUT = 10 * 1000;

  @Override
  protected void analyzeOnMain() throws PssInternalException
  {
	DbServer server = getAgent().getServer();
	if (!server.getSsl())
	{
	  return;
	}

	if (isListening(server.getFullName(), server.getSslPort()))
	{
	  return;
	}

	addMessage(getError(server.getSslPort()));
  }

  /**
   * A plain connect: it succeeds when something listens on the port, before any handshake.
   */
  private static boolean isListening(String host, int port)
  {
	Socket socket = new Socket();
	try
	{
	  socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
	  return true;
	}
	catch (Exception e)
	{
	  return false;
	}
	finally
	{
	  try
	  {
		socket.close();
	  }
	  catch (Exception e)
	  {
	  }
	}
  }

  public static UiMessage getError(int sslPort)
  {
	return new UiMessage("SSL listener is not running on port " + sslPort);
  }
}

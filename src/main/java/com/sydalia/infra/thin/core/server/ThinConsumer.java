/*
 * Fetches thin packages for the server, either from the local queue in the SSL JVM or by asking a
 * DbServer for one remotely. getDataInSslJvm polls ThinServerQueue until a package arrives or the
 * timeout passes, and records in the audit log how long the package waited. sendRequestForData
 * sends the timeout and the handled text to the "in-thin-consume" endpoint and reads a one-byte
 * flag before parsing the package.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.thin.core.client.ThinPackage;
import com.sydalia.infra.thin.core.server.security.AuditLog;
import com.sydalia.infra.thin.core.server.tasks.ThinActiveInstances;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.InputStream;
import java.util.LinkedList;

public class ThinConsumer 
{
  public ThinPackage getDataInSslJvm(int timeoutMilliseconds  , LinkedList<String> handledKeys) throws PssInternalException
  {
    // Fixed deadline, so repeated waits together never exceed the timeout given.
    long endTime = System.currentTimeMillis() + timeoutMilliseconds;
    ThinServerQueue queue = ThinServerQueue.getInstance();
    
    while (true)
    {
      ThinPackage data = queue.get(handledKeys);
      handledKeys = null; // handled keys are passed only on the first get
      if (data != null) 
      {
        long queueTime = data.getHeader().getParameterValueAsLong("queue-time", true);
        // Time spent queued since the "queue-time" stamp: stamped at 1000 and consumed at 1250
        // gives 250 ms.
        long total = System.currentTimeMillis() - queueTime;
        AuditLog.getInstance().reportConsume(total);
        
        return data;        
      }
      
      if (System.currentTimeMillis() >= endTime) return null;
      
      // Waits only for the time left, e.g. a 3000 ms timeout after 1200 ms waits 1800; the loop
      // then retries get and checks the deadline again.
      long currentTimeout = endTime - System.currentTimeMillis();
      queue.waitForAdd(currentTimeout);
    }  
  }

  //--------------------------------------------------
  // get the data
  
  public ThinPackage sendRequestForData(int timeoutMilliseconds , DbServer dbServer) throws PssInternalException
  {
    try
    {
      return sendRequestForDataWorker(timeoutMilliseconds, dbServer);
    }
    catch (Exception e) 
    {
      // A connection error holds the caller for 5 seconds before the failure is thrown.
      if (CommunicationConnectException.isConnectError(e)) EnhancedTime.sleep(5000);
      throw new InfraException(e,"consume failed");
    }
  }
  
  private ThinPackage sendRequestForDataWorker(int timeoutMilliseconds , DbServer dbServer) throws Exception
  {
    String alias = "/server_id/" + dbServer.getId();
    ClientRequestor requestor = new ClientRequestor("in-thin-consume" , alias); 
    
    // The request body is the timeout digits followed directly by the text from sendHandled, with
    // no separator.
    String data = timeoutMilliseconds + ThinActiveInstances.getInstance().sendHandled();
    ClientData clientData = new ClientData(new EnhancedString(data).getInputStream());
    clientData = requestor.sendAndReceive(clientData);
    
    InputStream input = clientData.getReturnedInputStream();
    int exist = input.read();
    // A first byte of '0' means no package is available; otherwise the rest of the stream is
    // parsed as a ThinPackage.
    if (exist == '0') return null;
      
    ThinPackage myPackage = new ThinPackage(input, null);
    
    return myPackage;
  }
}

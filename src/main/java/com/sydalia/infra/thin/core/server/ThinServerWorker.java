/*
 * Serves one TLS client connection on a thread: after an IP and authentication check it reads a
 * leading amount string and either answers a plain HTTP GET with a test page or reads that many
 * ThinPackage requests from the stream. Packages whose type starts with "data-" are stamped and
 * put on ThinServerQueue, while an "install" package installs the instance and writes its ids
 * back. Only the last package in a batch gets a success reply; a failure writes one error reply
 * through sendErrorToClient and is rethrown so doWork can audit it and close the socket.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.ThinStreamer;
import com.sydalia.infra.thin.core.client.ThinPackage;
import com.sydalia.infra.thin.core.server.available.ThinAvailableInstancesServer;
import com.sydalia.infra.thin.core.server.security.AuditLog;
import com.sydalia.infra.thin.core.server.security.IpsManager;
import com.sydalia.infra.thin.core.server.security.ThinAuthenticator;
import com.sydalia.shared.communication.IpUtil;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.I3Time;

import java.io.BufferedInputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

public class ThinServerWorker implements Runnable
{
   private SSLSocket m_client;
   /**
    * Set once the first error reply has been written, so nested handlers that each catch and
    * rethrow the same exception do not write a second reply.
    */
   private boolean m_errorReturned;
   private String m_user;
   private static final int BUFFER_SIZE = 64 * 1024;

   public ThinServerWorker(SSLSocket client)
   {
      m_client = client;
   }

   /**
    * Every failure ends here and is only logged with the current user, so nothing escapes the
    * thread.
    */
   public void run()
   {
      try
      {
         doWork();
      }
      catch (Throwable e)
      {
         ThinServerLogger.getLogger().warning("1000032", "handle request failed", new Object[] { m_user }, e);
      }
   }

   private void doWork() throws Throwable
   {
      // Reset on each run. m_user stays "unknown" outside trial mode or if authentication fails
      // before the user is read.
      m_user = "unknown";
      m_errorReturned = false;

      //if client hangs, give up reading after 0.5min = 30000ms
      int timeout = 30 * 1000;
      m_client.setSoTimeout(timeout);
      String ip = IpUtil.makeAddress(m_client.getInetAddress());
      AuditLog.getInstance().reportConnection(ip);
      // Runs before any data is read; on failure it closes the socket itself and throws, so
      // doWorkWrapped is never reached.
      securityCheck(ip, m_client);
      //64K read buffer
      BufferedInputStream buffered = new BufferedInputStream(m_client.getInputStream(), BUFFER_SIZE);

      try
      {
         doWorkWrapped(buffered, ip);
      }
      catch(Throwable e)
      {
         // Exceptions tagged "stream_timeout" are also reported to IpsManager for this address, on
         // top of the audit entry written for every failure.
         if (PssInternalException.getInternalData(e, "stream_timeout") != null)
         {
            IpsManager.getInstance().reportTimeout(ip);
         }
         AuditLog.getInstance().reportError(ip, e);
         throw e;
      }
      finally
      {
         buffered.close();
         m_client.close();
      }
   }

   private void doWorkWrapped(BufferedInputStream buffered, String ip) throws Exception
   {
      String messageStart = ThinStreamer.readAmountString(buffered);
      //plain HTTP GET is answered with a test page
      if (messageStart.startsWith("GET"))
      {
         handleEcho(buffered, ip);
         return;
      }

      MainThread.setMainThread(true);
      //read amount of packages sent by the client
      int amount = ThinStreamer.verifyAmount(messageStart, 2);
      //loop on packages
      int currentData = 0;
      // Example: amount 3 handles packages 0 and 1 without a reply and replies only after package
      // 2, where currentData + 1 == amount.
      for (currentData = 0; currentData < amount; currentData++)
      {
         boolean returnResponse = false;
         if (currentData + 1 == amount)
         {
            returnResponse = true;
         }
         ThinPackage request = new ThinPackage(buffered, ip);
         //only the last package gets a response, MIGHT throw
         handle(request, returnResponse);
      }
   }

   //returns HTML page to allow manual test url http(s)//<domain>:<port>
   //get -> test header
   private void handleEcho(BufferedInputStream buffered, String ip) throws Exception
   {
      String input = "";
      // Reads only bytes available without blocking, so header bytes still in transit are not part
      // of the check below.
      while (buffered.available() > 0)
      {
         char inputChar = (char)(buffered.read());
         input += inputChar;
      }
      String data = "<U>Precise SSL Listener</U>\n\n<B>SSL TEST OK</B>\n\n" +
         "Header received from client IP " + ip;
      // Success is reported only if the received text contains "thin test"; in both cases newlines
      // become <BR> tags before writing.
      if (input.indexOf("thin test") == -1)
      {
         data = "<U>Precise SSL Listener</U>\n\n<B>SSL TEST FAIL</B>" +
            "<P>Invalid input.</P>\n\n" +
            "Header received from client IP " + ip;
      }
      data = new EnhancedString(data).replaceAll("\n", "<BR>");
      OutputStream output = m_client.getOutputStream();
      try
      {
         new EnhancedString(data).write(output);
      }
      catch (Exception e)
      {
         sendErrorToClient(e);
         throw e;
      }
      finally
      {
         output.close();
      }
   }

   private void securityCheck(String ip, SSLSocket client) throws Exception
   {
      try
      {
         //check that ip is enabled
         IpsManager.getInstance().checkIp(ip);
         //authenticate the incoming connection
         ThinServerListener.getInstance().getAuthenticator().authenticate(ip, client);
      }
      catch (Throwable e)
      {
         // The socket is closed here because this check runs before the try block in doWork whose
         // finally would close it.
         try
         {
            m_client.close();
         }
         catch (Exception ex)
         {
            ;
         }

         // Any failure, including an Error, is wrapped into one InfraException.
         throw new InfraException(e, "security check failed");
      }
   }

   //on failure, report the error to the client and stop handling
   private void handle(ThinPackage request, boolean returnResponse) throws Exception
   {
      try
      {
         handleWrapped(request, returnResponse);
      }
      catch(Exception e)
      {
         sendErrorToClient(e);
         throw e;
      }
   }

   private void sendErrorToClient(Exception e)
   {
      if (m_errorReturned)
      {
         return;
      }
      m_errorReturned = true;
      try
      {
         OutputStream output = m_client.getOutputStream();
         Parameters parameters = new Parameters();
         // The reply carries the code taken from the exception, its message and the current time,
         // written as a length-prefixed buffer like the success replies.
         parameters.setParameter("error-code", PssInternalException.getError(e).getCode());
         parameters.setParameter("error-message", e.getMessage());
         parameters.setParameter("i3-time", I3Time.getTime());
         byte[] messageBuffer = EnhancedString.getBytes(parameters.toStringWithSeparator(false));
         ThinStreamer.writeAmountAndBuffer(output, messageBuffer, messageBuffer.length);
         output.close();
      }
      catch (Exception e1)
      {
         ;//not much to do here if we can't write error back
      }
   }

   private void handleWrapped(ThinPackage request, boolean returnResponse) throws Exception
   {
      // Runs before the type dispatch for every package. It checks only in trial mode, where the
      // client sends user and password instead of a certificate.
      authenticate(request);
      Parameters header = request.getHeader();
      String type = request.getType();
      ThinInstance thinInstance = new ThinInstance(header);

      // Any type starting with "data-" is queued; anything other than exactly "install" fails with
      // "invalid type", which handle turns into an error reply.
      if (type.startsWith("data-"))
      {
         addData(request, thinInstance, returnResponse);
      }
      else
      if (type.equals("install"))
      {
         m_client.setSoTimeout(5 * 60 * 1000);//install gets a larger timeout
         install(request, thinInstance, returnResponse);
      }
      else
      {
         throw new InfraException(null, "invalid type " + type);
      }
   }

   private void addData(ThinPackage request, ThinInstance thinInstance, boolean returnResponse) throws Exception
   {
      OutputStream output = m_client.getOutputStream();

      // Records in the package's own header when it entered the queue, so whoever takes it from
      // ThinServerQueue can read that time.
      request.getHeader().setParameter("queue-time", System.currentTimeMillis());

      if (request.getHeader().getParameterValueAsBooleanWithDefault("trunc", false))
      {
         AuditLog.getInstance().reportDataTrunc(request.getIp());
      }
      // The instance is registered as available before the package is queued, and the reply is
      // written only after queuing returned.
      ThinAvailableInstancesServer.getInstance().add(request.getInstanceId());
      //add to ThinServerQueue
      ThinServerQueue.getInstance().add(request);
      writeDataOkResult(output, returnResponse, request, thinInstance);
   }

   private void authenticate(ThinPackage data) throws Exception
   {
      if (!ThinRegistrySettings.isTrial())
      {
         return;
      }
      m_user = data.getHeader().getParameterValue("user", true);
      AuditLog.getInstance().reportUser(data.getIp(), m_user);

      String clearPassword = data.getHeader().getParameterValue("password", true);
      ThinAuthenticator.getInstance().authenticate(m_user, clearPassword);
   }

   private void install(ThinPackage request, ThinInstance thinInstance, boolean returnResponse) throws Exception
   {
      OutputStream output = m_client.getOutputStream();

      try
      {
         installWrapped(request, output, thinInstance);
      }
      catch (Exception e)
      {
         sendErrorToClient(e);
         throw e;
      }
      finally
      {
         // The output stream is closed whether install succeeds or fails, after the response or
         // error reply has been written.
         output.close();
      }
   }

   private void installWrapped(ThinPackage request, OutputStream output, ThinInstance thinInstance) throws PssInternalException
   {
      DbInstance dbInstance = thinInstance.install();
      Parameters response = new Parameters();
      response.setParameter("error-code", 0);
      response.setParameter("instance-id", getInstanceIdOnProxy(dbInstance));
      response.setParameter("server-id", dbInstance.getServer().getId());
      response.setParameter("real-name", dbInstance.getName());
      response.setParameter("i3-time", I3Time.getTime());

      ThinConnectedInstances connectedInstances = ThinConnectedInstances.getInstance();
      // addResponseIfRequired may add fields to the response before it is serialized; when it
      // returns true, setInstanceOk is called only after the response has been written.
      boolean added = connectedInstances.addResponseIfRequired(response, thinInstance, request);
      byte[] result = EnhancedString.getBytes(response.toStringWithSeparator(false));
      ThinStreamer.writeAmountAndBuffer(output, result, result.length);

      if (added)
      {
         connectedInstances.setInstanceOk(thinInstance);
      }
   }

   //the translated id is the one reported back to the client
   private int getInstanceIdOnProxy(DbInstance dbInstance) throws PssInternalException
   {
      return dbInstance.getTranslatedId();
   }

   private void writeDataOkResult(OutputStream output, boolean returnResponse, ThinPackage data, ThinInstance instance) throws PssInternalException
   {
      // Packages before the last in a batch return here without writing, so the client gets a
      // single reply per batch.
      if (!returnResponse)
      {
         return;
      }
      //prepare data okay response
      Parameters response = new Parameters();
      response.setParameter("error-code", 0);
      response.setParameter("i3-time", I3Time.getTime());

      ThinConnectedInstances connectedInstances = ThinConnectedInstances.getInstance();
      boolean added = connectedInstances.addResponseIfRequired(response, instance, data);
      //success response write, uses Parameters and EnhancedString.getBytes(toStringWithSeparator(false))
      byte[] result = EnhancedString.getBytes(response.toStringWithSeparator(false));
      ThinStreamer.writeAmountAndBuffer(output, result, result.length);

      if (added)
      {
         connectedInstances.setInstanceOk(instance);
      }
   }
}

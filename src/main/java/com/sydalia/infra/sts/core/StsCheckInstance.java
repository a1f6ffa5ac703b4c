/*
 * Runs a health check of one database instance's data path and returns a text report headed by an
 * overall OK or FAIL line. The constructor resolves the server and builds two agent aliases;
 * check() then picks either the standard path (listener and statistics on that server) or the SSL
 * path (every SSL listener and consumer on the instance's proxy). Each step appends a timestamped
 * line to a shared buffer, and any error clears the shared m_ok flag that decides the summary.
 * Standard and SSL steps stop at the first failing check, so later checks run only when the
 * earlier ones succeeded.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.thin.core.server.available.ThinAvailableInstance;
import com.sydalia.infra.thin.core.server.available.ThinAvailableInstancesClient;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

public class StsCheckInstance
   {
   private DbInstance m_instance;
   private DbServer m_server;
   private String m_collectorAlias;
   private String m_serverAlias;
   private StringBuilder m_result;
   private boolean m_ok;
   
   /**
    * The product code becomes the last alias segment; for the VM technology the server is replaced
    * by the server of the first installation of type INSTALLATION_VMWARE_CENTER on the first
    * dependent major instance, so both aliases point there. For example, proxy id 5, server
    * "host1" and J2EE technology give a collector alias of "/proxy/5/server_n_code/host1/JC" and a
    * server alias ending in "/IN".
    */
   public StsCheckInstance(DbInstance instance) throws PssInternalException
      {
      MainThread.verifyMainThread();
      m_instance = instance;
      String productCode; 
      m_server = m_instance.getServer();
      productCode = m_instance.getTechnologyCode().getCode();
      if (RegisteredProductJ2ee.TECHNOLOGY_J2EE.equals(productCode))
         productCode = "JC";
      else if (RegisteredProductInsight.TECHNOLOGY_VM.equals(productCode))
         {
         productCode = "IS";
         DbInstance vcInstance = m_instance.getDependentMajorInstances().getMajorInstances().getFirst();
         m_server = vcInstance.getInstanceInstallations(false).getInstallations().filterByInstallationType(RegisteredProductInsight.INSTALLATION_VMWARE_CENTER).getFirst().getServer();
         }
      m_collectorAlias = "/proxy/" + m_instance.getProxy().getId() + "/server_n_code/" + m_server.getName() + "/" + productCode;
      m_serverAlias = "/proxy/" + m_instance.getProxy().getId() + "/server_n_code/" + m_server.getName() + "/IN";
      m_ok = true;
      m_result = new StringBuilder();
      }
   
   private void addResultLine(String line)
      {
      m_result.append(new EnhancedTime().getTimeForTextMessage() + " " + line + "\n");
      }
   
   private void addOk(String line)
      {
      addResultLine("INFO: " + line);
      }
   
   /**
    * Clears m_ok so the summary in check() reports failure, and frames the message with separator
    * lines so errors stand out in the report; a null throwable adds no stack trace.
    */
   private void addError(String line, Throwable throwable)
      {
      m_ok = false;
      String error = "";
      if (throwable != null)
         {
         error = "\n" + PssInternalException.getMessageStackTrace(throwable, true);
         }
      String title = "\n================================================\n";
      addResultLine(title + "ERROR: " + line + error + title);
      }
   
   /**
    * The summary is chosen only after all checks ran, because any addError flips m_ok. m_result
    * and m_ok are never reset, so calling this twice on one object repeats earlier lines and keeps
    * an earlier failure.
    */
   public String check() throws PssInternalException
      {
      String result;
      addOk("STS check for " + m_instance.getNiceDescription());
      doWork();
      String summary = "STS CHECK OK";
      if (m_ok == false)
         summary = "STS CHECK FAIL";
      String title = "------------------------------------------------\n";
      result = title + summary + "\n" + title + "\n\n\n\n" + m_result.toString();
      
      // Normalises Windows line endings, which may come from stack traces or remote reports, to
      // plain newlines.
      result = new EnhancedString(result).replaceAll("\r\n", "\n");
      return result;
      }
   
   private void doWork() throws PssInternalException
      {
      if (RegisteredProductJ2ee.isJ2eeRemote(m_instance))
         doWorkSsl();
      else
         doWorkStandard();
      }
   
   /**
    * The order matters: the listener is checked before the collector, and both agents must be up
    * before asking them for statistics, since a down agent could not answer the request.
    */
   private void doWorkStandard() throws PssInternalException
      {
      if (checkListener(false) == false)
         return;
      if (checkListener(true) == false)
         return;
      if (checkStatistics(true) == false)
         return;
      if (checkStatistics(false) == false)
         return;
      }
   
   private void doWorkSsl() throws PssInternalException
      {
      addOk("Checking SSL instance");
      if (checkSslListeners() == false)
         return;
      if (checkSslConsumers() == false)
         return;
      }
   
   /**
    * Every consumer server on the proxy is tried, even after one succeeds, so each gets its own
    * report line; the check fails only when none pass. It always returns true, so failure shows
    * through m_ok rather than the return value.
    */
   private boolean checkSslConsumers() throws PssInternalException
      {
      boolean anyOk = false;
      DbServer server;
      boolean ok;
      
      for (Iterator it = DbServers.loadByProxy(m_instance.getProxy(), true, false).filterByConsumer(true).iterator(); it.hasNext();)
         {
         server = (DbServer)it.next();
         ok = checkSslConsumer(server);
         if (ok)
            anyOk = true;
         }
      if (anyOk == false)
         addError("No SSL consumer is OK", null);
      return true;
      }
   
   private boolean checkSslConsumer(DbServer server) throws PssInternalException
      {
      String alias = "/proxy/" + m_instance.getProxy().getId() + "/server_n_code/" + server.getName() + "/IN";
      String description = "SSL Consumer inject on " + server.getName();
      if (checkStatistics(true, alias, description) == false)
         return false;
      description = "SSL Consumer queue on " + server.getName();
      if (checkStatistics(false, alias, description) == false)
         return false;
      return true;
      }
   
   /**
    * Listeners that are up fill a shared map, keyed by translated instance id, through
    * updateAvailableInstances. The instance counts as receiving SSL data only if its entry exists
    * and has a nonzero last data time.
    */
   private boolean checkSslListeners() throws PssInternalException
      {
      DbServer server;
      HashMap<Integer, ThinAvailableInstance> instances = new HashMap<Integer, ThinAvailableInstance>();
      ThinAvailableInstance availableInstance;
      
      for (Iterator it = DbServers.loadByProxy(m_instance.getProxy(), true, false).filterBySsl(true).iterator(); it.hasNext();)
         {
         server = (DbServer)it.next();
         checkSslListener(server, instances);
         }
      availableInstance = instances.get(m_instance.getTranslatedId());
      if (availableInstance == null)
         {
         addError("No data in any SSL Listener", null);
         return false;
         }
      long lastTime = availableInstance.getLastDataTime();
      // A last data time of 0 is handled like a missing entry.
      if (lastTime == 0L)
         {
         addError("No data in any SSL Listener", null);
         return false;
         }
      addOk("Last data in SSL from : " + new EnhancedTime(lastTime).getTimeForTextMessage());
      return true;
      }
   
   private void checkSslListener(DbServer server, HashMap<Integer, ThinAvailableInstance> instances) throws PssInternalException
      {
      String alias = "/proxy/" + m_instance.getProxy().getId() + "/server_n_code/" + server.getName() + "/IN";
      String description = "SSL Listener on " + server.getName();
      if (checkListener(alias, description) == false)
         return;
      ThinAvailableInstancesClient.updateAvailableInstances(server, instances);
      }
   
   private String getAlias(boolean isCollector) throws PssInternalException
      {
      if (isCollector)
         return m_collectorAlias;
      else
         return m_serverAlias;
      }
   
   private String getDescription(boolean isCollector) throws PssInternalException
      {
      if (isCollector)
         return "The collector on " + m_server.getName();
      else
         return "Precise listener on " + m_server.getName();
      }
   
   private boolean checkListener(boolean isCollector) throws PssInternalException
      {
      String description;
      String alias;
      
      description = getDescription(isCollector);
      alias = getAlias(isCollector);
      return checkListener(alias, description);
      }
   
   private boolean checkListener(String alias, String description) throws PssInternalException
      {
      CommunicationVerifier verifier = new CommunicationVerifier();
      if (verifier.isAgentUp(alias) == false)
         {
         addError(description + " is down", verifier.getLastError());
         return false;
         }
      addOk(description + " is up");
      return true;
      }
   
   /**
    * The alias and description are picked by the same flag, so the collector's statistics go with
    * the collector alias and the server's with the server alias.
    */
   private boolean checkStatistics(boolean isCollector) throws PssInternalException
      {
      String alias, description;
      
      alias = getAlias(isCollector);
      description = getDescription(isCollector);
      return checkStatistics(isCollector, alias, description);
      }
   
   /**
    * Sends a "check-instance" request to the agent at the alias, with the collector flag and the
    * translated instance id. The literal report "EMPTY" means no data for the instance; any other
    * text is copied into the report.
    */
   private boolean checkStatistics(boolean isCollector, String alias, String description) throws PssInternalException
      {
      Element data = new Element("dummy");
      data.addContent(new Element("is-collector").setText(Boolean.toString(isCollector)));
      data.addContent(new Element("instance-id").setText(Integer.toString(m_instance.getTranslatedId())));
      Requestor requestor = new Requestor("in-nrt-simple", alias);
      requestor.addRequest("check-instance", data);
      requestor.sendRequests();
      Element result = requestor.getFirstResponse();
      String report = XmlUtility.getChildTextMandatory(result, "report");
      if (report.equals("EMPTY"))
         {
         addError(description + " did not report data for the instance", null);
         return false;
         }
      addOk(description + " reported data:\n\n" + report + "\n");
      return true;
      }
   }

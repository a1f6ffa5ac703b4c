package com.sydalia.foresight.reports;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.dispatch.ProxyRequestMessage;
import com.sydalia.infra.main.core.dispatch.ProxyResponseMessage;
import com.sydalia.infra.main.core.dispatch.RequestDispatcher;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlAnswer;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Copies a user-defined foresight report from a source environment/apptier
 * to a target environment/apptier, passing the exported zip through the main server.
 */
public class UserDefinedReport
{

  private DbEnvironment m_sourceEnvironment;
  private DbEnvironment m_targetEnvironment;
  /**
   * Holds either an apptier id or, for "Cross-AppTiers", the environment id.
   */
  private int           m_sourceId;
  private int           m_targetId;
  private String        m_sourceReport;

  private UserPermissionsManager m_userPermissionsManager;

  private static final String EXPORT_MSG_CODE    = "fs-export-import";
  private static final String ROOT_STR           = "root";
  private static final String NAME_STR           = "name";
  private static final String EXPORT_STR         = "Export";
  private static final String IMPORT_STR         = "Import";
  private static final String REPORT_NAME_STR    = "report-name";
  private static final String APPTIER_STR        = "apptier";
  private static final String ZIP_NAME_ELEMENT   = "zip-name";
  /**
   * Relative to the main server process's working directory; a report "r.zip" lands at
   * "./distribution/foresight/r.zip".
   */
  private static final String LOCAL_COPY_TO_PATH = "./distribution/foresight/";




  /**
   * Environments and ids are resolved here, so a bad name fails at construction, before copy runs.
   */
  public UserDefinedReport(String sourceEnvironment, String sourceAppTier, String sourceReport, String targetEnvironment, String targetAppTier, String userId)
    throws PssInternalException
  {
    m_sourceEnvironment = DbEnvironment.loadSystemEnvironmentByName(sourceEnvironment, true);
    m_targetEnvironment = DbEnvironment.loadSystemEnvironmentByName(targetEnvironment, true);
    m_sourceId = getId(m_sourceEnvironment, sourceAppTier);
    m_targetId = getId(m_targetEnvironment, targetAppTier);
    m_sourceReport = sourceReport;
    m_userPermissionsManager = new UserPermissionsManager(userId);
  }



  /***
   * copy the report to target
   *
   * @throws PssInternalException
   */
  public void copy()
    throws PssInternalException
  {
    // All checks come before any request, so nothing is exported if technology, installation or
    // permission checks fail.
    ensureSameTechnology();
    // foresight installed (on targetEnv and on sourceEnv)
    ensureForesightInstalled(m_sourceEnvironment);
    ensureForesightInstalled(m_targetEnvironment);
    checkPermissions();
    String zipName = sendExportRequest();
    String localFullPath = bringZipReportToMainServer(zipName);
    // zipName now holds only the bare file name on the target server, not the full source path
    // returned by the export.
    zipName = sendZipReportToDestination(localFullPath);
    sendImportRequest(zipName);
  }



  /***
   * get id by environment and apptier name. if apptier = Cross-AppTiers, the id is the environment id
   * @param dbEnvironment
   * @param apptierName
   * @return the apptier id, or the environment id for Cross-AppTiers
   * @throws PssInternalException
   */
  private int getId(DbEnvironment dbEnvironment, String apptierName)
    throws PssInternalException
  {
    // Exact, case-sensitive match; any other name must be an existing apptier in that environment.
    if (apptierName.equals("Cross-AppTiers"))
    {
      return dbEnvironment.getId();
    }
    else
    {
      return DbAppTier.loadByEnvironmentAndName(dbEnvironment, apptierName, true).getId();
    }
  }



  /**
   * ensure foresight installed on environment proxy
   *
   * @param dbEnvironment
   * @throws PssInternalException
   */
  private void ensureForesightInstalled(DbEnvironment dbEnvironment)
    throws PssInternalException
  {
    DbProxy dbProxy = dbEnvironment.getProxy();
    if (!RegisteredProductForesight.TYPE_FOCAL.isInstalled(dbProxy))
    {
      // Error 11402, carrying the alias of the proxy that lacks the foresight focal point.
      InfraException e = new InfraException(null, "foresight must be installed");
      e.setErrorNumber(11402);
      e.setParameter("proxy", dbProxy.getAlias());
      throw e;
    }
  }



  /***
   * Ensure that two given applications have technologies of the same type
   *
   */
  private void ensureSameTechnology()
    throws PssInternalException
  {
    DbAppTier source = DbAppTier.loadById(m_sourceId, false);
    DbAppTier target = DbAppTier.loadById(m_targetId, false);
    // Both ids unresolved passes; exactly one unresolved fails with 11401, like a technology
    // mismatch.
    if (source == null && target == null)
    {
      return;
    }

    boolean same = true;
    if (source == null || target == null)
    {
      same = false;
    }

    // Technologies are compared by technology code.
    if (same && !source.getTechnology().getTechnologyCode().equals(target.getTechnology().getTechnologyCode()))
    {
      same = false;
    }

    if (!same)
    {
      InfraException exception = new InfraException(null, "technology must be identical");
      exception.setErrorNumber(11401);
      throw exception;
    }
  }



  /**
   * Throws an exception unless permissions for source and target are good
   *
   * @throws PssInternalException
   **/
  private void checkPermissions()
    throws PssInternalException
  {
    // Full monitor control is required on both environments, checked by environment id even when
    // an apptier was chosen.
    m_userPermissionsManager.verifyPermission(ResourceTypeEnvironment.getInstance(), m_sourceEnvironment.getId(),
                new Permission[]{UserPermissionsManager.MONITOR_FULL_CONTROL});
    m_userPermissionsManager.verifyPermission(ResourceTypeEnvironment.getInstance(), m_targetEnvironment.getId(),
                new Permission[]{UserPermissionsManager.MONITOR_FULL_CONTROL});


  }



  /***
   *
   * @param localFullPath name and full path of report zip on main-server
   * @return just the name of this file
   * @throws PssInternalException
   */
  private String sendZipReportToDestination(String localFullPath)
    throws PssInternalException
  {
    // transferFile
    DbProxy proxy = m_targetEnvironment.getProxy();
    DbInstallation foresightInstallation = RegisteredProductForesight.TYPE_FOCAL.getInstalledDbInstallation(proxy);
    DbServer server = foresightInstallation.getServer();
    FilesHandler fileH = new FilesHandler(server);
    // The last '/' wins; '\' is used only when the path has no '/' at all. With neither, the index
    // is -1 and the whole string is kept.
    int indexOfSeparator = localFullPath.lastIndexOf('/');
    if (indexOfSeparator == -1)
    {
      indexOfSeparator = localFullPath.lastIndexOf('\\');
    }
    String fileName = localFullPath.substring(indexOfSeparator + 1);
    // The file is placed on the target foresight server under the bare name only.
    fileH.transferFile(localFullPath, fileName);
    return fileName;
  }



  /***
   *  send import request to foresight for specific application, report and location
   *
   * @param zipName name of the zip to import
   * @throws PssInternalException
   */
  private void sendImportRequest(String zipName)
    throws PssInternalException
  {
    Document doc = getImportRequestDoc(zipName);
    // Same message code as the export; the root "name" attribute (Import or Export) tells the two
    // apart.
    ProxyRequestMessage proxyMessage = new ProxyRequestMessage(EXPORT_MSG_CODE, RegisteredProductForesight.PRODUCT_CODE, InstallationCode.FOCAL, doc);
    int proxyID = m_targetEnvironment.getProxy().getId();
    ProxyResponseMessage proxyResponse = RequestDispatcher.sendAndReceive(proxyID, proxyMessage);
    doc = proxyResponse.getResponseDocument();
    // Throws if the target foresight answers with an error.
    XmlAnswer.checkNoError(doc.getRootElement());
  }



  /***
   *
   * @param zipNameFullPath location on the app server and name of the zip
   * @return location on the main server
   * @throws PssInternalException
   */
  private String bringZipReportToMainServer(String zipNameFullPath)
    throws PssInternalException
  {
    DbProxy proxy = m_sourceEnvironment.getProxy();
    DbInstallation foresightInstallation = RegisteredProductForesight.TYPE_FOCAL.getInstalledDbInstallation(proxy);
    DbServer server = foresightInstallation.getServer();
    int indexOfSeparator = zipNameFullPath.lastIndexOf('/');
    if (indexOfSeparator == -1)
    {
      indexOfSeparator = zipNameFullPath.lastIndexOf('\\');
    }
    String fileName = zipNameFullPath.substring(indexOfSeparator + 1);
    // For example, "C:\p\products\fs\r.zip" gives "./distribution/foresight/r.zip".
    String localFullPath = LOCAL_COPY_TO_PATH + fileName;
    FilesHandler fileH = new FilesHandler(server);
    // The path must contain "products"; for example, "C:\p\products\fs\r.zip" becomes
    // "products\fs\r.zip". Without it, substring(-1) throws StringIndexOutOfBoundsException.
    zipNameFullPath = zipNameFullPath.substring(zipNameFullPath.lastIndexOf("products"));
    fileH.getFile(zipNameFullPath, localFullPath);
    return localFullPath;
  }



  /***
   *
   * @return zip name and full path of it
   * @throws PssInternalException
   */
  private String sendExportRequest()
    throws PssInternalException
  {
    Document doc = getExportRequestDoc();
    ProxyRequestMessage proxyMessage = new ProxyRequestMessage(EXPORT_MSG_CODE, RegisteredProductForesight.PRODUCT_CODE, InstallationCode.FOCAL, doc);
    // send request to the source environment proxy
    int proxyID = m_sourceEnvironment.getProxy().getId();
    // The export runs on the source environment's proxy; the reply must pass the error check and
    // carry a zip-name child.
    ProxyResponseMessage proxyResponse = RequestDispatcher.sendAndReceive(proxyID, proxyMessage);
    doc = proxyResponse.getResponseDocument();
    XmlAnswer.checkNoError(doc.getRootElement());
    Element root = doc.getRootElement();
    Element zipNameE = XMLUtility.getChildMandatory(root, ZIP_NAME_ELEMENT);
    return zipNameE.getValue();
  }



  /***
   * create the export document request
   *
   * @return the export request document
   */
  private Document getExportRequestDoc()
  {
    // Builds <root
    // name="Export"><report-name>report</report-name><apptier>sourceId</apptier></root>.
    Element root = new Element(ROOT_STR);
    Attribute name = new Attribute(NAME_STR, EXPORT_STR);
    root.setAttribute(name);
    // report name
    Element reportNameE = new Element(REPORT_NAME_STR);
    reportNameE.addContent(m_sourceReport);
    // apptier
    Element apptierE = new Element(APPTIER_STR);
    apptierE.addContent(Integer.toString(m_sourceId));
    // add to root element
    root.addContent(reportNameE);
    root.addContent(apptierE);
    return new Document(root);
  }



  /***
   * Create the input document required for foresight import
   *
   * @param zipName
   * @return the import request document
   */
  private Document getImportRequestDoc(String zipName)
  {
    Element root = new Element(ROOT_STR);
    Attribute name = new Attribute(NAME_STR, IMPORT_STR);
    root.setAttribute(name);
    // report name
    Element reportNameE = new Element(REPORT_NAME_STR);
    // The report-name element carries the zip file name here, not the original report name.
    reportNameE.addContent(zipName);
    // apptier
    Element apptierE = new Element(APPTIER_STR);
    // The import goes to the target id, which is the environment id for Cross-AppTiers.
    apptierE.addContent(Integer.toString(m_targetId));
    // add to root element
    root.addContent(reportNameE);
    root.addContent(apptierE);
    return new Document(root);
  }
}

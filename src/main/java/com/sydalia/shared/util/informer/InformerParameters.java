/*
 * Holds the settings for one informer request and turns them into a JDOM "request" element. Every
 * constructor chains to the nine-argument one, which stores the arguments and sets defaults: not
 * an upgrade, not planned, errors not suppressed, synchronized, and a timeout of DEFAULT_TIME_OUT.
 * Setters adjust these values before toXml runs. toXml checks the mandatory product code,
 * installation code and work mode, fills a missing proxy id from the database and writes the child
 * elements in a fixed order. toString, equals and hashCode all work on that rendered XML, so two
 * instances are equal exactly when they render the same request.
 */
package com.sydalia.shared.util.informer;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.exception.PssInternalRuntimeException;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

public class InformerParameters
{
  private String m_srcProductCode;
  private String m_srcInstallationCode;
  private String m_srcTechnologyCode;
  private String m_destInstanceName;
  private String m_destServerName;
  private String m_destEnvironmentName;
  private String m_destTechnologyCode;
  private String m_workMode;
  /**
   * Null means unset. toXml then replaces it with an id from DbProxy and keeps it.
   */
  private Integer m_proxyId;
  private boolean m_isUpgrade;  
  private boolean m_isPlanned;
  /**
   * Each addFreeParameter call appends a child here. toXml adds a clone of this tree to the
   * request.
   */
  private Element m_freeParameters;
  private boolean m_suppressError;
  private boolean m_isSynchronized;
  /**
   * A negative value is replaced by DEFAULT_TIME_OUT only when the request is written out; the
   * field itself keeps the negative value.
   */
  private int m_timeOut;
  
  private static final int DEFAULT_TIME_OUT=60000;
  
  
  /**
   * Source-only form with every destination field null. The int proxyId is autoboxed, so an object
   * built this way always has a proxy id and never uses the database fallback.
   */
  public InformerParameters(String srcProductCode,
      String srcInstallationCode,
      String srcTechnologyCode,
      int proxyId,
      String workMode)
  {
    this(srcProductCode,
         srcInstallationCode,
         srcTechnologyCode,
         null,
         null,
         null,
         null,
         proxyId,
         workMode);
  }

  /**
   * Creates parameters without a destination technology code
   */
  public InformerParameters(String srcProductCode,
                            String srcInstallationCode,
                            String srcTechnologyCode,
                            String destInstanceName,
                            String destServerName,
                            String destEnvironmentName,
                            Integer proxyId,
                            String workMode)
  {
    this(srcProductCode,
         srcInstallationCode, 
         srcTechnologyCode,
         destInstanceName,
         destServerName,
         destEnvironmentName,
         null,
         proxyId,
         workMode);
  }

  /**
   * Stores the arguments without validation. Mandatory fields are checked only later, when toXml
   * runs.
   */
  public InformerParameters(String srcProductCode, 
                            String srcInstallationCode, 
                            String srcTechnologyCode,
                            String destInstanceName, 
                            String destServerName, 
                            String destEnvironmentName, 
                            String destTechnologyCode,
                            Integer proxyId, 
                            String workMode)
  {
    m_srcProductCode = srcProductCode;
    m_srcInstallationCode = srcInstallationCode;
    m_srcTechnologyCode = srcTechnologyCode;
    m_destInstanceName = destInstanceName;
    m_destServerName = destServerName;
    m_destEnvironmentName = destEnvironmentName;
    m_destTechnologyCode = destTechnologyCode;
    m_proxyId = proxyId;
    m_workMode = workMode;
    m_isUpgrade = false;
    m_isPlanned = false;
    m_freeParameters = new Element("free-parameters");
    m_suppressError = false;
    m_isSynchronized=true;
    m_timeOut=DEFAULT_TIME_OUT;
  }
  
  /**
   * Children appear in the order they are added here, and that order also feeds toString, equals
   * and hashCode. Throws when the product code, installation code or work mode is null or empty.
   */
  protected Element toXml() throws PssInternalException
  {  
    Element request = new Element("request");    
    request.addContent(getMandatoryElementField("product-code",m_srcProductCode));
    request.addContent(getMandatoryElementField("installation-code",m_srcInstallationCode));
    request.addContent(new Element("technology-code").setText(m_srcTechnologyCode));
    request.addContent(new Element("instance-name").setText(m_destInstanceName));
    request.addContent(new Element("server-name").setText(m_destServerName));
    request.addContent(new Element("environment-name").setText(m_destEnvironmentName));
    request.addContent(new Element("dest-technology-code").setText(m_destTechnologyCode));
    // The looked-up id is stored back into the field. Later calls, including toString and
    // hashCode, reuse it instead of querying again, so the first call changes the object.
    if(m_proxyId==null)
      m_proxyId=DbProxy.loadFirst().getId();    
    request.addContent(new Element("proxy-id").setText(Integer.toString(m_proxyId)));
    request.addContent(getMandatoryElementField("work-mode",m_workMode));
    // The upgrade and planned flags are written as 1 or 0, while suppress-error and
    // is-synchronized below are written as true or false.
    request.addContent(getBooleanToIntElementField("is-upgrade",m_isUpgrade));
    request.addContent(getBooleanToIntElementField("is-planned",m_isPlanned));
    // A JDOM element can have only one parent. Adding the clone leaves m_freeParameters detached,
    // so it can be added again on the next call.
    request.addContent((Element)m_freeParameters.clone());
    request.addContent(getBooleanElementField("suppress-error",m_suppressError));
    request.addContent(getBooleanElementField("is-synchronized",m_isSynchronized));    
    request.addContent(getTimeOutElementField("time-out",m_timeOut));
    return request;
  }
  
  /**
   * Only null and the empty string are rejected. A value of spaces passes. The message names the
   * element, for example "work-mode value is mandatory."
   */
  private Element getMandatoryElementField(String elmName,String elmValue) throws PssInternalException
  {
    if(elmValue==null || elmValue.equals(""))
      throw new InfraException(null,elmName+" value is mandatory.");
    return new Element(elmName).setText(elmValue);
  }
  
  /**
   * A timeout of -1 is written as 60000. Zero and positive values are written unchanged.
   */
  private Element getTimeOutElementField(String elmName,int elmValue) throws PssInternalException
  {
    if(elmValue<0)
      elmValue=DEFAULT_TIME_OUT;
    return new Element(elmName).setText(String.valueOf(elmValue));
  }
  
  private Element getBooleanElementField(String elmName,boolean elmValue) throws PssInternalException
  {
    return new Element(elmName).setText(Boolean.toString(elmValue));
  }  
  
  private Element getBooleanToIntElementField(String elmName,boolean elmValue) throws PssInternalException
  {
    String value="0";
    if(elmValue==true)
      value="1";
    return new Element(elmName).setText(value);
  }  
  public void setPlanned(boolean isPlanned)
  {
    this.m_isPlanned=isPlanned;
  }
  public void setUpgrade(boolean isUpgrade)
  {
    this.m_isUpgrade=isUpgrade;
  }
  /**
   * Names are not checked for duplicates. Adding the same name twice gives two child elements, and
   * both are written out.
   */
  public void addFreeParameter(String name,String value)
  {
    m_freeParameters.addContent(new Element(name).setText(value));
  }
  public void setTimeOut(int timeOut)
  {
    m_timeOut=timeOut;
  }
  public void setSuppressError(boolean suppressError)
  {
    m_suppressError=suppressError;
  }
  public void setSynchronized(boolean isSynchronized)
  {
    m_isSynchronized=isSynchronized;
  }  

  public void setWorkMode(String workMode)
  {
    m_workMode=workMode;
  }    
  @Override
  public boolean equals(Object object)
  {
    // Null and objects of other types fail the instanceof test and give false. Any other
    // InformerParameters goes to the typed overload below.
    return object instanceof InformerParameters && equals((InformerParameters)object);
  }
  /**
   * A checked failure from toXml, such as a missing mandatory field, is rethrown as
   * PssInternalRuntimeException. Because of that, toString, equals and hashCode all throw on an
   * incomplete object.
   */
  public String toString()
  {
    try
    {
      return new XmlPrinter(toXml()).toString();
    } 
    catch (PssInternalException e)
    {
      throw new PssInternalRuntimeException(e,"internal error");
    }
  }
  /**
   * Compares the rendered XML text, so a field matters only as it appears in that text.
   */
  public boolean equals(InformerParameters other)
  {
    return toString().equals(other.toString());
  }
  @Override
  public int hashCode()
  {
    // Agrees with equals because both come from the same rendered string.
    return toString().hashCode();
  }
}

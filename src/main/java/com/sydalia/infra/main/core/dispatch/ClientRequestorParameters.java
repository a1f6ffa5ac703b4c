package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;

import java.io.Serializable;

/**
 * ClientRequestorParameters is an auxiliary class for creating proxy request message 
 * This is the generic way we create an instance of ClientRequestor. 
 */

public class ClientRequestorParameters implements Serializable
{

  private static final long serialVersionUID = -8520201018614904557L;

  private String m_messageCode;
  private String m_messageType;
  
  private ProductCode m_productCode;
  private InstallationCode m_installationCode;
  private int m_requestTimeout;
  
  
  
  /**
   * Constructs new ClientRequestorParameters
   * @param String               - the message code of the requested server class
   * @param ProductCode          - the product code of the server to handle the request    
   * @param InstallationCode     - the installation code of the server to handle the request
   * @param int                  - Client Request timeout (on server side)
   */
  public ClientRequestorParameters(String messageCode, ProductCode productCode, InstallationCode installationCode, int requestTimeout)
  {
    // No message type given means an empty string, not null.
    this(messageCode, "", productCode, installationCode, requestTimeout);
  }
  
  /**
   * Constructs new ClientRequestorParameters
   * @param String               - the message code of the requested server class
   * @param String               - the optional message type of the requested server class   
   * @param ProductCode          - the product code of the server to handle the request    
   * @param InstallationCode     - the installation code of the server to handle the request
   * @param int                  - Client Request timeout (on server side)
   */
  public ClientRequestorParameters(String messageCode, String messageType, ProductCode productCode, InstallationCode installationCode, int requestTimeout)
  {
    m_productCode = productCode;
    m_installationCode = installationCode;
    m_messageCode = messageCode;
    m_requestTimeout = requestTimeout;
    m_messageType = messageType;
  }

  /**
   * Constructs new ClientRequestorParameters
   * @param String               - the message code of the requested server class
   * @param ProductCode          - the product code of the server to handle the request    
   * @param InstallationCode     - the installation code of the server to handle the request
   */
  public ClientRequestorParameters(String messageCode, ProductCode productCode, InstallationCode installationCode)
  {
    // Default timeout 60 * 60 * 1000 = 3,600,000 ms, one hour; the message type is empty.
    this(messageCode, productCode, installationCode, 60 * 60 * 1000);
  }
  
  
  /**
   * @return  method return the message code property 
   */

	public String getMessageCode() 
	{
		return m_messageCode;
	}
	
	/**
	 * Set the message code property, this message code is needed to know which 
	 * service class needed to be instantiate on the proxy site.
	 */
  public void setMessageCode(String serviceId) 
  {
    // Changing the message code leaves getClientRequestorId unchanged, since the id does not use
    // it.
    m_messageCode = serviceId;
  }
	
	/**
	 * 
	 * @return - return the length of timeout for the Proxy Request.
	 */
  public int getRequestTimeout()
  {
    return m_requestTimeout;
  }
  
  public ProductCode getProductCode()
  {
    return m_productCode;
  }
  
  public InstallationCode getInstallationCode()
  {
    return m_installationCode;
  }

  /**
   * @return  returns the alias of the product in the following format - ProductCode/InstallationCode 
   */
  public String getAlias()
  {
    // For product code "P" and installation code "I" this gives "P/I". Both codes must be
    // non-null.
    return m_productCode.getCode() + "/" + m_installationCode.getCode();
  }

  /**
   * @return  returns the Code of the service that we try to reach with the name of the
   *          installation that will receive the request in the following format <code>@<alias>
   */
  @Override
  public String toString()
  {
    // Message code, "@", then the same text as getAlias, e.g. "code@P/I".
    return m_messageCode + "@" + m_productCode.getCode() + "/" + m_installationCode.getCode(); 
  }

	/**
	 * The unique client requestor id. this id will be used for retrieving the 
	 * right client requestor instance.
	 * @return  unique client requestor id
	 */

  public String getClientRequestorId() {

    // The id leaves out the message code, type and timeout. All requests for one product and
    // installation share it, and so share one queue per proxy in ProxyRequestQueueFactory. Product
    // "P" and installation "I" give "P-I".
    StringBuilder sb = new StringBuilder();
     
    sb .append( getProductCode().getCode()     )
       .append( "-" )
       .append( getInstallationCode().getCode() );
 
		return sb.toString();
	}

  public String getMessageType()
  {
    return m_messageType;
  }

}

package com.sydalia.shared.registry;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The response is going to turn into that:
 *
 * <xml>
 *   <response id="1" type="get">
 *   </response>
 * </xml>
 */


public class RegistryResponseHandler {
  /**
   * Wraps the root of the response document. Each child is one response carrying the id of its
   * request.
   */
  private RegistryElement responseElement = null;
  /**
   * Error code from the last getResponse(int) call. It is reset to 0 at the start of each call.
   */
  private int m_lastError = 0;

  public RegistryResponseHandler( Document doc ) throws PssInternalException {
    Element tempElement = doc.getRootElement();
    responseElement = new RegistryElement(tempElement);
  }


  public Element getResponse() throws PssInternalException {
    return responseElement;
  }

  /**
   * Retrieves a reponse with the specified ID.
   */
  public Element getResponse(int id) throws PssInternalException {
    // Returns null when no child carries the id.
    m_lastError = 0;
    Element e = null;
    int currentElement = 0;
    List<?> eList = responseElement.getChildren();

    // Look for an element with an ID that matches the one passed in
    while( (null == e) && (currentElement < eList.size()) )
    {
      e = (Element) eList.get(currentElement);
      if (!e.getAttributeValue("id").equals(Integer.toString(id)))
      {
        e = null;
        currentElement++;
      }
    }


    // check for a reported error
    if (e!=null) {
      // Only code "0" means success. Any other code is kept in m_lastError and thrown, and a
      // non-numeric code makes the parse throw NumberFormatException.
      Element errorElement = e.getChild("error");
      String errorCode = (null == errorElement) ? null : errorElement.getChildText("code");

      if (null == errorCode) throw new InfraException(null, "Error error code could not be found in XML");
      
      if (!errorCode.equals("0")) {
        m_lastError = new Integer(errorCode).intValue();
        throw new InfraException(null, "Error getting registry information, returned code: " + errorCode );
      }

      // remove the error subblock now that succes confirmed
      boolean removedError = e.removeChild("error");

      // The element is changed in place, so a second call for the same id finds no error block.
      if (!removedError) throw new InfraException(null, "ERROR unable to delete the error block from the response");
    }


    return e;
  }

  public int getLastError()
  {
    return m_lastError;
  }
}

package com.sydalia.shared.util.requests;

import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

/**
 * Requestor request
 */
public class RequestorRequest
{
    private String m_type;
    private Element m_data;
    
    /**
     * Constructor
     * @param type the type of request
     * @param data its data, may be null
     */
    public RequestorRequest
    (
        String type,
        Element data
    )
    {
        m_type=type;
        m_data=data;
    }
  
    /**
     * Create XML request
     * @return XML
     */
    public Element toXml()
    {
        Element request=new Element(Request.REQUEST);
        // The type attribute is set before the data's attributes and content are copied into the
        // request element.
        request.setAttribute("type",m_type);
        // With null data the request carries only its type attribute.
        if (m_data!=null)
        {
            XMLUtility.copyAttributes(m_data,request);
            XMLUtility.deleteAndAddContent((Element)m_data.clone(),request);
        }
        return(request);
    }
}

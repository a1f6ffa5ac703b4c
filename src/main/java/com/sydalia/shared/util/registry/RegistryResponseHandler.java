package com.sydalia.shared.util.registry;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class RegistryResponseHandler {

    private RegistryElement responseElement = null;

    // holds last received error.
    private int m_lastError = 0;

    /**
     * The root of the answer is wrapped in RegistryElement; getResponse returns that wrapper.
     */
    public RegistryResponseHandler(Document _doc) throws PssInternalException {
       Element tempElement;
       tempElement = _doc.getRootElement();

       responseElement = new RegistryElement(tempElement);
    }

/**
 * Returns the root element of the registry response.
 *
 * @return Element
 */
    public Element getResponse() throws PssInternalException {
        return this.responseElement;
    }

    /*
     * get response element with attribute find. element containing error added just after this command
     * will be removed.(but it will be possible to determine last error code)
     */
    public Element getResponse( int id ) throws PssInternalException{
        m_lastError=0;
        Element retElm = null;
        int currentElement = 0;
        Element e = null;

        List eList = responseElement.getChildren();
        while( ( e == null ) && ( currentElement < eList.size() )){
            e = (Element)eList.get( currentElement );
            if(e.getAttributeValue("id").equals(Integer.toString(id))){
                retElm = e;
            }else{
                e = null;
                currentElement++;
            }
        }
        // check if there is error insied.
        if (retElm != null && e.getChild("error") != null){
            // A matched child whose error block was already removed is returned as is; a missing "code" throws. A code other than
            // "0" is stored in m_lastError and thrown. Code "0" removes the block from the held
            // response.
            String errCode = e.getChild("error").getChildText("code");
            if (errCode != null){
                if (!errCode.equals("0")){
                    //save error.
                    m_lastError=new Integer(errCode);
                    throw new InfraException(null,"Error getting registry information, returned code: " + errCode);
                }
                // remove error block from responseElement
                if ( !e.removeChild( "error" ) )
                {
                    throw new InfraException(null,"ERROR unable to delete the error block from the response");
                }
            }
            else
            {
                throw new InfraException(null,"Error error code could not be found in XML");
            }
        }
        return retElm;
    }

/**
 * @return int
 */
public int getLastError() {

    return m_lastError;
}

}

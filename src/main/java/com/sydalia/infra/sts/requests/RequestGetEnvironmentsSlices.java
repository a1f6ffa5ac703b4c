/*
 * Answers an XML request with the current slice size of each environment. It reads the map of
 * environment IDs to slice sizes from the shared slice-size manager, builds one environment child
 * element per entry, and appends the container to the response element. The input element is never
 * read, and no stream is returned.
 */
package com.sydalia.infra.sts.requests;

import com.sydalia.shared.pw.SliceSizeDataManager;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;
import java.util.Map;

import org.jdom.Element;

/**
 * This request will send data of Environment slices.
 */
public class RequestGetEnvironmentsSlices implements InterfaceRequestXml
{
    /**
     * Request Type
     */
    public static final String REQUEST_TYPE = "get-environments-slices";
    /**
     * Environment Slices Element
     */
    public static final String ENVIRONMENTS_SLICES = "environments-slices";
    /**
     * Environment ID 
     */
    public static final String ENVIRONMENT_ID = "environment-id";
    /**
     *  Environment Slice Size
     */
    public static final String ENVIRONMENT_SLICE_SIZE = "slice-size";
        
    /**
     * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
     */
    public void doWork(Element i_input, Element i_output) throws Throwable
    {        
        Element environmentsSlicesElement = new Element(ENVIRONMENTS_SLICES);
        Map<Integer, Integer> environmentsSlices = SliceSizeDataManager.getInstance().getSliceSizeList();
        // The environment elements follow the map's key iteration order, and an empty map still
        // adds an empty environments-slices element to the response.
        for(Integer environmentId : environmentsSlices.keySet())
        {
            Element environmentElement  = new Element("environment");
            environmentElement.setAttribute(ENVIRONMENT_ID, environmentId.toString());
            // Both attributes hold decimal strings; for example, an entry mapping 3 to 250 becomes
            // environment-id="3" slice-size="250".
            environmentElement.setAttribute(ENVIRONMENT_SLICE_SIZE, environmentsSlices.get(environmentId).toString());
            environmentsSlicesElement.addContent(environmentElement);
        }
       
        i_output.addContent(environmentsSlicesElement);
    }

    /**
     * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
     */
    public InputStream getReturnedStream() throws Throwable
    {
        // The whole result goes through the output element, so this request has no stream to
        // return.
        return null;
    }

}

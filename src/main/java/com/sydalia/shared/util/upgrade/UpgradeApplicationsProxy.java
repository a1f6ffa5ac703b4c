/*
 * Fetches upgrade application versions through one Requestor call and keeps them by the
 * application's id in the proxy. The constructor sends a single request, takes the first response
 * and parses its environments into two maps, one for the high version and one for the low version.
 * The public getters then read only those maps, without further requests, and fail when an id was
 * not in the response.
 */
package com.sydalia.shared.util.upgrade;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;

import org.jdom.Element;

public class UpgradeApplicationsProxy {
    
    private HashMap<Integer, String> m_versionHigh = new HashMap<Integer, String>();
    private HashMap<Integer, String> m_versionLow = new HashMap<Integer, String>();
    
    public UpgradeApplicationsProxy() throws PssInternalException {
        
        Requestor requestor = new Requestor("in-installer-online");
        requestor.addRequest("get-upgrade-applications");
        requestor.sendRequests();
        
        Element response = requestor.getFirstResponse();
        analyzeResponse(response);
        
    }

    private void analyzeResponse(Element response) throws PssInternalException {
        
        Element applications = XmlUtility.getChildMandatory(response, "environments");
        // Each environment entry adds one entry to each map, both keyed by the same
        // ENV_ID_IN_PROXY value; a repeated id overwrites the earlier versions.
        for(Element application : XmlUtility.getChildren(applications, "environment")) {
            update(application, "TPM_VERSION", m_versionHigh);
            update(application, "TPM_VERSION_LOW", m_versionLow);
        }
        
        
    }
    
    private void update(Element application, String elementName, HashMap<Integer, String> versions) throws PssInternalException {

        int id = XmlUtility.getChildTextMandatoryAsInt(application, "ENV_ID_IN_PROXY");
        String version = XmlUtility.getChildTextMandatory(application, elementName);
        
        versions.put(id, version);
    }
    
    public String getApplicationVersion(int applicationIdInProxy) throws PssInternalException {
        return getVersion(m_versionHigh, applicationIdInProxy);
    }

    public String getApplicationVersionLow(int applicationIdInProxy) throws PssInternalException {
        return getVersion(m_versionLow, applicationIdInProxy);
    }

    private String getVersion(HashMap<Integer, String> versions, int applicationIdInProxy) throws PssInternalException {
        // An id absent from the response gives null here and is reported as an InfraException
        // rather than returned.
        String version = versions.get(applicationIdInProxy);
        if (version == null) {
            throw new InfraException(null, "proxy's application id " + applicationIdInProxy + " not found"); 
        }
        return version;
    }
    
}

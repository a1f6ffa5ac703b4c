/*
 * Reports a role's proxies as one string of alias$count pairs, joined by commas, in a single
 * node-name row. getProxiesFullList can hold the same proxy more than once, and the count records
 * how many times each one appears. The list is read only when the role exists and matches the
 * requested scope. Otherwise the string is empty.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class RequestGetRoleSelectedProxies implements InterfaceRequestXml {
    public static final String REQUEST_TYPE = "get-role-selected-proxies";
   
    public void doWork(org.jdom.Element request, org.jdom.Element response) throws Throwable {

        List<DbProxy> roleProxies = new LinkedList<DbProxy>();

        String scope = RequestsCommonData.getScope(request, true);
        String roleId = RequestsCommonData.getRoleId(request);
        Role role = Roles.getInstance().getById(roleId);
    
        if(role!=null && role.getResourceType().toString().equals(scope)){ 
            roleProxies = role.getProxiesFullList();
        }
        

        // count occurrences of each proxy
        Map<DbProxy, Integer> roleProxiesMap = new HashMap<DbProxy, Integer>();
        
        // Tallies by HashMap key, which relies on DbProxy equals and hashCode. A proxy that
        // appears three times ends with the value 3, and a first sighting starts from 0 and is
        // stored as 1.
        for(DbProxy dbProxy : roleProxies){
            Integer count = roleProxiesMap.get(dbProxy);
            if(count==null){
                count=0;
            }
            Integer integer = count;
            roleProxiesMap.put(dbProxy, ++integer);
        }
        
        StringBuffer proxiesNames = new StringBuffer();
        
        // HashMap iteration order is unspecified, so the order of the pairs can vary. For example,
        // alias A listed twice and alias B listed once give either "A$2,B$1" or "B$1,A$2".
        for(Map.Entry<DbProxy, Integer> entiry : roleProxiesMap.entrySet()){
            if(proxiesNames.length()>0){
                proxiesNames.append(",");
            }
            proxiesNames.append(entiry.getKey().getAlias()).append("$").append(entiry.getValue());
        }

        Element rowset = new Element("rowset");
        Element row = new Element("row");

        Element proxsNamesElement = new Element("node-name");
        proxsNamesElement.addContent(proxiesNames.toString());
        row.addContent(proxsNamesElement);
        rowset.addContent(row);
        response.addContent(rowset);

    }

    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}

/*
 * Lists every proxy from DbProxies.loadAll(true) as a row with its key, its alias and whether the
 * role uses it. The role's proxies count only when the role exists and its resource type's string
 * equals the requested scope. Otherwise roleProxies stays an empty set and every row is marked
 * unselected.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class RequestGetRoleProxies implements InterfaceRequestXml {
    public static final String REQUEST_TYPE = "get-role-proxies";
    public void doWork(org.jdom.Element request, org.jdom.Element response) throws Throwable {

        List<DbProxy> allProxies = DbProxies.loadAll(true);

        Set<DbProxy> roleProxies = new HashSet<DbProxy>();

        String scope = RequestsCommonData.getScope(request, true);
        String roleId = RequestsCommonData.getRoleId(request);
        Role role = Roles.getInstance().getById(roleId);
        if (role != null && role.getResourceType().toString().equals(scope)) {
            roleProxies = role.getProxies();
        }

        Element rowset = new Element("rowset");
        for (DbProxy proxy : allProxies) {
            Element row = new Element("row");

            Element proxyIdElement = new Element("node-id");
            proxyIdElement.addContent(proxy.getKey().toString());
            row.addContent(proxyIdElement);

            Element proxyNameElement = new Element("node-name");
            proxyNameElement.addContent(proxy.getAlias());
            row.addContent(proxyNameElement);

            Element proxySelectedElement = new Element("selected");
            // HashSet.contains matches the loaded proxies against the role's proxies through
            // DbProxy's equals and hashCode.
            proxySelectedElement.addContent(Boolean.toString(roleProxies.contains(proxy)));
            row.addContent(proxySelectedElement);

            rowset.addContent(row);

        }

        response.addContent(rowset);

    }

    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}

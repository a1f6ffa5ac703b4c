/*
 * Produces a filtered, sorted and paged rowset of the resources in the requested scope, flagging
 * each one the role contains. The steps run in order: mark the selection, remove PeopleSoft and VM
 * instances, then let EnhancedList apply the request's filter, sort and paging settings. The info
 * element returned by that step is appended after the rows. Columns are chosen by the class of
 * each actual resource, and the helpers read m_language, which doWork sets first.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.EnhancedDbApptier;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceFieldGetter;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RequestGetRoleResources implements InterfaceRequestXml {
    /**
     * Assigned at the start of each doWork call and read by the column helpers for localized text.
     */
    private UiLanguage m_language;
    public static final String REQUEST_TYPE = "get-role-resources";

    public void doWork(org.jdom.Element request, org.jdom.Element response) throws Throwable {
    	
        m_language = new UiLanguage(request);

        String scope = RequestsCommonData.getScope(request, true);
        ResourceType resourceType = ResourcesFactory.produce(scope);
        
        List<Resource<?>> roleResources = new LinkedList<Resource<?>>();

        LinkedList<Resource<?>> allResources = resourceType.getResources();

        String roleId = RequestsCommonData.getRoleId(request);

        Role role = Roles.getInstance().getById(roleId);

        if (role != null) {
            // Without a role, roleResources stays empty and every resource is marked unselected.
            roleResources = role.getResources();
        }

        // mark selected/unselected resources
        for (Resource<?> resource : allResources) {
            // The flag is stored on the resource object itself, so it survives filtering and
            // sorting and is read back when the selected column is written.
            resource.setSelectedInRole(roleResources.contains(resource));
        }

        
        // drop PeopleSoft and VM instances before filtering, sorting and paging
        for (Iterator<Resource<?>> it = allResources.iterator(); it.hasNext();) {
            Object actual = it.next().getActualResource();
            // getClass().equals matches DbInstance exactly, not its subclasses. Removing through
            // the iterator keeps the loop valid while the list shrinks, and the list given to
            // EnhancedList never holds these instances.
            if (actual.getClass().equals(DbInstance.class)
                    && (((DbInstance) actual).getTechnology().getTechnologyCode().equals(RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT)
                    || ((DbInstance) actual).getTechnology().getTechnologyCode().equals(RegisteredProductInsight.TECHNOLOGY_VM))) {
                it.remove();
            }
        }

        // The loop below iterates the same allResources list after this call, so the rows reflect
        // whatever this step leaves in it. The returned element is kept and appended at the end of
        // the rowset.
        Element rowSetInfo = (new EnhancedList<Resource<?>>(allResources, new ResourceFieldGetter(m_language))).handleFilterSortAndPaging(request, true, true,true);
        
        Element rowset = new Element("rowset");

        //Go over all resources
        for (Resource<?> resource : allResources) {

            Element row = new Element("row");

            Element resourceIdElement = new Element("resource-id");
            resourceIdElement.addContent(resource.getKeyValue());
            row.addContent(resourceIdElement);

            // instances of excluded technologies are not listed
            boolean addRow = true;
            
            // Uses exact class equality for the three database types but instanceof for
            // TechnologyCode. Any other type aborts the whole request with an InfraException.
            if (resource.getActualResource().getClass().equals(DbInstance.class)) {
            	addRow = addInstanceColumns(resource.getActualResource(), row);
            } else if (resource.getActualResource().getClass().equals(EnhancedDbApptier.class)) {
                addApptierColumns(resource.getActualResource(), row);
            } else if (resource.getActualResource().getClass().equals(EnhancedDbEnvironment.class)) {
                addEnvironmentColumns(resource.getActualResource(), row);
            } else if (resource.getActualResource() instanceof TechnologyCode) {
                addTechnologyColumns(resource.getActualResource(), row);
            } else {
                throw new InfraException(new Exception(), "Unexpected resource type - " + resource.getActualResource().getClass().toString());
            }

            Element resourceSelectedElement = new Element("selected");
            resourceSelectedElement.addContent(Boolean.toString(resource.isSelectedInRole()));
            row.addContent(resourceSelectedElement);
          
            // A row that addInstanceColumns rejected is built but never attached to the rowset.
            if (addRow) {
            	rowset.addContent(row);
            }
        }

        rowset.addContent(rowSetInfo);
        response.addContent(rowset);

    }

    /**
     * Technology rows carry only a name, taken from the code's localized resource text.
     */
    private void addTechnologyColumns(Object actualResource, Element row) throws PssInternalException {

        TechnologyCode tech = (TechnologyCode) actualResource;

        Element resourceNameElement = new Element("resource-name");
        resourceNameElement.addContent(tech.getResourceText(m_language));
        row.addContent(resourceNameElement);

    }

    private void addEnvironmentColumns(Object actualResource, Element row) throws PssInternalException {

        EnhancedDbEnvironment env = (EnhancedDbEnvironment) actualResource;

        Element resourceNameElement = new Element("resource-name");
        resourceNameElement.addContent(env.getName());
        row.addContent(resourceNameElement);

        Element resourceProxyNameElement = new Element("PROXY_FULL_NAME");
        resourceProxyNameElement.addContent(env.getProxy().getAlias());
        row.addContent(resourceProxyNameElement);

    }

    /**
     * App tier rows also carry the proxy alias and the name of the tier's environment, both
     * reached through getEnvironment.
     */
    private void addApptierColumns(Object actualResource, Element row) throws PssInternalException {

        EnhancedDbApptier appTire = (EnhancedDbApptier) actualResource;

        Element resourceNameElement = new Element("resource-name");
        resourceNameElement.addContent(appTire.getName());
        row.addContent(resourceNameElement);

        Element resourceProxyNameElement = new Element("PROXY_FULL_NAME");
        resourceProxyNameElement.addContent(appTire.getEnvironment().getProxy().getAlias());
        row.addContent(resourceProxyNameElement);

        Element resourceEnvNameElement = new Element("ENVIRONMENT_NAME");
        resourceEnvNameElement.addContent(appTire.getEnvironment().getName());
        row.addContent(resourceEnvNameElement);

    }

    /**
     * Returns false for PeopleSoft or VM instances and leaves the row without name columns, so
     * doWork drops it. Otherwise it adds the name, server, localized technology label and the
     * server's proxy alias, then returns true.
     */
    private boolean addInstanceColumns(Object actualResource, Element row) throws PssInternalException {

        DbInstance instance = (DbInstance) actualResource;

        // skip PeopleSoft and VM instances
        if (instance.getTechnology().getTechnologyCode().equals(RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT)
                   || instance.getTechnology().getTechnologyCode().equals(RegisteredProductInsight.TECHNOLOGY_VM)) {
            return false;
        }
        
        Element resourceNameElement = new Element("resource-name");
        resourceNameElement.addContent(instance.getName());
        row.addContent(resourceNameElement);

        Element resourceServerNameElement = new Element("INSTANCE_SERVER");
        resourceServerNameElement.addContent(instance.getServer().getName());
        row.addContent(resourceServerNameElement);

        Element resourceTechNameElement = new Element("INSTANCE_TECHNOLOGY_CODE");
        // The label key is "tech_" followed by the technology code, looked up with
        // getConstantSafe.
        resourceTechNameElement.addContent(new UiMessageConstants(m_language).getConstantSafe("tech_" + instance.getTechnology().getTechnologyCode()));
        row.addContent(resourceTechNameElement);

        Element resourceProxyNameElement = new Element("PROXY_FULL_NAME");
        resourceProxyNameElement.addContent(instance.getServer().getProxy().getAlias());
        row.addContent(resourceProxyNameElement);

        return true;

    }
    
    

    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}

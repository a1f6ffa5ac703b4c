/*
 * Supplies the values of one column of the requested scope's resources, for use in a column filter
 * list. doWork fetches every resource of the scope, reads the column name from the column-name
 * child and hands both to listFilter. listFilter applies the request's filter settings and prints
 * that column into the response through EnhancedList.printList.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceFieldGetter;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RequestRoleResourcesFilterColumn implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "role-resource-filter-list";

    private void listFilter(Element out, String fieldName, Element request, boolean removeEmpty, List<Resource<?>> resourcesParam) throws PssInternalException {
        UiLanguage language = new UiLanguage(request);
        
        LinkedList<Resource<?>> resources = new LinkedList<Resource<?>>();
        // Copying into a new LinkedList means EnhancedList works on this copy rather than on the
        // list passed in by the caller.
        resources.addAll(resourcesParam);
        
        EnhancedList<Resource<?>> enhancedList = new EnhancedList<Resource<?>>(resources, new ResourceFieldGetter(language));

        // The element returned here is not used. Only the list, as this step leaves it, is
        // printed, and removeEmpty is passed straight through to printList.
        enhancedList.handleFilterSortAndPaging(request,true,false,false);
        enhancedList.printList(out, fieldName, language, removeEmpty);
    }

    public void doWork(org.jdom.Element request, org.jdom.Element response) throws Throwable {

        // fetch all resources for the current scope
        String scope = RequestsCommonData.getScope(request, true);
        ResourceType resourceType = ResourcesFactory.produce(scope);
        List<Resource<?>> allResources = resourceType.getResources();

        // getChildText returns null when the request has no column-name child, and that null is
        // passed on as the field name.
        String columnName = request.getChildText("column-name");

        // filter the list and print the entries of this column
        listFilter(response, columnName, request, true,allResources);
    }

    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}

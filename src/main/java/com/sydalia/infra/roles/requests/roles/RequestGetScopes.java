package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Returns all the role scopes, together with their display and plural names,
 * sorted in reverse order.
 */
public class RequestGetScopes implements InterfaceRequestXml {

    /**
     * Request type name.
     */
    public static final String REQUEST_TYPE = "get-scopes";

    /**
     * The primary method which performs the work for the server side of the
     * request.
     * 
     * @param request
     *            XML element representing the current request.
     * @param response
     *            XML element representing the response that will be built by
     *            the method.
     * @throws Throwable
     *             In case of an error.
     */
    @Override
    public void doWork(Element request, Element response) throws Throwable {

        Element rowset = new Element("rowset");

        UiLanguage language = new UiLanguage(request);

        // Retrieve all the scopes
        UiMessageConstants uiMessage = new UiMessageConstants(language);
        List<String> scopes = Roles.getScopes();
        Collections.sort(scopes);
        Collections.reverse(scopes);

        for (String category : scopes) {
            Element row = new Element("row");

            Element categoryElement = new Element(
                    "role-scope");
            categoryElement.addContent(category);
            row.addContent(categoryElement);

            Element categoryDisplay = new Element(
                    "role-scope-display");
            categoryDisplay.addContent(uiMessage.getConstant(category + "_display"));
            row.addContent(categoryDisplay);

            Element categoryPlural = new Element(
                    "role-scope-plural");
            categoryPlural.addContent(uiMessage.getConstant(category + "_plural"));
            row.addContent(categoryPlural);

            rowset.addContent(row);
        }

        response.addContent(rowset);
    }

    /**
     * Get the stream that should be sent back to the client.
     * 
     * @return The stream that should be sent back to the client, or null if no
     *         such stream exists.
     * @throws Throwable
     *             In case of an error.
     */
    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}

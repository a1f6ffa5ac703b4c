/*
 * Loads one language's resServer_IN.xml into a table at construction and answers lookups by key,
 * falling back to the key prefixed with an underscore.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Hashtable;

public class InfraOnlyAdminResources {

    private Hashtable<String, String> m_resources;
    private UiLanguage m_language;

    public InfraOnlyAdminResources(UiLanguage language) throws PssInternalException {
        m_language = language;
        m_resources = new Hashtable<String, String>();

        String path = "./products/gui/website/webapps/i3/Admin/language/" + m_language.getCode() + "/resServer_IN.xml";
        UiMessageConstants.loadFile(path, m_resources, null, false);
    }

    public String getResource(String code) {
        // Keys are lower-cased before lookup, so callers may pass any case, and the fallback also
        // carries the lower-cased key: "Foo" gives "_foo".
        code = EnhancedString.lower(code);
        String result = m_resources.get(code);

        if(result == null) {
            result = "_" + code;
        }

        return result;
    }

    public UiLanguage getLanguage() {
        return m_language;
    }
}

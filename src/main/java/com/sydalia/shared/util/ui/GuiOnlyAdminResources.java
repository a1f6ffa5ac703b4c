/*
 * Loads one language's resGui.xml from the Admin language folder into a table when constructed,
 * then answers lookups by key. When no entry exists, a lookup returns the key prefixed with an
 * underscore.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.shared.exception.PssInternalException;

import java.util.Hashtable;

// ! ===============================================
// ! allows only access to gui constants ( resGui.)
// ! ===============================================
public class GuiOnlyAdminResources {

    private Hashtable<String, String> m_resources;
    private UiLanguage m_language;

    public GuiOnlyAdminResources(UiLanguage language) throws PssInternalException {
        m_language = language;
        m_resources = new Hashtable<String, String>();

        // The path is relative, so it resolves against the process working directory, and the
        // language code picks the subfolder.
        String path = "./products/gui/website/webapps/i3/Admin/language/" + m_language.getCode() + "/resGui.xml";

        UiMessageConstants.loadFile(path, m_resources, null, true);
    }

    public String getResource(String code) {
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

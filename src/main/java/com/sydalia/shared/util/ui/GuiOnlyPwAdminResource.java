/*
 * Holds one process-wide table of resServer_PW.xml entries for the language of a
 * default-constructed UiLanguage. The table is built on the first getInstance call and reused
 * until clearCache drops it. Lookups return the stored text, or the key prefixed with an
 * underscore.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.shared.exception.PssInternalException;

import java.util.Hashtable;

// allows only access to gui constants ( resServer_PW.xml )
public class GuiOnlyPwAdminResource {

    private static volatile GuiOnlyPwAdminResource m_instance;
    private Hashtable<String, String> m_resources = new Hashtable<String, String>();

    public static GuiOnlyPwAdminResource getInstance() throws PssInternalException {
        if (m_instance == null) {
            m_instance = new GuiOnlyPwAdminResource();
        }
        return m_instance;
    }

    private GuiOnlyPwAdminResource() throws PssInternalException {
        String path = "./products/gui/website/webapps/i3/Admin/language/"
                + new UiLanguage().getCode() + "/resServer_PW.xml";

        UiMessageConstants.loadFile(path, m_resources, null, true);
    }

    public String getResource(String code) {
        String result = m_resources.get(code);

        if (result == null) {
            result = "_" + code;
        }

        return result;
    }

    /**
     * This only drops the reference, so the next getInstance call rereads the file.
     */
    public static void clearCache() {
        m_instance = null;
    }
}

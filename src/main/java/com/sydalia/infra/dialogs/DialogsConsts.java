/*
 * Holds the directory paths for dialog configuration files and reads the permitted special
 * characters from the registry.
 */
package com.sydalia.infra.dialogs;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import org.jdom.Element;

public class DialogsConsts
{

    /**
     * This is a relative path, so every directory built from it resolves against the process's
     * working directory.
     */
    public final static String ROOT_PATH = "./products/i3fp/dialogs/etc/";

    public static final String SLA_DIRECTORY = ROOT_PATH + "sla/";

    public final static String AVAILABILITY_SLA_DIRECTORY = SLA_DIRECTORY + "availability/";

    public final static String SERVICE_TIME_SLA_DIRECTORY = SLA_DIRECTORY + "service/";

    public final static String RESPONSE_TIME_SLA_DIRECTORY = SLA_DIRECTORY + "response/";

    public final static String GROUPING_DIRECTORY = ROOT_PATH + "grouping/";

    public final static String DB_METHODS_DIRECTORY = ROOT_PATH + "db/";

    protected final static String SETTING_SYNC_PATH = "/registry/products/infrastructure/dialogs/settings";

    /**
     * Concatenates the text of every child under permitted-special-characters in document order.
     * Children holding "-" and "_" yield ['-', '_'], and a child with several characters
     * contributes each of them.
     */
    public static char[] getValidChars() throws PssInternalException
    {
        StringBuffer characters = new StringBuffer();
        Element validCharsElement = QuickRegistry.getTree(SETTING_SYNC_PATH + "/permitted-special-characters");
        for (Object o : validCharsElement.getChildren())
        {
            characters.append(((Element)o).getValue());
        }
        return characters.toString().toCharArray();
    }
}

/*
 * Defines four severity levels, each a Code holding a numeric string, and maps each level to an
 * icon id for the dashboard lists.
 */
package com.sydalia.infra.dashboard.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;

/**
 * The severity code
 */
public class Status extends Code {

    /**
     * A higher code means a worse severity; DashboardItemBase reports this code as statusValue.
     */
    private static final String STATUS_HIGH   = "3";
    private static final String STATUS_MEDIUM = "2";
    private static final String STATUS_LOW    = "1";
    private static final String STATUS_OK     = "0";

    /**
     * The constructor is private, so these four are the only Status instances.
     */
    public static final Status HIGH   = new Status (STATUS_HIGH);
    public static final Status MEDIUM = new Status (STATUS_MEDIUM);
    public static final Status LOW    = new Status (STATUS_LOW);
    public static final Status OK     = new Status (STATUS_OK);

    /** CTOR */
    private Status (String code) {
        super(code);
    }
    /** @see Code#getResourceTextPrefix() */
    protected String getResourceTextPrefix() {
        return "IN_SEVERITY_CODE_";
    }
    /** Using the severity code; return an icon */
    public String getIconId () throws PssInternalException {
        String code = getCode();
        if (code == STATUS_HIGH)
            return "406"; 
        else if (code == STATUS_MEDIUM)
            return "405";
        else if (code == STATUS_LOW)
            return "404";
        else if (code == STATUS_OK)
            return "463";
        // Reached only when the code matches none of the four constants.
        throw new PssInternalException ("Unrecognized severity code");
    }
}

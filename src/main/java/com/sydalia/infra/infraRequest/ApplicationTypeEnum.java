/*
 * Closed set of application type values, each built through the private constructor with a
 * three-letter code that is registered with I3Enum under this class. getEnumByName asks
 * I3Enum.getEnumByValue for the instance matching a code such as "WEB" and casts it back to this
 * type.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.enums.base.I3Enum;

public class ApplicationTypeEnum extends I3Enum
{

    private ApplicationTypeEnum ( String value )
    {
        super( ApplicationTypeEnum.class, value );
    }

    public static ApplicationTypeEnum getEnumByName(String _value) throws PssInternalException {
        return (ApplicationTypeEnum) I3Enum.getEnumByValue(ApplicationTypeEnum.class, _value);
    }

    public static final ApplicationTypeEnum ORACLE_APPLICATIONS = new ApplicationTypeEnum ( "OAP" );
    public static final ApplicationTypeEnum SAP                 = new ApplicationTypeEnum ("SAP");
    public static final ApplicationTypeEnum SIEBEL              = new ApplicationTypeEnum ( "SBL" );
    public static final ApplicationTypeEnum PEOPLESOFT          = new ApplicationTypeEnum ( "PST" );
    public static final ApplicationTypeEnum WEB                 = new ApplicationTypeEnum ( "WEB" );
    public static final ApplicationTypeEnum COM             	= new ApplicationTypeEnum ( "COM" );
}

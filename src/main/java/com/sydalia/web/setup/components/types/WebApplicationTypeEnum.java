package com.sydalia.web.setup.components.types;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.enums.base.I3Enum;

import java.util.Collection;

/**
 * Packaged applications a web server may front ("web-application-used"). Each maps to its own
 * application code on the instance; any other application is plain web.
 */
public class WebApplicationTypeEnum extends I3Enum
{
	public static final WebApplicationTypeEnum PEOPLESOFT = new WebApplicationTypeEnum("PeopleSoft");
	public static final WebApplicationTypeEnum SIEBEL = new WebApplicationTypeEnum("Siebel");
	public static final WebApplicationTypeEnum OA = new WebApplicationTypeEnum("OA");

	protected WebApplicationTypeEnum(String value)
	{
		super(WebApplicationTypeEnum.class, value);
	}

	public static WebApplicationTypeEnum getEnumByName(String value) throws PssInternalException
	{
		return (WebApplicationTypeEnum) getEnumByValue(WebApplicationTypeEnum.class, value);
	}

	public static Collection<String> getValidCodes()
	{
		return getValidCodes(WebApplicationTypeEnum.class);
	}
}

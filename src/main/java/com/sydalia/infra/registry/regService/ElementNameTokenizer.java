/*
 * A StringTokenizer whose no-argument nextToken passes each token through
 * RegistryUtils.convertToValidXMLElementName, so path segments come out in XML element name form.
 * The constructors only forward to StringTokenizer.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.shared.registry.RegistryUtils;

import java.util.StringTokenizer;

public class ElementNameTokenizer extends StringTokenizer
{
	public ElementNameTokenizer(String str, String delim, boolean returnDelims)
	{
		super(str, delim, returnDelims);
	}

	public ElementNameTokenizer(String str, String delim)
	{
		super(str, delim);
	}

	public ElementNameTokenizer(String str)
	{
		super(str);
	}

	public String nextToken()
	{
		String string = super.nextToken();
		string = RegistryUtils.convertToValidXMLElementName(string);
		return string;
	}
}

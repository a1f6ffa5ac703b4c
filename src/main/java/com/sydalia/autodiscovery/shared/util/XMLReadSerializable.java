package com.sydalia.autodiscovery.shared.util;

import org.jdom.Element;

/**
 * An object that initializes itself from an XML element.
 */
public interface XMLReadSerializable
{
    public void init(Element element) throws Exception;
}

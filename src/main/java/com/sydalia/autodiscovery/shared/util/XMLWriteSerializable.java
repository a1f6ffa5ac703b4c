package com.sydalia.autodiscovery.shared.util;

import org.jdom.Element;

/**
 * An object that writes itself as an XML element.
 */
public interface XMLWriteSerializable
{
    public Element toElement();
}

package com.sydalia.infra.harvester.core;

import org.jdom.Element;

/**
 * One file to bring from a server: the remote data and stamp files and where they go locally.
 */
public interface HarvesterTransferDataInterface
{
public String getSourceDataFileName();

public String getTargetDataFileName();

public String getSourceStampFileName();

public String getTargetStampFileName();

public Element toXml();
}

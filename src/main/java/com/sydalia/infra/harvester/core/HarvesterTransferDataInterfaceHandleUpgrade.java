package com.sydalia.infra.harvester.core;

/**
 * A transfer that may only delete its source files on a server that was not upgraded yet.
 */
public interface HarvesterTransferDataInterfaceHandleUpgrade extends HarvesterTransferDataInterface
{
public boolean getNonUpgradedServerDeleteOnly();
}

package com.sydalia.infra.sts.core.collector;

/**
 * type list of stsProccessor queue
 */
public enum DataQueueType
{
	// general stsProccessor queue
	GENERAL,

	// smartlink queue - all ts for same table
	SMARTLINK,

	// correlation unit queue
	CORRELATION
}

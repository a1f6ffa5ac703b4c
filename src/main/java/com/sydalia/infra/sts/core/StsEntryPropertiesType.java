package com.sydalia.infra.sts.core;

/**
 * The kind of entity an STS entry holds rows for; its name is written in the entry header and read
 * back with valueOf.
 */
public enum StsEntryPropertiesType
{
	INSTANCE, DICTIONARY, ENVIRONMENT, ALERTS;
}

/*
 * Receives STS data, whole or split into fields, together with its entry properties.
 */
package com.sydalia.shared.util.sts;

public interface StsDataProcessorInterface
{
	void processData(String data, StsEntryProperties properties);
	void processData(String[] data, StsEntryProperties properties);
}

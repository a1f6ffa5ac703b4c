package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;

/**
 * Names the output files: the data file after the branch's key record, and its signature file
 * after the data file.
 */
public interface FileNameBuilder
{
	public String getFileName(Record keyRecord, String fileExt);

	public String getDataFileName(Record keyRecord);

	public String getSignFileName(String fileName);

	public String getSignatureFileExt();

	public String getDataFileExt();
}

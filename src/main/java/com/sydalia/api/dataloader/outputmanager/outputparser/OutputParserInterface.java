package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.dataloader.infra.record.Record;

/**
 * Turns a field of a record into the text an output file name uses.
 */
public interface OutputParserInterface {
	public String parse(Record dataRecord);
}

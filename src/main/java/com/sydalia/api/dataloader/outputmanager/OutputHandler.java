package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;

import java.util.Collection;

/**
 * Where a branch puts its output records. Written records stay pending until signRecords makes
 * them available to their reader; deleteRecords drops the pending ones.
 */
public interface OutputHandler
{
	public void writeRecord(Record record) throws OutputterException;

	public void writeRecord(Collection<Record> records) throws OutputterException;

	/**
	 * Ends the writing of the pending records; they are still not available.
	 */
	public void finalizeWriting() throws OutputterException;

	public void signRecords() throws OutputterException;

	public void deleteRecords() throws OutputterException;
}

package com.sydalia.api.dataloader.utilities;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.Collection;

/**
 * The configuration record of each monitored instance, keyed by instance id.
 */
public interface InstanceConf extends Configurable, Changeable
{
	public void init(Conf configuration) throws Exception;

	public Collection<Record> getAllRecords();

	/**
	 * @return the instance's record, or null if the instance is unknown.
	 */
	public ReadOnlyRecord getRecord(Long instance);
}

package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordTypes.RecordTypesManager;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * Reads records from an input source (such as a reader on an input file). Its record-manager
 * entries give the record types it reads.
 */
public abstract class RecordProcessor implements Configurable {
	protected RecordTypesManager m_recordTypesManager;

	public void init(Conf conf) throws Exception {
		m_recordTypesManager = new RecordTypesManager();
		m_recordTypesManager.init(conf);
	}

	public RecordTypesManager getRecordTypesManager() {
		return m_recordTypesManager;
	}

	/**
	 * Called before the first record of each input file.
	 */
	public void initBeforeFileProcess() {
		if (m_recordTypesManager != null)
			m_recordTypesManager.initBeforeFileProcess();
	}

	public abstract boolean hasNext(Object source) throws Exception;

	public abstract Record process(Object source) throws Exception;
}

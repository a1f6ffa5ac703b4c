package com.sydalia.api.dataloader.infra.record.recordTypes;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.parser.ParserManager;
import com.sydalia.api.dataloader.steps.StepManager;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.utilities.DataLoaderRTException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

/**
 * The settings of one record profile: its type name, the record it is read into, the parsers of
 * its input columns and, optionally, the step flow its records go through.
 * <pre>
 * &lt;record-manager class="...RecordTypeSettings"&gt;
 *   &lt;record-type&gt;access&lt;/record-type&gt;
 *   &lt;record class="...DefaultRecord"&gt;...&lt;/record&gt;
 *   &lt;parser-manager class="...ParserManager"&gt;...&lt;/parser-manager&gt;
 *   &lt;step-manager class="...StepManager"&gt;...&lt;/step-manager&gt;   (optional)
 * &lt;/record-manager&gt;
 * </pre>
 */
public class RecordTypeSettings implements Configurable {
	protected String m_recordType;
	protected Record m_record;
	protected ParserManager m_parserManager;
	protected StepManager m_stepManager;

	public void init(Conf conf) {
		m_recordType = conf.getString("record-type", "");
		m_record = (Record) InstanceFactory.newInstance(conf.getConf("record"));
		m_parserManager = (ParserManager) InstanceFactory.newInstance(conf.getConf("parser-manager"));
		Conf stepManagerConf = null;
		try {
			stepManagerConf = conf.getConf("step-manager");
		}
		catch (ConfigurationException e) {
			// no step flow for this record type
		}
		if (stepManagerConf != null) {
			m_stepManager = (StepManager) InstanceFactory.newInstance(stepManagerConf);
		}
	}

	public String getRecordType() {
		return m_recordType;
	}

	/**
	 * A new empty record of this profile for every call.
	 */
	public Record getRecord() {
		return m_record.createNew();
	}

	public ParserManager getParserManager() {
		return m_parserManager;
	}

	public StepManager getStepManager() {
		return m_stepManager;
	}

	/**
	 * Sends the maintenance record through the step flow before the records of a new file.
	 */
	public void initBeforeFileProcess() {
		if (m_stepManager != null) {
			try {
				m_stepManager.sendMaintenanceRecord();
			}
			catch (TopicException e) {
				throw new DataLoaderRTException(e);
			}
		}
	}
}

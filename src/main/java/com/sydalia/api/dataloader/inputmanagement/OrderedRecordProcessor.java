/*
 * Prepares what subclasses share: the column names in order, and the record and parser manager
 * taken from the record type setting.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordTypes.RecordTypeSettings;
import com.sydalia.api.dataloader.parser.ParserManager;
import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * Reads records whose values come in a fixed column order, e.g.
 * &lt;column-order&gt;&lt;column&gt;HostIP&lt;/column&gt;...&lt;/column-order&gt;.
 */
public abstract class OrderedRecordProcessor extends RecordProcessor {
	protected Record m_record;
	protected ParserManager m_parserManager;
	protected String[] m_columnOrder;

	public void init(Conf conf) throws Exception {
		// super.init must run first, since it creates the record types manager read below.
		super.init(conf);
		m_columnOrder = conf.getStringArray("column-order", "column");
		RecordTypeSettings settings = getRecordTypesManager().getRecordTypeSetting();
		// Without a setting, m_record and m_parserManager stay null.
		if (settings != null) {
			m_record = settings.getRecord();
			m_parserManager = settings.getParserManager();
		}
	}
}

package com.sydalia.api.dataloader.infra.record.recordcomparator;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders records by the configured fields in turn; the first field that differs decides. Records
 * equal in every field are one key, so with no fields all records compare equal.
 * <pre>
 * &lt;comparator class="...RecordComparator"&gt;
 *   &lt;fields&gt;&lt;field&gt;CountryID&lt;/field&gt;&lt;/fields&gt;
 * &lt;/comparator&gt;
 * </pre>
 */
public class RecordComparator implements Comparator<ReadOnlyRecord>, Configurable, Serializable {
	private static final long serialVersionUID = 1L;

	protected String[] m_fields = new String[0];

	public RecordComparator() {
	}

	public RecordComparator(String[] fields) {
		m_fields = fields;
	}

	public void init(Conf conf) {
		String[] fields = conf.getStringArray("fields", "field");
		m_fields = (fields == null) ? new String[0] : fields;
	}

	public int compare(ReadOnlyRecord r1, ReadOnlyRecord r2) {
		int res = 0;
		for (int i = 0; i < m_fields.length && res == 0; i++) {
			res = r1.compareFieldTo(r1.getFieldIndex(m_fields[i]), r2, r2.getFieldIndex(m_fields[i]));
		}
		return res;
	}

	public String[] getFields() {
		return m_fields;
	}
}

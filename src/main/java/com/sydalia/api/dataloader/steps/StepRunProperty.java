package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * Runs a step only for instances whose configuration record holds one of the listed values in the
 * given field; values are compared as text.
 * <pre>
 * &lt;step-run-property class="...StepRunProperty"&gt;
 *   &lt;field-name&gt;MonitorType&lt;/field-name&gt;
 *   &lt;values&gt;&lt;value&gt;2&lt;/value&gt;&lt;/values&gt;
 * &lt;/step-run-property&gt;
 * </pre>
 */
public class StepRunProperty implements Configurable
{
	protected String m_fieldName;
	protected String[] m_values;

	public void init(Conf conf)
	{
		m_fieldName = conf.getString("field-name");
		m_values = conf.getStringArray("values", "value");
		if (m_values == null)
			m_values = new String[0];
	}

	public boolean shouldRun(ReadOnlyRecord configurationRecord)
	{
		Object value = configurationRecord.getFieldValue(m_fieldName);
		if (value == null)
			return false;
		String text = value.toString();
		for (int i = 0; i < m_values.length; i++)
		{
			if (m_values[i].equals(text))
				return true;
		}
		return false;
	}
}

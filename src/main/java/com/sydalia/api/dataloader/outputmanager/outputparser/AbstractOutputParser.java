package com.sydalia.api.dataloader.outputmanager.outputparser;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * An output parser for one name in the fields order of a file name builder ("field-name"),
 * reading the record field "record-field-name" (by default the same name).
 */
public abstract class AbstractOutputParser implements OutputParserInterface, Configurable {
	protected String fieldName;
	protected String recordFieldName;

	public void init(Conf conf) {
		fieldName = conf.getString("field-name");
		recordFieldName = conf.getString("record-field-name", fieldName);
	}

	public String getFieldName() {
		return fieldName;
	}
}

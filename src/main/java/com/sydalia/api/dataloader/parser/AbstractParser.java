package com.sydalia.api.dataloader.parser;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

/**
 * A parser for the input column "field-name", writing the record field "record-field-name" (by
 * default the column's name).
 */
public abstract class AbstractParser implements ParserInterface, Configurable {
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

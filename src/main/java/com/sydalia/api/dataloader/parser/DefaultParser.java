package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;

/**
 * Sets the value as it is; the record converts the text to the field's type.
 */
public class DefaultParser extends AbstractParser {
    public void parse(Record record, Object value) {
        record.setFieldValue(recordFieldName, value);
    }
}

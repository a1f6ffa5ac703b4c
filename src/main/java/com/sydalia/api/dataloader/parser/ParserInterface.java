package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;

/**
 * Puts one input value into its record field.
 */
public interface ParserInterface {
    public void parse(Record record, Object value);
}

package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.shared.util.PsDateFormat;

import java.sql.Timestamp;

/**
 * Parses date expressed as in the PsDateFormat to primitive long.
 */
public class DateToPrimitiveLongParser extends AbstractParser {
    @Override
    public void parse(Record record, Object value) {
        long res = 0;
        try {
            // A value that does not parse as a date is read with Long.parseLong instead; if that
            // also fails, the NumberFormatException reaches the caller.
            Timestamp ts = PsDateFormat.parse((String)value);
            res = ts.getTime();
        } catch (Exception ex) {
            // That implies that the value is a primitive for time
            res = Long.parseLong((String)value);
        }
        record.setLongValue(recordFieldName, res);
    }
}

package com.sydalia.api.dataloader.parser;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.shared.util.PsDateFormat;

import java.sql.Timestamp;

/**
 * Parses GMT date expressed as in the PsDateFormat to primitive long.
 */
public class GMTDateToLongParser extends AbstractParser {
    @Override
    public void parse(Record record, Object value) {
        long res = 0;
        try {
            // Same as the local-time parser but read as GMT; a non-date value falls back to
            // Long.parseLong, whose failure reaches the caller.
            Timestamp ts = PsDateFormat.parseGMT((String)value);
            res = ts.getTime();
        } catch (Exception ex) {
            // That implies that the value is a primitive for time
            res = Long.parseLong((String)value);
        }
        record.setLongValue(recordFieldName, res);
    }
}

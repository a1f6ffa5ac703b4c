package com.sydalia.shared.util.logger;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.TimeCycleLogRecord;
import com.sydalia.shared.logger.absDuplicateFilter;

import com.belderex.util.logging.LogRecord;

//* A filter for the message log.
public class DuplicateErrorMessageFilterWitnParams extends absDuplicateFilter
{

    public DuplicateErrorMessageFilterWitnParams()
    {
        super();
    }                                                  

    /**
     * Records that are not TimeCycleLogRecord are never filtered.
     */
    public boolean isLoggable(LogRecord record)
    {
        if ( record instanceof TimeCycleLogRecord)
        {
            return msgChecker((TimeCycleLogRecord)record);
        }
        return true;
    }

    // Record will check if it need to be filtered by message or message ID with parameters,
    // and if Error of warning level it will also take in acount also the cycle time parameters.
    private boolean msgChecker(TimeCycleLogRecord record)
    {
        if ( !record.useFilter()) // filtering not requested
            return true;
        if (record.getLevel().intValue() < Level.WARNING.intValue()) // only WARNING and above are filtered
            return true;
        // Counted by logger name plus the filter global code, so different records carrying the
        // same code are treated as duplicates.
        String key = record.getLoggerName()+Integer.toString(record.getFilterGlobalCode());
        long callTimes = updateCallTime(key, record.getMillis(),
                                        record.getMsgCycle());
        // Passes the first and second occurrence per key within the cycle. The stored count of 2
        // triggers the formatter's "second time" notice.
        if ( callTimes <= 2) // first and second time
        {
            record.setCallTime(callTimes);
            return true;
        }
        return false;
    }
}

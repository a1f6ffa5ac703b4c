/*
 * Formats a record as a short block: two leading delimiters, the local time and message, an
 * optional More line, any thrown exception, then the parameters via TraceFormatter and a closing
 * delimiter.
 */
package com.sydalia.shared.logger;

import com.belderex.util.logging.LogRecord;

import java.util.Date;

public class TimeMessageExceptionFormatter extends TraceFormatter {

  public TimeMessageExceptionFormatter() {
  }
  public String format(LogRecord logRecord) {
    StringBuffer buf = new StringBuffer(DELIMETER);

    buf.append(DELIMETER);
    buf.append(formatLocalTime(new Date(logRecord.getMillis())));
    buf.append(" : ");
    buf.append(logRecord.getMessage());
    // Every record must be a PssLogRecord; otherwise the cast throws ClassCastException.
    if (((PssLogRecord)logRecord).getMore() != null) {
       buf.append(DELIMETER);
       buf.append("More      : ");
       buf.append(((PssLogRecord)logRecord).getMore());
    }
    if (logRecord.getThrown() != null || logRecord.getThrownStackTrace() != null)
       logThrown(buf,logRecord);
     super.logParameters(logRecord, buf);
    buf.append(DELIMETER);

    return buf.toString();
  }

}

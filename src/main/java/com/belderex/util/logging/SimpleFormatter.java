package com.belderex.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One line per record: time, level, logger, source and message, then the parameters and the
 * exception on lines of their own. Subclasses reuse logThrown and override log or exceptionLog.
 */
public class SimpleFormatter extends Formatter {
  protected static final String LINE_SEPARATOR = System.getProperty("line.separator");

  public SimpleFormatter() {}

  public synchronized String format(LogRecord record) {
    StringBuffer buf = new StringBuffer();
    buf.append(this.dateFormat.format(new Date(record.getMillis())));
    buf.append(' ');
    buf.append(record.getLevel());
    buf.append(' ');
    if (record.getLoggerName() != null) {
      buf.append(record.getLoggerName());
      buf.append(' ');
    } 
    if (record.getSourceClassName() != null) {
      buf.append(record.getSourceClassName());
      if (record.getSourceMethodName() != null) {
        buf.append('.');
        buf.append(record.getSourceMethodName());
      } 
      buf.append(' ');
    } 
    buf.append(": ");
    buf.append(record.getMessage());
    if (record.getParameters() != null)
      for (int index = 0; index < record.getParameters().length; index++) {
        buf.append(LINE_SEPARATOR);
        buf.append(record.getParameters()[index]);
      }  
    if (record.getThrown() != null || record.getThrownStackTrace() != null)
      logThrown(buf, record); 
    buf.append(LINE_SEPARATOR);
    return buf.toString();
  }

  /**
   * A live exception goes through log; a record that carries only the trace text gets that text.
   */
  protected void logThrown(StringBuffer buf, LogRecord record) {
    if (record.getThrown() != null) {
      log(buf, record.getThrown());
    } else if (record.getThrownStackTrace() != null) {
      buf.append(LINE_SEPARATOR);
      buf.append(record.getThrownStackTrace());
    } 
  }

  public void log(StringBuffer buf, Throwable throwable) {
    exceptionLog(throwable, buf);
  }

  protected void exceptionLog(Throwable throwable, StringBuffer buf) {
    StringWriter stringWriter = new StringWriter();
    throwable.printStackTrace(new PrintWriter(stringWriter));
    buf.append(LINE_SEPARATOR);
    buf.append(stringWriter.toString());
  }

  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
}

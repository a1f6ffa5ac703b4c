/*
 * Renders records as XML and is FileHandler's default formatter. format builds a record element
 * from the record's getters, while getHead and getTail wrap the records in a log element. The date
 * pattern is shared per instance, so format is synchronized.
 */
package com.belderex.util.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One record element per record; the head opens the log element and the tail closes it.
 */
public class XMLFormatter extends Formatter {
  public XMLFormatter() {}

  /**
   * SimpleDateFormat is not thread-safe, and this instance's dateFormat is shared by all callers.
   */
  public synchronized String format(LogRecord record) {
    StringBuffer buf = new StringBuffer(500);
    buf.append("<record>\n");
    appendElement(buf, "date", this.dateFormat.format(new Date(record.getMillis())));
    appendElement(buf, "millis", String.valueOf(record.getMillis()));
    appendElement(buf, "logger", record.getLoggerName());
    appendElement(buf, "level", record.getLevel().toString());
    // This may trigger the record's stack walk, in which this formatter's frames count as logging
    // frames.
    appendElement(buf, "class", record.getSourceClassName());
    appendElement(buf, "method", record.getSourceMethodName());
    appendElement(buf, "thread", String.valueOf(record.getThreadID()));
    appendElement(buf, "message", record.getMessage());
    if (record.getParameters() != null)
      for (int index = 0; index < record.getParameters().length; index++)
        appendElement(buf, "param", String.valueOf(record.getParameters()[index]));  
    // A live exception is written frame by frame, and its message element uses toString, the class
    // name plus the message.
    if (record.getThrown() != null) {
      buf.append("  <exception>\n");
      appendElement(buf, "message", record.getThrown().toString());
      StackTraceElement[] trace = record.getThrown().getStackTrace();
      for (int index = 0; index < trace.length; index++) {
        buf.append("  <frame>\n");
        appendElement(buf, "class", trace[index].getClassName());
        appendElement(buf, "method", trace[index].getMethodName());
        // Line numbers are negative when unknown or for native methods, and then the line element
        // is left out.
        if (trace[index].getLineNumber() >= 0)
          appendElement(buf, "line", String.valueOf(trace[index].getLineNumber())); 
        buf.append("  </frame>\n");
      } 
      buf.append("  </exception>\n");
    } else if (record.getThrownStackTrace() != null) {
      appendElement(buf, "exception", record.getThrownStackTrace());
    } 
    buf.append("</record>\n");
    return buf.toString();
  }

  public String getHead(Handler handler) {
    // A null handler, or a handler without an encoding, gives UTF-8 in the declaration.
    String encoding = (handler == null || handler.getEncoding() == null) ? "UTF-8" : handler.getEncoding();
    return "<?xml version=\"1.0\" encoding=\"" + encoding + "\" standalone=\"no\"?>\n<log>\n";
  }

  public String getTail(Handler handler) {
    return "</log>\n";
  }

  /**
   * A null value leaves the element out.
   */
  private static void appendElement(StringBuffer buf, String name, String value) {
    if (value == null)
      return; 
    buf.append("  <").append(name).append('>');
    // Only <, > and & are escaped. Quotes need no escaping because values appear only as element
    // text.
    for (int index = 0; index < value.length(); index++) {
      char ch = value.charAt(index);
      if (ch == '<') {
        buf.append("&lt;");
      } else if (ch == '>') {
        buf.append("&gt;");
      } else if (ch == '&') {
        buf.append("&amp;");
      } else {
        buf.append(ch);
      } 
    } 
    buf.append("</").append(name).append(">\n");
  }

  /**
   * Z appends the numeric zone offset, such as +0100.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
}

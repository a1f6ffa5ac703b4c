/*
 * Base for log output handlers, holding the formatter, filter, level, encoding and last exception
 * shared by subclasses, which supply publish, close and flush. Subclasses call isLoggable to check
 * a record against both the level threshold and the optional filter. toString lists every setting,
 * with a stored exception's stack trace, for diagnostics.
 */
package com.belderex.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class Handler {
  protected Handler(Formatter formatter) {
    this.formatter = formatter;
  }

  protected Handler() {}

  public abstract void publish(LogRecord record);

  public abstract void close();

  public abstract void flush();

  public String getEncoding() {
    return this.encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public Exception getException() {
    return this.exception;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }

  public Filter getFilter() {
    return this.filter;
  }

  public void setFilter(Filter filter) {
    this.filter = filter;
  }

  public Formatter getFormatter() {
    return this.formatter;
  }

  public void setFormatter(Formatter formatter) {
    this.formatter = formatter;
  }

  public Level getLevel() {
    return this.level;
  }

  public void setLevel(Level level) {
    this.level = level;
  }

  public boolean isLoggable(LogRecord record) {
    // A record passes when its level value is at least the handler's and the filter, if set,
    // accepts it; a null filter accepts every record.
    return (record.getLevel().intValue() >= this.level.intValue() && (
      this.filter == null || this.filter.isLoggable(record)));
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Class=");
    buf.append(getClass().getName());
    buf.append("\nLevel=");
    buf.append(this.level);
    buf.append("\nFormatter=");
    buf.append(this.formatter);
    buf.append("\nFilter=");
    buf.append(this.filter);
    buf.append("\nEncoding=");
    buf.append(this.encoding);
    buf.append("\nException=");
    // The stack trace is appended only after an exception was stored through setException.
    if (this.exception != null) {
      StringWriter stringWriter = new StringWriter();
      this.exception.printStackTrace(new PrintWriter(stringWriter));
      buf.append(stringWriter.toString());
    } 
    return buf.toString();
  }

  private Exception exception;

  private Formatter formatter;

  private Filter filter;

  /**
   * StreamHandler uses this encoding to turn formatted text into bytes.
   */
  private String encoding = "UTF-8";

  private Level level = Level.ALL;
}

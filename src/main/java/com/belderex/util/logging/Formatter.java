package com.belderex.util.logging;

/**
 * Turns a record into text. Handlers load formatters by class name, so a subclass needs a public
 * constructor without arguments.
 */
public abstract class Formatter {
  protected Formatter() {}

  public abstract String format(LogRecord record);

  /**
   * Written once before the first record of a handler.
   */
  public String getHead(Handler handler) {
    return "";
  }

  /**
   * Written when the handler closes its stream.
   */
  public String getTail(Handler handler) {
    return "";
  }
}

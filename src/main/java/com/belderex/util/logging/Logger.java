package com.belderex.util.logging;

import java.util.Vector;

/**
 * A named logger. getLogger registers it with the LogManager, and a new logger takes the level that
 * the manager gives its name. A record at or above the logger's level that passes the filter goes
 * to the logger's own handlers and to the manager's global handlers.
 */
public class Logger {
  protected Logger(String name) {
    this.name = name;
  }

  /**
   * The first logger registered under a name is returned ever after.
   */
  public static synchronized Logger getLogger(String name) {
    LogManager manager = LogManager.getLogManager();
    Logger logger = manager.getLogger(name);
    if (logger == null) {
      logger = new Logger(name);
      logger.setLevel(manager.getLevel(name));
      manager.addLogger(logger);
    } 
    return logger;
  }

  public String getName() {
    return this.name;
  }

  public Level getLevel() {
    return this.level;
  }

  public void setLevel(Level level) {
    this.level = level;
  }

  public Filter getFilter() {
    return this.filter;
  }

  public void setFilter(Filter filter) {
    this.filter = filter;
  }

  public void addHandler(Handler handler) {
    if (handler == null)
      throw new NullPointerException("Handler is null."); 
    this.handlers.addElement(handler);
  }

  public void removeHandler(Handler handler) {
    this.handlers.removeElement(handler);
  }

  public Handler[] getHandlers() {
    synchronized (this.handlers) {
      Handler[] handlerArray = new Handler[this.handlers.size()];
      this.handlers.copyInto(handlerArray);
      return handlerArray;
    } 
  }

  /**
   * False for every level when the logger's level is OFF; a logger without a level logs all.
   */
  public boolean isLoggable(Level level) {
    if (this.level == null)
      return true; 
    return (this.level.intValue() != Level.OFF.intValue() && level.intValue() >= this.level.intValue());
  }

  /**
   * A handler gets the record only when its level value is at most the record's, as in
   * LogManager.publish.
   */
  public void log(LogRecord record) {
    if (!isLoggable(record.getLevel()))
      return; 
    if (this.filter != null && !this.filter.isLoggable(record))
      return; 
    if (record.getLoggerName() == null)
      record.setLoggerName(this.name); 
    Handler[] handlerArray = getHandlers();
    for (int index = 0; index < handlerArray.length; index++) {
      if (handlerArray[index].getLevel().intValue() <= record.getLevel().intValue())
        handlerArray[index].publish(record); 
    } 
    LogManager.getLogManager().publish(record);
  }

  private final String name;

  private Level level;

  private Filter filter;

  private final Vector handlers = new Vector();
}

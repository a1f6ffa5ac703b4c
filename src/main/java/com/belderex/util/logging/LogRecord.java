/*
 * Carries a logging event from Logger.log to handlers and formatters, which read it through the
 * getters. The exception's trace text is built lazily and cached, and setThrown clears the cache.
 * The caller lookup runs at most once, and either source setter turns it off.
 */
package com.belderex.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * One logging event. The time and thread are taken when it is made; the source class and method,
 * unless set, are found from the stack on first use.
 */
public class LogRecord {
  public LogRecord(Level level, String msg) {
    // A null level is rejected here because Logger.log calls getLevel().intValue() without a
    // check.
    if (level == null)
      throw new NullPointerException("Level is null."); 
    this.level = level;
    this.message = msg;
    this.millis = System.currentTimeMillis();
    // Narrowing the long thread id to int keeps only its low 32 bits.
    this.threadID = (int)Thread.currentThread().getId();
  }

  public Level getLevel() {
    return this.level;
  }

  public String getMessage() {
    return this.message;
  }

  public long getMillis() {
    return this.millis;
  }

  public Throwable getThrown() {
    return this.thrown;
  }

  public void setThrown(Throwable thrown) {
    this.thrown = thrown;
    // Clearing the cache makes the next getThrownStackTrace rebuild the text from the new
    // exception.
    this.thrownStackTrace = null;
  }

  /**
   * The full stack trace of the thrown exception as text, or null when there is none.
   */
  public String getThrownStackTrace() {
    // The text is built once and then reused, since a formatter may ask for it more than once per
    // record.
    if (this.thrownStackTrace == null && this.thrown != null) {
      StringWriter stringWriter = new StringWriter();
      this.thrown.printStackTrace(new PrintWriter(stringWriter));
      this.thrownStackTrace = stringWriter.toString();
    } 
    return this.thrownStackTrace;
  }

  public Object[] getParameters() {
    return this.parameters;
  }

  public void setParameters(Object[] parameters) {
    this.parameters = parameters;
  }

  public String getLoggerName() {
    return this.loggerName;
  }

  public void setLoggerName(String loggerName) {
    this.loggerName = loggerName;
  }

  public int getThreadID() {
    return this.threadID;
  }

  public String getSourceClassName() {
    // The first call to either source getter runs one stack walk that fills both names.
    if (this.needToInferCaller)
      inferCaller(); 
    return this.sourceClassName;
  }

  public void setSourceClassName(String sourceClassName) {
    this.sourceClassName = sourceClassName;
    // Setting one source name stops inference, so the other stays null unless it is set too.
    this.needToInferCaller = false;
  }

  public String getSourceMethodName() {
    if (this.needToInferCaller)
      inferCaller(); 
    return this.sourceMethodName;
  }

  public void setSourceMethodName(String sourceMethodName) {
    this.sourceMethodName = sourceMethodName;
    this.needToInferCaller = false;
  }

  /**
   * The caller is the first frame after the logging classes: loggers, records, handlers,
   * formatters and the manager, with their subclasses.
   */
  private void inferCaller() {
    // The flag is cleared first, so a walk that finds no caller is not retried and both names stay
    // null.
    this.needToInferCaller = false;
    // Frame 0 is this method, a LogRecord frame, so inLogger is true at once; e.g.
    // LogRecord.inferCaller, SimpleFormatter.format, FileHandler.publish, Logger.log, App.run
    // gives App.run.
    StackTraceElement[] stack = new Throwable().getStackTrace();
    boolean inLogger = false;
    for (int index = 0; index < stack.length; index++) {
      boolean loggerFrame = isLoggerFrame(stack[index].getClassName());
      if (loggerFrame) {
        inLogger = true;
      } else if (inLogger) {
        this.sourceClassName = stack[index].getClassName();
        this.sourceMethodName = stack[index].getMethodName();
        return;
      } 
    } 
  }

  private static boolean isLoggerFrame(String className) {
    try {
      // Passing false avoids running the frame class's static initializers.
      Class frameClass = Class.forName(className, false, LogRecord.class.getClassLoader());
      return (Logger.class.isAssignableFrom(frameClass) || LogRecord.class.isAssignableFrom(frameClass) || 
        Handler.class.isAssignableFrom(frameClass) || Formatter.class.isAssignableFrom(frameClass) || 
        LogManager.class.isAssignableFrom(frameClass));
    } catch (Throwable e) {
      // A frame whose class cannot be loaded counts as a non-logging frame and can be picked as
      // the caller.
      return false;
    } 
  }

  private Level level;

  private String message;

  private long millis;

  private Throwable thrown;

  private String thrownStackTrace;

  private Object[] parameters;

  private String loggerName;

  private int threadID;

  private String sourceClassName;

  private String sourceMethodName;

  /**
   * Stays true until inference runs or a source setter is called.
   */
  private boolean needToInferCaller = true;
}

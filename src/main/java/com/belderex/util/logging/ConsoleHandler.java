/*
 * Writes log records to System.out through the StreamHandler path. It starts with a
 * SimpleFormatter and INFO, then lets logging properties keyed by the runtime class name override
 * the formatter class and the level.
 */
package com.belderex.util.logging;

public class ConsoleHandler extends StreamHandler {
  public ConsoleHandler() {
    super(System.out, new SimpleFormatter());
    init((simpleFormatterClass == null ? simpleFormatterClass = loadClass("com.belderex.util.logging.SimpleFormatter") : simpleFormatterClass).getName(), Level.INFO);
  }

  protected void init(String defaultFormatter, Level defaultLevel) {
    try {
      String newFormatter = LogManager.getLogManager().getProperty(String.valueOf(String.valueOf(getClass().getName())).concat(".formatter"));
      // Without a .formatter property, the SimpleFormatter given to the constructor stays in
      // place.
      if (newFormatter != null)
        setFormatter((Formatter)Class.forName(newFormatter).newInstance());
    } catch (Exception e) {
      e.printStackTrace();
    } 
    Level newLevel = Level.parseString(LogManager.getLogManager().getProperty(String.valueOf(String.valueOf(getClass().getName())).concat(".level")));
    setLevel((newLevel != null) ? newLevel : defaultLevel);
  }

  /**
   * Does nothing, so System.out stays open when LogManager.removeGlobalHandler closes this
   * handler.
   */
  public void close() {}

  static Class simpleFormatterClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    } 
  }
}

/*
 * A shared registry of loggers, named levels and global handlers, created lazily by getLogManager
 * and filled from a logging.properties source. readConfiguration replaces the properties,
 * instantiates the handlers listed under .handlers and applies the .level settings. Handlers then
 * read their own settings back through getProperty. publish forwards each record to every global
 * handler whose level admits it, while getLevel and setLevel resolve levels along the dotted name
 * hierarchy.
 */
package com.belderex.util.logging;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class LogManager {
  protected LogManager() {}

  public void addGlobalHandler(Handler handler) {
    this.handlers.addElement(handler);
  }

  public boolean addLogger(Logger logger) {
    // Duplicate names are rejected: the first logger registered under a name stays, and false is
    // returned.
    if (this.loggers.get(logger.getName()) != null)
      return false; 
    this.loggers.put(logger.getName(), logger);
    return true;
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    this.propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void checkAccess() {}

  public void flush() {
    for (int index = 0; index < this.handlers.size(); index++)
      ((Handler)this.handlers.elementAt(index)).flush(); 
  }

  public Handler[] getGlobalHandlers() {
    // Returns a copy, so changes to the array leave the registered handlers unchanged.
    Handler[] handlerArray = new Handler[this.handlers.size()];
    for (int index = 0; index < this.handlers.size(); index++)
      handlerArray[index] = (Handler)this.handlers.elementAt(index); 
    return handlerArray;
  }

  /**
   * Walks up the dotted name until a registered logger, or a level given by setLevel, is found:
   * "a.b.c" tries "a.b", then "a". A name without a dot, or starting with one, falls back to
   * defaultLevel.
   */
  public Level getLevel(String name) {
    if (name == null)
      return this.defaultLevel; 
    Logger logger = (Logger)this.loggers.get(name);
    if (logger == null) {
      if (this.levels.get(name) != null)
        return (Level)this.levels.get(name); 
      if (name.indexOf('.') <= 0)
        return this.defaultLevel; 
      return getLevel(name.substring(0, name.lastIndexOf('.')));
    } 
    return logger.getLevel();
  }

  public Logger getLogger(String name) {
    return (Logger)this.loggers.get(name);
  }

  public Enumeration getLoggerNames() {
    return this.loggers.keys();
  }

  public static LogManager getLogManager() {
    if (logManager == null) {
      // The instance is assigned before readConfiguration runs, so handler constructors that call
      // getLogManager during configuration get this same instance instead of recursing.
      logManager = new LogManager();
      logManager.readConfiguration();
    } 
    return logManager;
  }

  public String getProperty(String name) {
    return properties.getProperty(name);
  }

  public void publish(LogRecord logRecord) {
    Handler handler = null;
    Enumeration en = this.handlers.elements();
    while (en.hasMoreElements()) {
      handler = (Handler)en.nextElement();
      // Only the handler's level is checked here; StreamHandler.publish checks the level again
      // together with the filter.
      if (handler.getLevel().intValue() <= logRecord.getLevel().intValue())
        handler.publish(logRecord); 
    } 
  }

  public void readConfiguration() {
    InputStream ins = null;
    try {
      // A malformed value is ignored silently and other failures are printed; in both cases ins
      // stays null and the classpath resource is tried next.
      URL url = new URL(System.getProperty("logging.properties"));
      ins = url.openStream();
    } catch (MalformedURLException malformedURLException) {

    } catch (Exception e) {
      e.printStackTrace();
    } 
    try {
      if (ins == null)
        ins = getClass().getResourceAsStream("logging.properties");
    } catch (Exception e) {
      e.printStackTrace();
    } 
    try {
      // With no source found nothing is loaded, and the existing handlers and properties stay as
      // they are.
      if (ins != null)
        readConfiguration(ins); 
    } finally {
      try {
        if (ins != null)
          ins.close(); 
      } catch (IOException e) {
        e.printStackTrace();
      } 
    } 
  }

  public void readConfiguration(InputStream ins) throws IllegalStateException {
    try {
      removeAllGlobalHandlers();
      // The properties are replaced before any handler is instantiated, so each handler's init
      // reads the new values through getProperty.
      this.properties = new Properties();
      this.properties.load(ins);
      ins.close();
      // Without a .handlers entry a single ConsoleHandler is installed; entries are
      // comma-separated and used as-is as class names.
      String handlers = this.properties.getProperty(".handlers", "com.belderex.util.logging.ConsoleHandler");
      StringTokenizer st = new StringTokenizer(handlers, ",");
      while (st.hasMoreTokens()) {
        try {
          String handlerName = st.nextToken();
          // Each handler needs a public no-argument constructor; a class that fails to load or
          // construct is printed and skipped, and the rest are still added.
          addGlobalHandler((Handler)Class.forName(handlerName).newInstance());
        } catch (Exception e) {
          e.printStackTrace();
        } 
      } 
      // Old and new values are both null, which PropertyChangeSupport still delivers, so listeners
      // hear of every reload.
      this.propertyChangeSupport.firePropertyChange("", null, null);
    } catch (Exception e) {
      e.printStackTrace();
      // After this exception the level settings below are not applied.
      throw new IllegalStateException("Cannot load properties ".concat(String.valueOf(String.valueOf(e.getMessage()))));
    } 
    if (this.properties.containsKey(".level")) {
      this.defaultLevel = getLevelFromName(this.properties.getProperty(".level"));
    } else {
      this.defaultLevel = Level.ALL;
    } 
    for (Enumeration<?> keys = this.properties.keys(); keys.hasMoreElements(); ) {
      String key = (String)keys.nextElement();
      // A key such as "a.b.level" sets the level of logger "a.b"; the bare ".level" key is the
      // default level set above.
      if (key.endsWith(".level") && !key.equals(".level")) {
        String className = key.substring(0, key.lastIndexOf('.'));
        Logger logger = Logger.getLogger(className);
        logger.setLevel(getLevelFromName(this.properties.getProperty(key)));
      } 
    } 
  }

  private Level getLevelFromName(String levelName) {
    if (levelName.equals("OFF"))
      return Level.OFF; 
    if (levelName.equals("SEVERE"))
      return Level.SEVERE; 
    if (levelName.equals("WARNING"))
      return Level.WARNING; 
    if (levelName.equals("INFO"))
      return Level.INFO; 
    if (levelName.equals("CONFIG"))
      return Level.CONFIG; 
    if (levelName.equals("FINE"))
      return Level.FINE; 
    if (levelName.equals("FINER"))
      return Level.FINER; 
    if (levelName.equals("FINEST"))
      return Level.FINEST; 
    if (levelName.equals("ALL"))
      return Level.ALL; 
    // Unrecognized names, like ALL itself, map to Level.ALL.
    return Level.ALL;
  }

  public void removeAllGlobalHandlers() {
    // Each pass removes the first element, so the loop ends once every handler has been closed and
    // removed.
    while (this.handlers.size() > 0)
      removeGlobalHandler((Handler)this.handlers.elementAt(0)); 
  }

  public void removeGlobalHandler(Handler handler) {
    if (handler == null)
      return; 
    handler.close();
    this.handlers.remove(handler);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    this.propertyChangeSupport.removePropertyChangeListener(l);
  }

  public void setLevel(String name, Level level) {
    if (name == null)
      throw new IllegalArgumentException("Name is null."); 
    if (level == null)
      throw new IllegalArgumentException("Level is null."); 
    Logger logger = null;
    // The trailing dot limits matching to descendants: "a.b" covers "a.b.c" but not "a.bc".
    String nameDot = String.valueOf(String.valueOf(name)).concat(".");
    Enumeration en = this.loggers.elements();
    while (en.hasMoreElements()) {
      logger = (Logger)en.nextElement();
      if (logger.getName().equals(name) || 
        logger.getName().startsWith(nameDot))
        logger.setLevel(level); 
    } 
    // Stored so that getLevel can answer for this name and, through its parent walk, for
    // descendants that have no registered logger.
    this.levels.put(name, level);
  }

  /**
   * Names given to setLevel mapped to their Level; getLevel consults it only for names without a
   * registered logger.
   */
  private Hashtable levels = new Hashtable<>();

  private Vector handlers = new Vector();

  private Hashtable loggers = new Hashtable<>();

  private Properties properties = new Properties();

  private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

  private int level;

  private Level defaultLevel = Level.ALL;

  private static LogManager logManager;
}

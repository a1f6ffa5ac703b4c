/*
 * Appends formatted log records to a file whose name comes from a pattern with %h or %t
 * placeholders, defaulting to the XMLFormatter and level ALL. init reads the formatter, level,
 * pattern, limit and count from LogManager properties keyed by the runtime class name. Each
 * publish opens the current file in append mode through newFile, which also tries to write the
 * formatter head. It then writes the record through StreamHandler and closes the stream, which
 * writes the tail. When a limit is set, an oversized file sends output to a new name whose index
 * cycles through count values.
 */
package com.belderex.util.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileHandler extends StreamHandler {
  /**
   * Timestamp suffix for names built under a limit; kk gives hours 1 to 24.
   */
  protected DateFormat dateFormat = new SimpleDateFormat("-yyyy-MM-dd-kk-mm-ss");

  protected File file;

  protected String pattern;

  protected String fileName;

  protected int limit;

  protected int count;

  /**
   * Index written into the next limited name; allocateFileName wraps it to 0 once it reaches
   * count, so with count 0 it stays 0.
   */
  protected int countIndex;

  public FileHandler() {
    // The implicit StreamHandler constructor has already set a SimpleFormatter; init replaces it
    // with XMLFormatter unless the .formatter property names another class.
    init((xmlFormatterClass == null ? xmlFormatterClass = loadClass("com.belderex.util.logging.XMLFormatter") : xmlFormatterClass).getName(), Level.ALL, "%t/java.log", 0, 0);
  }

  public FileHandler(String pattern) throws IOException {
    init((xmlFormatterClass == null ? xmlFormatterClass = loadClass("com.belderex.util.logging.XMLFormatter") : xmlFormatterClass).getName(), Level.ALL, pattern, 0, 0);
  }

  public FileHandler(String pattern, int limit, int count) throws IOException {
    init((xmlFormatterClass == null ? xmlFormatterClass = loadClass("com.belderex.util.logging.XMLFormatter") : xmlFormatterClass).getName(), Level.ALL, pattern, limit, count);
  }

  protected void init(String defaultFormatter, Level defaultLevel, String defaultPattern, int defaultLimit, int defaultCount) {
    try {
      String newFormatter = LogManager.getLogManager().getProperty(String.valueOf(String.valueOf(getClass().getName())).concat(".formatter"));
      setFormatter((Formatter)Class.forName((newFormatter != null) ? newFormatter : defaultFormatter).newInstance());
    } catch (Exception e) {
      e.printStackTrace();
    } 
    Level newLevel = Level.parseString(LogManager.getLogManager().getProperty(String.valueOf(String.valueOf(getClass().getName())).concat(".level")));
    setLevel((newLevel != null) ? newLevel : defaultLevel);
    try {
      String newPattern = LogManager.getLogManager().getProperty(String.valueOf(String.valueOf(getClass().getName())).concat(".pattern"));
      this.pattern = (newPattern == null) ? defaultPattern : newPattern;
    } catch (Exception e) {
      e.printStackTrace();
    } 
    try {
      String newLimit = LogManager.getLogManager().getProperty(String.valueOf(String.valueOf(getClass().getName())).concat(".limit"));
      // A non-numeric value throws before the assignment, so limit keeps its previous value (0 on
      // a new handler) rather than defaultLimit; count below behaves the same way.
      this.limit = (newLimit == null) ? defaultLimit : Integer.parseInt(newLimit);
    } catch (Exception e) {
      e.printStackTrace();
    } 
    try {
      String newCount = LogManager.getLogManager().getProperty(String.valueOf(String.valueOf(getClass().getName())).concat(".count"));
      this.count = (newCount == null) ? defaultCount : Integer.parseInt(newCount);
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }

  public synchronized void publish(LogRecord logRecord) {
    try {
      // The first record allocates the name, which also advances countIndex.
      if (this.fileName == null)
        this.fileName = allocateFileName(); 
      File currentFile = newFile(this.fileName);
      // With limit 1000 and a 1500-byte file, a new name is allocated and newFile switches the
      // stream to it; limit 0 never moves to a new file.
      if (this.limit > 0 && (!currentFile.exists() || currentFile.length() > this.limit)) {
        this.fileName = allocateFileName();
        currentFile = newFile(this.fileName);
      } 
      super.publish(logRecord);
      // Closing after every record writes the tail and releases the file, so the next publish
      // reopens it through newFile.
      close();
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }

  // Expands %h (user home) or %t (temp dir) in the pattern; with a limit, an index and timestamp are inserted before the extension.
  protected String allocateFileName() throws Exception {
    StringBuffer nameBuf = new StringBuffer();
    if (this.pattern.indexOf("%h") >= 0) {
      nameBuf.append(this.pattern.substring(0, this.pattern.indexOf("%h")));
      nameBuf.append(System.getProperty("user.home"));
      nameBuf.append(this.pattern.substring(this.pattern.indexOf("%h") + 2));
    } else if (this.pattern.indexOf("%t") >= 0) {
      nameBuf.append(this.pattern.substring(0, this.pattern.indexOf("%t")));
      if (File.separatorChar == '/') {
        nameBuf.append("/var/tmp");
      } else {
        nameBuf.append("C:/temp");
      } 
      nameBuf.append(this.pattern.substring(this.pattern.indexOf("%t") + 2));
    } else {
      nameBuf.append(this.pattern);
    } 
    if (this.limit > 0 && this.pattern.lastIndexOf('.') > 0) {
      // Example on a '/' system: pattern "%t/java.log", limit 1000 and countIndex 0 give
      // "/var/tmp/java", then "0", the timestamp and ".log".
      nameBuf = new StringBuffer(nameBuf.toString().substring(0, nameBuf.toString().lastIndexOf('.')));
      nameBuf.append(this.countIndex);
      nameBuf.append(this.dateFormat.format(new Date()));
      nameBuf.append(this.pattern.substring(this.pattern.lastIndexOf('.')));
    } else if (this.limit > 0) {
      nameBuf.append(this.countIndex);
      nameBuf.append(this.dateFormat.format(new Date()));
    } 
    // With count 3 the indexes run 0, 1, 2, 0; a reused index still gets a fresh timestamp.
    if (++this.countIndex >= this.count)
      this.countIndex = 0; 
    return nameBuf.toString();
  }

  protected File newFile(String fileName) throws Exception {
    if (fileName == null)
      throw new IllegalStateException("File Name is null."); 
    if (this.file == null)
      this.file = new File(fileName); 
    // The File object is kept while the path is unchanged and replaced only after a new name was
    // allocated.
    if (!this.file.getPath().equals(fileName))
      this.file = new File(fileName); 
    if (this.file.getParentFile() != null && !this.file.getParentFile().exists())
      this.file.getParentFile().mkdirs(); 
    // setOutputStream first closes a different previous stream, which writes that stream's tail.
    setOutputStream(newOutputStream(this.file));
    publishHead();
    return this.file;
  }

  protected static OutputStream newOutputStream(File file) throws Exception {
    if (file == null)
      throw new IllegalArgumentException("File does not exist."); 
    // Both branches keep existing content and write at its end; a missing file is created.
    return file.exists() ? new FileOutputStream(file.getPath(), true) : new FileOutputStream(file.getPath());
  }

  static Class xmlFormatterClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    } 
  }
}

package com.belderex.util.logging;

import java.util.Vector;

/**
 * A named level with an int value; a record passes a handler or logger when its value is at least
 * theirs. Subclasses may add levels through the protected constructor; parseString finds them too.
 */
public class Level {
  // Declared first: the constants below register here as they are made.
  private static final Vector known = new Vector();

  public static final Level OFF = new Level("OFF", Integer.MAX_VALUE);

  public static final Level SEVERE = new Level("SEVERE", 1000);

  public static final Level WARNING = new Level("WARNING", 900);

  public static final Level INFO = new Level("INFO", 800);

  public static final Level CONFIG = new Level("CONFIG", 700);

  public static final Level FINE = new Level("FINE", 500);

  public static final Level FINER = new Level("FINER", 400);

  public static final Level FINEST = new Level("FINEST", 300);

  public static final Level ALL = new Level("ALL", Integer.MIN_VALUE);

  protected Level(String name, int value) {
    if (name == null)
      throw new NullPointerException("Name is null."); 
    this.name = name;
    this.value = value;
    synchronized (known) {
      known.addElement(this);
    } 
  }

  public String getName() {
    return this.name;
  }

  public final int intValue() {
    return this.value;
  }

  public String toString() {
    return this.name;
  }

  public boolean equals(Object obj) {
    return (obj instanceof Level && ((Level)obj).value == this.value);
  }

  public int hashCode() {
    return this.value;
  }

  /**
   * The name is matched exactly after trimming, the first level made under it wins; a number gives
   * the first level of that value. Null, or anything else, gives null.
   */
  public static Level parseString(String name) {
    if (name == null)
      return null; 
    name = name.trim();
    synchronized (known) {
      for (int index = 0; index < known.size(); index++) {
        Level level = (Level)known.elementAt(index);
        if (level.name.equals(name))
          return level; 
      } 
      try {
        int value = Integer.parseInt(name);
        for (int index = 0; index < known.size(); index++) {
          Level level = (Level)known.elementAt(index);
          if (level.value == value)
            return level; 
        } 
      } catch (NumberFormatException e) {}
    } 
    return null;
  }


  private final String name;

  private final int value;
}

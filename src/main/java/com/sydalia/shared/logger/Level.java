package com.sydalia.shared.logger;

/**
 * The product's levels. They carry the same names and values as the core levels, so either kind
 * can be compared by intValue and handed to the core loggers and handlers.
 */
public class Level extends com.belderex.util.logging.Level
{
    public static final Level OFF = new Level("OFF", Integer.MAX_VALUE);
    public static final Level SEVERE = new Level("SEVERE", 1000);
    public static final Level WARNING = new Level("WARNING", 900);
    public static final Level INFO = new Level("INFO", 800);
    public static final Level CONFIG = new Level("CONFIG", 700);
    public static final Level FINE = new Level("FINE", 500);
    public static final Level FINER = new Level("FINER", 400);
    public static final Level FINEST = new Level("FINEST", 300);
    public static final Level ALL = new Level("ALL", Integer.MIN_VALUE);

    protected Level(String name, int value)
    {
        super(name, value);
    }
}

/*
 * Three-letter type codes as string constants; LCTYPE_COLECTOR is an alias with the same value as
 * LCTYPE_COLLECTOR.
 */
package com.sydalia.shared.lm;

public class LCTypes {
    public final static String LCTYPE_COLLECTOR = "LCL";
    public final static String LCTYPE_COLECTOR = LCTYPE_COLLECTOR;
    public final static String LCTYPE_INSIGHT = "LIS";
    public final static String LCTYPE_PULSE = "LPU";
    public final static String LCTYPE_WAREHOUSE = "LPW";
    public final static String LCTYPE_GUI = "LUI";
    public final static String LCTYPE_FORESIGHT = "LFS";
	public final static String LCTYPE_SMARTUNE = "LST";
}

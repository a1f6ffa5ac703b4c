package com.sydalia.shared.util;

/**
 * The class is a util class that will contain methods that do common actions
 * on booleans.
 *
 */
@Deprecated
public class BooleanUtil
{
	/**
	 * This method converts a String that represents a boolean constant 
	 * (Either TRUE or FALSE, case insensitive) to the boolean value itself.
	 * 
	 * @param booleanString	a String that represents a boolean constant
	 * 
	 * @return	a boolean value - true if booleanString is equals to "TRUE" 
	 * 			(case insensitive), false if it's equals "FALSE" (case-insensitive).
	 * 	
	 * @throws IllegalArgumentException	if booleanString is neither "TRUE" nor "FALSE".
	 */
	public static boolean convertBooleanStringToBoolean(String booleanString)
							throws IllegalArgumentException
	{
		// Only TRUE or FALSE in any letter case is accepted. Unlike new Boolean(String), any other
		// text throws instead of giving false, and a null argument throws NullPointerException.
		if (booleanString.equalsIgnoreCase("TRUE"))
		{
			return true;
		}
		else if (booleanString.equalsIgnoreCase("FALSE"))
		{
			return false;
		}
		else
		{
			throw new IllegalArgumentException("Illegal boolean constant " +
			"encountered: " + booleanString + ". Expected: TRUE or FALSE.");
		} 
	}
}

package com.sydalia.shared.util;

import com.sydalia.shared.util.string.EnhancedString;

/**
 * The class StringUtil is a util class that will contain methods that do common actions
 * on Strings. 
 */
public class StringUtil {
	public static final String ENCODING = "UTF-8";

	/**
	 * This method is used when replacing a suffix of inputString with a given suffix.
	 *  
	 * @param inputString  The initial string.
	 * @param suffix       The suffix string to replace the suffix of inputString with.
	 * 
	 * @return String that contains the new string.
	 * 
	 * @throws ArrayIndexOutOfBoundsException  If the length of suffix is greater than the length of 
	 * 										   inputString, an Exception is thrown.
	 */
	public static String replaceSuffix(String inputString, String suffix) throws
	ArrayIndexOutOfBoundsException
	{
		if (inputString.length() < suffix.length())
		{
			// Equal lengths are allowed, and the result is then just suffix.
			throw new ArrayIndexOutOfBoundsException("Received suffix \"" + suffix + "\" which is longer than the input string \"" + inputString+"\".");
		}
		
		// The last suffix.length() characters are overwritten whatever they are, so ("file.tsv",
		// ".csv") gives "file.csv".
		return inputString.substring(0, inputString.length() - suffix.length()) + suffix; 
	}
	
	/**
	 * Finds all instances of the String find within text and replaces them with
	 * the String replace and returns the new text (equivalent to Word's "Findand
	 * Replace"). null is considered as illegal input, and will throw a
	 * NullPointerException. In addition th same object that was received is
	 * returned if no instance of find was found.
	 * 
	 * @param text
	 *            the Text which is to be replaced
	 * 
	 * @param find
	 *            the String to find
	 * 
	 * @param replace
	 *            the String to replace
	 * 
	 * @return newText Sames object text if no instance of find was found,
	 *         otherwise a new string where all instances of find were replaced
	 *         by replace
	 * 
	 * @exception NullPointerException
	 *                if one of the given arguments is null
	 */
	public static String findAndReplace(String text, String find, String replace)
	{
		if (text == null || find == null || replace == null)
		{
			throw new NullPointerException("findAndReplace doesn't work on nulls.");
		}

		int replaceStart = text.indexOf(find);
		if (replaceStart == -1)
		{
			// The same instance comes back when find does not occur.
			return text;
		}

		String newText = new EnhancedString(text).replaceAll(find, replace);

		return newText;
	}

	/**
	 * Finds all instances of the String find within text and replaces them with
	 * the String replace and returns the new text (equivalent to Word's "Findand
	 * Replace"). null is considered as illegal input, and will throw a
	 * NullPointerException. A new StringBuffer is always returned.
	 * 
	 * @param text
	 *            the Text which is to be replaced
	 * 
	 * @param find
	 *            the String to find
	 * 
	 * @param replace
	 *            the String to replace
	 * 
	 * @return newText a new StringBuffer where all instances of find were
	 *         replaced by replace
	 * 
	 * @exception NullPointerException
	 *                if one of the given arguments is null
	 */
	public static StringBuffer findAndReplace(StringBuffer text, String find, String replace)
	{
		if (text == null)
		{
			throw new NullPointerException("findAndReplace doesn't work on nulls.");
		}

		// A null find or replace is rejected by the String overload.
		String result = findAndReplace(text.toString(), find, replace);

		// Always a new buffer, even when nothing matched; text itself is not modified.
		StringBuffer newText = new StringBuffer(result);

		return newText;
	}

	/**
	 * Checks if a given String starts with a number. If the String starts
	 * with a number return true, otherwise - return false.
	 * 
	 * @param myString the input string to be checked for.
	 *
	 * @return true or false.
	 */
	public static boolean startsWithNumber(String myString)
	{
		char[] tmp = myString.toCharArray();

		// Only ASCII digits count. An empty string gives false and null throws NullPointerException.
		if(tmp.length > 0 && tmp[0] >= '0' && tmp[0] <='9')
			return true;
		return false;
	}

	/**
	 * Checks if a given String is numeric. If the String contains only numbers
	 * return true, otherwise - return false.
	 * 
	 * @param myString the input string to be checked for.
	 *
	 * @return true or false.
	 */
	public static boolean isNumeric(String myString)
	{
		if(myString == null || myString.equals(""))
			return false;

		char[] tmp = myString.toCharArray();
		
		// Only ASCII 0-9 are accepted, so signs and decimal points give false. There is no length
		// limit, so a true result does not mean the value fits in an int.
		for(int i = 0; i < tmp.length; i++)
		{
			if( tmp[i] < '0' || tmp[i] > '9')
				return false;
		}
		return true;
	}
	
    /**
     * gets an ascii value of char and returns true if it between 
     * 47 to 58 means alphanumeral is 0 to 9 case, 64 to 91 means A to Z 
     * and 96 to 123 a to z
     * otherwise returns false
     * @param myChar
     * @return
     */
    public static boolean isAlphaNumeric(int myChar)
    {
        // The bounds are exclusive: 48-57 are '0'-'9', 65-90 are 'A'-'Z', 97-122 are 'a'-'z'.
        // Underscore and accented letters give false.
        if ((myChar > 47) && (myChar < 58))
            return true;
        if (((myChar > 64) && (myChar < 91)))
            return true;
        if (((myChar > 96) && (myChar < 123)))
            return true;
        return false;
    }
}

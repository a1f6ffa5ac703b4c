package com.sydalia.shared.util.string;

/**
 * StringUtil.java<br><br>
 * Provides common string methods that are not included in Java facilities.
 * 
 */
public class StringUtil {

    public static final String ENCODING = "UTF-8"; 

	/**
	 * Replaces the end of the input string with another string of similar length
	 * For example: Having the string "AABBCC" using the replaceSuffix function 
	 * with "DDEE" as a parameter will result in "AADDEE"
	 * 
	 * @param inputString the string to change
	 * @param suffix the characters to place instead of the last characters of the input string
	 * 
	 * @return the input string with its last characters replaced by the second parameter
	 */
	public static String replaceSuffix(String inputString, String suffix) throws ArrayIndexOutOfBoundsException {
		// A suffix longer than the input cannot replace its end, so it is rejected. An empty
		// suffix returns the input unchanged.
		if(inputString.length() < suffix.length()) {
			throw new ArrayIndexOutOfBoundsException("Received suffix \"" + suffix + "\" which is longer than the input string \"" + inputString + "\".");
		}
		// Keeps the leading length(input) - length(suffix) characters. For example, "AABBCC" with
		// "DDEE" keeps "AA" and gives "AADDEE".
		return inputString.substring(0, inputString.length() - suffix.length()) + suffix;
	}

	/**
     * Find every occurrence of find in text and replace it with replace.
     */
    public static String findAndReplace(String text, String find, String replace)
    {
        if (text == null || find == null || replace == null)
            throw new NullPointerException("findAndReplace doesn't work on nulls.");
        
        // When find does not occur, the same text instance is returned without building a new
        // string.
        if (text.indexOf(find) == -1)
            return text;
        
        EnhancedString textEString = new EnhancedString(text);
        return textEString.replaceAll(find, replace);
    }
    
    /**
     * Find every occurrence of find in text and replace it with replace.
     */
    public static StringBuffer findAndReplace(StringBuffer text, String find, String replace)
    {
        if (text == null)
            throw new NullPointerException("findAndReplace doesn't work on nulls.");
        
        // The null checks for find and replace happen in the String overload. The result is a new
        // buffer, and the caller's buffer is left unchanged.
        String result = findAndReplace(text.toString(), find, replace);
        return new StringBuffer(result);
    }

    public static boolean startsWithNumber(String myString)
    {
    	char[] tmp = myString.toCharArray();
    	
    	if(tmp.length > 0 && tmp[0] >= '0' && tmp[0] <= '9')
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    
    public static boolean isNumeric(String myString)
    {
    	if( (myString == null) || (myString.equals("")) ) {
    		return false;
    	}
    	
    	char[] tmp = myString.toCharArray();
    	
    	for(int i=0; i<tmp.length; i++) {
    		// Only ASCII digits count, so "-1", "1.5" and " 1" are all rejected.
    		if(tmp[i] < '0' || tmp[i] > '9') {
    			return false;
    		}
    	}
    	
   		return true;
    }
    
    
    public static boolean isAlphaNumeric(int myChar)
    {
    	// These are ASCII codes: 48-57 is '0'-'9', 65-90 is 'A'-'Z' and 97-122 is 'a'-'z'. Any
    	// other code, including non-ASCII letters, gives false.
    	if(myChar > 47 && myChar < 58) {
    		return true;
    	}
    	
    	if(myChar > 64 && myChar < 91) {
    		return true;
    	}
    	if(myChar > 96 && myChar < 123) {
    		return true;
    	}
    	
   		return false;
    }
}

package com.sydalia.autodiscovery.shared.util;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class with utility methods for string handling
 */
public class StringUtils
{
  public static final Pattern IP_PATTERN = Pattern.compile("\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){2}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b");

  /**
   * Digits only, with no sign and no length limit. The empty string also matches, so isLong("") is
   * true and "-5" is false.
   */
  public static final Pattern LONG_PATTERN = Pattern.compile("\\d*"); //$NON-NLS-1$


  /**
   * This method accepts an exception and return the stack trace message as string
   * 
   * @param t the exception - anything that throwable
   * @return the exception stack trace message
   */
  public static String getStackTraceStr(Throwable t)
  {
    // Convert Exceptions StackTrace to string
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    t.printStackTrace(printWriter);
    // Needed before reading the writer, or buffered trace text could be missing.
    printWriter.flush();

    String stackTrace = stringWriter.toString();

    //Clean up memeory
    printWriter.close();
    try {
    	stringWriter.close();
    } catch (Exception e) {
    	// ignore
    }

    return stackTrace;
  }

  /**
   * This method concatenates a collection using a provided separator
   * 
   * @param collection -
   *          a collection of elements
   * @param delimiterStr -
   *          the delimiter of the elements in the array
   * @return a concatenated collection. in case the collection is null or empty returns an empty String
   */

  public static String getConcatenatedString(Collection<?> collection, String delimiterStr)
  {   
    String result = "";
    
    if (collection != null)
    {
      StringBuffer resultSB = new StringBuffer();
      
      int collectionSize = collection.size();
      
      if (collectionSize != 0)
      {
        // Every element is followed by the delimiter, then exactly the delimiter's length is cut
        // off the end. For ["a", "b"] and ", " the buffer is "a, b, " and the result is "a, b".
        // The final trim also strips spaces from the first and last elements. Null elements appear
        // as "null".
        for(Object currElement : collection)
        {
          
          resultSB.append(String.valueOf(currElement)).append(delimiterStr);
          
        }
        // remove the trailing delimiter and trim
        result = resultSB.substring(0, resultSB.length() - String.valueOf(delimiterStr).length()).trim();
      }
    }
    
    return result;
  }


  /**
   * This method concatenates a list of longs using a provided separator
   * 
   * @param list -
   *          a list of longs
   * @param delimiterStr -
   *          the delimiter of the elements in the array
   * @return a concatenated list. in case the list is null or empty returns an empty String
   */

  public static String getConcatenatedString(long[] list, String delimiterStr)
  {

    StringBuffer strListSB = new StringBuffer();
    String result = "";

    // Only return a value if the list isn't null or is empty.
    if ((list != null) && (list.length != 0))
    {
      // The delimiter goes only between elements, and the last one is appended after the loop. {1,
      // 2, 3} with "," gives "1,2,3".
      for (int i=0; i < list.length-1; i++)
      {

        strListSB.append(list[i]).append(delimiterStr);
      }
      strListSB.append(list[list.length-1]);
          
      result = strListSB.toString().trim();
    }
    return result;
  }

  /**
   * This method concatenates a list of strings using a provided separator
   * 
   * @param list -
   *          a List of string(s)
   * @param delimiterStr -
   *          the delimiter of the elements in the array
   * @return a concatenated list. in case the list is null or empty returns an empty String
   */

  public static String getConcatenatedString(String[] list, String delimiterStr)
  {

    StringBuffer strListSB = new StringBuffer();
    String result = "";

    // Only return a value if the list isn't null or is empty.
    if ((list != null) && (list.length != 0))
    {
      for (int i=0; i < list.length-1; i++)
      {

        strListSB.append(list[i]).append(delimiterStr);
      }
      strListSB.append(list[list.length-1]);
          
      result = strListSB.toString().trim();
    }
    return result;
  }

  /**
   * This method concatenates a list of objects using a provided separator. The objects are converted to Strings, and thus
   * their toString method will be used.
   * 
   * @param objectList -
   *          the array of objects that will be concatenated
   * @param delimiterStr -
   *          the delimiter for each object in the list
   * @return
   */
  public static String getConcatenatedString(Object[] objectList, String delimiterStr)
  {

    // Simply convert to an string array and concatenate it
    String[] stringList = new String[objectList.length];
    // objectList and every element must be non-null, as toString is called on each.
    for (int i = 0; i < objectList.length; i++)
      stringList[i] = objectList[i].toString();

    return getConcatenatedString(stringList, delimiterStr);
  }

  /**
   * This method concatenates an array of maps using a provided separator. The maps are appended using their
   * String representation.
   * 
   * @param mapArray -
   *          the array of maps that will be concatenated
   * @param delimiterStr -
   *          the delimiter for each map in the array
   * @return a concatenated array. in case the array is null or empty returns an empty String
   */
  public static String getConcatenatedString(Map<?, ?>[] mapArray, String delimiterStr)
  {
    StringBuffer strListSB = new StringBuffer();
    String result = "";

    // Only return a value if the list isn't null or is empty.
    if ((mapArray != null) && (mapArray.length != 0))
    {
      for (int i=0; i < mapArray.length-1; i++)
      {

        // Each map is appended through its toString, for example "{a=1}".
        strListSB.append(mapArray[i]).append(delimiterStr);
      }
      strListSB.append(mapArray[mapArray.length-1]);
          
      result = strListSB.toString().trim();
    }
    return result;
  }

  /**
   * This method replaces all the regexFrom appearances in a string with the stringTo.
   * 
   * @param srcStr
   * @param regexFrom
   * @param stringTo
   * @return
   */
  public static String replaceAll(String srcStr, String regexFrom, String stringTo)
  {
    // regexFrom is matched as plain text, not as a regular expression.
    StringBuffer returnStr = new StringBuffer(srcStr);
    int posFound = -1;
    int fromStrLength = regexFrom.length();

    posFound = returnStr.indexOf(regexFrom);
    while (posFound >= 0)
    {
      returnStr.delete(posFound, posFound + fromStrLength);
      returnStr.insert(posFound, stringTo);
      // The search resumes after the inserted text, so a replacement that contains the searched
      // text is not replaced again: replaceAll("aXb", "X", "XX") gives "aXXb".
      posFound = returnStr.indexOf(regexFrom, posFound + (stringTo.length()));
    }
    return returnStr.toString();
  }

  /**
   * This method removes all occurrence of a given string from a specified source string.
   * 
   * @param srcStr The string from which all occurrences of <code>strToRemove</code> should be removed.
   * @param strToRemove The string to remove from <code>srcStr</code>.
   * @return The source string <code>srcStr</code> without any occurrence of <code>strToRemove</code>.
   */
  public static String removeAll(String srcStr, String strToRemove)
  {
    return replaceAll(srcStr, strToRemove, "");
  }
  
  /**
   * This method converts a string to a List, by creating a list of all the words in the given string,
   * using the given delimiter.
   * 
   * @param str
   * @param delimeter
   * @return
   */
  public static List<String> stringToList(String str, String delimeter)
  {
    String [] strArr = stringToArray(str, delimeter);
    
    // The list is fixed-size and backed by the array, so add and remove throw
    // UnsupportedOperationException.
    return Arrays.asList(strArr);
  }
  
  /**
   * This method converts a string to an array, by creating a list of all the words in the given string,
   * using the given delimiter.
   * 
   * @param str
   * @param delimeter
   * @return
   */
  public static String [] stringToArray(String str, String delimeter)
  {
    String [] strArr = null;
    
    // A null string or delimiter gives null, not an empty array.
    if (str == null || delimeter == null)
    {
      return strArr;
    }
    
    // The delimiter is a regular expression, so characters such as "|" or "." must be escaped.
    // split drops trailing empty pieces: "a, b,,c" with "," gives ["a", "b", "", "c"], and "a,b,,"
    // gives ["a", "b"].
    strArr = str.split(delimeter);
    
    for (int i=0; i<strArr.length; i++)
    {
      strArr[i] = strArr[i].trim();
    }

    return strArr;
  }

  /**
   * 
   * @param in
   * @param resultStringBuffer
   *          if resultStringBuffer is not null it will also store the result of the inputStream
   * @return
   * @throws IOException
   */
  public static Properties getInputStreamProperties(InputStream in, StringBuffer resultStringBuffer) throws IOException {
    // The reader is never closed here, so the stream stays with the caller. The platform default
    // charset is used.
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    String line;
    Properties properties = new Properties();
    String key = "";
    String value = "";
    int index;
    
    while ((line = reader.readLine()) != null) {
      if (resultStringBuffer != null) {
        resultStringBuffer.append(line + "\n");
      }
      // The key is the text before the first space and the value is the rest: "os Linux 2.6" gives
      // key "os" and value "Linux 2.6". A line with no space, or one starting with a space,
      // becomes a key with an empty value. A repeated key keeps the last value.
      index = line.indexOf(' ');
      if (index > 0) {
        key = line.substring(0,index);
        value = line.substring(index+1);
      } else {
        key = line;
        value = "";
      }
      properties.setProperty(key,value);
    }
    return properties;
  }

  /**
   * 
   * @param input
   * @return
   */
  public static Properties getProperties(String input) {
    // StringTokenizer skips empty lines, unlike getInputStreamProperties, where an empty line
    // yields key "". A "\r" before the newline stays at the end of the key or value.
    StringTokenizer tokenizer = new StringTokenizer(input, "\n");
    String line;
    Properties properties = new Properties();
    String key = "";
    String value = "";
    int index;
    
    while (tokenizer.hasMoreElements()) {
      line = tokenizer.nextToken();
      index = line.indexOf(' ');
      if (index > 0) {
        key = line.substring(0,index);
        value = line.substring(index+1);
      } else {
        key = line;
        value = "";
      }
      properties.setProperty(key,value);
    }
    return properties;
  }

  /**
   * Returns the command and the arguments appended to one string
   * 
   * @param command
   * @param args
   * @return
   */
  public String getCommandwithArgs(String command, String[] args) {
    // Each argument is preceded by one space, with no quoting: ("ls", {"-l", "/tmp"}) gives "ls -l
    // /tmp". args must be non-null.
    for (int i = 0; i < args.length; i++) {
      command += " "+args[i];
    }
    return command;
  }

  /**
   * Wrap the given string with double quote character.
   * @param str
   * @return
   */
  public static String getWrappedString(String str)
  {
    String returnedStr = null;
    if (str == null)
    {
      returnedStr = null;
    }
    else if (str.startsWith("\"") && str.endsWith("\""))
    {
      // A string already starting and ending with a quote is returned as is, so wrapping twice
      // adds nothing.
      returnedStr = str;
    }
    else
    {
      returnedStr = "\"" + str + "\"";
    }
    return returnedStr;
  }

  /**
   * Unwrap the given string from double quote character.
   * @param str
   * @return
   */
  public static String getUnwrappedString(String str)
  {
    String returnedStr = null;
    if (str == null)
    {
      returnedStr = null;
    }
    else if (str.startsWith("\"") && str.endsWith("\""))
    {
      returnedStr = str.substring(1, str.length() - 1);
    }
    else
    {
      returnedStr = str;
    }
    return returnedStr;
  }

  /**
   * Read all input stream buffer into string (using the default encoding)
   * @param input - The input stream
   * @return The read input stream buffer
   * @throws IOException
   */
  public static String readInputStreamToString(InputStream input) throws IOException
  {
    return readInputStreamToString(input, null);
  }

  /**
   * Read all input stream buffer into string using the given encoding
   * @param input - The input stream
   * @param encoding - The encoding; Default value is used if null is passed
   * @return The read input stream buffer
   * @throws IOException
   */
  public static String readInputStreamToString(InputStream input, String encoding) throws IOException
  {
    BufferedReader buffer;
    if (encoding == null)
    {
      buffer = new BufferedReader(new InputStreamReader(input));
    }
    else
    {
      buffer = new BufferedReader(new InputStreamReader(input, encoding));
    }
    StringBuffer result = new StringBuffer();
    String st = null;

    st = buffer.readLine();
    while (st != null)
    {
      // Each line gets "\n" appended, so "\r\n" endings become "\n" and a trailing newline is
      // added even if the input had none. The stream is not closed.
      result.append(st + "\n");
      st = buffer.readLine();
    }

    return result.toString();
  }

  /**
   * Read all input stream buffer into a string writer using the given encoding
   * @param input - The input stream
   * @param result - The string writer in which the input stream is copied to
   * @param encoding - The encoding; Default value is used if null is passed
   * @throws IOException
   */
  public static void readInputStreamToWriter(InputStream input, Writer result, String encoding) throws IOException
  {
    BufferedReader buffer;
    if (encoding == null)
    {
      buffer = new BufferedReader(new InputStreamReader(input));
    }
    else
    {
      buffer = new BufferedReader(new InputStreamReader(input, encoding));
    }
    String st = null;

    st = buffer.readLine();
    while (st != null)
    {
      // Same line handling as readInputStreamToString. Neither the stream nor the writer is
      // flushed or closed here.
      result.write(st + "\n");
      st = buffer.readLine();
    }
  }

  /**
   * Read all input stream buffer into a string writer using the default encoding
   * @param input - The input stream
   * @param result - The string writer in which the input stream is copied to
   * @throws IOException
   */
  public static void readInputStreamToWriter(InputStream input, Writer result) throws IOException
  {
    readInputStreamToWriter(input, result, null);
  }
  
  
  /**
   * Check if a given string is a long
   * @param sourceString the String to be examined
   * @return true is the sourceString is a long, false otherwise
   */
  public static boolean isLong(String sourceString)
  {
    boolean rc = false;
    if (sourceString != null)
    {
      Matcher matcher = StringUtils.LONG_PATTERN.matcher(sourceString);
      rc = matcher.matches();
    }
    
    return rc;

  }

  /**
   * parse the str according the the given @regexPattern
   * @param str the string to be parsed
   * @param regexPattern the pattern according to which the str will be spllied
   * @return the groups that matched the @regexPattern
   */
  public static String[] parseByRegexPattern(String str, Pattern regexPattern) 
  {

    String[] matchingGroups = new String[0];

    if (regexPattern != null && str != null)
    {
      Matcher matcher = regexPattern.matcher(str);

      // matches() needs the whole string to match. With no match, an empty array is returned,
      // never null. A group that took no part in the match is null in the array.
      if (matcher.matches())
      {
        matchingGroups = new String[matcher.groupCount()];

        for (int i = 1; i <= matcher.groupCount(); i++)
        {
          matchingGroups[i-1] = matcher.group(i);
        }


      }
    }

    return matchingGroups;

  }

  /**
   * This function receives 3 strings (the 2 last can be null) and returns the index of the first occurrence of either
   * strToSearch1 or strToSearch2 in str. Either strToSearch1 or strToSearch2 can be null, and the index of either one of
   * them is used (depending which one is not null).
   * 
   * @param str
   * @param strToSearch1
   * @param strToSearch2
   * @param fromIndex - the index to start the search from
   * @return the index of the first occurrence of either strToSearch1 or strToSearch2 in str.
   */
  public static int indexOf(String str, String strToSearch1, String strToSearch2, int fromIndex)
  {
    int str1Pos = -1;
    int str2Pos = -1;
    int finalPos = -1;

    if (str == null)
    {
      return finalPos;
    }

    if (strToSearch1 != null)
    {
      str1Pos = str.indexOf(strToSearch1, fromIndex);
    }

    if (strToSearch2 != null)
    {
      str2Pos = str.indexOf(strToSearch2, fromIndex);
    }

    // The earlier of the two hits wins. When strToSearch1 is absent, str2Pos is returned as is,
    // which may be -1. For "a-b_c" with "_" and "-", the result is 1.
    if ((str1Pos >= 0) && ((str2Pos == -1) || (str1Pos < str2Pos)))
    {
      finalPos = str1Pos;
    }
    else
    {
      finalPos = str2Pos;
    }

    return finalPos;
  }

  /**
   * Converts the given list to a string array
   * @param stringsList
   * @return the array, or null if the list is null
   */
  public static String[] convertListToStringArray(List<String> stringsList)
  {
    String[] rc = null;
    if (stringsList != null)
    {
      // The array is sized exactly, so toArray fills it instead of allocating another.
      rc = new String[stringsList.size()];
      rc = stringsList.toArray(rc);
    }
    return rc;
  }

  /**
   * Check validity of the given ip address. The pattern is a regular expression for V4 ip 
   * @param ipToCheck
   * @return true if the given IP was valid; false otherwise
   */
  public static boolean isIP(String ipToCheck)
  {
    boolean rc = false;
    // ipToCheck must be non-null, since Pattern.matcher throws on null.
    Matcher m = IP_PATTERN.matcher(ipToCheck);
    rc = m.matches();
    return rc;
  }
  
  /**
   * Converts the first letter of a given string to upper case
   * @param string the string to be converted
   * @return a string in which only the first char of @string was converted to upper case
   */
  public static String getFirstUpperCase(String string)
  {
    // Strings of length 0 or 1 are returned unchanged: "a" stays "a", while "abc" becomes "Abc".
    if((string != null) && (string.length() > 1))
    {
      string = EnhancedString.upper(string.substring(0, 1)) + string.substring(1);
    }
    
    return string;
  }
  
  /**
   * rcValue must be non-null. Returns true on an exact match, on a prefix match for a trailing
   * "x", or on a number at or above the bound for a trailing "+". Returns false otherwise.
   */
  public static boolean isMatch( String value, String rcValue )
  	{
  		boolean rc = false;
  		
  		// If the rcValue equals to the value then we have a match, else
  		// we continue
  		if ( rcValue.equals( value ) )
  				return true;
  
  		// If the rcValue ends with an 'x' then the expression will contain wildcard
  		// which is a placeholder for a number. i.e. rcValue 2.3.x will cause a match
  		// for 2.3.1 and 2.3.5 etc.
  		// In essence we need to strip the value from the extra digits and match the 
  		// left portion of both the producetd and rcValues.
  		if ( rcValue.endsWith("x") && value.length() >= rcValue.length() - 1 )
  		{
  			// Cut the value to the length of the rcValue without its placeholder character. 
  			value = value.substring(0, rcValue.length() - 1); 
  			// For "2.3.x" the value is cut to four characters, so "2.3.15" becomes "2.3." and
  			// matches.
  			if ( rcValue.startsWith(value) )
  				return true;
  		}
  		
  		// If the rcValue ends with the '+' character then we want to check if the
  		// value is equal and/or bigger than the rcValue.
  		// The parts up to the last '.' of the rcValue must be equal, and the number
  		// that follows in the value must be bigger than or equal to the last number
  		// of the rcValue. e.g. for 2.1+ the values 2.1 and 2.3 match but 2.0 doesn't.
  		if ( rcValue.endsWith("+") && value.length() > rcValue.lastIndexOf(".") )
  		{
  			// This action strips out the '+' character leaving only digits.
  			rcValue = rcValue.substring(0, rcValue.length() - 1);
  			String valueStart = "";
  			String valueEnd = value;
  			String rcValueStart = "";
  			String rcValueEnd = rcValue;
  			int index = rcValue.lastIndexOf(".");    
  			if(index >= 0)
  			{
  				// The value is split at the position of rcValue's last dot, so both prefixes must
  				// have the same length to be equal. For "2.1+" and "2.3.4" the prefixes are "2."
  				// and "2." and the numbers 3 and 1, so it matches. "3.0" has prefix "3." and does
  				// not.
  				valueStart = value.substring(0, index + 1);
  				valueEnd = value.substring(index + 1);
  				rcValueStart = rcValue.substring(0, index + 1);
  				rcValueEnd = rcValue.substring(index + 1);
  				// It is possible that the value will be hierarchical and will have '.'
  				// within the value portion so make sure that only the digits on the 
  				// far left side are taken in any case.
  				index = valueEnd.indexOf(".");
  				if(index >= 0)
  				{
  					valueEnd = valueEnd.substring(0, index);
  				}
  			}
  			if(rcValueStart.equals(valueStart))
  			{
  				try
  				{
  					// A non-numeric part, such as value "2.a" against "2.1+", makes parseLong
  					// throw. This is logged as a warning and the method returns false.
  					long valueNumber = Long.parseLong(valueEnd);
  					long rcValueNumber = Long.parseLong(rcValueEnd);
  					
  					if(valueNumber >= rcValueNumber)
  						return true;
  				}
  				catch (Exception e)
  				{
  				  // Log warning
  					ADLogger.focalLogger.log(Level.WARNING, "1005213", new Object[] {rcValue, value, valueEnd, rcValueEnd}, e);
  				}
  			}
  		}	
  
  		return(rc);
  	}
}

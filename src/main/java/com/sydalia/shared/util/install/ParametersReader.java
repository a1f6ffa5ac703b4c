/*
 * Reads and writes simple parameter files in which each line holds a name, one space and a value.
 * parseParameters decodes a stream as UTF-8 into a Hashtable. On a read error it reports through
 * the output handler, or else through the print stream, and returns null. writeParameters writes a
 * table back in the same line format, skips excluded keys and writes lines in the Hashtable's key
 * order.
 */
package com.sydalia.shared.util.install;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Set;

public class ParametersReader 
{
  /**
   * Reads name value pairs from the given stream, see the three argument overload.
   */
  public static Hashtable<String, String> parseParameters(InputStream in, PrintStream out)
  {
    return parseParameters(in, out, null);
  }
  /**
   * Reads name value pairs, one per line, where the name ends at the first space.
   * A line without a space maps to an empty value. Returns null if reading fails.
   */
  public static Hashtable<String, String> parseParameters(InputStream in, PrintStream out, ScriptOutputHandler outputHandler)
  {  
    String line=null;
    int index=0;  
    Hashtable<String, String> parameters=new Hashtable<String, String>();
    // A null stream gives an empty table, not null. Only a read failure returns null.
    if(null==in)
      return parameters;
    
    try
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
      while ((line = reader.readLine()) != null)
      {
        // Trimming first drops indentation and trailing blanks, and a line made only of spaces is
        // then skipped.
        line=line.trim();
        
        if (line.equals(""))
          continue;
  
        // The line is split at its first space only, so "msg hello world" gives key "msg" and
        // value "hello world". A repeated key keeps the value from its last line.
        if ((index=line.indexOf(" ")) >-1)
        {
          parameters.put(line.substring(0,index), line.substring(index+1));
        }
        else
        {
          parameters.put(line, "");
        }     
      }
    }catch (Exception e)
    {
      // The handler takes precedence over the print stream. When both are null, the error is not
      // reported and only the null return signals it.
      if(outputHandler!=null)
      {
        UiMessage message=new UiMessage(11100,"Error reading stdin parameters "+e.getMessage());
        outputHandler.reportError(message);
      }
      else if (null != out)
        out.println("+0 100 STDIN FAIL Error reading stdin parameters: "+e.getMessage());
      return null;
    }    
    return parameters;
  }
  /**
   * Creates or overwrites the file. exclude must not be null, because every key is checked against
   * it.
   */
  public static void writeParameters(Hashtable<String, String>  parameters, String filename, Set<String> exclude) throws FileNotFoundException, IOException, PssInternalException 
	{		
		FileOutputStream parametersFile=null;
		parametersFile=new FileOutputStream(filename);
		PrintStream parametersPrintStream = new EnhancedOutputStream(parametersFile).getUtf8PrintStream();
		for (String key : parameters.keySet())
		{
		  if (!exclude.contains(key))
		  {
        parametersPrintStream.println(key+" "+parameters.get(key));
		  }
		}
		// The print stream is closed before the file stream so its buffered UTF-8 output reaches
		// the file.
		parametersPrintStream.close();
		parametersFile.close();
	}
	
}

package com.sydalia.shared.logger;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.locking.SafeFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Log resource that translates message ids through dictionary files and fills in the message parameters
 *
 *
 */
public class LogResourceTranslator implements LogResource
  {
    /** parameter (%d) delimiter */
	public static final String PARAMETER_D_DELIMITER = "%d";
	
    /** parameter (%) delimiter */
	public static final String PARAMETER = "%";	
	
    /** parameter (#) delimiter */
	public static final String CONST = "#";	
	
    /** parameter (%s) delimiter */
	public static final String PARAMETER_S_DELIMITER = "%s";
	
    /** New line (~) delimiter */
	public static final String NEW_LINE_DELIMITER = "~";
	
	/** Error massage in case there is a problem with translation*/
	public static final String CANNOT_LOAD_MESSAGE = "Cannot load message from resource file.Path is:";
	
	/** Error massage in case there is a bad content / number of translations */
	public static final String CANNOT_LOAD_MESSAGE_BAD_CONT = "Cannot load message %s.Bad number or content.";

	/** inclusion tag */
	public static final String INCLUDE = "<include ";
	/**
	 * The trailing space keeps "<include " from matching inside "<includeoptional ".
	 */
	public static final String INCLUDE_OPTIONAL = "<includeoptional ";
	
	/** Dictionary for all error dictionary files */
  	public static final Hashtable<String, Properties> dictionary = new Hashtable<String, Properties>(); 

  	/** Dictionary for all message's translation that must be replaced */
    public static final Hashtable<String, String> translationDictionary = new Hashtable<String, String>();
    
    /** Dictionary  that belong to specific error dictionary file */
  	Properties dictionaryPoint = null; 
	
    /** The message id */
	String m_id;

	/** The message that is being converted */
	String m_message;

	/** The parameters that need to be translated */
	Object[] m_parameters;	
	
	/** The file name containing dictionary for current message */
	String m_dictionaryFile;
 
  
	/**
	 * Constructor
	 * @param dictionaryFile resource file including translation of messages errors
	 * @param id The id of the message
	 * @param more the message used when no dictionary translation applies
	 * @param parameters The parameters which need to translate
	 */	
    protected LogResourceTranslator(String dictionaryFile, String id, String more, Object[] parameters)
      {
    	m_id  = id; 
        m_message = more; 
        m_parameters = parameters;
		m_dictionaryFile = dictionaryFile;

		if (m_id != Logger.EMPTY_ID && dictionaryFile!=null)
		  {
		  	// The dictionary is cached per file path and shared by all instances. It is registered
		  	// before loading, so a file whose load fails stays cached, empty or partly filled, and
		  	// is never read again.
		  	synchronized (dictionary)
		  	{
		  	if (dictionary.containsKey(dictionaryFile))
		  	{
		  	  dictionaryPoint = dictionary.get(dictionaryFile);
		  	}	
		    else
		  	{
		  	  dictionaryPoint = new Properties();
		  	  dictionary.put(dictionaryFile, dictionaryPoint);
		  	  load(dictionaryFile);
		  	} 
		  	}
		  }

	  } 
	
    /**
     * loading dictionary
     * @param dictionaryFile file capable of translation
     */
    private void load(String dictionaryFile)
    {
    	FileInputStream fis = null;

		// Included files load recursively into the same Properties, so this ends up naming the
		// last file loaded, which is the name the missing-message text reports.
		m_dictionaryFile = dictionaryFile;

		try
		  {
		  
	      fis = new FileInputStream(dictionaryFile);

		  dictionaryPoint.load(fis);
		  fis.close();

		  // Properties treats lines starting with '!' as comments, so include directives need this
		  // second pass. The '!' must be the first character of the line.
		  fis = new FileInputStream(dictionaryFile);
		  BufferedReader in = new BufferedReader( new InputStreamReader(fis));

		  while (true)
		    {
		      String line = in.readLine();
		      if (line == null)
		        break;
              if (line.length() > 0 && line.charAt(0) == '!')
                loadInclude(line.substring(1));
		    }

          fis.close();
          
       	          
		  }
		catch(Exception e)
		{ 
		  try{if (fis != null) fis.close();}catch(Exception ee){}
		  // Entries read before the failure stay in the dictionary.
		  LogService.loadLoggerLocal("Logger.creating").log(Level.SEVERE,Logger.EMPTY_ID, "Loading failed for error dictionary file :" +dictionaryFile, null, e);
		  return;
		} 
    }
    
    /**
     * loading dictionary file that is translation called from inclusion tag.
     * @param include include tag.
     */
    private void loadInclude(String include)
    {
      // Example: "!<include a.properties>" arrives here as "<include a.properties>", giving begin
      // 0, end 21 and path "a.properties". Only the first '>' on the line is used.
      int begin = include.indexOf(INCLUDE);
      int end = include.indexOf(">");
      String includePath;
      if (begin >= 0 && end > INCLUDE.length())
      {
        includePath = FilePathTranslation(include.substring(begin+INCLUDE.length(), end));
        if(includePath!=null)
        {
          load(includePath);
        }
      }
      begin = include.indexOf(INCLUDE_OPTIONAL);
      if (begin >= 0 && end > INCLUDE_OPTIONAL.length())
      {
        includePath = FilePathTranslation(include.substring(begin+INCLUDE_OPTIONAL.length(), end));
        if(includePath!=null)
        {
	        // A missing optional file is skipped silently. A missing required file fails inside
	        // load and is logged as SEVERE.
	        File myFile = new File(includePath);
	        if(myFile.exists()){
	        	load(includePath);
	        }
        }
      }

    }
    
	/**
	 * Translate to absolute path.
	 * @param filePath The file path to translate.
	 * @return The translated path.
	 */
    public static String FilePathTranslation(String filePath)      
    {
  	  	String dirPath = null;

  	  	try
  	  	{
  	  		// Any failure returns null, which makes the caller skip the include.
  	  		dirPath = (new SafeFile(LoggerOperations.loggerNameTranslate(null, filePath, null, null, null, null, null, null, false,null))).getAbsolutePath();
  	  	}
  	  	catch (Exception ex)
  	  	{
  	  		//do nothing;
  	  	}
  	  	return dirPath;
    }  

    /** Getter
     * @return Id of message
     */	 
	@Override
	public String getID()
	  {
		return m_id;
	  }

	/** Getter
	 * @return Message
	 */	 
	@Override
	public String getMessage()
	  {
		
		if (m_id == null)
			return replaceParams(CANNOT_LOAD_MESSAGE_BAD_CONT, new String[]{" Null id "});
		if (m_id.equals(Logger.EMPTY_ID)  || dictionaryPoint == null)
	      return replaceParams(m_message,m_parameters);
		// An id missing from the dictionary yields null here, which replaceParams turns into the
		// cannot-load text.
		return replaceParams(dictionaryPoint.getProperty(m_id),m_parameters);
	    

	  }
    
	/**
	 * This method replaces message with given parameters and return string with replaced parameters
	 * @param message Source message
	 * @param parameters array of parameters
	 * @return Translated message
	 */
    private String replaceParams(String message, Object[] parameters)
    {
    	String temp;
    	if (message == null)
    		return CANNOT_LOAD_MESSAGE + m_dictionaryFile + getParams(parameters) + "Stack: " + PssInternalException.getMessageStackTrace(new Exception(), true);
    	    	
    	StringBuffer sb = new StringBuffer(message);
    	int index = -1;
    	int lastConstDel = -1;
    	String strTmp = null;

    	if(parameters!=null)
    	{
		    int i=0;
		    while (i<parameters.length)
		    {
		    	// Every "%d" or "%s" takes the next parameter in order, with no type check, and a
		    	// null parameter inserts nothing. Extra parameters are ignored and unmatched
		    	// placeholders stay as they are.
		    	index = message.indexOf(PARAMETER, index+1);
		    	if(index<=-1 || message.length()<=index+1)
		    		break;

		    	char chrTmp = message.charAt(index+1);
            	// a '%' not followed by 'd' or 's' does not consume a parameter
            	if(chrTmp != 'd' && chrTmp != 's') 
            	{
            	    continue;
            	}
		    	if (parameters[i] == null)	
	            {
	            	strTmp = new String("");
	            }
	            else
	            	strTmp = parameters[i].toString();

	            sb.replace(index, index+2, strTmp);
            	// The search resumes after the inserted text, so a parameter containing "%s" is
            	// not expanded. Example: "a %s b %d" with {"xy", 5} gives "a xy b 5".
            	index = index - 1 + strTmp.length();
            	message = sb.toString();
            	i++;

		    }
    	}
    	
    	index = -1;	
    	do{
	    	// Each "#key#" is replaced from translationDictionary. An unknown key stays as it is,
	    	// and its closing '#' then opens the next pair.
	    	index = message.indexOf(CONST, index+1);
		    if (index > -1)
		    {
		    	lastConstDel = message.indexOf(CONST, index+1);
		    	if(lastConstDel > index && message.length() > lastConstDel)
		    	{
		    		strTmp = translationDictionary.get(message.substring(index+1, lastConstDel));	
		    		if(strTmp != null)
		    		{
		    			sb.replace(index, lastConstDel+1, strTmp);   
		    		    message = sb.toString();
		    		}	
		    	}	
		    }
    	}while (index > -1);	
    	
    	String temp2 = PssFormatter.DELIMETER;
	    // A bare '~' becomes DELIMETER and "@~" becomes a literal '~', e.g. "a~b@~c" gives "a",
	    // DELIMETER, "b~c".
	    temp = message.replaceAll("(?<!@)~", temp2);
	    temp = temp.replaceAll("@~",NEW_LINE_DELIMITER);
    	return temp;

    }
    
	/**
	 * Construct all parameters in a single string
	 * @param parameters All parameters
	 * @return return All parameters in a single string
	 */
	private String getParams(Object[] parameters)
	{
		StringBuffer strTmp = new StringBuffer();
    	if(parameters!=null)
    	{
    		strTmp.append(" parameters:");
    		for(int i=0; i<parameters.length; i++)
    		{
    			// Null entries are skipped but keep their index, e.g. {"x", null, "y"} gives "
    			// parameters: parameter[0]-x parameter[2]-y".
    			if(parameters[i] !=null)
    			{
    				strTmp.append(" parameter[");
    				strTmp.append(i);
    				strTmp.append("]-");
    				strTmp.append(parameters[i].toString());
    			}
    		}
    	}
		return strTmp.toString();
	}
  
}//end class

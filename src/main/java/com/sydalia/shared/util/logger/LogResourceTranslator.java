package com.sydalia.shared.util.logger;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.SafeFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Message text comes from a per-file properties dictionary when an id and file are given,
 * otherwise from the passed message.
 */
public class LogResourceTranslator implements LogResource
{

/*
   Dictionary Guidelines:
      The dictionary is a properties file.
      * % delimiter should be used for parameters
      %d	indicates parameter number following
      %s 	indicate a regular string
	* ~ delimiter is the NEW LINE parameter; @~ stands for a literal ~.
	* # delimiter is used for constants: #name# is replaced by the constant's value.
	* <include file>
	  <includeoptional file> can be used to include other dictionary files. An optional include is
	  skipped when the file does not exist. The "file" path is translated through the logger name translation.
	  The <include> and <includeoptional> lines should start with '!':
	  !<include file>
	  !<includeoptional file>
 */
    public static final String PARAMETER_D_DELIMITER = "%d";
    public static final String PARAMETER = "%";
    public static final String CONST = "#";
    public static final String PARAMETER_S_DELIMITER = "%s";
    public static final String NEW_LINE_DELIMITER = "~";
    public static final String CANNOT_LOAD_MESSAGE = "Cannot load message from resource file.Path is:";
    public static final String CANNOT_LOAD_MESSAGE_BAD_CONT = "Cannot load message %s.Bad number or content.";

    public static final String INCLUDE = "<include ";
    public static final String INCLUDE_OPTIONAL = "<includeoptional ";

    /**
     * One Properties per top-level file path, shared by all instances. Included files are merged
     * into the same Properties.
     */
    private static volatile Hashtable<String,Properties> m_parsedFiles = new Hashtable<String,Properties>(); // used by all instances
    public static volatile Hashtable<String,String> m_consts = new Hashtable<String,String>(); // used by all instances
    private String m_id; // instance variable
    private String m_message;// instance variable
    private Object[] m_parameters; // instance variable
    private Properties m_dictionary = null; // instance variable
    private String m_file; // instance variable


    /**
     * Loads the dictionary at construction, so the first instance for a file pays the read cost.
     */
    protected LogResourceTranslator(String DictionaryFile, String id, String message, Object[] parameters)
    {
        this.m_id = id;
        this.m_message = message;
        this.m_parameters = parameters;
        this.m_file = DictionaryFile;
        this.load();
    }

    /*
     if there is a file, loads the properties file if not loaded yet,
     otherwise the given message will be used.
     */
    private void load()
    {
        // Id "-1" means "use the given message"; getMessage checks the same value.
        if ("-1".equals(this.m_id))
        {
            return;
        }
        if (this.m_file == null)
        {
            return; // use the given message
        }
        this.m_dictionary = (Properties)m_parsedFiles.get(this.m_file);
        if (this.m_dictionary != null)
        {
            return;
        }
        // Cached after loading; if another thread cached the file first, its copy is used. A file
        // whose load fails stays cached, empty or partial, and is not read again.
        this.m_dictionary = new Properties();
        this.load(this.m_file);
        synchronized (m_parsedFiles)
        {
            Properties cached = m_parsedFiles.get(this.m_file);
            if (cached != null)
                this.m_dictionary = cached;
            else
                m_parsedFiles.put(this.m_file, this.m_dictionary);
        }
    }

    /*
      Loads a real file into the dictionary, then follows its include lines.
      */
    private void load(String file)
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            // Properties.load treats lines starting with '!' as comments, so the file is read a
            // second time to find the include lines.
            this.m_dictionary.load(fis);
            fis.close();
            fis = new FileInputStream(file);

            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = in.readLine()) != null)
            {
              if ( (line.length() > 0) )
              {
                  if ( line.charAt(0) == '!')
                  {
                      // Includes load into the same dictionary, so a key defined again in a later
                      // file overrides the earlier value.
                      loadInclude(line.substring(1));
                  }
              }
            }
            in.close();
            fis.close();
        }
        catch (Exception e)
        {
            try
            {
                if (fis != null)
                    fis.close();
            }
            catch (Exception ex)
            {
            }
            // A failure is logged, not thrown, so construction still completes and missing ids
            // give the "cannot load" text.
            LogService.loadLoggerLocal("Logger.creating").log(Level.SEVERE, "-1",
            		"Loading failed for error dictionary file :" + file, null, e);
        }
    }

    private void loadInclude(String include)
    {
       // Each line is tried with both prefixes. "<includeoptional " does not contain "<include "
       // (the next character is 'o', not a space), so at most one matches.
       loadInclude(include,INCLUDE,false);
       loadInclude(include,INCLUDE_OPTIONAL,true);
    }
    private void loadInclude(String include, String prefix, boolean optional)
    {
        int begin = include.indexOf(prefix);
        int end = include.indexOf(">");
        if ( begin < 0)
            return;
        if ( end < prefix.length())
        {
            return;
        }
        // The path is the text between the prefix and the first '>'. For example, "<include
        // a.properties>" gives "a.properties".
        String path = include.substring(begin+prefix.length(), end);
        path = this.FilePathTranslation(path);
        // A failed translation silently skips the include.
        if (path == null) // ignore message
            return;
        if ( optional )
        {
           // Only optional includes are checked for existence. A missing mandatory include reaches
           // load(), which logs the failure.
           if ( !(new File(path).exists()) )
               return; //no error log, it just optional
        }
        load(path);
    }

    /**
     *  Translate a dictionary file name through the logger name translation.
     *  Returns null if the translation fails.
     */
    public static String FilePathTranslation(String DictionaryPath)
    {
        try
        {
            // Any translation or file error returns null instead of throwing.
            return new SafeFile(LoggerOperations.loggerNameTranslate(null,DictionaryPath,null,null,null,null,null,null,false,null)).getAbsolutePath();
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    public String getID()
    {
        return this.m_id;
    }

    public String getMessage()
    {
        //Common log messages handling (when string does not valid)
        if(this.m_id == null)
        {
            return this.replaceParams(CANNOT_LOAD_MESSAGE_BAD_CONT, new Object[]{" Null id "});
        }
        // no dictionary: use the given message
        if (this.m_id.equals("-1") || m_dictionary == null)
        {
            return this.replaceParams(this.m_message, this.m_parameters);
        }
        // An id absent from the dictionary yields null, which replaceParams turns into the "cannot
        // load" text with the file, the parameters and a stack trace.
        return this.replaceParams(this.m_dictionary.getProperty(this.m_id), this.m_parameters);
    }

    private String replaceParams(String message, Object[] parameters)
    {

        if (message == null)
        {
            return CANNOT_LOAD_MESSAGE +m_file+ getParams(parameters) + "Stack: " +PssInternalException.getMessageStackTrace(new Exception(), true);
        }
        StringBuffer sb = new StringBuffer(message);
        int index = -1;
        int lastConstDel=-1;
        String strTmp = null;
        char chrTmp;
        if (parameters != null)
        {
            // Parameters fill successive %d or %s placeholders in order. For example, "a %d b %s"
            // with {5, "x"} gives "a 5 b x". Null becomes "". Extra parameters are ignored, and
            // unfilled placeholders stay as they are.
            for (int i = 0; i < parameters.length; i++)
            {
                index = message.indexOf(PARAMETER, index+1);
                if (index > -1 && (message.length() > index+1))
                {
                    chrTmp = message.charAt(index+1);
                    if (chrTmp == 'd' || chrTmp == 's')
                    {
                        if (parameters[i]==null)
                            strTmp = "";
                        else
                            strTmp = parameters[i].toString();
                        sb.replace(index, index+2, strTmp);
                        // Moves the index to the last inserted character, so the next search
                        // starts just after the inserted text. Inserting "12" at 4 sets index 5,
                        // and the search resumes at 6.
                        index = index-1+strTmp.length();
                        message = sb.toString();
                    }
                    else
                        i=i-1;
                }
                else
                    break;
            }
        }
        index = -1;
        do
        {
            // #name# is replaced from m_consts. An unknown name is left in place, and the search
            // resumes after its opening '#'.
            index = message.indexOf(CONST, index+1);
            if(index > -1)
            {
                lastConstDel=message.indexOf(CONST, index+1);
                if (lastConstDel > index && (message.length() > lastConstDel))
                {
                    strTmp = (String)LogResourceTranslator.m_consts.get(message.substring(index+1,lastConstDel));
                    if(strTmp != null)
                    {
                        sb.replace(index, lastConstDel+1, strTmp);
                        message = sb.toString();
                    }
                }
            }
        }
        while (index > -1);
        // an unescaped ~ becomes a new line, @~ becomes a literal ~
        String temp = message.replaceAll("(?<!@)~", PssFormatter.DELIMETER);
        // Must run after the ~ replacement. Swapping them would turn @~ into ~ and then into a new
        // line.
        temp = temp.replaceAll("@~", "~");

        return temp;
    }

    /**
     * Lists only non-null parameters, keeping their original indices. A null array gives an empty
     * string.
     */
    private String getParams(Object[] parameters)
    {
        StringBuffer strTmp = new StringBuffer();
        if (parameters != null)
        {
            strTmp.append(" parameters:");
            for (int i=0; i<parameters.length; i++)
            {
                if (parameters[i] != null)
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
}

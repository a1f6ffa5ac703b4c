/*
 * Builds, once at class load, a static table from message code to OS-specific command lines read
 * from the AD listener entries XML file, and fills an I3DetectorCommand with the matching command
 * and arguments on request. The static initializer walks each child of the file's root, keeps only
 * those whose type attribute is CMD, and stores an I3ListenerEntry under the child element's name.
 * getCommandByMsgCode only reads that table. Load failures are logged rather than thrown, so
 * lookups just find nothing for codes that were never stored.
 */
package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.XMLUtils;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;

public class I3ListenerXML
{

    /**
     * Keyed by the entry element's name and written only by the static initializer, so a later
     * entry with the same name replaces an earlier one.
     */
    private static Map<String, I3ListenerEntry> m_listenerEntries = new HashMap<String, I3ListenerEntry>();

    private static final String AD_LISTENER_FILE = "./infra/listener/etc/entries/AD.xml";
    private static final String COMMAND_KEY_NAME = "command";
    private static final String ARG_NAME = "arg";
    private static final String WINDOWS_COMMANDLINE_NAME = "win-cmdline";
    private static final String UNIX_COMMANDLINE_NAME = "unix-cmdline";
    private static final String CMD_ATTRIBUTE_VALUE = "CMD";
    private static final String TYPE_ATTRIBUTE_NAME = "type";

    /**
     * Runs once when the class is first used, before any call to getCommandByMsgCode can read the
     * map.
     */
    static
    {
        try
        {
            Element listenerXMLRootElement = XMLUtils.loadElementFromFile( AD_LISTENER_FILE );
            // A null root leaves the map empty, so every lookup returns null.
            if( listenerXMLRootElement != null )
            {
                String winCommand = null;
                String unixCommand = null;
                List<String> listOfWinParams = new ArrayList<String>();
                List<String> listOfUnixParams = new ArrayList<String>();

                List<Element> entriesList = XMLUtility.getChildren( listenerXMLRootElement );

                Iterator<Element> iter = entriesList.iterator();

                while( iter.hasNext() )
                {
                    Element entryElement = iter.next();
                    // Both command lines are reset for each entry, so an entry without a
                    // win-cmdline or unix-cmdline gets a null command for that OS instead of the
                    // previous entry's.
                    unixCommand = null;
                    winCommand = null;

                    // Only entries of type CMD are handled
                    if( !CMD_ATTRIBUTE_VALUE.equals( entryElement.getAttributeValue( TYPE_ATTRIBUTE_NAME ) ) )
                        continue;

                    String msgCode = entryElement.getName();
                    Element winCommandElement = entryElement.getChild( WINDOWS_COMMANDLINE_NAME );
                    if( winCommandElement != null )
                    {
                        Element commandElement = winCommandElement.getChild( COMMAND_KEY_NAME );
                        if( commandElement != null )
                        {
                            // For example, an entry element foo of type CMD whose unix-cmdline
                            // holds command "ls" and one arg "-l" is stored under code "foo" with
                            // unixCommand "ls" and unix args {"-l"}.
                            winCommand = commandElement.getText();
                        }
                        // A fresh list for each cmdline element keeps this entry's args apart from
                        // earlier entries; arg children are added in document order.
                        listOfWinParams = new ArrayList<String>();
                        List<Element> args = XMLUtility.getChildren( winCommandElement, ARG_NAME );
                        if( args != null )
                        {
                            Iterator<Element> argsIter = args.iterator();
                            while( argsIter.hasNext() )
                            {
                                String argValue = argsIter.next().getText();
                                listOfWinParams.add( argValue );
                            }
                        }
                    }

                    Element unixCommandElement = entryElement.getChild( UNIX_COMMANDLINE_NAME );
                    if( unixCommandElement != null )
                    {
                        Element commandElement = unixCommandElement.getChild( COMMAND_KEY_NAME );
                        if( commandElement != null )
                        {
                            unixCommand = commandElement.getText();
                        }
                        listOfUnixParams = new ArrayList<String>();
                        List<Element> args = XMLUtility.getChildren( unixCommandElement, ARG_NAME );
                        if( args != null )
                        {
                            Iterator<Element> argsIter = args.iterator();
                            while( argsIter.hasNext() )
                            {
                                String argValue = argsIter.next().getText();
                                listOfUnixParams.add( argValue );
                            }
                        }
                    }

                    if( msgCode != null )
                    {
                        // Each list is copied into an array sized to its current length.
                        String[] winArgs = new String[listOfWinParams.size()];
                        listOfWinParams.toArray( winArgs );
                        String[] unixArgs = new String[listOfUnixParams.size()];
                        listOfUnixParams.toArray( unixArgs );
                        I3ListenerEntry entry = new I3ListenerEntry( msgCode, winCommand, winArgs, unixCommand,
                                unixArgs );

                        m_listenerEntries.put( msgCode, entry );
                    }
                }
            }
        }
        catch( IOException ex )
        {
            // Logged and swallowed so a missing or unreadable file does not stop the class from
            // loading; lookups for codes that were not stored return null.
            ADLogger.focalLogger.log( Level.SEVERE,
                    "1005128",
                    new Object[] { AD_LISTENER_FILE }, ex );
        }
        catch( JDOMException ex )
        {
            ADLogger.focalLogger.log( Level.SEVERE,
                    "1005129",
                    new Object[] { AD_LISTENER_FILE }, ex );
        }
    } // end static //

    /**
     * Receives an instance of I3DetectorCommand, gets the command string from the listener file
     * and places it in the 'command' property of the I3DetectorCommand.
     * 
     * @param command
     *            instance of I3DetectorCommand
     * @param targetOSType
     *            tells what type of os on the other computer (Unix or Windows)
     * @return instance of I3DetectorCommand filled with the command string and args, or null if
     *         no command is defined for its msg code
     * @throws ADException
     */
    public static I3DetectorCommand getCommandByMsgCode( I3DetectorCommand command, String targetOSType )
            throws ADException
    {
        // A code that is not in the map yields null.
        I3ListenerEntry entry = m_listenerEntries.get( command.getMsgCode() );
        if( entry != null )
        {
            String commandStr;
            String[] args;
            // Only the exact string "unix" selects the Unix command line; any other value, such as
            // "windows", selects the Windows one, and a null value throws NullPointerException.
            if( targetOSType.equals( "unix" ) )
            {
                commandStr = entry.getUnixCommandLine();
                args = entry.getUnixArgs();
            }
            else
            {
                commandStr = entry.getWinCommandLine();
                args = entry.getWinArgs();
            }
            // An entry defined only for the other OS has a null command here, so the method
            // returns null and the caller must treat null as not available on this OS.
            if( commandStr != null )
            {
                // The instance passed in is filled and returned, so the caller's object changes as
                // well.
                command.setCommand( commandStr, args );
            }
            else
                command = null;
        }
        else
            command = null;

        return command;
    }
}

/*
 * Wraps a Session obtained from SessionFactory and prepares the target host for detection.
 * connectAndLogin0 runs its steps in a fixed order: it opens the session, creates the AD working
 * folder, and builds an OSPlatform from the configured OS type and the uname output. It then
 * injects the unzip tool, the common BA zip and, on Unix, an OS-specific BA chosen from the parsed
 * OS details. Message-code commands are turned into OS-specific command lines through
 * I3ListenerXML and run over the same session. m_successfulLogin is set only when every step
 * succeeds and it gates isConnected.
 */
package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.injection.InjectorMgr;
import com.sydalia.autodiscovery.injection.MachineFactory;
import com.sydalia.autodiscovery.injection.PackagesMgr;
import com.sydalia.autodiscovery.ivp.IVPMessage;
import com.sydalia.autodiscovery.manage.EventsManager;
import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.Command;
import com.sydalia.autodiscovery.shared.session.ConnectionProperties;
import com.sydalia.autodiscovery.shared.session.HostsTransportCache;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.session.SessionFactory;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.OSPlatform;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.logger.Level;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class InfraSessionWrapper extends AbstractADTransportSession
{
    
    /**
     * Message codes passed to the string overload of runCommandByMsgCode.
     */
    private static final String AD_SET_SUDO_MSG_CODE = "ad-set-sudo";
    private static final String AD_GET_OS_DETAILS_MSG_CODE = "ad-get-os-details";

    /**
     * Target folder on the host for the injected unzip tool and for the Unix-specific BA; the
     * common BA zip is injected with no folder given.
     */
    public static final String INJECTED_UNZIP_FOLDER = "products/auto-discovery/toolkit";
    
    /**
     * DOTALL lets the surrounding .* cross newlines while the group stops at the end of the line.
     * For output "OS_VERSION 5.3\nOS_NUM_OF_BITS 64\n" the group is "5.3" here and "64" in the
     * bits pattern. The greedy leading .* makes the last matching line win if the marker appears
     * more than once.
     */
    private static final Pattern OS_VERSION_LINE_PATTERN = Pattern.compile( ".*OS_VERSION ([^\n]*).*",
            Pattern.DOTALL );
    private static final Pattern OS_BITS_NUM_LINE_PATTERN = Pattern.compile( ".*OS_NUM_OF_BITS ([^\n]*).*",
            Pattern.DOTALL );

    private String m_workingDir;
    /**
     * Null until basicInitOSPlatform runs inside connectAndLogin0; runCommandByMsgCode and the
     * injection steps read it.
     */
    private OSPlatform m_osPlatform;
    protected long m_lastUsedTime; // time of the last use of the session
    /**
     * Null until initInfraSession runs, so the methods that dereference it directly need a prior
     * login attempt.
     */
    private Session m_infraSession;
    /**
     * Set true only at the very end of connectAndLogin0, and cleared again if injection fails.
     */
    private boolean m_successfulLogin = false;

    // protected InfraSessionWrapper //
    protected InfraSessionWrapper( ConnectionProperties properties )
    {
        super( properties );
    } // end InfraSessionWrapper //

    @Override
    public ArrayList<IVPMessage> generateIVPMessages()
    {
        return null;
    }

    public boolean hasSessionSeverErrorOccurred()
    {
        return m_infraSession.hasSevereErrorOccurred();
    }

    @Override
    public boolean isConnected()
    {
        // The short-circuit leaves the wrapped session untouched until login has fully succeeded,
        // so this returns false before connectAndLogin0 even while m_infraSession is null.
        return m_successfulLogin && m_infraSession.isConnected();
    }

    public Session getInfraSession()
    {
        return m_infraSession;
    }

    @Override
    public void physicalClose() throws ADException
    {
        // Host cleanup runs first. The finally block closes the session even when cleanup throws,
        // and a close failure replaces any exception from the cleanup.
        try
        {
            InjectorMgr.cleanupMachine( this );
        }
        finally
        {
            try
            {
                m_infraSession.close();
            }
            catch( SessionException e )
            {
                throw new ADException( "Unable to close session", 1, e );
            }
        }
    }

    @Override
    public String runCommandByMsgCode( I3DetectorCommand command, long timeout ) throws ADException
    {
        String response = null;

        try
        {
            // Replaces the caller's command with the filled one, or with null when the listener
            // file has no command line for this code on the host's OS type; in that case nothing
            // runs and null is returned.
            command = I3ListenerXML.getCommandByMsgCode( command, m_osPlatform.getOSType() );
            if( command != null )
            {
                response = m_infraSession.runCommand( command, null, null, timeout );
            }
        }
        catch( SessionException e )
        {
            // Both failure kinds become an ADException with status 9 that names the full command
            // line and the host.
            throw new ADException( "1005124", new Object[] { command.getCommandwithArgs(),
                    m_connectionProperties.getHostName() }, 9, e );
        }
        catch( TimeoutException e )
        {
            throw new ADException( "1005125", new Object[] { command.getCommandwithArgs(),
                    m_connectionProperties.getHostName() }, 9, e );
        }
        return response;
    }
    
    private void basicInitOSPlatform() throws ADException
    {
        // Must be created before getOSFlavor, which reads the OS type from it.
        m_osPlatform = new OSPlatform( m_connectionProperties.getHostOSType() );

        String osFlavor = getOSFlavor();
        m_osPlatform.setOSFlavor( osFlavor );
    }
    
    private void injectAllRRequiredFiles() throws ADException
    {
        try
        {
            // inject the unzip utility
            injectUnzip();

            // Retrieve the common BridgedAgent zip File and inject it
            String commonBAZipFileName = PackagesMgr.getCommonBAZipFile( m_osPlatform.getOSType() );
            InjectorMgr.injectFile( this, m_infraSession, commonBAZipFileName, false );
            
            // Retrieve the OS specific BA if the machine is UNIX
            if( m_osPlatform.getOSType().equals( "unix" ) )
            {
                // OS details are fetched only for Unix, and outside the inner try. A failure
                // there, including a NumberFormatException from an unparsable bit count, aborts
                // the whole injection through the outer catch.
                advancedInitOsPlatform();
                try
                {
                    String specificBAFileName = PackagesMgr.getSpecificBAFileName( m_osPlatform );
                    InjectorMgr.injectFile( this, m_infraSession, specificBAFileName,
                            INJECTED_UNZIP_FOLDER, false );
                    ADLogger.focalLogger.log( Level.FINER,
                            ADLogger.NO_RESOURCE,
                            "Finished injecting " + specificBAFileName + " to " + INJECTED_UNZIP_FOLDER
                                    + " on host " + m_connectionProperties.getHostName(), null );
                }
                catch( ADException e )
                {
                    // A failed OS-specific BA injection is only logged, and login continues with
                    // just the common BA.
                    ADLogger.focalLogger.log( Level.WARNING,
                            "1005173",
                            new Object[] { m_connectionProperties.getHostName(), m_osPlatform }, e );
                }
            }
        }
        catch( Exception e )
        {
            // Any failure here, checked or runtime, clears the login flag and is rethrown with
            // status 6.
            m_successfulLogin = false;

            throw new ADException( "1005127", null, 6, e );
        }
    }
    
    /**
     * 
     * Injects the unzip utility if the host doesn't have one, otherwise records in the cache
     * that unzip exists on the host.
     * 
     * @throws ADException
     * @throws CopyFileException
     */
    private void injectUnzip() throws ADException, CopyFileException
    {
        // A timed-out check counts as absent, so unzip is injected rather than skipped.
        boolean unzipExists = checkUnzipExists();

        String hostName = m_connectionProperties.getHostName();
        if( !unzipExists )
        {
            String unzipFileName = PackagesMgr.getUnzipFileName( m_osPlatform );
            InjectorMgr.injectFile( this, m_infraSession, unzipFileName,
                    INJECTED_UNZIP_FOLDER, false );
        }
        else
        {
            // Records, per server id and host name, that unzip is already present.
            HostsTransportCache.setUnzipExists( m_connectionProperties.getServerId(), hostName );
        }
    }

    /**
     * Sets the OS version and number of bits of the OSPlatform object from the output of the
     * OS details command.
     * 
     * @throws ADException
     */
    private void advancedInitOsPlatform() throws ADException
    {
        // The output is expected to carry OS_NUM_OF_BITS and OS_VERSION lines that the patterns
        // above capture.
        String osDetails = runCommandByMsgCode( AD_GET_OS_DETAILS_MSG_CODE, null );

        // Get OS version
        String osVersion = null;
        String osNumOfBits = null;

        // Parse the number of Bits
        String[] parseResult = StringUtils.parseByRegexPattern( osDetails, OS_BITS_NUM_LINE_PATTERN );
        // No match yields "", which makes Integer.parseInt below throw NumberFormatException.
        osNumOfBits = parseResult.length > 0 ? parseResult[0] : "";

        // Parse OS Version
        parseResult = StringUtils.parseByRegexPattern( osDetails, OS_VERSION_LINE_PATTERN );
        osVersion = parseResult.length > 0 ? parseResult[0] : "";

        // Trimming removes spaces or a carriage return left in the captured line.
        m_osPlatform.setVersion( osVersion.trim() );
        m_osPlatform.setNumOfBits( Integer.parseInt( osNumOfBits.trim() ) );
    }
    
    /**
     * Checks whether the unzip program exists on the machine of the session
     * 
     * @return <b>true</b> if unzip exists, <b>false</b> if it doesn't or the check timed out
     * @throws ADException
     */
    private boolean checkUnzipExists() throws ADException
    {
        boolean rc = false;
        
        try
        {
            rc = m_infraSession.checkProgramExists( "unzip" );
        }
        catch( SessionException e )
        {
            throw new ADException( "1005124", new Object[] { "check unzip",
                    m_connectionProperties.getHostName() }, 9, e );
        }
        catch( TimeoutException e )
        {
            // The timeout is logged rather than thrown, and rc stays false.
            ADLogger.focalLogger.log( Level.WARNING, "1005125", new Object[] {
                    "check unzip exists",
                    m_connectionProperties.getHostName() }, e );
        }
        
        return rc;
    }
    
    /**
     * 
     * Get the OS flavor of the machine.
     * 
     * @return the machine's OS flavor
     */
    private String getOSFlavor() throws ADException
    {
        String flavor;

        // the command used with unix and unix-like systems just to get its flavor
        if( m_osPlatform.getOSType().equals( "unix" ) )
        {
            StringBuffer resultSB = new StringBuffer();
            try
            {
                // The timeout is 1000 * 10 = 10000 in the units runCommand takes. The raw,
                // untrimmed uname output becomes the flavor; any OS type other than exactly "unix"
                // gets "windows" without contacting the host.
                m_infraSession.runCommand( "uname", 1000 * 10, resultSB );
            }
            catch( SessionException e )
            {
                throw new ADException( "1005124",
                        new Object[] { "uname", m_connectionProperties.getHostName() },
                        9, e );
            }
            catch( TimeoutException e )
            {
                throw new ADException( "1005125",
                        new Object[] { "uname", m_connectionProperties.getHostName() },
                        9, e );
            }

            flavor = resultSB.toString();
        }
        else
            flavor = "windows";

        return flavor;
    }

    @Override
    public void connectAndLogin0() throws ADException
    {
        try
        {
            // Order matters: the working folder and the OS steps need the open session, and
            // injection needs the OS platform.
            initInfraSession();
            
            m_workingDir = MachineFactory.createMachine( this ).createAndLoginADWorkingFolder();
            basicInitOSPlatform();
            injectAllRRequiredFiles();
        }
        catch( SessionException e )
        {
            throw new ADException( "1005127", null, 6, e );
        }
        catch( ADException e )
        {
            // On ADException the half-opened session is closed, and a close failure is ignored so
            // that the caller sees the original error.
            if( m_infraSession != null )
            {
                try
                {
                    m_infraSession.close();
                }
                catch( SessionException e1 )
                {
                    // ignore
                }
            }
            // Rewrapped as 1005127 with status 6, the same as on the SessionException path.
            throw new ADException( "1005127", null, 6, e );
        }
        // Reached only when every step above has succeeded.
        m_successfulLogin = true;
    }

    private void initInfraSession() throws SessionException
    {
        String hostName = m_connectionProperties.getHostName();
        String user = m_connectionProperties.getUser();
        String password = m_connectionProperties.getPassword();
        String osType = m_connectionProperties.getHostOSType();

        SessionFactory factory = SessionFactory.getInstanceByi3RegistryConfig();
        // Assigned before the event is published, so getSessionType already reports the new
        // session's type.
        m_infraSession = factory.getSession( hostName, osType, user, password );

        EventsManager.getInstance().publishDetectionSetupEnd( getHostName(), getSessionType(), null );
    }

    public long getLastUsedTime()
    {
        return m_lastUsedTime;
    } //end getLastUsedTime //
    
    /**
     * Wraps the raw string in a Command and returns the session's output.
     */
    public String runCommandByITL( String command, long timeout ) throws SessionException, TimeoutException
    {
        return m_infraSession.runCommand( new Command( command ), null, null, timeout );
    } // end runCommandByITL //
    
    /**
     * Hands the caller's buffer to the session to receive the output instead of returning it.
     */
    public void runCommandByITL( String command, long timeout, StringBuffer resultStringBuffer )
            throws SessionException, TimeoutException
    {
        m_infraSession.runCommand( command, timeout, resultStringBuffer );
    } // end runCommandByITL //
    
    /**
     * @see com.sydalia.autodiscovery.session.AbstractADTransportSession#getDefaultSessionTransportSessionTimeout()
     */
    @Override
    protected long getDefaultSessionTransportSessionTimeout()
    {
        return ADConfig.getADConfig().getInfraSessionTimeout();
    } // end getDefaultSessionTransportSessionTimeout //

    @Override
    public String getWorkingDir()
    {
        return m_workingDir;
    } // end getWorkingDir //

    /**
     * gets the type of session being used (Telnet, SSH or others)
     * 
     * @return the session type, or null if there is no session
     */
    public String getInfraSessionType()
    {
        // Null before initInfraSession; getSessionType returns this same value.
        String sessionType = null;
        if( m_infraSession != null )
            sessionType = m_infraSession.getSessionType();

        return sessionType;
    }

    @Override
    public String getSessionType()
    {
        return getInfraSessionType();
    } // end getSessionType //

    @Override
    public String getLastUsedInjector()
    {
        // Null before initInfraSession.
        String injectorType = null;
        if( m_infraSession != null )
            injectorType = m_infraSession.getInjectorName();

        return injectorType;
    }
    
    /**
     * @see com.sydalia.autodiscovery.session.AbstractADTransportSession#postLoginActions()
     */
    @Override
    protected void postLoginActions() throws ADException
    {
        // Uses the OS type from the connection properties, not m_osPlatform; non-Unix hosts get no
        // sudo setting.
        if ( m_connectionProperties.getHostOSType().equals( "unix" ) )
        {
            // Sends "USE_SUDO 1" when the config enables sudo, and "USE_SUDO 0" otherwise.
            int arg = ADConfig.getADConfig().getUseSudo()?1:0;
            runCommandByMsgCode( AD_SET_SUDO_MSG_CODE, "USE_SUDO " + arg );
        }
    } // end postLoginActions //

} // end InfraSessionWrapper //

/*
 * Wraps one path string with helpers for splitting it as text, normalising its separators, reading
 * and writing the file, creating parent folders, copying it and changing its permissions. The path
 * is kept as given, so getDirectory and getFileWithoutFolder work purely on the text and accept
 * both slash kinds. The writers call createFoldersForFile, which relies on getDirectory, before
 * they open the file. Permission changes go through runCommand, using chmod on Unix and attrib
 * elsewhere, and failures surface as InfraException.
 */
package com.sydalia.shared.util.files;

import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class EnhancedFile
{
	/**
	 * The path as supplied: it may be relative, may use either slash kind and may end with a
	 * separator.
	 */
	private String m_name;

	public EnhancedFile( File file )
	{
		m_name = file.getPath();
	}

	public EnhancedFile( String name )
	{
		m_name = name;
	}

	public static String getDateForFileName( long time )
	{
		// Fields run from year down to second, zero-padded and joined by dots and an underscore,
		// with no colon anywhere.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy.MM.dd_HH.mm.ss" );
		return sdf.format( new Date( time ) );
	}

	public static String getDateForFileName()
	{
		return getDateForFileName( System.currentTimeMillis() );
	}

	/**
	 * The process's working folder, against which relative paths resolve.
	 */
	public static String getCurrentFolder()
	{
		return System.getProperty( "user.dir" );
	}

	public static String getRandomName()
	{
		return getDateForFileName() + "_" + new Random().nextLong();
	}

	public String getStandardName( boolean secure, boolean specificOsSeparator )
	{
		return getStandardName( secure, specificOsSeparator, false );
	}

	public String getStandardName( boolean secure, boolean specificOsSeparator, boolean keepFirstCharacter )
	{
		// secure -> relative paths get a "./" prefix.
		// specificOsSeparator   false-> "/"   true-> "\"(windows) "/"(unix)

		if( ! secure && ( m_name.startsWith( "\\\\" ) ) )
		{
			// windows network drive - keep first character
			keepFirstCharacter = true;
		}

		// Trace for dir\sub\ with secure true: backslashes become slashes as dir/sub/, the
		// relative path gains ./ to give ./dir/sub/, and then the trailing slash goes, giving
		// ./dir/sub.
		String standardName = new EnhancedString( m_name ).replaceAll( "\\", "/" );
		if( keepFirstCharacter )
		{
			// With secure false, skipping the first character keeps a leading double slash, so
			// \\server\share ends up as //server/share.
			standardName = standardName.substring( 0, 1 ) + new EnhancedString( standardName.substring( 1 ) ).replaceAll( "//", "/" );
		}
		else
		{
			standardName = new EnhancedString( standardName ).replaceAll( "//", "/" );
		}

		if( secure && ! standardName.startsWith( "/" ) && ! standardName.startsWith( "." ) )
		{
			// insert './' before relative path
			standardName = "./" + standardName;
		}

		// This runs after the prefix step, so an input of / shrinks to an empty string and ./
		// shrinks to a lone dot.
		while( standardName.endsWith( "/" ) )
		{
			standardName = standardName.substring( 0, standardName.length() - 1 );
		}

		if( specificOsSeparator && new LocalOsDetails().isWindowsMachine() )
		{
			standardName = new EnhancedString( standardName ).replaceAll( "/", "\\" );
		}

		return standardName;
	}

	public void copyToFile( String toFileName ) throws PssInternalException
	{
		copyToFile( toFileName, true );
	}

	public void copyToFile( String toFileName, boolean createFolders ) throws PssInternalException
	{
		copyToFile( toFileName, createFolders, true );
	}

	public void copyToFile( String toFileName, boolean createFolders, boolean keepModified ) throws PssInternalException
	{
		if( createFolders )
		{
			new EnhancedFile( toFileName ).createFoldersForFile();
		}

		new LocalFilesUtility().copyFile( m_name, toFileName, keepModified );
	}

	/**
	 * Index of the last / or \ once one trailing separator is ignored, or -1 if there is none; for
	 * a/b\c/ it is 3.
	 */
	private int getLastSlashIndex()
	{
		String name = m_name;
		if( name.endsWith( "/" ) || name.endsWith( "\\" ) )
		{
			name = name.substring( 0, name.length() - 1 );
		}
		int slashIndex = name.lastIndexOf( "/" );
		int backSlashIndex = name.lastIndexOf( "\\" );
		if( slashIndex == -1 )
		{
			return backSlashIndex;
		}
		if( backSlashIndex == -1 )
		{
			return slashIndex;
		}
		return Math.max( slashIndex, backSlashIndex );
	}

	/**
	 * For a/b/ the text after index 1 is b/, whose trailing slash is dropped, giving b; a path
	 * with no separators is returned whole.
	 */
	public String getFileWithoutFolder()
	{
		int endOfPathIndex = getLastSlashIndex();
		String result;
		if( endOfPathIndex == -1 )
		{
			result = m_name;
		}
		else
		{
			result = m_name.substring( endOfPathIndex + 1 );
		}
		if( result.endsWith( "/" ) || result.endsWith( "\\" ) )
		{
			result = result.substring( 0, result.length() - 1 );
		}
		return result;
	}

	/**
	 * For a/b/c.txt the directory a/b/ yields b; a bare name falls back to the last element of the
	 * working folder.
	 */
	public String getLastDirectoryName() throws PssInternalException
	{
		String directory = getDirectory();
		if( directory == null )
		{
			directory = getCurrentFolder();
		}
		return new EnhancedFile( directory ).getFileWithoutFolder();
	}

	/**
	 * Keeps the trailing separator, so a/b/c.txt gives a/b/, while a/b/ gives its parent a/ and a
	 * bare name gives null.
	 */
	public String getDirectory()
	{
		int endOfPathIndex = getLastSlashIndex();
		if( endOfPathIndex == -1 )
		{
			return null;
		}
		return m_name.substring( 0, endOfPathIndex + 1 );
	}

	public String getAllData() throws PssInternalException
	{
		try
		{
			FileInputStream in = new FileInputStream( m_name );
			return new EnhancedInputStream( in ).loadToString();
		}
		catch( Exception e )
		{
			throw new InfraException( e, "error loading file data (" + m_name + ")" );
		}
	}

	public FileInputStream getInputStream() throws PssInternalException
	{
		try
		{
			return new FileInputStream( m_name );
		}
		catch( Exception e )
		{
			throw new InfraException( e, "error openning file (" + m_name + ")" );
		}
	}

	public LineNumberReader getLineNumberReader() throws PssInternalException
	{
		return new EnhancedInputStream( getInputStream() ).getLineNumberReader();
	}

	public FileOutputStream getOuputStream( boolean append ) throws PssInternalException
	{
		try
		{
			return new FileOutputStream( m_name, append );
		}
		catch( Exception e )
		{
			throw new InfraException( e, "error openning file (" + m_name + ")" );
		}
	}

	public FileOutputStream getOuputStream() throws PssInternalException
	{
		return getOuputStream( false );
	}

	public PrintStream getUtf8PrintStream( boolean append ) throws PssInternalException
	{
		return new EnhancedOutputStream( getOuputStream( append ) ).getUtf8PrintStream();
	}

	/**
	 * Does nothing when the path has no folder part. mkdirs also returns false for a folder that
	 * already exists, so this only fails if the folder is still absent or is a regular file.
	 */
	public void createFoldersForFile() throws PssInternalException
	{
		String folder = getDirectory();
		if( folder != null )
		{
			File file = new File( folder );
			boolean created = file.mkdirs();
			if( ! created )
			{
				if( ! file.exists() )
				{
					throw new InfraException( null, "unable to create folder: " + folder + ". check diskspace & permissions" );
				}
				if( ! file.isDirectory() )
				{
					throw new InfraException( null, "unable to create folder: " + folder + " since it already exists as a file" );
				}
			}
		}
	}

	public void createWithData( String data ) throws PssInternalException
	{
		createWithData( data, false );
	}

	public void createWithTimestampData() throws PssInternalException
	{
		createWithData( new EnhancedTime().getTimeForTextMessage(), false );
	}

	/**
	 * Parent folders are made first so that EnhancedString.saveToFile gets an existing folder.
	 */
	public void createWithData( String data, boolean append ) throws PssInternalException
	{
		createFoldersForFile();
		new EnhancedString( data ).saveToFile( m_name, append );
	}

	public void createWithData( InputStream in ) throws PssInternalException
	{
		createFoldersForFile();
		try
		{
			// Opened without append, so an existing file is overwritten.
			FileOutputStream out = new FileOutputStream( m_name );
			new EnhancedInputStream( in ).copyTo( out );
		}
		catch( Exception e )
		{
			throw new InfraException( e, "failed copying stream to " + m_name );
		}
	}

	public boolean isXml()
	{
		return EnhancedString.lower( m_name ).endsWith( ".xml" );
	}

	public void makeWritableToAll() throws PssInternalException
	{
		makeWritable( "777" );
	}

	public void makeWritableDefault() throws PssInternalException
	{
		makeWritable( getDefaultPermissions() );
	}

	/**
	 * On Unix the permissions go to chmod; elsewhere they are ignored, and attrib /S -R -H clears
	 * the read-only and hidden attributes.
	 */
	public void makeWritable( String permissions ) throws PssInternalException
	{
		if( new LocalOsDetails().isUnixMachine() )
		{
			chmod( permissions );
		}
		else
		{
			String target = m_name;

			if( new File( m_name ).isDirectory() )
			{
				// A folder is targeted through a wildcard so that attrib reaches the files inside
				// it.
				target += "\\*.*";
			}

			runCommand( "attrib", "/S", "-R", "-H", target );
		}
	}

	/**
	 * Runs the command without a shell, merges stderr into stdout and returns that output. Reading
	 * the output fully before waitFor keeps a talkative child from stalling on a full pipe. The
	 * exit code is not read.
	 */
	private String runCommand( String... args ) throws PssInternalException
	{
		try
		{
			ProcessBuilder builder = new ProcessBuilder( args );
			builder.redirectErrorStream( true );
			Process process = builder.start();
			String result = new EnhancedInputStream( process.getInputStream() ).loadToString();
			process.waitFor();
			return result;
		}
		catch( Exception e )
		{
			throw new InfraException( e, "error running command (" + args[0] + ")" );
		}
	}

	/**
	 * Returns the mode text from infra/permissions/chmod.txt under the communication root,
	 * untrimmed, or 660 when that file is absent.
	 */
	private String getDefaultPermissions() throws PssInternalException
	{
		String path = CommunicationRootFolder.getFullPath( "infra/permissions/chmod.txt" );
		if( ! new File( path ).exists() )
		{
			return "660";
		}
		return new EnhancedFile( path ).getAllData();
	}

	public void chmodToDefault() throws PssInternalException
	{
		chmod( getDefaultPermissions() );
	}

	/**
	 * Does nothing off Unix. The -- ends option parsing, so a path that begins with a dash is not
	 * taken as an option. Since chmod prints nothing when it succeeds, any output counts as a
	 * failure.
	 */
	public void chmod( String permissions ) throws PssInternalException
	{
		if( ! new LocalOsDetails().isUnixMachine() )
		{
			// Windows
			return ;
		}

		String mode = permissions.trim();
		String changePermissionCommand = "chmod -R " + mode + " " + m_name;

		String result = runCommand( "chmod", "-R", mode, "--", m_name );
		if( result != null )
		{
			result = result.trim();
		}

		if( result != null && result.length() > 0 )
		{
			throw new InfraException( null, "error returned from (" + changePermissionCommand + "): " + result );
		}
	}

	/**
	 * A later entry with an equal name replaces the earlier one, and the map's values come back in
	 * no set order.
	 */
	public Collection<File> listFilesJreBugBypass() throws PssInternalException
	{
		// keyed by name so that duplicate entries are returned only once
		HashMap<String, File> files = new HashMap<String, File>();
		for( File file : new File( m_name ).listFiles() )
		{
			files.put( file.getName(), file );
		}
		return files.values();
	}

	public boolean exists()
	{
		return new File( m_name ).exists();
	}
}

/*
 * Holds one file's name, path, size, modification time and type flags, filled either from a
 * file-info XML element or from a local File.
 */
package com.sydalia.shared.util.files;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

import org.jdom.Element;

public class FileInfo
{
	private String m_path;
	private String m_name;
	private long m_size;
	private long m_time;
	private boolean m_isDirectory;
	private boolean m_exists;
	private boolean m_isPipe;

	public FileInfo( Element main ) throws PssInternalException
	{
		this( main, true );
	}

	public FileInfo( Element main, boolean throwExIfFileNotFound ) throws PssInternalException
	{
		m_path = main.getChildText( "file-path" );
		m_name = main.getChildText( "file-name" );

		if( m_path == null )
		{
			m_path = m_name;
		}

		// new Long throws NumberFormatException when file-size or write-time is missing or not
		// numeric.
		m_size = new Long( main.getChildText( "file-size" ) ).longValue();
		m_time = new Long( main.getChildText( "write-time" ) ).longValue();

		// A zero size together with a zero time marks a missing file; the flags then stay false
		// and the time stays zero.
		if( ( m_size == 0 ) && ( m_time == 0 ) )
		{
			m_exists = false;

			if( throwExIfFileNotFound )
			{
				throw new InfraException( null, "file (" + m_name + ") does not exist" );
			}

			return;
		}

		m_exists = true;

		// XML times are scaled by 1000 into the milliseconds that File.lastModified gives in the
		// other constructor.
		m_time *= 1000;

		m_isDirectory = new Boolean( main.getChildText( "is-directory" ) ).booleanValue();

		if( main.getChildText( "is-pipe" ) != null )
		{
			m_isPipe = new Boolean( main.getChildText( "is-pipe" ) ).booleanValue();
		}
	}

	/**
	 * m_path stays null here; only the XML constructor sets it.
	 */
	public FileInfo( File file ) throws PssInternalException
	{
		m_name = file.getName();
		m_size = file.length();
		m_time = file.lastModified();
		m_exists = true;
		m_isDirectory = file.isDirectory();
		m_isPipe = false;
	}

	public boolean exists()
	{
		return m_exists;
	}

	public String getName()
	{
		return m_name;
	}

	public String getPath()
	{
		return m_path;
	}

	public boolean isDirectory()
	{
		return m_isDirectory;
	}

	public long getSize()
	{
		return m_size;
	}

	public long getModifiedTime()
	{
		return m_time;
	}

	public boolean getIsPipe()
	{
		return m_isPipe;
	}
}

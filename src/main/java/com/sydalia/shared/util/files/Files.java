/*
 * Builds a table of FileInfo entries keyed by path, either from a file-list XML answer or by
 * walking a local folder. XML entries are keyed by their path field. Local entries are keyed by
 * their path relative to the starting folder, with / separators. getFiles hands out the live table
 * itself.
 */
package com.sydalia.shared.util.files;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class Files
{
	private Hashtable<String, FileInfo> m_files;

	public Files( Element main ) throws PssInternalException
	{
		m_files = new Hashtable<String, FileInfo>();

		try
		{
			XmlAnswer.checkNoError( main );
		}
		catch( Exception e )
		{
			throw new InfraException( e, "error in result from file-list" );
		}

		Element fileList = main.getChild( "file-list" );
		List filesList = fileList.getChildren( "file-info" );
		Iterator filesI = filesList.iterator();

		while( filesI.hasNext() )
		{
			Element fileInfoElement = ( Element )filesI.next();
			// The default FileInfo constructor throws for a missing file, so one absent entry
			// fails the whole list.
			FileInfo fileInfo = new FileInfo( fileInfoElement );
			m_files.put( fileInfo.getPath(), fileInfo );
		}
	}

	public Files( String localPath, boolean recursive ) throws PssInternalException
	{
		m_files = new Hashtable<String, FileInfo>();
		addFiles( localPath, recursive, "" );
	}

	private void addFiles( String localPath, boolean recursive, String prefix ) throws PssInternalException
	{
		File[] files = new File( localPath ).listFiles();
		// listFiles returns null for a path that is not a folder or cannot be read, which adds
		// nothing to the table.
		if( files == null )
		{
			return ;
		}

		for( int i = 0; i < files.length; i++ )
		{
			File currentFile = files[i];
			FileInfo fileInfo = new FileInfo( currentFile );
			m_files.put( prefix + currentFile.getName(), fileInfo );

			if( recursive && currentFile.isDirectory() )
			{
				String newPrefix;
				// Nested prefixes build up as a/ and then a/sub/, so c.txt in that folder is keyed
				// a/sub/c.txt.
				if( prefix.length() == 0 )
				{
					newPrefix = currentFile.getName() + "/";
				}
				else
				{
					newPrefix = prefix + currentFile.getName() + "/";
				}

				addFiles( currentFile.getPath(), recursive, newPrefix );
			}
		}
	}

	public Hashtable<String, FileInfo> getFiles()
	{
		return m_files;
	}
}

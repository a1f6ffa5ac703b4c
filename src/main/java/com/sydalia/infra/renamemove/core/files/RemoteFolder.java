package com.sydalia.infra.renamemove.core.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.io.File;
import java.util.Random;

import org.jdom.Document;
import org.jdom.Element;

/**
 * pull contents of remote folder to a temporary local folder or push the local folder contents to a remote server
 *
 */
public class RemoteFolder
{
	private DbServer m_dbServer;
	private String m_remoteFolder;
	private String m_localFolder;
	private String m_fileMatcher = null;

	public RemoteFolder( final DbServer dbServer, final String remoteFolder )
	{
		this.m_dbServer = dbServer;
		this.m_remoteFolder = remoteFolder;
	}

	public void setMatcher( final String fileMatcher )
	{
		this.m_fileMatcher = fileMatcher;
	}

	public String getLocalFolder()
	{
		if ( this.m_localFolder == null )
		{
			// use a random folder path for the temporary folder
			this.m_localFolder = "./products/i3fp/local_configuration/" + new EnhancedTime().getTimeForFileName() + "_" + Math.abs( new Random().nextLong() );
		}

		return this.m_localFolder;
	}

	/**
	 * pull remote folder to local temporary folder
	 *
	 * @return the local folder path holding files copied
	 * @throws PssInternalException
	 */
	public String pull() throws PssInternalException
	{
		getLocalFolder();
		new File( this.m_localFolder ).mkdirs();

		final FilesHandler handler = new FilesHandler( this.m_dbServer );
		for ( String name : handler.listFiles( this.m_remoteFolder ).getFiles().keySet() )
		{
			name = StringUtil.findAndReplace( name, "\\", "/" );
			if ( this.m_fileMatcher == null || name.matches( this.m_fileMatcher ) )
			{
				final String remotePath = this.m_remoteFolder + "/" + name;
				final String localPath = this.m_localFolder + "/" + this.m_remoteFolder + "/" + name;
				new EnhancedFile( localPath ).createFoldersForFile();
				handler.getFile( remotePath, localPath );
			}
		}

		return this.m_localFolder;
	}

	/**
	 * @param overrride
	 * @throws PssInternalException
	 */
	public void pushToServer( final DbServer dbServer, final boolean overrride ) throws PssInternalException
	{
		sendPushRequest( dbServer, this.m_localFolder, overrride );
	}

	/**
	 * delete the local folder created
	 *
	 * @throws PssInternalException
	 */
	public void deleteLocalFolder() throws PssInternalException
	{
		new LocalFilesUtility().deleteFileRecursive( this.m_localFolder );
	}

	/**
	 * send push request to server to move contents of the local folder specified to it
	 *
	 * @throws PssInternalException
	 */
	public static void sendPushRequest( final DbServer toServer, String localFolder, final boolean overrride ) throws PssInternalException
	{
		final DbServer local = new SiteConfigParms().getLocalDbServer();
		if ( local.equals( toServer ) )
		{
			// local server - just use Local Utility
			runLocally( localFolder, overrride );
		}
		else
		{
			runRemote( toServer, localFolder, overrride );
		}
	}

	private static void runRemote( final DbServer toServer, String localFolder, final boolean overrride ) throws PssInternalException
	{
		localFolder = new EnhancedFile( localFolder ).getFileWithoutFolder();

		final Element root = new Element( "root" );
		root.addContent( new Element( "folder" ).setText( localFolder ) );
		root.addContent( new Element( "override" ).setText( Boolean.toString( overrride ) ) );

		ClientData data = new ClientData( new Document( root ) );
		final ClientRequestor requestor = new ClientRequestor( "in-get-configuration", toServer.getFullName(), toServer.getPort() );
		data = requestor.sendAndReceive( data );
		XmlAnswer.checkNoErrorAllLevels( new XmlBuilderTraced( data.getReturnedInputStream() ).getRoot() );
	}

	private static void runLocally( final String localFolder, final boolean overrride ) throws PssInternalException
	{
		new LocalFilesUtility().copyFileRecursive( localFolder, ".", overrride, false );
	}

}

package com.sydalia.infra.renamemove.core.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jdom.Element;

/**
 * represents an individual file that is handled in the folder used to transfer files from one server to another.
 */
public class HandledFile
{
	public static final String FILE = "file";
	private static final String SOURCE_NAME = "source-name";
	private static final String DYNAMIC_NAME = "dynamic-name";
	private static final String DATA = "data";

	/**
	 * the setting this file belongs to
	 */
	private ConfigurationFileSetting m_setting;

	private String m_sourceFileName;
	private String m_dynamicFileSection;
	private DbServer m_sourceServer;

	/**
	 * construct handled file from xml in the push use-case
	 *
	 * @param setting
	 * @param xml
	 */
	public HandledFile( final ConfigurationFileSetting setting, final Element xml )
	{
		super();
		this.m_setting = setting;

		this.m_sourceFileName = xml.getChildText( HandledFile.SOURCE_NAME );
		this.m_dynamicFileSection = xml.getChildText( HandledFile.DYNAMIC_NAME );
	}

	/**
	 * build handled file out of source data in the pull use-case
	 *
	 * @param setting
	 * @param sourceServer
	 * @param sourceFileName actual file name
	 * @param wildcardPrefix if specified the dynamic section is filled in
	 */
	public HandledFile( final ConfigurationFileSetting setting, final DbServer sourceServer, final String sourceFileName, final String wildcardPrefix )
	{
		super();
		this.m_setting = setting;
		this.m_sourceFileName = sourceFileName;
		this.m_sourceServer = sourceServer;

		if ( wildcardPrefix != null )
		{
			this.m_dynamicFileSection = this.m_sourceFileName.substring( wildcardPrefix.length() + 1 );
		}
	}

	/**
	 * check if source file exists.
	 *
	 * @throws PssInternalException
	 */
	public boolean exists() throws PssInternalException
	{
		final FilesHandler handler = new FilesHandler( this.m_sourceServer );
		return handler.fileExists( this.m_sourceFileName );
	}

	/**
	 * pull data from source file. the data is either returned as file xml or written to the folder if a target server is specified.
	 *
	 * @param toServer target server, null for the pull-only use-case
	 * @param toInstanceName
	 * @param folder
	 * @return file xml in case toServer is null, otherwise null
	 * @throws PssInternalException
	 */
	public Element pullAndPush( final DbServer toServer, final String toInstanceName, final String folder ) throws PssInternalException
	{
		final InputStream in = new FilesHandler( this.m_sourceServer ).getFileInputStream( this.m_sourceFileName );
		if ( toServer == null )
		{
			return pullXml( in );
		}

		pushToFolder( toServer, toInstanceName, folder, in );
		return null;
	}

	/**
	 * push data from xml to temporary folder
	 *
	 * @param toServer
	 * @param toInstanceName
	 * @param folder
	 * @param xml
	 * @throws PssInternalException
	 */
	public void pushToFolder( final DbServer toServer, final String toInstanceName, final String folder, final Element xml ) throws PssInternalException
	{
		final String data = xml.getChildText( HandledFile.DATA );
		final byte[] bytes = new EnhancedString( data ).toHexBytes();
		pushToFolder( toServer, toInstanceName, folder, new ByteArrayInputStream( bytes ) );
	}

	/**
	 * push data from stream to temporary folder
	 *
	 * @param toServer
	 * @param toInstanceName
	 * @param folder
	 * @param in
	 * @throws PssInternalException
	 */
	private void pushToFolder( final DbServer toServer, final String toInstanceName, final String folder, final InputStream in ) throws PssInternalException
	{
		final String fullPath = folder + "/" + getNewFileName( toServer, toInstanceName );
		new EnhancedFile( fullPath ).createWithData( in );
	}

	/**
	 * get new file name to be used in the dst server. it depends on whether the "to" file name uses a wildcard
	 *
	 * @param toServer
	 * @param toInstanceName
	 * @throws PssInternalException
	 */
	private String getNewFileName( final DbServer toServer, final String toInstanceName ) throws PssInternalException
	{
		final String to = this.m_setting.replaceVariables( this.m_setting.getToFileSetting(), toServer.getName(), toInstanceName );
		if ( !to.endsWith( ConfigurationFileSetting.PATTERN_WILDCARD ) )
		{
			return to;
		}

		String result = to;

		result = result.substring( 0, result.length() - ConfigurationFileSetting.PATTERN_WILDCARD.length() );
		result += this.m_dynamicFileSection;

		return result;
	}

	/**
	 * get xml of settings specific for this file.
	 * if wildcard / dynamic file name is used it's stored in the xml so it can be used directly during push operation
	 *
	 * @param in
	 * @throws PssInternalException
	 */
	private Element pullXml( final InputStream in ) throws PssInternalException
	{
		final Element file = new Element( HandledFile.FILE );
		file.addContent( new Element( HandledFile.SOURCE_NAME ).setText( new EnhancedFile( this.m_sourceFileName ).getStandardName( true, false ) ) );

		if ( this.m_dynamicFileSection != null )
		{
			file.addContent( new Element( HandledFile.DYNAMIC_NAME ).setText( new EnhancedFile( this.m_dynamicFileSection ).getStandardName( false, false ) ) );
		}

		file.addContent( new Element( HandledFile.DATA ).setText( getFileData( in ) ) );
		return file;
	}

	/**
	 * load file data to a hex string based on the input stream specified
	 *
	 * @param in
	 * @throws PssInternalException
	 */
	private String getFileData( final InputStream in ) throws PssInternalException
	{
		final String all = new EnhancedInputStream( in ).loadToString();
		return new EnhancedString( all ).toHexString();
	}

}

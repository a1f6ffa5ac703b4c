package com.sydalia.infra.renamemove.core.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.HashSet;

import org.jdom.Element;

public class ConfigurationFileSetting
{

	private static final String FILESET = "fileset";
	private static final String FROM = "from";
	private static final String TO = "to";

	private static final String PATTERN_INSTANCE = "%instance%";
	private static final String PATTERN_SERVER = "%server%";
	public static final String PATTERN_WILDCARD = "**";

	private String m_from;
	private String m_to;

	public ConfigurationFileSetting( final Element xml, final InstallationConfigurationFilesSettings settings ) throws PssInternalException
	{
		super();
		this.m_from = XMLUtility.getChildTextMandatory( xml, ConfigurationFileSetting.FROM );
		this.m_to = XMLUtility.getChildTextMandatory( xml, ConfigurationFileSetting.TO );
	}

	public ConfigurationFileSetting( final String from, final String to, final InstallationConfigurationFilesSettings settings ) throws PssInternalException
	{
		this.m_from = from;
		this.m_to = to;
	}

	/**
	 * XML defining the setting used for storing settings in registry
	 *
	 * @param order one based index of setting within its installation
	 */
	public Element getRegistryXml( final int order )
	{
		final Element root = new Element( ConfigurationFileSetting.FILESET + order );
		root.addContent( new Element( ConfigurationFileSetting.FROM ).setText( this.m_from ) );
		root.addContent( new Element( ConfigurationFileSetting.TO ).setText( this.m_to ) );

		return root;
	}

	/**
	 * pull data from source server and push it to the target folder
	 *
	 * @param fromServer
	 * @param fromInstanceName
	 * @param toServer
	 * @param toInstanceName
	 * @param folder
	 * @throws PssInternalException
	 */
	public void pullAndPush( final DbServer fromServer, final String fromInstanceName, final DbServer toServer, final String toInstanceName, final String folder ) throws PssInternalException
	{
		pullAndPushCommon(
				fromServer,
				fromInstanceName,
				toServer,
				toInstanceName,
				folder );
	}

	public Element pullToXml( final DbServer fromServer, final String fromInstanceName ) throws PssInternalException
	{
		return pullAndPushCommon(
				fromServer,
				fromInstanceName,
				null,
				null,
				null );
	}

	/**
	 * push the file data from the specified xml to the server and folder.
	 *
	 * @throws PssInternalException
	 */
	public void pushFromXml( final Element xml, final String folder, final DbServer toServer, final String toInstanceName ) throws PssInternalException
	{
		for ( final Object fileObject : xml.getChildren( HandledFile.FILE ) )
		{
			final Element fileXml = (Element) fileObject;
			new HandledFile( this, fileXml ).pushToFolder( toServer, toInstanceName, folder, fileXml );
		}
	}

	/**
	 * build the fileset xml and pull each handled file; files are pushed to the folder
	 * when a target server is given, otherwise their data is added to the xml
	 *
	 * @param fromServer
	 * @param fromInstanceName
	 * @param toServer
	 * @param toInstanceName
	 * @param folder
	 * @throws PssInternalException
	 */
	private Element pullAndPushCommon(
			final DbServer fromServer,
			final String fromInstanceName,
			final DbServer toServer,
			final String toInstanceName,
			final String folder ) throws PssInternalException
	{
		final Element root = new Element( ConfigurationFileSetting.FILESET );
		root.addContent( new Element( ConfigurationFileSetting.FROM ).setText( this.m_from ) );
		root.addContent( new Element( ConfigurationFileSetting.TO ).setText( this.m_to ) );

		for ( final HandledFile file : getHandledFiles( fromServer, fromInstanceName ) )
		{
			final Element fileXml = file.pullAndPush( toServer, toInstanceName, folder );
			if ( fileXml != null )
			{
				root.addContent( fileXml );
			}
		}

		return root;
	}

	/**
	 * get list of files to handle.
	 * if wildcard is used in from then a set of local file names is returned from server
	 * else just one file.
	 *
	 * @param fromServer
	 * @param fromInstanceName
	 * @throws PssInternalException
	 */
	private HashSet<HandledFile> getHandledFiles( final DbServer fromServer, final String fromInstanceName ) throws PssInternalException
	{
		final HashSet<HandledFile> files = new HashSet<HandledFile>();

		String from = replaceVariables( this.m_from, fromServer.getName(), fromInstanceName );
		if ( from.endsWith( ConfigurationFileSetting.PATTERN_WILDCARD ) )
		{
			from = from.substring( 0, from.length() - ConfigurationFileSetting.PATTERN_WILDCARD.length() );
			final FilesHandler handler = new FilesHandler( fromServer );
			for ( final String fileName : handler.getAllFilesList( from ) )
			{
				final HandledFile file = new HandledFile( this, fromServer, fileName, from );
				addHandledFile( files, file );
			}
		}
		else
		{
			final HandledFile file = new HandledFile( this, fromServer, from, null );
			addHandledFile( files, file );
		}

		return files;
	}

	public String replaceVariables( final String pattern, final String serverName, final String instanceName ) throws PssInternalException
	{
		String result = pattern;
		result = new EnhancedString( result ).replaceAll( ConfigurationFileSetting.PATTERN_SERVER, serverName );

		if ( instanceName != null )
		{
			result = new EnhancedString( result ).replaceAll( ConfigurationFileSetting.PATTERN_INSTANCE, instanceName );
		}

		return result;
	}

	private void addHandledFile( final HashSet<HandledFile> files, final HandledFile file ) throws PssInternalException
	{
		if ( file.exists() )
		{
			files.add( file );
		}
	}

	/**
	 * get the "to" setting
	 */
	public String getToFileSetting()
	{
		return this.m_to;
	}

	@Override
	public String toString()
	{
		return "from " + this.m_from + "\n" + "to " + this.m_to;
	}

}

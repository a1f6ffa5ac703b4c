package com.sydalia.infra.renamemove.core.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.RenameMoveLogger;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.time.EnhancedTime;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * configuration file settings for specific installation.
 * can be loaded empty or generated based on registry definition for the specified installation
 */
public class InstallationConfigurationFilesSettings
{
	public static final String REGISTRY_PATH = "/registry/products/infrastructure/local_configuration/products/";
	private static final String FILES = "files";

	private ProductCode m_productCode;
	private InstallationCode m_installationCode;

	private LinkedList<ConfigurationFileSetting> m_settings = new LinkedList<ConfigurationFileSetting>();

	public InstallationConfigurationFilesSettings( final ProductCode productCode, final InstallationCode installationCode ) throws PssInternalException
	{
		super();
		this.m_productCode = productCode;
		this.m_installationCode = installationCode;

		Element result;
		try
		{
			result = QuickRegistry.getTree( InstallationConfigurationFilesSettings.REGISTRY_PATH + productCode.getCode() + "/" + InstallationConfigurationFilesSettings.FILES + "/" + installationCode.getCode() );
		}
		catch ( final Exception e )
		{
			RenameMoveLogger.getLogger().fine( "ignoring not found", e );
			return;
		}

		getSettings( result );
	}

	private void getSettings( final Element result ) throws PssInternalException
	{
		for ( final Object child : result.getChildren() )
		{
			final Element xml = (Element) child;
			add( new ConfigurationFileSetting( xml, this ) );
		}
	}

	/**
	 * remove existing settings
	 */
	public void clear()
	{
		this.m_settings = new LinkedList<ConfigurationFileSetting>();
	}

	/**
	 * add new configuration file settings
	 *
	 * @param setting
	 */
	public void add( final ConfigurationFileSetting setting )
	{
		this.m_settings.add( setting );
	}

	/**
	 * set configuration file settings to the registry.
	 *
	 * @throws PssInternalException
	 */
	public void setToRegistry() throws PssInternalException
	{
		final String path = InstallationConfigurationFilesSettings.REGISTRY_PATH + this.m_productCode.getCode();
		Element root;
		try
		{
			root = QuickRegistry.getTree( path );
		}
		catch ( final Exception e )
		{
			RenameMoveLogger.getLogger().fine( "ignoring not found", e );
			root = new Element( this.m_productCode.getCode() );
		}

		Element files = root.getChild( InstallationConfigurationFilesSettings.FILES );
		if ( files == null )
		{
			files = new Element( InstallationConfigurationFilesSettings.FILES );
			root.addContent( files );
		}

		files.removeChild( this.m_installationCode.getCode() );

		final Element installation = new Element( this.m_installationCode.getCode() );
		files.addContent( installation );

		int i = 0;
		for ( final ConfigurationFileSetting setting : this.m_settings )
		{
			i++;

			installation.addContent( setting.getRegistryXml( i ) );
		}

		QuickRegistry.createDir( path );
		QuickRegistry.setTree( InstallationConfigurationFilesSettings.REGISTRY_PATH, root );
	}

	/**
	 * get temporary folder designed for this installation
	 *
	 * @param toServer
	 * @throws PssInternalException
	 */
	private String getTempFolder( final DbServer toServer ) throws PssInternalException
	{
		final String tempFolderName = this.m_productCode.getCode() + "_" + this.m_installationCode + "_" + "_" + new EnhancedTime().getTimeForFileName(); // unique name for the temporary
		// folder
		return "./products/i3fp/local_configuration/" + tempFolderName;
	}

	/**
	 * for this installation pull the data of each configuration file setting to a temporary folder
	 * and push it to the target server.
	 *
	 * @throws PssInternalException
	 */
	public
	void pullAndPush( final DbServer fromServer, final String fromInstanceName, final DbServer toServer, final String toInstanceName )
			throws PssInternalException
	{
		final String folder = getTempFolder( toServer );
		for ( final ConfigurationFileSetting setting : this.m_settings )
		{
			setting.pullAndPush( fromServer, fromInstanceName, toServer, toInstanceName, folder );
		}

		// push to server
		sendPushRequest( toServer, folder );
	}

	/**
	 * push the folder specified to the target server and delete the temporary folder
	 *
	 * @param toServer
	 * @param folder
	 * @throws PssInternalException
	 */
	public static void sendPushRequest( final DbServer toServer, final String folder ) throws PssInternalException
	{
		RemoteFolder.sendPushRequest( toServer, folder, true );
		new LocalFilesUtility().deleteFileRecursive( folder );
	}

	/**
	 * for this installation pull the data of each configuration file setting into an xml.
	 *
	 * @return xml with the data pulled it's used when doing sort of a "backup"
	 * @throws PssInternalException
	 */
	public Element pullToXml( final DbServer fromServer, final String fromInstanceName ) throws PssInternalException
	{
		final Element root = new Element( "settings" );

		for ( final ConfigurationFileSetting setting : this.m_settings )
		{
			final Element data = setting.pullToXml( fromServer, fromInstanceName );
			root.addContent( data );
		}
		return root;
	}

	/**
	 * for this installation push data to the target.
	 * the data is taken from the xml first and written to a temporary folder which is then pushed to the server
	 *
	 * @param xml
	 * @param toServer
	 * @param toInstanceName
	 * @throws PssInternalException
	 */
	public void pushFromXml( final Element xml, final DbServer toServer, final String toInstanceName )
			throws PssInternalException
	{
		boolean hasData = false; // send only if there is a folder to send

		final String folder = getTempFolder( toServer );
		for ( final Object setting : xml.getChildren() )
		{
			final Element settingsXml = (Element) setting;
			pushFromXmlSetting( settingsXml, folder, toServer, toInstanceName );
			hasData = true;
		}

		if ( hasData )
		{
			sendPushRequest( toServer, folder ); // also delete
		}
	}

	/**
	 * push data to the temporary folder based on the setting xml specified
	 *
	 * @param xml
	 * @param folder
	 * @param toServer
	 * @param toInstanceName
	 * @throws PssInternalException
	 */
	private
	void pushFromXmlSetting( final Element xml, final String folder, final DbServer toServer, final String toInstanceName )
			throws PssInternalException
	{
		final ConfigurationFileSetting setting = new ConfigurationFileSetting( xml, this );
		setting.pushFromXml( xml, folder, toServer, toInstanceName );
	}

}

/*
 * Saves and restores the configuration file settings of every installation of an instance as one
 * XML tree. pullToXml walks the instance's installations and builds an
 * InstallationConfigurationFilesSettings for each product and installation code. Each one pulls
 * its files from the installation's server, and each result is tagged with product and
 * installation attributes under a configuration root. pushFromXml reads those attributes back for
 * each child, resolves them through RegisteredProducts, and hands the child to a matching settings
 * object. That object pushes it to the target server under the given instance name.
 */
package com.sydalia.infra.renamemove.core.files;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * configuration file settings of all installations of an instance.
 * used for generating an xml output for pull operations or pushing data from such an xml.
 */
public class InstallationsConfigrationFilesSettings
{

	public static final String CONFIGURATION = "configuration";
	private static final String PRODUCT = "product";
	private static final String INSTALLATION = "installation";

	/**
	 * pull data to save the configuration files settings.
	 *
	 * @param dbInstance
	 * @throws PssInternalException
	 */
	public Element pullToXml( final DbInstance dbInstance ) throws PssInternalException
	{
		final Element main = new Element( InstallationsConfigrationFilesSettings.CONFIGURATION );

		// Each installation returned here yields exactly one child element of the configuration
		// root.
		for ( final DbInstanceInstallation dbInstanceInstallation : dbInstance.getInstanceInstallations( false ) )
		{
			main.addContent( pullToXml( dbInstanceInstallation ) );
		}
		return main;
	}

	private Element pullToXml( final DbInstanceInstallation dbInstanceInstallation ) throws PssInternalException
	{
		final DbInstallation dbInstallation = dbInstanceInstallation.getInstallation();
		final InstallationConfigurationFilesSettings setting = new InstallationConfigurationFilesSettings( dbInstallation.getProduct().getProductCode(), dbInstallation.getType().getInstallationCode() );
		// Files are pulled from the server the installation runs on, with the instance's current
		// name.
		final Element xml = setting.pullToXml( dbInstallation.getServer(), dbInstanceInstallation.getInstance().getName() );
		// pushFromXmlOne reads back these two attribute names to rebuild the codes, so both sides
		// must use the same constants.
		xml.setAttribute( InstallationsConfigrationFilesSettings.PRODUCT, dbInstallation.getProduct().getProductCode().getCode() );
		xml.setAttribute( InstallationsConfigrationFilesSettings.INSTALLATION, dbInstallation.getType().getInstallationCode().getCode() );

		return xml;
	}

	/**
	 * push data from the specified xml
	 *
	 * @param xml
	 * @param toServer
	 * @param toInstanceName
	 * @throws PssInternalException
	 */
	public void pushFromXml( final Element xml, final DbServer toServer, final String toInstanceName ) throws PssInternalException
	{
		// Every child element is treated as one installation.
		for ( final Object child : xml.getChildren() )
		{
			final Element childXml = (Element) child;
			pushFromXmlOne( childXml, toServer, toInstanceName );
		}
	}

	private void pushFromXmlOne( final Element xml, final DbServer toServer, final String toInstanceName ) throws PssInternalException
	{
		// JDOM returns null for a missing attribute, so a child lacking either attribute passes
		// null on to the produce calls below.
		final String product = xml.getAttributeValue( InstallationsConfigrationFilesSettings.PRODUCT );
		final String installation = xml.getAttributeValue( InstallationsConfigrationFilesSettings.INSTALLATION );

		final RegisteredProducts products = RegisteredProducts.getInstance();
		final ProductCode productCode = products.produceProduct( product );
		final InstallationCode installationCode = products.produceInstallation( installation );

		// The target server and instance name come from the caller, not from the source recorded
		// in the XML.
		new InstallationConfigurationFilesSettings( productCode, installationCode ).pushFromXml( xml, toServer, toInstanceName );
	}

}

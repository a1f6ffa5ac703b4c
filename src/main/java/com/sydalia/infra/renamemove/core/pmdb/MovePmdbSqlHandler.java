package com.sydalia.infra.renamemove.core.pmdb;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.connectionpool.ConnectionPoolMove;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.registry.I3Registry;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;

import org.jdom.Element;

/**
 * The new SQL Server details of the pmdb, as the move wizard gives them (the request names of the
 * PW setup), and the move of the PW settings and of the pw pool to them.
 */
public class MovePmdbSqlHandler implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String            m_server;

	private String            m_instance;

	private String            m_database;

	private String            m_user;

	private String            m_encryptedPassword;

	private boolean           m_windowsAuthentication;

	public MovePmdbSqlHandler( Element request, boolean isDatabaseIncluded ) throws PssInternalException
	{
		m_server = XmlUtility.getChildTextNotEmptyMandatory( request, "dbms-server" );
		m_instance = XmlUtility.getChildTextWithDefault( request, "dbms-instance", "" );
		m_database = isDatabaseIncluded ? XmlUtility.getChildTextNotEmptyMandatory( request, "dbms-database" ) : null;
		m_windowsAuthentication = Boolean.parseBoolean( XmlUtility.getChildTextWithDefault( request,
				"dbms-use-win-authentication", "false" ) );
		m_user = XmlUtility.getChildTextWithDefault( request, "dbms-dba-user", "" );
		m_encryptedPassword = XmlUtility.getChildTextWithDefault( request, "dbms-dba-encrypted-password", "" );
	}

	public String getUrl() throws PssInternalException
	{
		String password = m_encryptedPassword.length() == 0 ? "" : new I3Encrypt().decrypt( m_encryptedPassword );
		return JdbcUrlBuilder.getSqlJdbcUrl( null, m_server, m_database, m_instance, m_user, password,
				m_windowsAuthentication );
	}

	/**
	 * A native connection to the new server (to its database when the details include one).
	 */
	public Connection getConnection() throws Exception
	{
		Class.forName( JdbcUrlBuilder.getDriverClassName( JdbcUrlBuilder.DBMS_MSSQL ) );
		return DriverManager.getConnection( getUrl() );
	}

	/**
	 * Writes the new details to the PW settings and to the pw pool of this JVM, so the pmdb is
	 * reached on the new server once the services restart.
	 */
	public ActionItems move( GuiApiProgressSubComponent progress ) throws PssInternalException
	{
		if( m_database == null )
		{
			throw new InfraException( null, "no pmdb database was chosen" );
		}
		GuiApiProgress.updateProgress( progress, 0, 3, "updating the pmdb settings" );
		String path = DbmsParameters.REGISTRY_SETTINGS_PATH;
		QuickRegistry.setValue( path + "db_server", m_server );
		QuickRegistry.setValue( path + "instanceName", m_instance );
		QuickRegistry.setValue( path + "sid", m_database );
		QuickRegistry.setValue( path + "use_win_authentication", m_windowsAuthentication );
		QuickRegistry.setValue( path + "userid", m_user );
		QuickRegistry.setValue( path + "dba-password", m_encryptedPassword );

		GuiApiProgress.updateProgress( progress, 1, 3, "updating the pmdb pool" );
		// a pool still held as a whole url is first taken to its parts
		ConnectionPoolMove.getInstance().updatePool( DbmsParameters.PW_POOL );
		Element definition = QuickRegistry.getTree( I3Registry.POOLS + DbmsParameters.PW_POOL, true );
		set( definition, "host", m_server );
		definition.removeChild( "port" );
		set( definition, "instance", m_instance );
		set( definition, "database", m_database );
		set( definition, "user", m_windowsAuthentication ? "" : m_user );
		set( definition, "password", m_windowsAuthentication ? "" : m_encryptedPassword );
		definition.detach();
		QuickRegistry.setTree( I3Registry.POOLS, definition );

		GuiApiProgress.updateProgress( progress, 2, 3, "clearing the pmdb cache" );
		PmdbManager.clearCache();
		GuiApiProgress.updateProgress( progress, 3, 3, "pmdb moved" );
		return new ActionItems();
	}

	private static void set( Element definition, String name, String value )
	{
		Element child = definition.getChild( name );
		if( child == null )
		{
			child = new Element( name );
			definition.addContent( child );
		}
		child.setText( value == null ? "" : value );
	}
}

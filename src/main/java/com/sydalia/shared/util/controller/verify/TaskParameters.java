/*
 * Collects the targets of a verification task (server ids, server names, product codes, agent ids
 * and derived alias strings) plus an output writer, and acts as a map key. Adding a product
 * written as "product/installation" also looks up that installation's server, adding it by name
 * without a proxy or by id with one. Each name-based server and each product addition records an
 * alias, skipping duplicates. Equality and hash code come from toString, which joins the lists in
 * a fixed order and ignores map entries and the writer.
 */
package com.sydalia.shared.util.controller.verify;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.exception.PssInternalException;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskParameters extends HashMap<String, Object>
{
	private List<Integer> m_serverIds = new ArrayList<Integer>();
	private List<String> m_servers = new ArrayList<String>();
	private List<String> m_alias = new ArrayList<String>();
	private List<String> m_products = new ArrayList<String>();
	private List<String> m_agentIds = new ArrayList<String>();
	private Writer m_outputWriter;

	public Writer getOutputWriter()
	{
		return m_outputWriter;
	}

	public void setOutputWriter( Writer writer )
	{
		m_outputWriter = writer;
	}

	public void addServer( String serverName ) throws PssInternalException
	{
		// Runs before any list changes, so if it throws nothing is recorded.
		MainThread.verifyNotMainThread();

		m_servers.add( serverName );
		String alias = getServerAlias(serverName);
		addAlias( alias );
	}

	/**
	 * Records only the id; no name or alias is added.
	 */
	public void addServer( int serverId ) throws PssInternalException
	{
		m_serverIds.add( serverId );
	}

	public List<Integer> getServersIds()
	{
		return m_serverIds;
	}

	public void addServer( String serverName, int proxyId )
	{
		m_servers.add( serverName );
		// E.g. proxy 7 and server "db1" give "/proxy/7/server_n_code/db1/IN".
		String alias = getProxyAlias(proxyId) + getServerAlias(serverName);
		addAlias( alias );
	}

	public List<String> getServers()
	{
		return m_servers;
	}

	public void addProduct( String productCode )
	{
		m_products.add( productCode );
		addProductServer( productCode );
		String alias = getProductAlias(productCode);
		addAlias( alias );
	}

	public void addProduct( String productAndCodeAlias, int proxyId )
	{
		m_products.add( productAndCodeAlias );
		addProductServer( productAndCodeAlias, proxyId );
		String proxyAlias = getProxyAlias(proxyId);
		// E.g. "app/prod" with proxy 3 gives "/proxy/3/product_n_code/app/prod".
		String alias = proxyAlias + getProductAlias(productAndCodeAlias);
		addAlias( alias );
	}

	private void addProductServer( String alias )
	{
		try
		{
			int pos = alias.indexOf( "/" );
			// Codes without "/" add no server; the caller still records the product and its alias.
			if ( pos == -1 )
			{
				return;
			}
			String product = alias.substring( 0, pos );
			String installation = alias.substring( pos + 1 );
			InstallationCode installationCode = RegisteredProducts.getInstance().produceInstallation(
					installation );
			ProductCode productCode = RegisteredProducts.getInstance().produceProduct( product );

			DbInstallation dbInstallation = DbInstallation.loadByProductAndTypeUnique( productCode, installationCode, false, true );
			// Adding by name also records the server alias; a PssInternalException anywhere in the
			// lookup is swallowed and no server is added.
			addServer( dbInstallation.getServer().getName() );
		}
		catch ( PssInternalException e )
		{
		}
	}

	private void addProductServer( String alias, int proxyId )
	{
		try
		{
			int pos = alias.indexOf( "/" );
			if ( pos == -1 )
			{
				return;
			}
			String product = alias.substring( 0, pos );
			String installation = alias.substring( pos + 1 );
			RegisteredProducts registeredProducts = RegisteredProducts.getInstance();
			InstallationCode installationCode = registeredProducts.produceInstallation( installation );
			ProductCode productCode = registeredProducts.produceProduct( product );
			DbProxy dbProxy = DbProxy.loadById( proxyId, true );
			DbInstallation dbInstallation = DbInstallation.loadByProductAndType( dbProxy, productCode, installationCode, false, true );
			// Adds by id only, so no server name or alias is recorded in the proxy case.
			addServer( dbInstallation.getServer().getId() );
		}
		catch ( PssInternalException e )
		{
		}

	}

	public List<String> getProducts()
	{
		return m_products;
	}

	public List<String> getAliases()
	{
		return m_alias;
	}

	public void addAgentId( String agentId )
	{
		m_agentIds.add( agentId );
	}

	private void addAlias( String alias )
	{
		if ( !m_alias.contains( alias ) )
		{
			m_alias.add( alias );
		}
	}

	private String getProxyAlias( int proxyId )
	{
		return "/proxy/" + proxyId;
	}

	private String getProductAlias( String productCode )
	{
		return "/product_n_code/" + productCode;
	}

	private String getServerAlias( String serverName )
	{
		return "/server_n_code/" + serverName + "/IN";
	}

	public List<String> getAgentIds()
	{
		return m_agentIds;
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( obj == this )
		{
			return true;
		}
		if ( !( obj instanceof TaskParameters ) )
		{
			return false;
		}
		TaskParameters other = (TaskParameters)obj;
		// Two instances with the same lists in the same order are equal; changing a list after use
		// as a map key changes its hash.
		return this.toString().equals( other.toString() );
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder strBuf = new StringBuilder();
		addServerIds( strBuf );
		addProducts( strBuf );
		addServers( strBuf );
		addAliases( strBuf );
		// A comma follows each non-empty section except agents, the last one.
		addAgents( strBuf );

		return strBuf.toString();
	}

	private void addAgents( StringBuilder strBuf )
	{
		strBuf.append( new EnhancedList( m_agentIds ).toNiceString() );
	}

	private void addAliases( StringBuilder strBuf )
	{
		strBuf.append( new EnhancedList( m_alias ).toNiceString() );
		if ( m_alias.size() > 0 )
		{
			addSeperator( strBuf );
		}
	}

	private void addServers( StringBuilder strBuf )
	{
		strBuf.append( new EnhancedList( m_servers ).toNiceString() );
		if ( m_servers.size() > 0 )
		{
			addSeperator( strBuf );
		}
	}

	private void addProducts( StringBuilder strBuf )
	{
		strBuf.append( new EnhancedList( m_products ).toNiceString() );
		if ( m_products.size() > 0 )
		{
			addSeperator( strBuf );
		}
	}

	private void addServerIds( StringBuilder strBuf )
	{
		strBuf.append( new EnhancedList( m_serverIds ).toNiceString() );
		if ( m_serverIds.size() > 0 )
		{
			addSeperator( strBuf );
		}
	}

	private void addSeperator( StringBuilder strBuf )
	{
		strBuf.append( "," );
	}
}

/*
 * Stops an upgrade before it starts when the pw database cannot be used. The checks run in
 * createPreActionItems, and only when the FOCAL type is installed on the current server's proxy.
 * The pw pool's mssql version is read from the registry first, and a test query is then sent
 * through the current server. Each check fails by throwing an InfraException with its own error
 * number, while install, rollback and initialize do nothing.
 */
package com.sydalia.infra.upgrade.servers;

import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.xml.XmlAnswer;

import org.jdom.Element;

/**
 * Checks the Performance Warehouse database version and connection before the upgrade
 */
public class UpgradePrerequisiteCheck
	implements InterfaceUpdateClass
{


	@Override
	public void initialize(Element parameters)
		throws PssInternalException
	{
		
	}


	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities utilities)
		throws PssInternalException
	{
		DbProxy dbProxy = DbProxy.loadById(utilities.getCurrentServerProxyId(), true);
		if(RegisteredProductPw.TYPE_FOCAL.isInstalled(dbProxy))
		{
			checkPwVersion(utilities);
			checkPWConnection(utilities);
		}
	}
	

	

	/**
	 * Returns without checking unless the listener on the current server reports i3fp. Otherwise
	 * it runs a count query on PS_INCE_INSTANCE through pw-data-retrieve with a 60000 ms timeout.
	 * Any PssInternalException, from sending or from an error at any level of the reply, is
	 * wrapped with error number 17748 and rethrown.
	 */
	private void checkPWConnection(InterfaceUpdateClassUtilities utilities)
		throws PssInternalException
	{
		ListenerIdCheck check = new ListenerIdCheck(utilities.getCurrentServerFullName(), utilities.getServerDetailsCurrent().getPort());
		
		if(!check.isI3fp())
		{
			return;
		}
		
		try
		{
			MetaDataBuilder metaData = new MetaDataBuilder(-1, 0, 60);
			QueriesBuilder qb = new QueriesBuilder("pw", true);
			qb.addFreeQuery("1", "select count(*) CNT from PS_INCE_INSTANCE", metaData);
			ClientRequestor cr = new ClientRequestor("pw-data-retrieve",
													 utilities.getServerDetailsCurrent().getFullName(), 
													 utilities.getServerDetailsCurrent().getPort());
			cr.setTimeout(60000);
			ClientData cd = qb.sendRequest(cr);
			XmlAnswer.checkNoErrorAllLevels(cd.getReturnedXml().getRootElement());
		}
		catch(PssInternalException e)
		{
			InfraException exception = new InfraException(e, "Unable to continue upgrade,Unable to connect to Performance Wharehouse database, Make sure the database is up and listening.");
			exception.setErrorNumber(17748);
			throw exception;
		}
	}

	/**
	 * Skips when the registry has no pw pool or its type is not mssql. Only the first character of
	 * the version is tested: "8.00" is rejected with error 17794, while "10.50" passes because it
	 * starts with '1'.
	 */
	private void checkPwVersion(InterfaceUpdateClassUtilities utilities) throws PssInternalException
	{
		Element pools = utilities.registryGetTree("/registry/connection-pools/jdbc/pools/");
		
		Element pwPools = pools.getChild("pw");
		if(pwPools == null)
		{
			return;
		}
		
		if(!pwPools.getChildText("type").equals("mssql"))
		{
			return;
		}
		
		String version = pwPools.getChildText("version");
		if(version.charAt(0) == '8')
		{
			throw new InfraException(17794, "Unable to continue upgrade, The Sql-Server version (8.x) is not supported on Precise version 9.0.");
		}
		
	}


	@Override
	public void rollback(Throwable error, InterfaceUpdateClassUtilities utilities)
		throws PssInternalException
	{
		
	}


	@Override
	public void install(InterfaceUpdateClassUtilities utilities)
		throws PssInternalException
	{
		
	}


	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities)
		throws PssInternalException
	{	
		// A check needs no disk space.
		return 0;
	}

}

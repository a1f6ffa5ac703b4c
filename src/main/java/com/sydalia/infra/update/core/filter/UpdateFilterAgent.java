/*
 * Selects servers by product and an optional installation code. getServersFilter always starts
 * with the product's focal installation servers, but only when no installation code is set or the
 * code is the focal one. With onlyMandatory it returns that list as is. Otherwise it merges in,
 * without duplicates, the servers of the matching installations.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class UpdateFilterAgent extends UpdateFilterProductAndInstallation {
	
	public static final String TYPE_AGENT = "agent";
	
	public UpdateFilterAgent(ProductCode productCode, InstallationCode installationCode) {
		super(productCode, installationCode);
	}
	
	public UpdateFilterAgent() {
	}
	
	@Override
	public DbServers getServersFilter(boolean onlyMandatory) throws PssInternalException {
		DbServers servers = new DbServers();
		addFocalServer(servers);
		
		if (onlyMandatory)
			return servers;
		
		servers.addIfNotExist(getInstallations().getServers());
		return servers;
	}
	
	private void addFocalServer(DbServers servers) throws PssInternalException {
		// For example, a null or focal installation code adds the focal servers, while any other
		// code adds none here, so the mandatory set for that filter is empty.
		if (getInstallationCode() == null || getInstallationCode().equals(InstallationCode.FOCAL)) {
			DbInstallations servicesInstallations = UpdatesCache.getInstallations(getProductCode(), InstallationCode.FOCAL);
			for (DbServer dbServer : servicesInstallations.getServers())
				servers.add(dbServer);
			
			return;
		}
	}
	
	private DbInstallations getInstallations() throws PssInternalException {
		DbInstallations installations;
		// Without an installation code, servers from every installation of the product are taken.
		if (getInstallationCode() == null) {
			installations = UpdatesCache.getInstallations(getProductCode());
		} else {
			installations = UpdatesCache.getInstallations(getProductCode(), getInstallationCode());
		}
		return installations;
	}
	
	@Override
	public Element toXml() throws PssInternalException {
		return toXml(TYPE_AGENT);
	}
	
	@Override
	public String toString() {
		return toString(" installed on the server");
	}
	
	
}

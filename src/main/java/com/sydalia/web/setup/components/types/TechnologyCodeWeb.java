/*
 * Technology code describing web support: its focal product, the application codes it accepts, and
 * fixed capability flags for Oracle and SQL Server support, historical data, clustering and
 * auto-adding.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.LinkedList;

public class TechnologyCodeWeb extends TechnologyCode {
	
	public TechnologyCodeWeb() {
		super("WW");
	}

	/**
	 * The database proxy is not used; the focal product is always the registered web product code.
	 */
	public ProductCode getFocalProductCode(DbProxy dbProxy) {
		return RegisteredProductWeb.PRODUCT_CODE;
	}

	/**
	 * Builds a new list on each call, in the order WEB, SAP, PST, SBL, so a caller may change its
	 * copy without affecting later calls.
	 */
	public LinkedList<ApplicationCode> getValidApplications() {
		LinkedList<ApplicationCode> applications = new LinkedList<ApplicationCode>();
		applications.add(ApplicationCode.WEB);
		applications.add(ApplicationCode.SAP);
		applications.add(ApplicationCode.PST);
		applications.add(ApplicationCode.SBL);
		return applications;
	}

	public boolean isSupportForPwOracle() throws PssInternalException {
		return true;
	}

	public boolean isSupportForPwSqlServer() throws PssInternalException {
		return true;
	}

	public boolean isShowHistoricalDataSupported() {
		return true;
	}

	public boolean isAutoAdded() throws PssInternalException {
		return false;
	}

    public boolean isClusterSupport() throws PssInternalException {
        return true;
    }
	
}

package com.sydalia.infra.setup.core.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;

import java.util.LinkedList;

public abstract class TechnologyCode extends Code {

	public abstract boolean isSupportForPwOracle() 
			throws PssInternalException;

	public abstract boolean isSupportForPwSqlServer() 
			throws PssInternalException;
	public abstract boolean isShowHistoricalDataSupported() throws PssInternalException;;

	/**
	 * Is it the product supports a cluster?
	 */
	public abstract boolean isClusterSupport() 
			throws PssInternalException;

	/**
	 * Is this technology should be auto added?
	 */
	public abstract boolean isAutoAdded() 
			throws PssInternalException;
	
	/** 
	 * Return the product code for the products representing 
	 * the instance
	 * 
	 * @param db the db for which we need the instances for
	 */
	public abstract ProductCode getFocalProductCode(DbProxy db) throws PssInternalException;

	public TechnologyCode(String p_code) {
		super(p_code);
	}
	protected String getResourceTextPrefix() {
		return "tech_";
	}
	
    /**
     * The empty default makes ApplicationCode.validate reject any application code. Override this
     * to allow codes. Each call returns a new list.
     */
    public LinkedList<ApplicationCode> getValidApplications() {
        return new LinkedList<ApplicationCode>();
    }
}

package com.sydalia.infra.setup.core.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;

public abstract class TechnologyCode extends Code {

	public abstract boolean isSupportForPwOracle() 
			throws PssInternalException;

	public abstract boolean isSupportForPwSqlServer() 
			throws PssInternalException;
	public abstract boolean isShowHistoricalDataSupported() throws PssInternalException;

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

	/**
	 * Whether the tier of this technology comes with the application template, so its tier keeps
	 * the technology's name. None does unless it says so.
	 */
	public boolean isPartOfTemplate() throws PssInternalException {
		return false;
	}

	/**
	 * Whether setup installs instances of this technology; those it does not install can still be
	 * uninstalled.
	 */
	public boolean isSetupInstall() throws PssInternalException {
		return true;
	}

	/**
	 * A tier carries an application code only when the technology accepts some application.
	 */
	public boolean isApptierSupportApplicationCode() throws PssInternalException {
		return !getValidApplications().isEmpty();
	}

	/**
	 * Whether installing one instance of a cluster installs the cluster's other instances too.
	 */
	public boolean isClusterAutoInstall() throws PssInternalException {
		return false;
	}

	/**
	 * The technology's name in the language; unlike getResourceTextSafe, a missing text is an
	 * error.
	 */
	public String getResourceTextMandatory(UiLanguage language) throws PssInternalException {
		return getResourceText(language);
	}

	/**
	 * Whether tiers of this technology make Smartlink available to their environment. None does
	 * unless it says so.
	 */
	public boolean isSmartlinkForEnvironment() throws PssInternalException {
		return false;
	}

	/**
	 * Whether agents of this technology feed the STS data queues. None does unless it says so.
	 */
	public boolean isSts() throws PssInternalException {
		return false;
	}
}

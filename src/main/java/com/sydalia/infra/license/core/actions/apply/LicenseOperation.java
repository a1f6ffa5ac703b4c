/*
 * Applies a license XML element to the system. getOperation picks the append or replace subclass
 * from the element's operation attribute. handle first updates the edition and stores the
 * decrypted validation limits, then builds a row for each rowset child and loads the rows into the
 * database. It then clears the cache, runs a corruption check and finally starts one cache-clean
 * task per loaded server. validate checks the license's edition against the current one and can be
 * run before handle.
 */
package com.sydalia.infra.license.core.actions.apply;

import com.sydalia.infra.db.DbLimitViolation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.edition.AbstractEdition;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.license.core.LicenseLimits;
import com.sydalia.infra.license.core.LicenseRow;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListRunAndCheck;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;

import org.jdom.Element;

public abstract class LicenseOperation {

	private static final String EDITION_ATTRIBUTE="edition";
	public static final String OPERATION="operation";
	public static final String APPEND="append";
	public static final String REPLACE="replace";

	/**
	 * A missing operation attribute means append; any value other than append or replace raises
	 * error 11261, which carries the rejected value.
	 */
	public static LicenseOperation getOperation(Element license) throws PssInternalException {
		String operation=XmlUtility.getAttributeWithDefault(license, OPERATION, APPEND);
		if(operation.equals(APPEND)) {
			return new LicenseOperationAppend();
		}
		if(operation.equals(REPLACE)) {
			return new LicenseOperationReplace();
		}
		InfraException e=new InfraException(11261, "invalid operation");
		e.setParameter(OPERATION, operation);
		throw e;
	}
	
	private void loadAllToDb(LinkedList<LicenseRow> licenseRows) throws PssInternalException {
		for(LicenseRow licenseRow:licenseRows) {
			licenseRow.loadToDB();
		}

		// The cache is cleared only once, after all rows have been loaded.
		CacheManager.clearCache(false, true, null);
	}
	

	private void loadValidations(Element license) throws PssInternalException {
		Element validations=license.getChild("validations");
		if(validations==null) {
			return;
		}
		
		// The edition is updated before any limit is parsed, so it stays changed even when a later
		// validation is rejected.
		handleEdition(validations);
		
		for(Element validation:XmlUtility.getChildren(validations, "validation")) {
			String limitEncrypted=validation.getText();

			// Each decrypted validation must split on semicolons into exactly three fields: limit
			// code, amount and expiration. Any other count rejects the whole license file.
			String limit=new I3Encrypt().decrypt(limitEncrypted);
			String[] limitParametres=limit.split(";");
			if(limitParametres.length!=3) {
				throw new InfraException(LicenseApplier.ERROR_INVALID_LICENSE_FILE, "invalid license");
			}
			
			
			// The original encrypted text is kept with the parsed fields, and addOrUpdate stores
			// the limit. A non-numeric expiration makes new Long throw NumberFormatException.
			DbLimitViolation dbLimit=new DbLimitViolation("", true);
			             	dbLimit.setLimitCode(limitParametres[0]);
							dbLimit.setLimitAmount(new DbField(limitParametres[1]).getInteger());
							dbLimit.setExpirationDate(new Long(limitParametres[2]));
							dbLimit.setEncrypted(limitEncrypted);
							dbLimit.addOrUpdate();
		}
			
		
	}


	/**
	 * verifyUpgradeAllowed always runs. With isCheckUpgrade set, the check passes only when the
	 * current edition is enterprise or equals the new edition; otherwise error 11317 is thrown.
	 */
	public void validate(Element license, boolean isCheckUpgrade) throws PssInternalException {
		AbstractEdition currentEdition=FactoryEdition.getEdition();
		AbstractEdition newEdition=getEdition(license);
		currentEdition.verifyUpgradeAllowed(newEdition);
		
		if(!isCheckUpgrade) {
			return;
		}
		if(currentEdition.equals(FactoryEdition.ENTERPRISE)) {
			return;
		}
		if(newEdition.equals(currentEdition)) {
			return;
		}		
		
		InfraException exception=new InfraException(11317,"upgrade edition is needed");
		throw exception;	
	}

	/**
	 * A license with no validations element, or one whose validations has no edition attribute,
	 * counts as enterprise.
	 */
	public AbstractEdition getEdition(Element license) throws PssInternalException {
		Element validations=license.getChild("validations");
		if(validations==null) {
			return FactoryEdition.ENTERPRISE;
		}		
		String edition=validations.getAttributeValue(EDITION_ATTRIBUTE);
		if(edition==null) {
			return FactoryEdition.ENTERPRISE;
		}
		
		return FactoryEdition.produce(edition);
	}

	
	private void handleEdition(Element validations) throws PssInternalException {
		String edition=validations.getAttributeValue(EDITION_ATTRIBUTE);
		FactoryEdition.updateEdition(edition);
	}

	
	/**
	 * A missing rowset rejects the license, while an empty rowset gives an empty list. Every child
	 * element becomes a row, whatever its tag name.
	 */
	private LinkedList<LicenseRow> getLicenseRows(Element license) throws PssInternalException {
		Element rowset=license.getChild("rowset");
		if(rowset==null) {
			throw new InfraException(LicenseApplier.ERROR_INVALID_LICENSE_FILE, "invalid license");
		}
		
		LinkedList<LicenseRow> licenseRows=new LinkedList<LicenseRow>();
		
		for(Element row:XmlUtility.getChildren(rowset)) {
			licenseRows.add(new LicenseRow(row));
		}
		return licenseRows;
	}


	public void handle(Element license) throws PssInternalException {
		loadValidations(license);
		LinkedList<LicenseRow> licenseRows=getLicenseRows(license);
		loadAllToDb(licenseRows);
		LicenseLimits limits=new LicenseLimits();
		limits.checkCorruption(false);
		cleanServersCache();
	}


	private void cleanServersCache() throws PssInternalException {
		String registryPath="/registry/products/infrastructure/license/settings/clean-pool-size";
		RunnableListRunAndCheck servers=new RunnableListRunAndCheck(registryPath);
		// One clean task is added per server from loadAll(true,false). A server whose listener is
		// down ends its task without deleting anything.
		for(DbServer server:DbServers.loadAll(true,false)){
			LicenseCacheClean clean=new LicenseCacheClean(server);
			servers.addItem(clean);
		}
		servers.runAndCheck(true);
	}
}

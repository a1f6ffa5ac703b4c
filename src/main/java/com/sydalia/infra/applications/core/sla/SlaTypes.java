/*
 * Builds the list of SLA types a user may see for one environment. Types are read from XML files
 * in two folders, the response-time folder with code "R" and the service folder with code "S", and
 * an availability type is held apart from the list. load then removes types that don't match the
 * environment's technologies and installation types, drops SAP types with rfc indicator "C" when
 * no SAP BI instance is registered, removes types the user may not view, and sorts what remains.
 * get and print also take in the separate availability type.
 */
package com.sydalia.infra.applications.core.sla;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.GuiOnlyAdminResources;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class SlaTypes extends LinkedList<SlaType> {

	public static final String SLA_TYPE_CODE_RESPONSE = "R";
	public static final String SLA_TYPE_CODE_SERVICE = "S";

	/**
	 * Kept out of the list so that filter, filterByUser and sorting never touch it; get and print
	 * add it back by hand.
	 */
	private SlaTypeAvailability	m_availability;

	// Private Constructor
	//========================================================================================================================
	private SlaTypes(UiLanguage language, DbEnvironment dbEnvironment,int userId) throws PssInternalException {
		// create the availability type
		m_availability = new SlaTypeAvailability(language, dbEnvironment, userId);
		// create the resources
		GuiOnlyAdminResources resources = new GuiOnlyAdminResources(language);

		// Add from the folder 'response time'
		addFolder(resources,"./products/i3fp/dialogs/etc/sla/response", SLA_TYPE_CODE_RESPONSE);
		// Add from the folder 'service'
		addFolder(resources,"./products/i3fp/dialogs/etc/sla/service", SLA_TYPE_CODE_SERVICE);

	}
	//========================================================================================================================
	private void addFolder(GuiOnlyAdminResources resources, String folder, String slaTypeCode) throws PssInternalException {
		// listFiles returns null when the folder is absent, so the loop needs both folders to
		// exist.
		for (File file : new File(folder).listFiles()) {
			// Files that are not XML are skipped without error.
			if (new EnhancedFile(file).isXml()) {
				SlaType slaType;
				slaType = new SlaType(file.getPath(), resources, slaTypeCode);
				add(slaType);
				// A null rfc indicator adds only the base type, while "T" also adds an SAP RFC
				// variant right after it.
				if (slaType.getRfcInd() != null){
					if(slaType.getRfcInd().equals("T")){
						add(slaType.createRfcSap());
					}
				}
			}
		}
	}
	//========================================================================================================================
	public String toString() {
		return new EnhancedList<SlaType>(this).toNiceString();
	}
	//========================================================================================================================
	public void filter(TechnologiesCodes environmentTechnologies, ComponentInstallationTypes environmentTypes) throws PssInternalException {
		// An explicit iterator lets entries be removed during the walk without a
		// ConcurrentModificationException.
		Iterator<SlaType> iterator = iterator();
		while(iterator.hasNext()){
			SlaType slaType = iterator.next();
			if (!slaType.includes(environmentTechnologies, environmentTypes)) {
				iterator.remove();
			}
			else{
				// The SAP BI check runs only for types that already matched the environment.
				if(excludeSapBI(slaType)){
					iterator.remove();
				}
			}

		}
	}
//========================================================================================================================
	//	Excludes SAP sla types with rfc indicator "C"
	//	when no SAP BI instance exists.
	private boolean excludeSapBI(SlaType slaType) throws PssInternalException {
		boolean ret = false;
		
		// For example, an SAP type with indicator "C" and no BI instance returns true and is
		// removed. A type with indicator "T", or one of another technology, returns false.
		if(slaType.getTechnologyCode().equals(RegisteredProductSap.TECHNOLOGY_SAP.getCode())){
			if("C".equals(slaType.getRfcInd())){
				if(! isSapBiInstanceExists()){
					ret=true;
				}
			}
		}
		return ret;
	}
	//========================================================================================================================
	private boolean isSapBiInstanceExists() throws PssInternalException{

		// This database and registry lookup runs again for each SAP type with indicator "C".
		DbInstances dbInstances = DbInstances.loadByTechnologyOnAllProxies(RegisteredProductSap.TECHNOLOGY_SAP, true);
		Iterator<DbInstance> itr=dbInstances.iterator();
		while(itr.hasNext()){
			DbInstance dbInstance = itr.next();
			// The registry tree is keyed by server and instance name and is read through that
			// server's proxy.
			String registryPath="/registry/instances/sap/"+dbInstance.getServer().getName()+"/"+dbInstance.getName()+"/general";
			Element general = QuickRegistry.getTree(registryPath, dbInstance.getServer().getProxy());
			Element isBiElement = general.getChild("is-bi");
			boolean isBi=false;
			if(isBiElement!=null){
				// Boolean parsing gives true only for the text "true" in any case, so a missing
				// element or any other text counts as not BI.
				isBi= (new Boolean(isBiElement.getText())).booleanValue();
			}

			if(isBi){
				// The first BI instance found ends the search, and the remaining instances are not
				// read.
				return true;
			}
		}
		return false;
	}
	//========================================================================================================================
	public void print(Element request, PrintStream out) throws PssInternalException {
		ObjectWithParametersList<SlaType> allTypes = new ObjectWithParametersList<SlaType>();
		allTypes.addAll(this);

		LinkedList<InterfaceObjectWithParameters> availabilities = new LinkedList<InterfaceObjectWithParameters>();
		// The availability type goes to the handler as its own list rather than inside allTypes.
		availabilities.add(m_availability);
		allTypes.handleListOrFilterRequest(request, out, null, null, null, availabilities);
	}
	//========================================================================================================================
	public SlaType get(String slaTypeName) throws PssInternalException {
		// The availability type is checked first, so a file-based type with the same display name
		// can never be returned.
		if (slaTypeName.equals(m_availability.getDisplayName())) {
			return m_availability;
		}
		for (SlaType slaType: this) {
			if (slaType.getDisplayName().equals(slaTypeName)) {
				return slaType;
			}
		}
		// An unknown name throws rather than returning null, unlike getFirstByTechnology.
		throw new InfraException(null,"sla type " + slaTypeName + " not found");
	}
	//========================================================================================================================
	public SlaType getFirstByTechnology(TechnologyCode technic) {
		// This returns the first match in list order, which after load is the sorted order. It
		// ignores the availability type and gives null when nothing matches.
		for(SlaType type :this){
			TechnologyCode sysCode = type.getTechnologyCode();
			if(sysCode.equals(technic)){
				return type;
			}
		}
		return null;
	}
	//========================================================================================================================
	public static SlaTypes load(UiLanguage language, DbEnvironment dbEnvironment, int userId) throws PssInternalException {
		// Steps run in a set order: environment filtering, then permission filtering, and sorting
		// last, so the result does not depend on the order listFiles returns files in.
		SlaTypes slaTypes = new SlaTypes(language, dbEnvironment,userId);
		TechnologiesCodes environmentTechnologies = SlaTypes.getEnvironmentTechnologies(dbEnvironment);
		ComponentInstallationTypes environmentTypes = SlaTypes.getEnvironmentTypes(dbEnvironment);
		slaTypes.filter(environmentTechnologies, environmentTypes);
		slaTypes.filterByUser(userId);
		Collections.sort(slaTypes);
		return slaTypes;
	}
	//========================================================================================================================
	private void filterByUser(int userId) throws PssInternalException {
		
		// One permissions manager is built and reused for every type.
		UserPermissionsManager usersPerm = new UserPermissionsManager(userId);
		
		Iterator<SlaType> itr = iterator();
		while(itr.hasNext()){
			SlaType slaType = itr.next();

			if(!slaType.hasViewPermissions(usersPerm)){
				itr.remove();
			}
		}
	}
	//========================================================================================================================
	private static ComponentInstallationTypes getEnvironmentTypes(DbEnvironment dbEnvironment) throws PssInternalException {
		ComponentInstallationTypes environmentTypes = new ComponentInstallationTypes();
		RegisteredProducts products = RegisteredProducts.getInstance();
		DbInstallations installations = DbInstallations.loadByEnvironment(dbEnvironment, true);
		for (DbInstallation installation: installations) {
			// Each installation is mapped to a registered component type through its product code
			// and installation type code.
			ComponentInstallationType environmentType = products.getTypes().getType(installation.getProduct().getCode(), installation.getType().getCode(), true);
			environmentTypes.addType(environmentType);
		}
		return environmentTypes;
	}
	//========================================================================================================================
	private static TechnologiesCodes getEnvironmentTechnologies(DbEnvironment dbEnvironment) throws PssInternalException {
		DbAppTiers dbAppTiers = dbEnvironment.getTiersSortedByOrder();
		TechnologiesCodes environmentTechnologies = new TechnologiesCodes();
		for (DbAppTier appTier: dbAppTiers) {
			// Only tiers with at least one instance add their technology. For example, a tier with
			// zero instance app tiers adds nothing, so SLA types for that technology are filtered
			// out.
			if (appTier.getInstanceAppTiers().size() > 0) {
				environmentTechnologies.add(appTier.getTechnologyCode());
			}
		}
		return environmentTechnologies;
	}
}

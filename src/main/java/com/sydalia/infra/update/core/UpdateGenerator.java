package com.sydalia.infra.update.core;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.filter.UpdateFilter;
import com.sydalia.infra.update.core.filter.UpdateFilterAgent;
import com.sydalia.infra.update.core.filter.UpdateFilterRoot;
import com.sydalia.infra.update.core.install.UpdateClassStandard;
import com.sydalia.infra.update.core.install.UpdateInstaller;
import com.sydalia.infra.update.core.install.UpdateInstallerPredefined;
import com.sydalia.infra.update.core.load.UpdatePackages;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisites;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.infra.update.core.version.UpdateVersions;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.File;

/**
 * update generator
 * 
 * for each update, the generator can be used in order to produce the update
 * content:
 * 
 * 1. create the generator instance with the update id
 * 2. set the relevant parameters
 * 3. call the 'produce' method to produce the update
 */
public class UpdateGenerator {

	/** update id */
	private UpdateId m_updateId;
	
	/** is cumulative for */
	private UpdatesIds m_cumulativeFor;
	
	/** collides */
	private UpdatesIds m_collides;
	
	/** is cumulative in */
	private UpdatesIds m_cumulativeIn;
	
	/** filter */
	private UpdateFilterRoot m_filter;
	
	/** prerequisites */
	private UpdatePrerequisites m_prerequisites;
	
	/** is auto select ? */
	private boolean m_isAutoSelect;

	/** is auto staging ? */
	private boolean m_isAutoStaging;

	/** is block attach ? */
	private boolean m_isBlockAttach;
	
	/** is rollback supported ? */
	private boolean m_isRollbackSupport;
	
	/** restart timeout */
	private Long m_restartTimeout;
		
	/** versions */
	private UpdateVersions m_versions;
	
	/** installer details */
	private UpdateInstaller m_installer;
	
	/** packages */
	private UpdatePackages m_packages;
	
	/** product code */
	private ProductCode m_productCode;
	
	/** installation code */
	private InstallationCode m_installationCode;
	
	/**
	 * constructor
	 * 
	 * @param updateId       update id
	 * @throws PssInternalException
	 */
	public UpdateGenerator(UpdateId updateId) throws PssInternalException {
		// Without an explicit version, the main server's current version becomes the oldest
		// applicable base version.
		this(updateId, new ServersVersions().getMainServerVersion());
	}
	
	/**
	 * constructor
	 * 
	 * @param updateId       update id
	 * @param version        oldest update base version the update is applicable
	 * @throws PssInternalException
	 */
	public UpdateGenerator(UpdateId updateId, UpdateVersion version) throws PssInternalException {

		// set update id
		m_updateId = updateId;
		
		// create packages object
		m_packages = new UpdatePackages(updateId);

		// create cumulatives (empty)
		m_cumulativeFor = new UpdatesIds();

		// create collisions (empty)
		m_collides = new UpdatesIds();
		
		// create cumulativeIn (empty)
		m_cumulativeIn = new UpdatesIds();
		
		// create prerequisites (none)
		m_prerequisites = new UpdatePrerequisites();
		
		// set auto operations
		m_isAutoSelect = false;
		// Defaults: rollback is supported, and auto select, auto staging and block attach are off
		// until their setters are called.
		m_isAutoStaging = false;
		m_isBlockAttach = false;
		m_isRollbackSupport = true;
		
		// set restart attributes (default = null)
		m_restartTimeout = null;

		// create installer
		m_installer = new UpdateInstallerPredefined();
		// Defaults to the standard update class. Use setInstaller to replace it.
		m_installer.initalize(UpdateClassStandard.class.getName(), null, m_updateId);
		
		// oldest base version the update is applicable
		m_versions = new UpdateVersions();
		// Starts with a single base version. setVersions replaces the whole list.
		m_versions.add(version);
		
		// add filter
		UpdateFilter filterAgent = new UpdateFilterAgent(RegisteredProductInfrastructure.PRODUCT_CODE, InstallationCode.FOCAL);
		// By default, the update targets only the infrastructure focal agent.
		m_filter = new UpdateFilterRoot();
		m_filter.add(filterAgent);
		
		m_productCode = RegisteredProductInfrastructure.PRODUCT_CODE;
		m_installationCode = InstallationCode.FOCAL;
	}

	/**
	 * add an update which this update is cumulative for
	 * 
	 * @param updateId       update id of the older update
	 */
	public void addCumulativeFor(UpdateId updateId) {
		m_cumulativeFor.add(updateId);
	}
	
	/**
	 * add an update which this update is cumulative in
	 * 
	 * @param updateId       update id of the newer update
	 */
	public void addCumulativeIn(UpdateId updateId) {
		m_cumulativeIn.add(updateId);
	}
	
	/**
	 * add an update update as colliding
	 * 
	 * @param updateId       update id of the colliding update
	 */
	public void addCollides(UpdateId updateId) {
		m_collides.add(updateId);
	}
	
	/**
	 * set filter
	 * 
	 * @param filter         filter
	 */
	public void setFilter(UpdateFilterRoot filter) {
		// Replaces only the filter. The product and installation codes used for the language
		// resources keep their previous values. setFilterAgent changes all three.
		m_filter = filter;
	}
	
	/**
	 * set update will restart
	 * 
	 * @param timeout        timeout
	 */
	public void setRestart(long timeout) {
		// Any call turns restart on, even with timeout 0. No setter turns it off again.
		m_restartTimeout = timeout;
	}
	
	/**
	 * set versions
	 * 
	 * @param versions       versions
	 */
	public void setVersions(UpdateVersions versions) {
		m_versions = versions;
	}

	/**
	 * set filter by an agent
	 * 
	 * @param productCode             product code
	 * @param installationCode        installation code
	 */
	public void setFilterAgent(ProductCode productCode, InstallationCode installationCode) {
		m_filter = new UpdateFilterRoot();
		UpdateFilterAgent agent = new UpdateFilterAgent(productCode, installationCode);
		m_filter.add(agent);
		m_productCode = productCode;
		m_installationCode = installationCode;
	}
	
	/**
	 * set prerequisites
	 * 
	 * @param prerequisites  prerequisites
	 */
	public void setPrerequisites(UpdatePrerequisites prerequisites) {
		m_prerequisites = prerequisites;
	}

	/**
	 * set installer
	 * 
	 * @param installer      updateInstaller
	 */
	public void setInstaller(UpdateInstaller installer) {
		m_installer = installer;
	}
	
	/**
	 * set updates
	 * 
	 * @param packages       packages
	 */
	public void setPackages(UpdatePackages packages) {
		m_packages = packages;
	}
	
	/**
	 * produce the update to the distribution folder
	 * 
	 * @throws PssInternalException
	 */
	public void produce() throws PssInternalException {
		String folder = DistributionSource.getInstance().getFolderUpdate(m_updateId);
		// A folder that already exists is fine. produce(String) then writes into it.
		new File(folder).mkdirs();
		produce(folder);
	}
		
	/**
	 * produce the update
	 * 
	 * @param targetFolder   folder of the target update
	 * @throws PssInternalException
	 */
	public void produce(String targetFolder) throws PssInternalException {
		
		// set restart
		long timeout = 0;	
		boolean restart = false;
		// A null timeout means no restart and a timeout of 0 in the manifest. setRestart(0) gives
		// restart true with timeout 0.
		if (m_restartTimeout != null) {
			timeout = m_restartTimeout;
			restart = true;
		}

                     
		// produce manifest
		UpdateManifest manifest = new UpdateManifest(m_updateId, m_versions, m_packages,
				m_filter, m_installer, m_prerequisites, m_cumulativeFor, m_cumulativeIn, m_collides,
				m_isAutoStaging, m_isBlockAttach, restart, timeout, m_isRollbackSupport, 
				m_isAutoSelect, false);
		// The manifest is written before the language resources, into the same target folder.
		manifest.save(targetFolder);
                
                // The title and description embed the update id. For example, id "ABC" gives a
                // title ending in "ABC".
                UpdateResourcesPerLanguage perLangugage = new UpdateResourcesPerLanguage(UiLanguage.DEFAULT, 
                        "title of <> ' " + m_updateId, 
                         "<HTML> ' description of " + m_updateId +"</HTML>", 
                           m_productCode,m_installationCode);
                
               
                perLangugage.addResource(999888999, "teste teste");
             
                perLangugage.save(targetFolder, m_updateId);
                
                                
		      
	}

	/**
	 * set update as auto select
	 * 
	 * @param auto     is auto selected ?
	 */
	public void setAutoSelect(boolean auto) {
		m_isAutoSelect = auto;
	}
	
	/**
	 * set update as auto staging
	 * 
	 * @param auto     is auto staging ?
	 */
	public void setAutoStaging(boolean auto) {
		m_isAutoStaging = auto;
	}
	
	/**
	 * set update to block attaches
	 * 
	 * @param block    is update blocking ?
	 */
	public void setBlockAttach(boolean block) {
		m_isBlockAttach = block;
	}
	
	/**
	 * set update to support rollback
	 * 
	 * @param supported supports rollback ?
	 */
	public void setRollbackSupport(boolean supported) {
		m_isRollbackSupport = supported;
	}
}

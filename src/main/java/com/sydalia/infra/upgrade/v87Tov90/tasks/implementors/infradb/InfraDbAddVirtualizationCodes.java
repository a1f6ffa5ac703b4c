/*
 * Adds the vCenter and virtual machine technologies. It also replaces the VC product and its VCVCS
 * installation type with the ISVC and ISVM agent installation types under product IS, and adds a
 * license row for ISVC. Each insert is guarded by HandleInfraDb.isRowExists, and each delete
 * removes nothing when its row is absent, so a rerun does not duplicate rows. The inserts have no
 * column lists, so they depend on each table's current column order.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbAddVirtualizationCodes extends UpgradeTask {

	@Override
	protected void doWork() throws PssInternalException {
		// add VC and VM technologies
		if (!HandleInfraDb.isRowExists("PS_INTE_TECHNOLOGY", "INTE_CODE = 'VC'")) {
			runDbCommand("INSERT INTO PS_INTE_TECHNOLOGY VALUES('VC','vcenter-server','VC','AP','F','T','I3','F',now(),now(),'F')");
		}    		  
		if (!HandleInfraDb.isRowExists("PS_INTE_TECHNOLOGY", "INTE_CODE = 'VM'")) {
			runDbCommand("INSERT INTO PS_INTE_TECHNOLOGY VALUES('VM','virtual-machine','VM','AP','F','F','I3','F',now(),now(),'F')");
		}          
		// remove VC product
		runDbCommand("DELETE FROM PS_INPR_PRODUCT WHERE INPR_CODE = 'VC'");
		// install VM and VC agent types
		runDbCommand("DELETE FROM PS_INIT_INSTALLATION_TYPE WHERE INIT_CODE = 'VCVCS'");
		if (!HandleInfraDb.isRowExists("PS_INIT_INSTALLATION_TYPE", "INIT_CODE = 'ISVC'")) {
			runDbCommand("INSERT INTO PS_INIT_INSTALLATION_TYPE VALUES('ISVC', 'Insight vCenter Server agent','T','T','VC',now(),now(),'F')");
		}    
		if (!HandleInfraDb.isRowExists("PS_INIT_INSTALLATION_TYPE", "INIT_CODE = 'ISVM'")) {
			runDbCommand("INSERT INTO PS_INIT_INSTALLATION_TYPE VALUES('ISVM', 'Insight Virtual Machine agent','T','F','VM',now(),now(),'F')");
		}      
		// install VM and VC types per product
		runDbCommand("DELETE FROM PS_INPT_PRODUCT_INSTALLATION_TYPE WHERE INPT_INPR_CODE = 'VC' AND INPT_INIT_CODE = 'VCVCS'");
		if (!HandleInfraDb.isRowExists("PS_INPT_PRODUCT_INSTALLATION_TYPE", "INPT_INIT_CODE  = 'ISVC'")) {
			runDbCommand("INSERT INTO PS_INPT_PRODUCT_INSTALLATION_TYPE VALUES('IS', 'ISVC','F','F','F',NULL,'T','F',now(),now(),'F')");
		}    	
		if (!HandleInfraDb.isRowExists("PS_INPT_PRODUCT_INSTALLATION_TYPE", "INPT_INIT_CODE  = 'ISVM'")) {
			runDbCommand("INSERT INTO PS_INPT_PRODUCT_INSTALLATION_TYPE VALUES('IS', 'ISVM','F','F','F',NULL,'F','F',now(),now(),'F')");
		}    
		// add license information
		if (!HandleInfraDb.isRowExists("PS_INLS_LICENSE_INSTALLATION", "INLS_INIT_CODE  = 'ISVC'")) {
			runDbCommand("INSERT INTO PS_INLS_LICENSE_INSTALLATION VALUES('IS','ISVC','LCL')");
		}    	
	}

}

/*
 * Upgrade task that retires existing J2EE SLA definitions and then adds one default J2EE SLA per
 * proxy. doWork runs only on the main thread. It walks all loaded definitions, skips those of
 * other technologies and those already deleted, and for each remaining one removes its
 * translations and then the definition. After the loop, addDefault creates a definition for each
 * proxy loaded, with red and yellow thresholds of 4000 and 2000 and a single catch-all rule. A
 * proxy is skipped when a definition with that proxy's default name already exists.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaDefinitions;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.infra.dialogs.sla.PerformanceSlaDialog;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbDeleteJ2eeSLAs extends UpgradeTask 
{
	@Override
	protected void doWork() throws PssInternalException
	{
		if (!MainThread.isMainThread())
			return;
		
        for (DbSlaDefinition dbSla : DbSlaDefinitions.loadAll().getList())
        {
    		if (!dbSla.getTechnologyCode().equals(RegisteredProductJ2ee.TECHNOLOGY_J2EE.getCode()))
    			continue;
    		
    		if (dbSla.getDeleted())
    			continue;
    		
    		// Translations are removed by definition id before the definition itself is deleted.
    		new PerformanceSlaDialog().deleteTranslations(dbSla.getId());
    		dbSla.deleteDefinition();
        }
        
        // Defaults are added only after the loop has finished, so none of the definitions it
        // creates can be visited by the deletion pass.
        addDefault();
	}

    private void addDefault() throws PssInternalException 
    {
        for (DbProxy dbProxy : DbProxies.loadAll(true))
        {
        	String slaName = "Default Method Invocations SLA  - "+dbProxy.getAlias();
        	
        	// Looking the name up first keeps a rerun from adding a second default for the same
        	// proxy. The lookup string must match the name set below character for character,
        	// including the double space before the dash.
        	DbSlaDefinition dbSla = DbSlaDefinition.loadByName(slaName,false);
        	if (dbSla!=null)
        		continue;
    		
            dbSla = new DbSlaDefinition();
            dbSla.setName("Default Method Invocations SLA  - "+dbProxy.getAlias());
            dbSla.setProxyId(dbProxy.getId());
            dbSla.setTeCode(RegisteredProductJ2ee.TECHNOLOGY_J2EE.getCode());
            dbSla.setEntityId("I");
            dbSla.setRed(4000);
            dbSla.setYellow(2000);
            dbSla.setRfcInd("");
            dbSla.setType("S");
            dbSla.setAnCode("");
            DbSlaDefinition.setDefaultNotResponding(dbSla);
            dbSla.add();
            
            // The rule is added after dbSla.add(), and its definition id is read from dbSla at
            // that point.
            DbSlaRule dbSlaRule = new DbSlaRule();
            dbSlaRule.setDefinitionId(dbSla.getId());
            // '%' with rule type 2 is the only rule attached to the new definition.
            dbSlaRule.setRule("%");
            dbSlaRule.setRuleType(2);
            dbSlaRule.add();
            
            // Translations are refreshed last, once both the definition and its rule exist.
            dbSla.updateTranslations();
        }
	}
}

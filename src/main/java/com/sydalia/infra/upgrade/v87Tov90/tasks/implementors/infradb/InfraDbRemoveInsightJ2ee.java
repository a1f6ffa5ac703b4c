/*
 * Upgrade task that removes all data for the ISJ2E installation type through a fixed sequence of
 * SQL deletes run via runDbCommand. The deletes cover product-type links, connections, translated
 * ids, installations, add-on definitions, licenses, informer failures, load rows and finally the
 * type itself.
 */
package com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb;

import com.sydalia.infra.upgrade.v87Tov90.tasks.UpgradeTask;
import com.sydalia.shared.exception.PssInternalException;

public class InfraDbRemoveInsightJ2ee extends UpgradeTask {

    @Override
    protected void doWork() throws PssInternalException {

        runDbCommand("DELETE FROM PS_INPT_PRODUCT_INSTALLATION_TYPE WHERE INPT_INPR_CODE = 'IS' AND INPT_INIT_CODE = 'ISJ2E'");
        // This delete and the next one find their rows through PS_INLL_INSTALLATION, so both must
        // run before the installations themselves are deleted; in the reverse order their
        // subqueries would match nothing.
        runDbCommand("DELETE FROM PS_INIC_INST_CONNECTION WHERE INIC_INLL_ID IN (SELECT INLL_ID FROM PS_INLL_INSTALLATION WHERE INLL_INIT_CODE = 'ISJ2E')");
        runDbCommand("DELETE FROM PS_INTI_TRANSLATED_ID WHERE INTI_MAIN_ID IN (SELECT INLL_ID FROM PS_INLL_INSTALLATION WHERE INLL_INIT_CODE = 'ISJ2E')");
        runDbCommand("DELETE FROM PS_INLL_INSTALLATION WHERE INLL_INIT_CODE = 'ISJ2E'");
        runDbCommand("DELETE FROM PS_INON_ADD_ON_DEF WHERE INON_ADD_ON_INIT_CODE = 'ISJ2E'");
        runDbCommand("DELETE FROM PS_INLS_LICENSE WHERE INLS_INIT_CODE = 'ISJ2E'");
        runDbCommand("DELETE FROM PS_INLS_LICENSE_INSTALLATION WHERE INLS_INIT_CODE = 'ISJ2E'");
        runDbCommand("DELETE FROM PS_INFF_INFORMER_FAILURES WHERE INFF_SRC_INIT_CODE = 'ISJ2E' OR INFF_DST_INIT_CODE = 'ISJ2E'");
        runDbCommand("DELETE FROM PS_INPL_PWH_LOAD WHERE INPL_INIT_CODE = 'ISJ2E'");
        // The installation type row goes last, after every table that refers to its code.
        runDbCommand("DELETE FROM PS_INIT_INSTALLATION_TYPE WHERE INIT_CODE = 'ISJ2E'");
        
    }



}

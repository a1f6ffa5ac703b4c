/*
 * Configures the shared SLA dialog for availability SLAs. Only two operations get predefined query
 * names: listing definitions by technology and updating a definition. Every other query name is
 * left null, and rules are switched off.
 */
package com.sydalia.infra.dialogs.sla;

import com.sydalia.shared.communication.ServerClassInterface;

public class AvailabilitySlaDialog extends SlaDialog implements ServerClassInterface {

    public static final String SERVICE_ID = "in-availability-sla";

    public AvailabilitySlaDialog(){
        deleteDefPDQ            = null;
        deleteRuleByDefIdPDQ    = null;
        deleteRuleByRuleIdPDQ   = null;
        getDefListPDQ           = "get-avl-slas-by-technology";
        getRulesListPDQ         = null;
        insertDefPDQ            = null;
        insertRulePDQ           = null;
        updateDefPDQ            = new String[] { "update-avl-sla" };
        updateRulePDQ           = null;
        predefinedFileName      = "in_sla_predefined_queries.xml";
        loggerName              = "com.sydalia.dialogs";
    }

    /**
     * Always returns false, which matches the rule query names left null in the constructor.
     */
    @Override
    protected boolean hasRules(){
        return false;
    }

}

/*
 * Configures the shared SLA dialog for performance SLAs. Each definition and rule operation gets
 * its own named predefined query: list, insert, update, delete by definition and delete by rule.
 * It uses the same query file and logger name as the availability dialog. Saving a definition
 * first tags every rule with whether its value holds wildcard characters, then hands the altered
 * queries element to the base class save.
 */
package com.sydalia.infra.dialogs.sla;

import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Document;
import org.jdom.Element;

public class PerformanceSlaDialog extends SlaDialog implements ServerClassInterface {

    public static final String SERVICE_ID = "in-performance-sla";

    public PerformanceSlaDialog(){
        deleteDefPDQ            = new String[] { "IS-delete-sla" };
        deleteRuleByDefIdPDQ    = "IS-delete-sla-rule-by-def-id";
        deleteRuleByRuleIdPDQ   = "IS-delete-sla-rule-by-rule-id";
        getDefListPDQ           = "IS-sla-definitions-list";
        getRulesListPDQ         = "IS-sla-rules-list";
        insertDefPDQ            = new String[] { "IS-sla-set-def" };
        insertRulePDQ           = "IS-sla-set-rule";
        updateDefPDQ            = new String[] { "IS-sla-def-update" };
        updateRulePDQ           = "IS-sla-rule-update";
        predefinedFileName      = "in_sla_predefined_queries.xml";
        loggerName              = "com.sydalia.dialogs";
    }

    /**
     * The tagging runs before the super call, so the extra rule parameter is already in the
     * element the base class saves.
     */
    @Override
    public Document setDefinition(Element queries) throws PssInternalException{

        // Mark each rule as regular expression or not before saving.
        handleRulesRegExp(queries);

        return super.setDefinition(queries);
    }

}

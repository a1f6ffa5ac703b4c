/*
 * Base for the SLA dialogs. Subclasses only fill the inherited query-name fields. This class
 * builds the SLA screen constants with three tabs, validates each rule value against its
 * definition through DbSlaDefinitions, and deletes saved definitions. Translated ids are removed
 * per proxy for a definition and its rules, or for a single rule. They are stored under the simple
 * class name of DbSlaDefinition or DbSlaRule, so definition and rule ids never collide.
 */
package com.sydalia.infra.dialogs.sla;

import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaDefinitions;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.infra.dialogs.NewFormatDialog;
import com.sydalia.infra.dialogs.utils.DialogsErr;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class SlaDialog extends NewFormatDialog {

    /**
     * Static, so every SLA dialog instance shares one logger, set by whichever instance last ran
     * getGuiConstants.
     */
    private static Logger logger;

    /**
     * Package-private, so only classes in this package can construct or extend it directly.
     */
    SlaDialog(){
    }

    /**
     * Get the GUI SLA Constants for each SLA screen.
     * @param userId
     * @return XML Constants for each SLA screen
     * @throws PssInternalException
     */
    @Override
    protected Document getGuiConstants(String userId) throws PssInternalException{

        // The logger is reloaded on every call and is only used inside this method.
        logger = LogService.loadLogger(loggerName, null, "IN", "FP", null, null, false, null);

        // Build the Constants Document
        Element screen = new Element("SCREEN");
        screen.setAttribute("name", "SLA");

        // Add SLA tabs
        screen.addContent(getTab("AVAILABILITY", "./products/i3fp/dialogs/etc/sla/availability/"));
        // Tabs are added in the order availability, service time, response time.
        screen.addContent(getTab("SERVICE_TIME", "./products/i3fp/dialogs/etc/sla/service/"));
        screen.addContent(getTab("RESPONSE_TIME", "./products/i3fp/dialogs/etc/sla/response/"));

        logger.fine(" GUI SLA constants : ", new Object[] { screen });

        // Add SCREEN elm as child to response elm
        responseElm.addContent(selectRelevantConstants(screen, userId));

        // Create new doc
        Document doc = new Document(responseElm.addContent(new DialogsErr().getNoError()));

        return doc;
    }

    @Override
    protected void validateDefinition(Element definition) throws PssInternalException{
        // Nothing to do.
    }

    @Override
    protected void validateDefinitionRule(Element definition, Element rules) throws PssInternalException{

        String definitionProxy      = getDefinitionProxyAlias(definition);
        String definitionId         = getDefinitionId(definition);
        String definitionTech       = getDefinitionParameter(definition, "technology");
        String definitionSlaType    = getDefinitionParameter(definition, "sla_type");
        String definitionActivityType = getDefinitionParameter(definition, "activity_type");
        String definitionEntity     = getDefinitionParameter(definition,"entity");  

        // Stays -1 when no proxy matches the alias, and that -1 is still passed on to rule
        // validation.
        int proxyId = -1;

        // A missing or empty node alias fails with error number 11145 before any database lookup.
        if(definitionProxy == null || "".equals(definitionProxy)){
            InfraException e = new InfraException(null,"Node is required");
            e.setErrorNumber(11145);
            throw e;
        }

        DbProxy proxy = DbProxy.loadByAlias(definitionProxy, false);
        if(proxy != null){
            proxyId = proxy.getId();
        }

        List<SetupParameters> definitionRulesParameters = getDefinitionRulesParameters(rules);
        // With no rules, nothing is validated and the method returns normally.
        if(definitionRulesParameters.size() > 0){

            // Run on rules
            String ruleValue;
            for(SetupParameters ruleParameters : definitionRulesParameters){

                // Only value1 of each rule is checked, combined with the definition's id, proxy,
                // entity, technology, SLA type and activity type.
                ruleValue = ruleParameters.getParameterValue("value1", true);

                try{
                    // definitionId must be a decimal integer string; otherwise Integer.valueOf
                    // throws NumberFormatException, which passes through uncaught.
                    DbSlaDefinitions.validateRule(Integer.valueOf(definitionId), proxyId, definitionEntity,definitionTech, definitionSlaType, definitionActivityType, ruleValue);
                }
                catch(PssInternalException e){
                    // The first invalid rule stops the loop, and its message is rethrown wrapped
                    // in an InfraException.
                    throw new InfraException(e, e.getMessage());
                }
            }
        }

    }

    @Override
    protected void deleteOldDefinition(String oldDefinitionId) throws PssInternalException{
        // The old id arrives as text and is parsed to int before loading.
        DbSlaDefinition sla = new DbSlaDefinition(Integer.valueOf(oldDefinitionId).intValue(), true);
        sla.deleteDefinition();
    }

    // ---- Overrides of NewFormat Dialog class: START ----
    @Override
    protected DbDefinition getSavedDefinition(int defId) throws PssInternalException{
        return DbSlaDefinition.loadById(defId, true);
    }

    @Override
    protected String getSavedDefinitionTechnology(int defId) throws PssInternalException{
        // Loads the definition afresh on every call, only to read its technology code.
        return DbSlaDefinition.loadById(defId, true).getTechnologyCode();
    }

    @Override
    protected String getInformerMode() throws PssInternalException{
        return "SLA_UPDATE";
    }
    // ---- Overrides of NewFormat Dialog class: END ----

    @Override
    public void deleteTranslations(int defId) throws PssInternalException{

        // Load SLA
        DbSlaDefinition dbSlaDefinition = DbSlaDefinition.loadById(defId, true);

        // Run on all proxies
        DbProxyTranslatedId dbProxyTranslatedId;
        // Every proxy is visited, not only the definition's own, because a translation may exist
        // under any of them.
        for(DbProxy dbProxy : DbProxies.loadAll(false)){

            // Delete SLA translations
            dbProxyTranslatedId = DbProxyTranslatedId.load(dbProxy, defId, DbSlaDefinition.class.getSimpleName(), false);
            if(dbProxyTranslatedId != null){
                dbProxyTranslatedId.delete();
            }

            // Run on all SLA rules
            for(DbDefinitionRule dbDefinitionRule : dbSlaDefinition.getRules(true)){

                // Delete SLA rule translations
                dbProxyTranslatedId = DbProxyTranslatedId.load(dbProxy, dbDefinitionRule.getId(), DbSlaRule.class.getSimpleName(), false);
                if(dbProxyTranslatedId != null){
                    dbProxyTranslatedId.delete();
                }
            }
        }
    }

    @Override
    protected void deleteRuleTranslation(int ruleId) throws PssInternalException{

        // Run on all proxies
        DbProxyTranslatedId dbProxyTranslatedId;
        // Same per-proxy sweep as deleteTranslations, but for a single rule id only.
        for(DbProxy dbProxy : DbProxies.loadAll(false)){

            // Delete SLA rule translations
            dbProxyTranslatedId = DbProxyTranslatedId.load(dbProxy, ruleId, DbSlaRule.class.getSimpleName(), false);
            if(dbProxyTranslatedId != null){
                dbProxyTranslatedId.delete();
            }
        }

    }
}

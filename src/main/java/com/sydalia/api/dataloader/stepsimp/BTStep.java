/*
 * Binds each new URL record to the first BT rule that matches its URL or title, by inserting the
 * rule ID, trans ID and URL ID into the BT URL repository. init creates and reloads both
 * repositories and makes one btRecord that is reused for every insert. doStep checks the new-URL
 * flag, bindBTtoPage scans the rules in repository order, isRuleMatch tests one rule, and
 * addNewBTURLBind fills and inserts btRecord. Every record is added to the output list, whether or
 * not it was bound.
 */
package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.datarepository.DataRepository;
import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.dataloader.utilities.DataLoaderRTException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.util.collection.Like;

import java.util.Collection;
import java.util.Iterator;

/**
 * New URLs that match a BT rule are bound to that rule in the BT URL repository.<BR/>
 */
public class BTStep extends AbstractStep {

    protected DataRepository  drBTRuleRepository = null;
    protected DataRepository  drBTURLRepository = null;
    /**
     * Reused for every insert; addNewBTURLBind overwrites its three fields before each insert.
     */
    protected Record btRecord = null;
    protected boolean bIsNewURL = false;

    /**
     * Names of fields read from the incoming record.
     */
    public String fieldURL = null;
    public String fieldTitle = null;
    public String fieldIsNewURL = null;
    public String fieldURLID = null;

    /**
     * Column names in the BT rules repository.
     */
    public String dbFieldRuleType = null;
    public String dbFieldWorkOnType = null;
    public String dbFieldRegExp = null;

    public String dbFieldRuleID = null;
    public String dbFieldTransID = null;

    /**
     * Column names in the BT URL repository.
     */
    public String dbFieldBTURLRuleID = null;
    public String dbFieldBTURLTransID = null;
    public String dbFieldBTURLURLID = null;


    public void init(Conf conf) {
        super.init(conf);
        drBTRuleRepository = (DataRepository)InstanceFactory.newInstance(conf.getConf("bt-rules-repository"));
        drBTURLRepository  = (DataRepository)InstanceFactory.newInstance(conf.getConf("bt-url-repository"));

        // A reload failure becomes a runtime exception, so init fails instead of leaving a step
        // with unloaded rules.
        try {
            drBTRuleRepository.reload();
            drBTURLRepository.reload();
        } catch (DataRepositoryException drex) {
            throw new DataLoaderRTException(drex);
        }

        btRecord = drBTURLRepository.newRecord();
    }

    public StepStatus doStep(Record record, Collection<Record> recordList) throws StepException {
        // Only a flag value of exactly 1 counts as new; for example, 0 or 2 skip binding.
        bIsNewURL = (record.getLongValue(fieldIsNewURL) == 1);
        if (bIsNewURL) {
            bindBTtoPage(record);
        }
        recordList.add(record);
        return StepStatus.OK;
    }

    protected void bindBTtoPage(Record record) throws StepException {
        Iterator<ReadOnlyRecord> iterator = null;
        try {
            // The rule list is fetched from the repository on every call.
            iterator = drBTRuleRepository.getAllDataRecords().iterator();
        } catch (DataRepositoryException ex) {
            throw new StepException(ex);
        }
        String  url   = record.getStringValue(fieldURL);
        String  title = record.getStringValue(fieldTitle);

        ReadOnlyRecord roRecord=null;
        // The loop stops at the first matching rule, so each record gets at most one binding.
        while (iterator.hasNext()) {
            roRecord =  iterator.next();
            if (isRuleMatch(roRecord, url,title)) {
                addNewBTURLBind(roRecord, record);
                break;
            }
        }
    }


    protected boolean isRuleMatch(ReadOnlyRecord roRecord, String url, String title) {
        // Both type codes are read as long and cast to int.
        int ruleType     = (int) roRecord.getLongValue(dbFieldRuleType);
        int workOnKey = (int) roRecord.getLongValue(dbFieldWorkOnType);
        String regExp  =  roRecord.getStringValue(dbFieldRegExp);

         //rule type 1: exact match; work on 1: URL, 2: title
        if ((ruleType == 1) &&
            (((workOnKey == 1) && url.equalsIgnoreCase(regExp)) ||
             ((workOnKey == 2) && title.equals(regExp)))) {
            return true;
        }

        // The Like matcher is built for every rule, but it is used only when the rule type is 2.
        Like like = new Like(regExp,'\n',true);
         //rule type 2: like pattern match
        if ((ruleType == 2) &&
            (((workOnKey == 1) && like.compare(url)) ||
             ((workOnKey == 2) && like.compare(title)))) {
            return true;
        }
        // Any other combination of rule type and work-on code never matches.
        return false;
    }

    protected void addNewBTURLBind(ReadOnlyRecord roRecord, Record recored) throws StepException {
        btRecord.setLongValue(dbFieldBTURLRuleID,roRecord.getLongValue(dbFieldRuleID));
        btRecord.setLongValue(dbFieldBTURLTransID,roRecord.getLongValue(dbFieldTransID));
        btRecord.setLongValue(dbFieldBTURLURLID,recored.getLongValue(fieldURLID));
        try {
            // The inserted row count is not checked; a repository error is rethrown as
            // StepException.
            drBTURLRepository.insert(btRecord);
        } catch (DataRepositoryException ex) {
            throw new StepException(ex);
        }
    }
}

/*
 * Pipeline step that hands every input record to a BranchManager for summarising, passes the
 * record on, and takes part in a two-phase commit. doWakeup asks the manager whether it is ready
 * to export and, if so, starts the commit through the superclass. doPrepare, doCommit and
 * doRollback then act on the branches first and on the transaction manager second. doReload
 * replaces the manager with one restored by the transaction manager and rebuilds it from the
 * current manager and the default record.
 */
package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.TransLoadException;
import com.sydalia.api.dataloader.infra.transaction.TransSaveException;
import com.sydalia.api.dataloader.outputmanager.BranchManager;
import com.sydalia.api.dataloader.outputmanager.PersistentObject;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.dataloader.steps.TransactiveStep;
import com.sydalia.api.dataloader.topic.MaintenanceTopicInterface;
import com.sydalia.api.dataloader.topic.ReloadTopicInterface;
import com.sydalia.api.dataloader.topic.TimestampTopicInterface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.util.time.I3Time;

import java.util.Collection;

/**
 * The OutputStep is for collecting summary records to one or multiple file(s).
 * 
 * The BranchManager is for managing n(n>=1) branch(es).
 * Also for two phrase commit and other transaction things.
 * 
 * The branch is for collecting one or several summary records and
 * outputting summary records to one file.
 */
public class OutputStep extends TransactiveStep implements
        ReloadTopicInterface, TimestampTopicInterface, MaintenanceTopicInterface {

    protected BranchManager branchManager;
    protected Record defaultRecord;
    /**
     * Counts records seen by doStep since this step was created; only doLoopDebug reads it.
     */
    protected long recordCounter = 0;

    public void init(Conf conf) {
        super.init(conf);
        // Both objects are built from nested configuration sections; the default record later
        // reaches reloaded branches through createPersistentObject.
        branchManager = (BranchManager) InstanceFactory.newInstance(conf.getConf("branch-manager"));
        defaultRecord = (Record) InstanceFactory.newInstance(conf.getConf("default-record"));
    }

    @Override
    public StepStatus doStep(Record inputRec, Collection<Record> recordList) throws StepException {
        branchManager.addRecord(inputRec);
        recordCounter++;
        // The record also goes on to the output list, so later steps still receive it.
        recordList.add(inputRec);
        return StepStatus.OK;
    }

    public void doPrepare() throws TopicException {
        long curTime = I3Time.getTime();
        branchManager.doPrepare(new Long(curTime));

        // Branches prepare first, and then the manager is handed to the transaction manager for
        // saving; a save failure surfaces as a TopicException.
        prepareToSave();

    }

    protected void prepareToSave() throws TopicException {
        //save with two phrase commit.
        try {
            // This step is passed as the owner and the branch manager as the object to save;
            // doReload expects a BranchManager back from tranManager.load.
            tranManager.prepare(this, branchManager);
        } catch (TransSaveException tsex) {
            throw new TopicException(tsex);
        }
    }

    public void doCommit() throws TopicException {
        // Same order as doPrepare: the branches commit, then the transaction manager commits the
        // saved state.
        branchManager.doCommit();

        commitSave();

    }

    protected void commitSave() throws TopicException {
        try {
            tranManager.commit(this);
        } catch (TransSaveException tsex) {
            throw new TopicException(tsex);
        }

    }

    public void doRollback() throws TopicException {
        // Branches roll back before the transaction manager, following the same order as the other
        // two phases.
        branchManager.doRollback();

        tranManager.rollback(this);

    }

    public void doReload() throws TopicException {

        // Built before loading so that it holds the manager and default record configured in this
        // running step, which the restored manager takes its settings from.
        PersistentObject spo = createPersistentObject();
        BranchManager sbm = null;
        Object obj = null;
        try {
            obj = tranManager.load(this);

            if (obj == null) {
                // Nothing was saved, so the current manager stays in use.
                return;
            } else {
                sbm = (BranchManager) obj;
            }

        } catch (TransLoadException tle) {
            throw new TopicException(tle);
        }

        // rebuild the reloaded manager from the current one, then take it over
        sbm.setPersistent(spo);
        branchManager = sbm;
    }

    //subclass could override this method to define their own PersistentObject
    protected PersistentObject createPersistentObject() {
        PersistentObject spo = new PersistentObject();
        spo.setRecord(getDefaultRecord());
        spo.setBranchManager(branchManager);
        return spo;
    }

    public boolean doWakeup(Object obj) throws TopicException {
        long currTime = getTime(obj);

        // Readiness only sends the message that starts a two-phase commit; the output is produced
        // during the prepare and commit phases.
        if (branchManager.isReadyForExport(currTime)) {
            super.sendTwoPhaseCommitMesssage();
            return true;
        } else {
            Logger.trace(Logger.FINEST, "Summary records amount: " + branchManager.getRecordCount());
        }

        // Returns true whether or not an export was started.
        return true;
    }

    /**
     * The wake-up object may carry the time as a Long; anything else falls back to the current
     * time.
     */
    protected long getTime(Object obj) {
        if (obj instanceof Long) {
            return ((Long) obj).longValue();
        } else {
            return I3Time.getTime();
        }
    }

    protected Record getDefaultRecord() {
        return defaultRecord;
    }

    @Override
    public void doLoopDebug(Object obj) throws TopicException {
        Logger.trace(Logger.FINE, "Total OutputStep records: " + recordCounter);
        super.doLoopDebug(obj);
    }

    public void doMaintenance(Object obj) throws TopicException {
        branchManager.doMaintenance(obj);
    }
}

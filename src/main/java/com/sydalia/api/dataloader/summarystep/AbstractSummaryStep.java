package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Collection;

/**
 * A step that maintains Information about records that were : <br>
 * <br>
 * 1. Removed  <br>
 * 2. Updated  <br>
 * 3. Inserted <br>
 * at the application.<br><br>
 */
public abstract class AbstractSummaryStep extends OutputStep {

    protected RecordProcessor recordProcessor;
   

    /**
     * The configuration must contain a "record-processor" entry. super.init runs first because it
     * builds the branch manager and default record that doStep relies on.
     */
    @Override
    public void init(Conf conf) {
        //passing the conf to the abstractStep 
        super.init(conf);

        //creating the needed classes 
        recordProcessor = (RecordProcessor) InstanceFactory.newInstance(conf.getConf("record-processor"));

    }

    @Override
    public String getDebugData() {
        // When both the parent data and the branch count exist they are joined with " ~\t".
        // Otherwise whichever one exists is returned, and null if neither does.
        String strTmp = super.getDebugData();
        String strBranchData = null;
        if (branchManager != null) {
            strBranchData = "Branch manager records count in DefaultSummaryStep is " + branchManager.getRecordCount();
        }

        if (strTmp != null && strBranchData != null) {
            return strTmp + " ~\t" + strBranchData;
        } else if (strBranchData != null) {
            return strBranchData;
        } else {
            return strTmp;
        }
    }

    /**
     * The original record goes to the branch manager paired with a processed copy. Unlike
     * OutputStep, nothing is added to recordList here; handleReturnedRecords decides what is
     * passed on.
     */
    @Override
    public StepStatus doStep(Record inputRec, Collection<Record> recordList) throws StepException {

        //We have to leave the input record as IT is and need to create new Record 
        //to handle them and put them into the hash
        try {

            // Each record is built from a clone, so defaultRecord stays an unchanged template for
            // every input.
            Record newRecord = (Record) defaultRecord.clone();
            //We take the record that we have and transform it to the full record that we want
            recordProcessor.process(inputRec, newRecord);

            //Now we add this record to branch manager in order that it will hold hash reg
            branchManager.addRecord(inputRec, newRecord);
            recordCounter++;

            handleReturnedRecords(inputRec, recordList);
            return StepStatus.OK;
        } catch (Throwable ex) {
            //any failure is rethrown unchanged, checked or not
            throw sneakyThrow(ex);
        }
    }

    public abstract void handleReturnedRecords(Record inputRec, Collection<Record> recordList);

    /**
     * The cast is erased at runtime, so the throwable leaves as it is, checked or not. The
     * RuntimeException return type only lets callers write "throw".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

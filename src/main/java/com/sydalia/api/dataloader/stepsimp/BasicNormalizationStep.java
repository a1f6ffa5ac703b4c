package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.StepException;

public class BasicNormalizationStep extends AbstractNormalizationStep {


    /** the field to get value from for later compare the normalization repository */
    public String fieldNormalized = null;

    /**
     * Empty means the lookup value is null or its string form equals the configured empty-value.
     */
    protected boolean isEmptyValue() {

        Object value = getNormalField();
        if (value == null) {
            return true; //actually - this code should not be in if we always fill all fields
        }

        if (!value.toString().equals(emptyValue)) {
            return false;
        }

        return true;
    }

    /**
     * Reads back the value that fillRecord copied into the normal record, so it is only meaningful
     * after fillRecord.
     */
    protected  Object getNormalField(){
        return getNormalRecord().getFieldValue(dbFindByField);
    }

    /**
     * Copies fieldNormalized from the input into the find-by field of the shared lookup record.
     */
    protected  Record fillRecord(Record targetRecord, Record sourceRecord) throws StepException {
       //create record for the search and insert purposes
       targetRecord.setStringValue(dbFindByField, sourceRecord.getStringValue(fieldNormalized));
       return targetRecord;
    }
}

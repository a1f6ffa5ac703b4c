package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.datarepository.DataRepository;
import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.dataloader.utilities.DataLoaderRTException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Collection;

/**
 * Normalizes one field of each record: looks its value up in a normalization repository and writes
 * the found row's pointer into fieldPointer, or emptyPointerID when there is no usable value or no
 * row.
 */
public abstract class AbstractNormalizationStep extends AbstractStep {

    ///////////// Configuration Members ////////////////////////

    /** The normalization data repository */
    protected DataRepository normalRepository = null;

    /** The resulted field name to update with the found normalization pointer */
    public String fieldPointer = null;

    /** the db field that contains the pointer */
    public String dbPointerField = null;

    /** The db field to find by in normalization table */
    public String dbFindByField = null;

    /** Empty value in field / record to be ignored */
    protected String emptyValue = null;

    /** When auto insert is set and the record is not found, a new normalization record is inserted */
    protected boolean bAutoInsert;

    /** The pointer value at the normalization case, if the record is missing or field is empty */
    protected Object emptyPointerID;

    /**
     * The local record used by this object for the find and insert operations on the normalization repository
     */
    protected Record normalRecord = null;

    public void init(Conf conf) {
        super.init(conf);

        // The repository is loaded once here; a load failure is rethrown unchecked, so init fails
        // instead of starting with no data.
        normalRepository =  (DataRepository)InstanceFactory.newInstance(conf.getConf("normalization-repository"));

        try {
            normalRepository.reload();
        } catch (DataRepositoryException drex) {
            throw new DataLoaderRTException(drex);
        }

        bAutoInsert = conf.getBoolean("auto-insert");

        emptyValue = conf.getString("empty-value", "");

        // Defaults to 0 when not configured. It is stored as a Long because SetPointerVal parses
        // its toString() as a long.
        emptyPointerID = new Long(conf.getLong("empty-pointer-id", 0L));

        // This single record is reused by every doStep call, so values from the previous record
        // stay in it unless they are overwritten.
        normalRecord = normalRepository.newRecord();
    }

    public void subscribe(TopicMgr topicManager){
        super.subscribe(topicManager);
        normalRepository.subscribe(topicManager);
    }

    public String getDebugData() {
        String strTmp = super.getDebugData();

        String strRepositoryData = null;
        if (normalRepository != null) {
            strRepositoryData = "DataRepository for " + normalRepository + " record count is " + normalRepository.size();
        }

        if ((strTmp != null) && (strRepositoryData != null)) {
            return strTmp + " ~\t" + strRepositoryData;
        }

        if (strRepositoryData != null) return strRepositoryData;
        return strTmp;
    }


    /**
     * This is the main algorithm, responsible on finding out the data to normalize - this is the function
     * needed to be overrided be all sub classes and return the object to normalize by
     * @return The normalize content
     */
    protected abstract Object getNormalField();

    /**
     * This is the second algorithm that needs to be implemented by all derivers - this defines whether
     * or not the normalization section is empty. For example , this is the time to include test for null value
     * or test for #unknown# if in the data source we expects such pattern or define that a null value is empty
     * @return True if the normalization section is empty, otherwise false
     */
    protected abstract boolean isEmptyValue();


    /**
     * Fill the record for DB find
     * @param targetRecord The target Record to find by
     * @param sourceRecord The input source record
     * @return The input target records - filled
     */
    protected abstract Record fillRecord(Record targetRecord, Record sourceRecord) throws StepException;

    /**
     * @param record The record that designed to be part of repository
     */
    protected void  updateNormalRecord(ReadOnlyRecord record){
    }

    /**
     * The input record is always added to recordList with OK, whether or not a pointer was found.
     */
    public StepStatus doStep(Record record, Collection<Record> recordList) throws StepException {
        //Cleanup the old data - needed since the record may include old pointer
        SetdbPointerVal(normalRecord,emptyPointerID);
        // Must run before getNormalField, because subclasses may read the lookup value back from
        // normalRecord.
        normalRecord = fillRecord(normalRecord, record);
        Object pointer = emptyPointerID;
        ReadOnlyRecord foundRecord = null;
        if (isOK(record)){
            Object normalField = getNormalField();
            normalRecord.setFieldValue(dbFindByField, normalField);

            if ((normalField != null) && (!isEmptyValue())){

                foundRecord = findRecord();

                //check for the auto insert option
                if (bAutoInsert){

                    // createNew returns null when the insert affected no rows; a second find then
                    // looks for a matching row anyway.
                    if (foundRecord == null) {
                        foundRecord = createNew();

                        //try again
                        if (foundRecord == null)  foundRecord = findRecord();

                    } else  updateNormalRecord(foundRecord); //normalization record was found so call update methods
                }

            }
            // Not found, even after an insert attempt, means the record gets emptyPointerID.
            pointer = (foundRecord == null) ?  emptyPointerID : GetdbPointerVal(foundRecord);
            Logger.trace(Logger.FINE, "AbstractNormalizationStep - normalField: " + normalField + "  pointer: " + pointer );
        }
        SetPointerVal(record, pointer);
        recordList.add(record);
        return  StepStatus.OK;
    }

    protected Object GetdbPointerVal(ReadOnlyRecord record){
        return new Long(record.getLongValue(dbPointerField));
    }

    protected void SetPointerVal(Record record , Object val){
        // val must print as a whole number in long range, otherwise Long.parseLong throws
        // NumberFormatException.
        record.setLongValue(fieldPointer, Long.parseLong(val.toString()));
    }

    protected void SetdbPointerVal(Record record , Object val){
        record.setFieldValue(dbPointerField, val);
    }

    /**
     * The find function for specific repository
     * @return The record if found , otherwise null
     * @throws StepException
     */
    protected ReadOnlyRecord findRecord() throws StepException {
        ReadOnlyRecord recordRes = null;
        try {
            recordRes = normalRepository.findByConstraint(normalRecord);
        } catch (DataRepositoryException drex) {
            throw new StepException(drex);
        }

        return recordRes;
    }

    /**
     *  Function that insert
     * @return The inserted record, or null if no row was inserted
     * @throws StepException
     */
    protected Record createNew() throws StepException {
        int affectRows = 0;
        try {
            affectRows = normalRepository.insert(normalRecord);
            // Zero affected rows is reported as null so doStep falls back to another find.
            if (affectRows == 0) return null;
        } catch (DataRepositoryException drex) {
            throw new StepException(drex);
        }
        // This is the shared normalRecord itself. Its pointer field holds whatever was there after
        // the insert, which doStep reset to emptyPointerID beforehand.
        return normalRecord;
    }

    /**
     * The default implementation , derived classes needs
     * to override
     * @param baseRecord The base record to by tested
     * @return True if begin to normalize, otherwise false
     */
    protected boolean isOK(Record baseRecord) {
        // By default every record is normalized.
        return true;
    }

    /**
     * Return the normal record - this is used for the isEmptyValue method.
     * @return The normal record
     */
    protected Record getNormalRecord() {
        return normalRecord;
    }
}

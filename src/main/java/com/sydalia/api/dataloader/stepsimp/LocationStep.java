/*
 * Maps a host address, read as a long, to the ID of the first location definition whose
 * start-to-end range contains it, and writes that ID into the record. init creates and reloads the
 * definitions repository once. doStep then scans it linearly on each call through
 * findDefIDByAddress and isAdressInRange. If no range matches, DEFAULT_ID (0) is written. The
 * record is always added to the output list after the update.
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
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Collection;
import java.util.Iterator;

public class LocationStep extends AbstractStep {

    protected DataRepository locationDefsRepository = null;

    public String fieldHostIP = null;
    public String fieldLocationDefID = null;

    public String dbFieldStartIP = null;
    public String dbFieldEndIP = null;
    public String dbFieldID = null;

    public static final int DEFAULT_ID = 0;  //location definition id used when no range matches


    public void init(Conf conf) {
        super.init(conf);
        locationDefsRepository = (DataRepository)InstanceFactory.newInstance(conf.getConf("location-defs-repository"));
        try {
            // If the reload fails, a runtime exception stops init.
            locationDefsRepository.reload();
        } catch (DataRepositoryException drex) {
            throw new DataLoaderRTException(drex);
        }
    }

    public StepStatus doStep(Record record, Collection<Record> recordList) throws StepException {
        // The address is compared numerically with the range bounds, so it must be stored as a
        // long value in the same encoding as the start and end columns.
        long adress = record.getLongValue(fieldHostIP);
        long defsID = findDefIDByAddress(adress);
        Logger.trace(Logger.FINER, "LocationStep::Location Defs ID found is" + defsID);
        record.setLongValue(fieldLocationDefID, defsID);
        recordList.add(record);
        return StepStatus.OK;
    }

    /**
     * The first range that contains the address wins, so overlap depends on iteration order. For
     * example, with ranges [10,20] with ID 5 and [15,30] with ID 7, address 17 gives 5 if the
     * first range comes first.
     */
    protected long findDefIDByAddress(long adress) throws StepException {
        Iterator<ReadOnlyRecord> iterator = null;
        try {
            iterator = locationDefsRepository.getAllDataRecords().iterator();
        } catch (DataRepositoryException ex) {
            throw new StepException(ex);
        }
        ReadOnlyRecord roRecord=null;
        while (iterator.hasNext()) {
            roRecord =  iterator.next();
            if (isAdressInRange(roRecord, adress)) {
                return roRecord.getLongValue(dbFieldID);
            }
        }
        //hit the default
        return DEFAULT_ID;
    }


    /**
     * Both bounds are inclusive: address 20 matches [10,20], but 21 does not.
     */
    protected boolean isAdressInRange(ReadOnlyRecord record, long adress) {
        if ((adress >= record.getLongValue(dbFieldStartIP)) &&
            (adress <= record.getLongValue(dbFieldEndIP))) {
            return true;
        }
        return false;
    }
}

/*
 * Test consumer worker. For each package, handle builds an StsDataManager and registers the
 * PW_TEST_IN_STS_S table with its two columns. It adds 500 activity records and one set of 500
 * dictionary records, all carrying the package's instance id, then sends everything in one
 * sendData call. doInjectLogic and getRecord are public static, so they can be called with other
 * tables and counts.
 */
package com.sydalia.infra.thin.core.server.tasks;

import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsDataManager;
import com.sydalia.shared.util.thin.InterfaceConsumerWorker;
import com.sydalia.shared.util.thin.InterfaceThinPackage;
import com.sydalia.shared.util.time.I3Time;

import java.util.Random;

public class ConsumeWorkTester implements InterfaceConsumerWorker {
	public static final String TABLE = "PW_TEST_IN_STS_S";
	/**
	 * Column order matches the two values built by getRecord: timestamp first, instance id second.
	 */
	public static final String COLUMNS[] = new String[]{"TEST_TIMESTAMP", "TEST_PWII_INSTANCE_ID"};
	public ConsumeWorkTester() {
		ThinServerLogger.getLogger().fine(" new consumer instance created");		
	}
	@Override
	public void handle(InterfaceThinPackage data) throws PssInternalException {
		StsDataManager sts = new StsDataManager();
		sts.addDictionaryTable(TABLE, COLUMNS);
		doInjectLogic(sts, 500, 1, TABLE, data.getInstanceId(), data.getSliceTime());		
		sts.sendData();
	}
	
	/**
	 * Adds recordsAmount activity records under the given slice time, then dictionary records. For
	 * example, recordsAmount 500 and dictionaryAmount 2 gives 500 activity records and 1000
	 * dictionary records.
	 */
	public static void doInjectLogic(StsDataManager sts, int recordsAmount, int dictionaryAmount, String table, int instanceId, long sliceTime) throws PssInternalException {
		for (int r=0; r<recordsAmount; r++) {
			sts.addActivityRecord(table, instanceId, sliceTime, getRecord(instanceId));
		}
		injectDictionaryRecords(sts, recordsAmount, dictionaryAmount, table, instanceId);

	}

	
	/**
	 * Each dictionary round draws one fresh random hash that is shared by all recordsAmount
	 * records of that round. Rounds get different hashes except by chance.
	 */
	private static void injectDictionaryRecords(StsDataManager sts, int recordsAmount, int dictionaryAmount, String table, int instanceId) throws PssInternalException {
		for (int d=0; d<dictionaryAmount; d++) {
			long hash = new Random().nextLong();
			for (int r=0; r<recordsAmount; r++) {
				sts.addDictionaryRecord(table, I3Time.getTime(), getRecord(instanceId), hash);
			}
		}
	}

	
	/**
	 * The time is read separately on each call, so records built in one loop can carry different
	 * timestamps.
	 */
	public static String [] getRecord(int instanceId) {
		String array[] = new String[]{ DbField.toTime(I3Time.getTime()), String.valueOf(instanceId)};
		return array;
	}
	
}

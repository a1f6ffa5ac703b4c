/*
 * Copies one configured source table into one destination table. run builds source and destination
 * handlers from the configured handler types and wraps them in a DbAccessMgr. In background mode
 * it may first ask Controller for permission. runWorker then checks that dependency tables were
 * already synchronized, runs the algorithm named by the sync type inside a transaction, commits
 * only if data changed, and adds the destination table name to a list shared with other TableSync
 * instances. In background mode, count-based integrity checks follow and can rebuild the
 * destination with runFull; any failure is logged, the transaction is cancelled and run returns
 * false.
 */
package com.sydalia.shared.util.sync.core;

import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.DataProvider.DataInterface;
import com.sydalia.shared.util.sync.DataProvider.DbAccessMgr;
import com.sydalia.shared.util.sync.DataProvider.DstDbAccessInterface;
import com.sydalia.shared.util.sync.DataProvider.DstJDBCDbAccess;
import com.sydalia.shared.util.sync.DataProvider.DstMsgDbAccess;
import com.sydalia.shared.util.sync.DataProvider.DstMsgNoDbAccess;
import com.sydalia.shared.util.sync.DataProvider.DstMsgNoDbAccessNotifyOnly;
import com.sydalia.shared.util.sync.DataProvider.SrcDbAccessInterface;
import com.sydalia.shared.util.sync.DataProvider.SrcJDBCDbAccess;
import com.sydalia.shared.util.sync.SyncLogger;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/**
 * m_dataWasChanged is only ever cleared and never reset, so an instance is suited to a single run.
 */
public class TableSync {
	// values of the deleted field
    static final String TRUE = "t";
    /**
     * runDiff compares these with equalsIgnoreCase, so "F" or "T" also match; a new row whose
     * value is neither is not inserted, and an existing row whose value is not TRUE is updated.
     */
    static final String FALSE = "f";

    /**
     * Both products are computed in int arithmetic before widening: 14 days is 1,209,600,000 ms,
     * which still fits in an int, and one hour is 3,600,000 ms.
     */
    static final long DELAY_FOR_DELETED = 14 * 24 * 60 * 60 * 1000;  // 14 days
	static final long HOUR_MILLIS = 1 * 60 * 60 * 1000;   // 1 hour
	
	// Logger
	private static Logger m_logger = SyncLogger.getLogger();
	/**
	 * Built fresh by chooseHandlers at the start of each run; the source and destination handlers
	 * are reached through it.
	 */
	DbAccessMgr dbAccessMgr;

	/**
	 * Supplies the source and destination nodes, the sync type and the list of tables this one
	 * depends on.
	 */
	TableConfig m_table = null;
	/**
	 * Set by the time-based algorithms and written to the destination as its new max update time
	 * once the rows are copied.
	 */
	Timestamp srcMaxUpdateTime = null;

	boolean useSyncManagerForDst = false;
	
	/**
	 * Names of the destination tables that were synchronized successfully so far.
	 * Tables that depend on other tables check this list before they are synchronized.
	 */
	List<String> m_dependencySynchronizedTables;

	/**
	 * Starts true, so the full algorithms always commit; the diff algorithms clear it when the
	 * source is not newer, which makes runWorker skip the commit.
	 */
	boolean m_dataWasChanged = true;

	/**
	 * The permission and product checks in runWorker happen only when this is true and the run is
	 * a background process.
	 */
	boolean m_firstSyncInFile;
	/**
	 * The dependency list is shared and grows as tables succeed; passing null disables both the
	 * dependency check and the recording of this table.
	 */
	public TableSync(TableConfig table, List<String> dependencySynchronizedTables,boolean firstSyncInFile) {
		this.m_table = table;
		this.m_dependencySynchronizedTables = dependencySynchronizedTables;
		this.m_firstSyncInFile = firstSyncInFile;
	}

	/**
	 * @return true succeed
	 */
	public boolean run(boolean isBackgroundProcess) throws PssInternalException {
		// setDependencies fills these parameters, and the same object is handed to Controller for
		// canRun and reTest.
		TaskParameters taskParameters = new TaskParameters();
		m_logger.fine(
				"Starting sync step for"+"\n"+
				m_table.getSrcNode().getHandlerName()+"\n"+
				m_table.getSrcNode().getTableName()+"\n"+
				m_table.getSrcNode().getConnectionPool()+"\n"+
				m_table.getDstNode().getHandlerName()+"\n"+
				m_table.getDstNode().getTableName()+"\n"+
				m_table.getDstNode().getConnectionPool()
				);
		
		// Runs outside the try, so an unknown or missing handler type propagates out of run
		// instead of being logged by handleError and turned into false.
		chooseHandlers();
		// The returned flag decides both whether runWorker asks for "Sync" permission and whether
		// a failed background run is retested.
		boolean hasDependencies = dbAccessMgr.setDependencies(taskParameters);//TODO: understand what if there are no deps
		try {		
			return runWorker(isBackgroundProcess, taskParameters, hasDependencies);
		} catch (Exception e) {
			handleError(e);
			if (isBackgroundProcess && hasDependencies)
			{
				// A failed background run with dependencies is handed back to Controller under the
				// same task parameters.
				Controller.getInstance().reTest("Sync", taskParameters);
			}
			return false;
		}
	}
		
	/**
	 * Returns false when the manager is invalid or Controller refuses; returns true without
	 * syncing when the "pw" product is absent. Any exception propagates to run, which handles
	 * cleanup.
	 */
	private boolean runWorker(boolean isBackgroundProcess, TaskParameters taskParameters, boolean hasDependencies) throws PssInternalException {
		if (!(dbAccessMgr.isValid()))
		{
			m_logger.fine("manager not valid - exit");
			return false;
		}
		if (isBackgroundProcess && m_firstSyncInFile)
		{
			// on sync in background first sync in file check if was requested to sync product  
			if (hasDependencies)
			{
				if (!(Controller.getInstance().canRun("Sync", taskParameters)))
				{	
					return false;
				}
			}
			// Only destinations in the "pw" pool need the installed product. Skipping returns
			// success, but the table is then not added to the synchronized list.
			if (m_table.getDstNode().getConnectionPool() != null && m_table.getDstNode().getConnectionPool().equals("pw"))
			{
				if (!(RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb()))
				{
					return true;
				}
				if (!(Controller.getInstance().canRun("SyncToPw", taskParameters)))
				{	
					return false;
				}
			}
		}
		
		// Runs before openTransaction, so a missing dependency throws before any destination work
		// starts.
		dependencyCheck(); // exception when failed

		dbAccessMgr.openTransaction();
		
		runSyncAlgorithm();
		
		if (m_dataWasChanged)
		{
			dbAccessMgr.commitTransaction();
		}
		
		// Cleanup runs whether or not a commit happened.
		dbAccessMgr.cleanup();

		if (m_dependencySynchronizedTables != null)
		{
			// The name is recorded before the integrity checks, so a later integrity failure still
			// leaves it listed even though run returns false.
			m_dependencySynchronizedTables.add(m_table.getDstNode().getTableName());
		}
		
		if (isBackgroundProcess)
		{
			// Opens a second transaction of its own after the sync transaction has been cleaned
			// up.
			integrityChecks(); // exception when failed
		}
		
		m_logger.fine("Ending sync step");
		
		return true;
	}
	
	/**
	 * Logs message code "1001100" with the source and destination node details, then rolls back. A
	 * failed cancel is swallowed separately so cleanup is still attempted, and cleanup errors are
	 * swallowed too.
	 */
	private void handleError(Exception e) throws PssInternalException {
		String errmsg = "error in table sync";
		String alias = m_table.getDstNode().getAlias();
		if (alias == null)
			alias = "none";
		Object[] parms = new Object[] {
				m_table.getSrcNode().getHandlerName(),
				m_table.getSrcNode().getTableName(),
				m_table.getSrcNode().getConnectionPool(),
				m_table.getDstNode().getHandlerName(),
				m_table.getDstNode().getTableName(),
				m_table.getDstNode().getConnectionPool(),
				alias,
				errmsg
				};
		
		m_logger.config("1001100", errmsg, parms, e);
		
		try {
			if (dbAccessMgr != null)
			{
				try {
					dbAccessMgr.cancelTransaction();
				} catch (Exception e2) {}
				
				dbAccessMgr.cleanup();
			}
		} catch (Exception ignore) {}
	}

    /**
     * Each configured dependency must already appear in the shared list; the first one missing
     * throws. A null shared list skips the check entirely.
     */
    private void dependencyCheck() throws PssInternalException {
    	List<String> dependencies = m_table.getTableDependencies();
    	if (dependencies != null && dependencies.size() > 0) {
    		for (String table : dependencies)
    		{
    			if (m_dependencySynchronizedTables == null || m_dependencySynchronizedTables.contains(table))
    			{
    				continue;
    			}
    			throw new PssInternalException("Dependency check failed. table "+m_table.getDstNode().getTableName()+" depends on a successful synchronization of table "+table);
    		}
    	}
   }
   
	/**
	 * A new manager replaces any previous one on each call.
	 */
	private void chooseHandlers() throws PssInternalException {
		String srcHandlerType = m_table.getSrcNode().getHandlerType();
		SrcDbAccessInterface srcHandler = getSrcHandler(srcHandlerType);
		
		String dstHandlerType = m_table.getDstNode().getHandlerType();
		DstDbAccessInterface dstHandler = getDstHandler(dstHandlerType);
		
		dbAccessMgr = new DbAccessMgr(srcHandler, dstHandler);
	}
	/**
	 * Source handler types match case-sensitively, and "jdbc" is the only accepted value.
	 */
	private SrcDbAccessInterface getSrcHandler(String name) throws PssInternalException {
		if (name == null)
			throw new PssInternalException("handler type must be specified");
		if (name.equals("jdbc")) 
			return new SrcJDBCDbAccess(m_table);
		throw new PssInternalException("wrong handler type chosen(" + name + ")");
	}
	/**
	 * Four destination types are recognised by exact match; null or anything else throws.
	 */
	private DstDbAccessInterface getDstHandler(String name) throws PssInternalException {
		if (name == null)
			throw new PssInternalException("handler type must be specified");
		if (name.equals("jdbc"))
			return new DstJDBCDbAccess(m_table);
		if (name.equals("msg"))
			return new DstMsgDbAccess(m_table);
		if (name.equals("msg-no-db"))
			return new DstMsgNoDbAccess(m_table);		
		if (name.equals("msg-no-db-notify-only"))
			return new DstMsgNoDbAccessNotifyOnly(m_table);		
		throw new PssInternalException("wrong handler type chosen(" + name + ")");
	}
   
	/**
	 * For "diff", counts are compared once with the flag false; for "diff_keep_deleted", with true
	 * and then false. Other sync types just open and commit. A rebuild done by checkIntegrity is
	 * committed here.
	 */
	private void integrityChecks() throws PssInternalException {
		dbAccessMgr.openTransaction();
		if ("diff".equals(m_table.getSyncType()))
		{ 
			checkIntegrity(false);
		} 
		else if ("diff_keep_deleted".equals(m_table.getSyncType()))
		{ 
			checkIntegrity(true);
			checkIntegrity(false);
		}
		dbAccessMgr.commitTransaction();
		dbAccessMgr.cleanup();
	}

	/**
	 * Runs sync algorithm between 2 tables. 
	 */
	private void runSyncAlgorithm() throws PssInternalException {
		// Sync type strings must match exactly; an unknown type throws, and run rolls back through
		// handleError.
		if ("full".equals(m_table.getSyncType()))
	   		runFull();
	   	else if ("full_update_without_time".equals(m_table.getSyncType()))
	   		runFullUpdate(false);
	   	else if ("full_update".equals(m_table.getSyncType()))
	   		runFullUpdate(true);
	   	else if ("diff".equals(m_table.getSyncType()))
	   		runDiff();
	   	else if ("diff_keep_deleted".equals(m_table.getSyncType()))
	   		runDiffKeepDeleted();
	   	else if ("diff_update".equals(m_table.getSyncType())) 
		   	runDiffUpdate();
	   	else {
	   		throw new PssInternalException("unknown sync algorithm ("+m_table.getSyncType()+")"); 
	   	}
	}
	
	/**
	 * Effectively drops and recreates destination table.
	 */
	private void runFull() throws PssInternalException {
		// Deletes every destination row and reinserts all source rows, with no time comparison and
		// no update of the destination max time.
		m_logger.fine("entering runFull");
		dbAccessMgr.getDst().deleteAll();
		SrcDbAccessInterface src = dbAccessMgr.getSrc();
		Iterator iter;
		if (src instanceof SrcJDBCDbAccess) {
			SrcJDBCDbAccess jdbcSrc = (SrcJDBCDbAccess)src;
			// runSyncAlgorithm only calls runFull for "full", so this branch matters when
			// checkIntegrity rebuilds a "diff" table, which then receives no deleted rows.
			if (m_table.getSyncType().equals("diff"))
			{
				iter  = jdbcSrc.getAllRows(false); // don't get deleted 
			}
			else
			{
				iter  = jdbcSrc.getAllRows(true);  // do get deleted
			}
		}
		else
		{
			iter  = src.getAllRows();
		}
		while (iter.hasNext()) {
			m_logger.fine("runFull insert");
			dbAccessMgr.getDst().insert((DataInterface)iter.next());
		}
		m_logger.fine("exiting runFull");
	}

	/** 
	 * Makes sure that destination has a copy of all the rows in the source.
	 * Checks for source's last update time and destination's last update time.
	 * If destination is up to date, then nothing is done, else source is copied to 
	 * destination. 
	 */
	private void runFullUpdate(boolean checkTimes) throws PssInternalException {
		// With checkTimes false the table is always recopied. Otherwise the copy is skipped only
		// when both max times are equal to the millisecond, so a destination that is newer also
		// triggers a recopy.
		m_logger.fine("entering runFullUpdate");
		
		srcMaxUpdateTime = dbAccessMgr.getSrcMaxUpdateTime();
		m_logger.fine("srcMaxUpdateTime = " + srcMaxUpdateTime.toString());
		
		if (checkTimes)
		{
			Timestamp dstMaxUpdateTime = dbAccessMgr.getDstMaxUpdateTime();
			if (dstMaxUpdateTime.getTime() == srcMaxUpdateTime.getTime()) {
				m_logger.fine("up to date");
				return;
			}
		}
		dbAccessMgr.getDst().deleteAll();
		
		Iterator iter = dbAccessMgr.getSrc().getAllRows();
		while (iter.hasNext()) {
			m_logger.fine("Inserting record");
			dbAccessMgr.getDst().insert((DataInterface)iter.next());
		}
		m_logger.fine("Setting destination new update time");
		// Storing the source max makes the next call with checkTimes see equal times and skip the
		// copy.
		dbAccessMgr.getDst().setDstMaxUpdateTime(srcMaxUpdateTime);
		
	}

   /** Converts an db.Date to db.Timestamp.
    * @param o should either be Timestamp or Date. otherwise throws RuntimeException 
    * @returns o Itself if it's of type Timestamp
    * @throws RuntimeException 
    */
   private Timestamp makeTimestamp(Object o) {
      // A java.sql.Date keeps its millisecond value; null passes through the final cast unchanged.
      if (o instanceof Timestamp) {
         return (Timestamp) o;
      }
      if (o instanceof Date) {
         Date d = (Date) o;
         return new Timestamp(d.getTime());
      }
      return (Timestamp) o;
   }
	
	/**
	 * Copies to the destination pool all the updated rows in the source pool. 
	 * Updated rows - rows which their update time is bigger than the destination
	 * pool's max update time. 
	 */
	private void runDiff() throws PssInternalException {
		// A row counts as new when its create time is after the destination max. New rows are
		// inserted only if not deleted; older rows are deleted or updated according to the deleted
		// field.
		m_logger.fine("entering runDiff");
		
		srcMaxUpdateTime = dbAccessMgr.getSrcMaxUpdateTime();
		Timestamp maxUpdateTime = dbAccessMgr.getDstMaxUpdateTime();
		m_logger.fine("srcMaxUpdateTime = " + srcMaxUpdateTime.toString() + "~" 
				+ "maxUpdateTime (destination) = " + maxUpdateTime.toString());
		
		// Equal times count as up to date, and clearing the flag means runWorker commits nothing.
		if (srcMaxUpdateTime.getTime() <= maxUpdateTime.getTime()) {
			m_logger.fine("no update required");
			m_dataWasChanged = false;
			return;
		}
		
		Iterator iter = dbAccessMgr.getSrc().getUpdatedRows(maxUpdateTime);
		
		while (iter.hasNext()) {
			m_logger.fine("Handling update rows");
			DataInterface di = (DataInterface)iter.next();
			Timestamp createdTime = makeTimestamp(di.getFieldValue(m_table.getSrcNode().getCreateTimeField()));
			// Example with destination max 12:00: a row created 12:30 is new and inserted if its
			// flag is "f"; a row created 11:00 and updated 12:30 is deleted if flagged "t" and
			// updated otherwise.
			if(createdTime.getTime() > maxUpdateTime.getTime())
			{
				String deleted =(String)di.getFieldValue(m_table.getSrcNode().getDeletedField());
				if(deleted.equalsIgnoreCase(FALSE)){ // ignore deleted records
						m_logger.fine("Inserting record");
					dbAccessMgr.getDst().insert(di);
				}
			}
			else{				
				String deleted =(String)di.getFieldValue(m_table.getSrcNode().getDeletedField());
				if(deleted.equalsIgnoreCase(TRUE)){
					m_logger.fine("Deleting record");
					dbAccessMgr.getDst().delete(di);//handle delete
				}else{
					m_logger.fine("Updating record");
					dbAccessMgr.getDst().update(di);//handle update
				}
			}

		}
		m_logger.fine("Setting destination new update time "+srcMaxUpdateTime.toString());
		// Written only after every row is handled, so rows updated in the source after the
		// destination max will be read again next time.
		dbAccessMgr.getDst().setDstMaxUpdateTime(srcMaxUpdateTime);
		
		m_logger.fine("exiting runDiff");
	}

	/**
	 * Copies to the destination pool all rows which were updated since last record in destinations (records can be modified after being copied)
	 * Updated rows - rows which their update time is bigger than the destination
	 * pool's max update time. 
	 */
	private void runDiffKeepDeleted() throws PssInternalException {
		m_logger.fine("Entering runDiffKeepDeleted");
		srcMaxUpdateTime = dbAccessMgr.getSrcMaxUpdateTime();
		Timestamp dstMaxUpdateTime = dbAccessMgr.getDstMaxUpdateTime();
		m_logger.fine("srcMaxUpdateTime (" + srcMaxUpdateTime.toString() + ") "+ "dstMaxUpdateTime (" + dstMaxUpdateTime.toString() + ")");

		if (srcMaxUpdateTime.getTime() > dstMaxUpdateTime.getTime())
		{
			// The deleted field is not read here, so deleted rows are inserted or updated like any
			// other and the flag travels as data.
			Iterator iter = dbAccessMgr.getSrc().getUpdatedRows(dstMaxUpdateTime);//get source updated rows
			while (iter.hasNext()) {
				DataInterface di = (DataInterface)iter.next();//handle each insert/update
				rowHandleDiffKeepDeleted(di, dstMaxUpdateTime);
			}
		    m_logger.fine("Setting destination new update time ");
		    dbAccessMgr.getDst().setDstMaxUpdateTime(srcMaxUpdateTime);		
		}
		else
		{
			m_dataWasChanged = false;
		}
		m_logger.fine("Exiting runDiffKeepDeleted ");
	}
	
	/**
	 * The flag is passed unchanged to countAll on both sides. A mismatch logs code "1001102" and
	 * rebuilds the destination with runFull.
	 */
	private void checkIntegrity(boolean deleted) throws PssInternalException {
		int ssrcCount = dbAccessMgr.getSrc().countAll(deleted);
		int sdstCount = dbAccessMgr.getDst().countAll(deleted);
		
		m_logger.fine("src count:dst count("+ ssrcCount + ":" + sdstCount + ")");

		// Either side returning -1 means it cannot count, so no comparison is made.
		if (ssrcCount == -1 || sdstCount == -1) {
			// no count implementation
			return;
		}		
		if (!(ssrcCount == sdstCount)) {
			String alias = m_table.getDstNode().getAlias();
			if (alias == null)
				alias = "none";
			Object[] parms = new Object[] {
					m_table.getSrcNode().getHandlerName(),
					m_table.getSrcNode().getTableName(),
					m_table.getSrcNode().getConnectionPool(),
					m_table.getDstNode().getHandlerName(),
					m_table.getDstNode().getTableName(),
					m_table.getDstNode().getConnectionPool(),
					alias,
					new Integer(ssrcCount),
					new Integer(sdstCount)
					};
			
			m_logger.config("1001102", "error in sync", parms);
			runFull();
		}
	}
	
	/**
	 * Synchronizes differential record from source to destination
	 * @param di - source record to change destination identical record
	 * @param dstMaxUpdateTime
	 */
	private void rowHandleDiffKeepDeleted(DataInterface di, Timestamp dstMaxUpdateTime) throws PssInternalException {
		Timestamp createdTime = makeTimestamp(di.getFieldValue(m_table.getSrcNode().getCreateTimeField()));
		// The comparison is strict, so a row created exactly at the destination max is updated
		// rather than inserted.
		if(createdTime.getTime() > dstMaxUpdateTime.getTime())
		{
			m_logger.fine("Inserting record");
			dbAccessMgr.getDst().insert(di);//insert to destination
		}
		else
		{
			m_logger.fine("Updating record");
			dbAccessMgr.getDst().update(di);//update destination
		}
	}
	
	/**
	 * Every source row updated after the destination max is inserted; nothing is updated or
	 * deleted.
	 */
	private void runDiffUpdate() throws PssInternalException {
		m_logger.fine("Entering runDiffUpdate");
		
		srcMaxUpdateTime = dbAccessMgr.getSrcMaxUpdateTime();
		Timestamp maxUpdateTime = dbAccessMgr.getDstMaxUpdateTime();
		m_logger.fine("srcMaxUpdateTime = " + srcMaxUpdateTime.toString() + "~" 
				+ "maxUpdateTime (destination) = " + maxUpdateTime.toString());
		
		// As in runDiff, equal times leave the flag cleared and nothing is written.
		if (srcMaxUpdateTime.getTime() > maxUpdateTime.getTime()) {
			Iterator iter = dbAccessMgr.getSrc().getUpdatedRows(maxUpdateTime);
			while (iter.hasNext()) {
				m_logger.fine("Inserting record");
				dbAccessMgr.getDst().insert((DataInterface)iter.next());
			}
			m_logger.fine("Setting destination new update time "+srcMaxUpdateTime.toString());
			dbAccessMgr.getDst().setDstMaxUpdateTime(srcMaxUpdateTime);
		} else {
			m_dataWasChanged = false;
		}
		m_logger.fine("Exising runDiffUpdate");
	}
}

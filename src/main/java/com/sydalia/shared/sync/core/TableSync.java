/*
 * Copies one configured source table into one destination table, one sync step per instance. run
 * builds source and destination access handlers from the configured handler types and wraps them
 * in a DbAccessMgr. runWorker may first ask the Controller for permission, then checks that the
 * tables this one depends on were synced earlier in the shared list. It then runs the algorithm
 * named by the sync type inside a transaction and appends the destination table name to that list.
 * Diff sync types then compare row counts and reload the whole table when the counts differ. On an
 * error, run logs it, cancels the transaction and returns false.
 */
package com.sydalia.shared.sync.core;

import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.sync.Config.TableConfig;
import com.sydalia.shared.sync.DataProvider.DataInterface;
import com.sydalia.shared.sync.DataProvider.DbAccessMgr;
import com.sydalia.shared.sync.DataProvider.DstDbAccessInterface;
import com.sydalia.shared.sync.DataProvider.DstJDBCBatchDbAccess;
import com.sydalia.shared.sync.DataProvider.DstJDBCDbAccess;
import com.sydalia.shared.sync.DataProvider.DstMsgDbAccess;
import com.sydalia.shared.sync.DataProvider.DstMsgNoDbAccess;
import com.sydalia.shared.sync.DataProvider.DstMsgNoDbAccessNotifyOnly;
import com.sydalia.shared.sync.DataProvider.SrcDbAccessInterface;
import com.sydalia.shared.sync.DataProvider.SrcJDBCDbAccess;
import com.sydalia.shared.sync.DataProvider.SrcMsgDbAccess;
import com.sydalia.shared.sync.SyncLogger;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

public class TableSync
{
    /**
     * Compared case-insensitively against the source's deleted-flag field in runDiff: "f" means a
     * live row, "t" a deleted one.
     */
    final static String TRUE = "t";
    final static String FALSE = "f";
    /**
     * Fourteen days in milliseconds: 1000*60*60*24*14 = 1,209,600,000; the leading 1000L keeps the
     * arithmetic in long.
     */
    final static long DELAY_FOR_DELETED = 1000L*60*60*24*14;
    /**
     * One hour in milliseconds: 1000*60*60 = 3,600,000.
     */
    final static long HOUR_MILLIS = 1000L * 60 * 60;

	private static Logger m_logger = SyncLogger.getLogger();
    
    /**
     * Replaced by chooseHandlers at the start of every run and null before the first one, which is
     * why handleError tests it for null.
     */
    DbAccessMgr dbAccessMgr;
    
    TableConfig m_table = null;
    
    /**
     * Read from the source at the start of each time-based algorithm and written to the
     * destination as its new update-time watermark once the rows are applied.
     */
    Timestamp srcMaxUpdateTime = null;
    
    boolean useSyncManagerForDst = false;
    
    /**
     * Shared across the steps of one iteration: it holds the destination table names already
     * synced. When it is null, both the dependency check and the append after a sync are skipped.
     */
    List<String> m_dependencySynchronizedTables;
    
    /**
     * Starts true; the diff algorithms clear it when the source watermark is not newer than the
     * destination's, so runWorker skips the commit.
     */
    boolean m_dataWasChanged = true;
    /**
     * Controller and product checks in runWorker run only when this is true and the run is a
     * background process.
     */
    boolean m_firstSyncInFile;
    
    public TableSync(
    		TableConfig table,
    		List<String> dependencySynchronizedTables,
    		boolean firstSyncInFile)
    {
        m_table = table;
        m_dependencySynchronizedTables = dependencySynchronizedTables;
        m_firstSyncInFile = firstSyncInFile;
    }
    
    /**
     * Returns runWorker's result, or false when runWorker throws. TaskParameters is filled by
     * setDependencies and reused for the Controller calls, so a failed background run with
     * dependencies asks for a "Sync" retest with the same parameters.
     */
    public boolean run(boolean isBackgroundProcess)
    throws PssInternalException
    {       
        TaskParameters taskParameters = new TaskParameters();
		m_logger.fine
        (
			"Starting sync step for\n" +
            m_table.getSrcNode().getHandlerName() + "\n"+
			m_table.getSrcNode().getTableName() + "\n"+
			m_table.getSrcNode().getConnectionPool() + "\n"+
			m_table.getDstNode().getHandlerName() + "\n"+
			m_table.getDstNode().getTableName() + "\n"+
			m_table.getDstNode().getConnectionPool()
		);

        // Called outside the try, so a missing or unknown handler type throws straight to the
        // caller instead of going through handleError.
        chooseHandlers();

		boolean hasDependencies = dbAccessMgr.setDependencies(taskParameters);

        try
        {
			return runWorker(isBackgroundProcess, taskParameters, hasDependencies);
		}
        catch(Exception e)
        {
            handleError(e);
            if ( isBackgroundProcess && hasDependencies )
            {
				Controller.getInstance().reTest("Sync", taskParameters);
			}
            return false;
        }
    }
    
    /**
     * Returns false when the manager is invalid or the Controller refuses the task. Returns true
     * when the sync completes, or when the "pw" destination has no product installed.
     */
    private boolean runWorker(boolean isBackgroundProcess, TaskParameters taskParameters, boolean hasDependencies)
    throws PssInternalException
    {
        if ( ! dbAccessMgr.isValid() )
        {
        	m_logger.fine("manager not valid - exit");
        	return false;
		}
        // Only the first background step in a file is gated; later steps in the same file go
        // straight to the dependency check.
        if ( isBackgroundProcess && m_firstSyncInFile )
        {
        	if ( hasDependencies && ! Controller.getInstance().canRun("Sync", taskParameters) )
        	{
				return false;
			}
        	// The pool name must equal "pw" exactly. Returning true below skips the sync and the
        	// append to the shared list, so tables that depend on this one fail their dependency
        	// check in this iteration.
        	if (
				m_table.getDstNode().getConnectionPool() != null &&
				m_table.getDstNode().getConnectionPool().equals("pw")
			)
        	{
        		if ( ! RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb() )
        		{
		    		// no pw product installed anywhere
					// nothing to do, no need to verify
					return true;
				}
        		if ( ! Controller.getInstance().canRun("SyncToPw", taskParameters) )
        		{
					return false;
				}
			}
		}

        // Runs before any transaction is opened; its exception reaches run's catch, which logs it
        // and cancels.
        dependencyCheck();

        // When the algorithm reports no change, no commit is issued and cleanup follows directly.
        dbAccessMgr.openTransaction();
        runSyncAlgorithm();
        if ( m_dataWasChanged )
        {
        	dbAccessMgr.commitTransaction();
		}

        dbAccessMgr.cleanup();

        // The name is appended after the commit but before the integrity checks. A failure in
        // those checks still leaves the name in the list, even though run returns false.
        if ( m_dependencySynchronizedTables != null )
		{
			m_dependencySynchronizedTables.add(m_table.getDstNode().getTableName());
		}

        integrityChecks();
        
        m_logger.fine("Ending sync step");
        
		return true;
	}
    
    /**
     * Logs message id 1001100 with six source and destination parameters, the alias and the
     * message. A failed cancel is swallowed on its own so that cleanup is still attempted; a
     * cleanup failure is then swallowed by the outer catch.
     */
    private void handleError(Exception e)
    throws PssInternalException
    {
        String errmsg = "error in table sync";
        // A null alias is logged as "none".
        String alias = m_table.getDstNode().getAlias();
        if ( alias == null )
        {
        	alias = "none";
        }
        Object[] parms =
		{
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
        try
        {
            if (dbAccessMgr != null)
            {
                try
                {
                    dbAccessMgr.cancelTransaction();
				}
                catch (Exception e2) { }
                dbAccessMgr.cleanup();
            }
        }
        catch (Exception e2) { }
    }
    
    /*
     * Determine if all table dependencies have been synchronized
     * this iteration.  If dependencySynchronizedTables is null
     * then the configuration must have changed, and we will assume
     * that everything is ok and try the sync anyway
     */
    private void dependencyCheck() throws PssInternalException {
        // Example: dependencies ["A","B"] with the shared list ["A"] throws, naming B. An empty or
        // null dependency list passes.
        List<String> dependencies = m_table.getTableDependencies();
        
        if (dependencies != null && dependencies.size() > 0) {
                Iterator<String> elements = dependencies.iterator();
            
                while (elements.hasNext()) {
                    String table = elements.next();
                    if ( m_dependencySynchronizedTables != null &&
                         !m_dependencySynchronizedTables.contains(table)) {
                        throw new PssInternalException("Dependency check failed. table " + m_table.getDstNode().getTableName() + 
                                           " depends on a successful synchronization of table" + table);
                    }
                }
        }
        
    }
    
    
    /* get handler classes for source table and destination table from 
     * configuration and instantiate handler objects
     *
     */
    private void chooseHandlers ()
    throws PssInternalException
    {
        // Builds a new manager on every run, discarding the one from the previous run.
        String srcHandlerType = m_table.getSrcNode().getHandlerType();
        SrcDbAccessInterface srcHandler = getSrcHandler(srcHandlerType);
        
        String dstHandlerType = m_table.getDstNode().getHandlerType();
        DstDbAccessInterface dstHandler = getDstHandler(dstHandlerType);
        
        dbAccessMgr = new DbAccessMgr(srcHandler,dstHandler);
    }
    
    /**
     * Exact, case-sensitive match: only "jdbc" and "msg" are accepted; null or any other value
     * throws.
     */
    private SrcDbAccessInterface getSrcHandler(String name)
    throws PssInternalException
    {
        if ( name == null )
		{
			throw new PssInternalException("handler type must be specified");
		}

		if ( name.equals("jdbc") )
		{
			return new SrcJDBCDbAccess(m_table);
		}
		else if ( name.equals("msg") )
		{
			return new SrcMsgDbAccess(m_table);
		}
		else
		{
			throw new PssInternalException("wrong handler type chosen(" + name + ")");
		}
    }
    
    /**
     * Accepts exactly five names: "jdbc", "batch", "msg", "msg-no-db" and "msg-no-db-notify-only".
     * Null or any other value throws.
     */
    private DstDbAccessInterface getDstHandler(String name)
    throws PssInternalException
    {
        if (name == null)
		{
			throw new PssInternalException("handler type must be specified");
		}
		if ( name.equals("jdbc") )
		{
			return new DstJDBCDbAccess(m_table);
		}
		else if ( name.equals("batch") )
		{
			return new DstJDBCBatchDbAccess(m_table);
		}
		else if ( name.equals("msg") )
		{
			return new DstMsgDbAccess(m_table);
		}
		else if ( name.equals("msg-no-db") )
		{
			return new DstMsgNoDbAccess(m_table);
		}
		else if ( name.equals("msg-no-db-notify-only") )
		{
			return new DstMsgNoDbAccessNotifyOnly(m_table);
		}
		throw new PssInternalException("wrong handler type chosen(" + name + ")");
    }
    
    /**
     * Opens and commits a transaction for every sync type, but counts rows only for the two diff
     * types. For diff_keep_deleted, rows marked deleted are counted first, then the count is
     * repeated without them.
     */
    private void integrityChecks()
    throws PssInternalException
    {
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
     * Matches the sync type exactly. An unknown or null type throws, and run's catch handles it.
     */
    private void runSyncAlgorithm()
    throws PssInternalException
    {
        if ("full".equals(m_table.getSyncType()))
        {
            runFull();
        }
        else if ("full_update_without_time".equals(m_table.getSyncType()))
        {
            runFullUpdate(false);
        }
        else if ("full_update".equals(m_table.getSyncType()))
        {
            runFullUpdate(true);
        }
        else if ("diff".equals(m_table.getSyncType()))
        {
            runDiff();
        }
        else if ("diff_keep_deleted".equals(m_table.getSyncType()))
        {
            runDiffKeepDeleted();
        }
        else if ("diff_update".equals(m_table.getSyncType()))
        {
            runDiffUpdate();
        }
        else
        {
            throw new PssInternalException("unknown sync algorithm (" + m_table.getSyncType() + ")");
        }
    }

    /**
     * Deletes every destination row, then inserts every source row. The destination watermark is
     * not touched here. This method is also the repair path from checkIntegrity, which is the only
     * way it runs under sync type "diff".
     */
    private void runFull ()
    throws PssInternalException
    {
        m_logger.fine("entering runFull");
        
        dbAccessMgr.getDst().deleteAll();

        SrcDbAccessInterface src = dbAccessMgr.getSrc();
        Iterator<?> iter;

        if (src instanceof SrcJDBCDbAccess)
        {
            SrcJDBCDbAccess jdbcSrc = (SrcJDBCDbAccess) src;

            // A JDBC source gets false only when the sync type is "diff"; every other type passes
            // true.
            if(m_table.getSyncType().equals("diff"))
            {
                iter = jdbcSrc.getAllRows(false);
            }
            else
            {
                iter = jdbcSrc.getAllRows(true);
            }
        }
        else
        {
            iter = src.getAllRows();
        }
        
        while (iter.hasNext())
        {
            m_logger.fine("runFull insert");
            dbAccessMgr.getDst().insert((DataInterface) iter.next());
        }
        m_logger.fine("exiting runFull");
    }
    
    /**
     * Rebuilds the destination from scratch and then stores the source watermark. With checkTimes,
     * the rebuild is skipped only when the two timestamps are exactly equal; a destination that is
     * ahead of the source is still rebuilt. m_dataWasChanged stays true, so runWorker still
     * commits.
     */
    private void runFullUpdate (boolean checkTimes)
    throws PssInternalException
    {
        m_logger.fine("entering runFullUpdate");
        srcMaxUpdateTime = dbAccessMgr.getSrcMaxUpdateTime();
        m_logger.fine("srcMaxUpdateTime = " + srcMaxUpdateTime.toString());
        
        if ( checkTimes )
        {
	        // Determine if we are up to date.
	        Timestamp dstMaxUpdateTime = dbAccessMgr.getDstMaxUpdateTime();
	        // Example: src 10:00:00.000 and dst 10:00:00.000 return early; src 10:00 with dst
	        // 10:05 falls through to the full reload.
	        if (dstMaxUpdateTime.getTime() == srcMaxUpdateTime.getTime())
	        {
	            m_logger.fine("up to date");
	            return;
	        }
		}
        dbAccessMgr.getDst().deleteAll();
        
        Iterator<?> iter = dbAccessMgr.getSrc().getAllRows();
        
        while (iter.hasNext())
        {
            m_logger.fine("Inserting record");
            dbAccessMgr.getDst().insert((DataInterface)iter.next());
        }
        m_logger.fine("Setting destination new update time");
        
        dbAccessMgr.getDst().setDstMaxUpdateTime(srcMaxUpdateTime);
    }
        
    /*
     * Timestamps don't always come back from the database
     * as timestamps.  They can come back as dates
     * as well.  We must be able to handle either one
     */
    private Timestamp makeTimestamp(Object o)
    {
        if (o instanceof java.sql.Timestamp)
        {
            return (Timestamp) o;
        }
        if (o instanceof java.sql.Date)
        {
            Date d = (Date) o;
            return new Timestamp(d.getTime());
        }
        return (Timestamp) o;
    }
    
    /**
     * Uses the destination's watermark to fetch the source rows changed since then, and applies
     * each one as an insert, update or delete. Afterwards the destination watermark is advanced to
     * the source's.
     */
    private void runDiff ()
    throws PssInternalException
    {
        m_logger.fine("entering runDiff");
        
        srcMaxUpdateTime = dbAccessMgr.getSrcMaxUpdateTime();
        Timestamp maxUpdateTime = dbAccessMgr.getDstMaxUpdateTime();
        
        m_logger.fine("srcMaxUpdateTime = " + srcMaxUpdateTime.toString() + "~" +
            "maxUpdateTime (destination) = " + maxUpdateTime.toString());
        
        // Equal watermarks, or a destination that is ahead, mean nothing to fetch; clearing the
        // flag makes runWorker skip the commit.
        if (srcMaxUpdateTime.getTime() <= maxUpdateTime.getTime())
        {
            m_logger.fine("no update required");
            m_dataWasChanged = false;

            return;
        }
        
        Iterator<?> iter = dbAccessMgr.getSrc().getUpdatedRows(maxUpdateTime);
        
        while (iter.hasNext())
        {
            m_logger.fine("Handling update rows");
            
            DataInterface di = (DataInterface)iter.next();
            Timestamp createdTime = makeTimestamp(di.getFieldValue(m_table.getSrcNode().getCreateTimeField()));
            
            // Example with a watermark of 10:00: a row created at 10:05 with deleted "f" is
            // inserted, and one created at 10:05 with "t" is skipped. A row created at 09:00 with
            // "t" is deleted, and any other older row is updated.
            if ( createdTime.getTime() > maxUpdateTime.getTime() )
            {
                // A null deleted-flag value throws here, which ends the step through run's error
                // path.
                String deleted = (String)di.getFieldValue(m_table.getSrcNode().getDeletedField());
                if (deleted.equalsIgnoreCase(FALSE))
                {
                    m_logger.fine("Inserting record");
                    dbAccessMgr.getDst().insert(di);
                }
            }
            else
            {
                String deleted = (String)di.getFieldValue(m_table.getSrcNode().getDeletedField());
                if (deleted.equalsIgnoreCase(TRUE))
                {
                    m_logger.fine("Deleting record");
                    dbAccessMgr.getDst().delete(di);
                }
                else
                {
                    m_logger.fine("Updating record");
                    dbAccessMgr.getDst().update(di);
                }
            }
        }

        m_logger.fine("Setting destination new update time " + srcMaxUpdateTime.toString());
        dbAccessMgr.getDst().setDstMaxUpdateTime(srcMaxUpdateTime);

        m_logger.fine("exiting runDiff");
    }

    /**
     * Like runDiff, except that rows are never deleted: rows flagged as deleted are still inserted
     * or updated, so the destination keeps them.
     */
    private void runDiffKeepDeleted ()
    throws PssInternalException
    {
        m_logger.fine("Entering runDiffKeepDeleted");
        
        srcMaxUpdateTime = dbAccessMgr.getSrcMaxUpdateTime();
        Timestamp dstMaxUpdateTime = dbAccessMgr.getDstMaxUpdateTime();
        m_logger.fine("srcMaxUpdateTime (" + srcMaxUpdateTime.toString() + ") " +
                      "dstMaxUpdateTime (" + dstMaxUpdateTime.toString() + ")");
        
        // Strictly newer source watermark required; otherwise nothing is applied and the commit is
        // skipped.
        if (srcMaxUpdateTime.getTime() > dstMaxUpdateTime.getTime())
        {
            Iterator<?> iter = dbAccessMgr.getSrc().getUpdatedRows(dstMaxUpdateTime);
            
            while (iter.hasNext())
            {
                DataInterface di = (DataInterface)iter.next();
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
     * A count of -1 from either side means no count is available. When the counts differ, the
     * mismatch is logged as 1001102 and runFull reloads the table inside the integrity-check
     * transaction that integrityChecks commits. Example: src 120 and dst 118 trigger a full
     * reload.
     */
    private void checkIntegrity (boolean includeDeleted)
    throws PssInternalException
    {
        int srcCount = dbAccessMgr.getSrc().countAll(includeDeleted);
        int dstCount = dbAccessMgr.getDst().countAll(includeDeleted);

        m_logger.fine("src count:dst count(" + srcCount + ":" + dstCount + ")");

        if (srcCount == -1 || dstCount == -1)
        {
        	// a count is not available, so integrity checks are not possible
            return;
        }

        if (srcCount != dstCount) {
            // publish the error
            String alias = m_table.getDstNode().getAlias();
            if ( alias == null )
            {
            	alias = "none";
            }
            Object[] parms = {
				m_table.getSrcNode().getHandlerName(),
				m_table.getSrcNode().getTableName(),
				m_table.getSrcNode().getConnectionPool(),
				m_table.getDstNode().getHandlerName(),
				m_table.getDstNode().getTableName(),
				m_table.getDstNode().getConnectionPool(),
				alias,
				new Integer(srcCount),
				new Integer(dstCount)
			};
            m_logger.config("1001102", "error in sync", parms);
            
            // attempt to repair...
            runFull();
        }
    }

    
    
    private void rowHandleDiffKeepDeleted (DataInterface di, Timestamp dstMaxUpdateTime)
    throws PssInternalException
    {
        // The comparison is strict, so a row created exactly at the destination watermark counts
        // as existing and is updated, not inserted.
        Timestamp createdTime = makeTimestamp(di.getFieldValue(m_table.getSrcNode().getCreateTimeField()));
        
        if ( createdTime.getTime() > dstMaxUpdateTime.getTime() )
        {
            // insert if record is new
            m_logger.fine("Inserting record");
            dbAccessMgr.getDst().insert(di);
        }
        else
        {
            // update otherwise
            m_logger.fine("Updating record");
            dbAccessMgr.getDst().update(di);
        }
    }
    /**
     * Inserts every row the source reports as changed since the destination watermark, with no
     * update or delete path, and then advances the watermark.
     */
    private void runDiffUpdate ()
    throws PssInternalException
    {
        m_logger.fine("Entering runDiffUpdate");
        
        srcMaxUpdateTime = dbAccessMgr.getSrcMaxUpdateTime();
        Timestamp maxUpdateTime = dbAccessMgr.getDstMaxUpdateTime();
        
        m_logger.fine("srcMaxUpdateTime = " + srcMaxUpdateTime.toString() + "~" +
            "maxUpdateTime (destination) = " + maxUpdateTime.toString());

        if (srcMaxUpdateTime.getTime() > maxUpdateTime.getTime())
        {
            Iterator<?> iter = dbAccessMgr.getSrc().getUpdatedRows(maxUpdateTime);
            
            while (iter.hasNext())
            {
                m_logger.fine("Inserting record");
                dbAccessMgr.getDst().insert((DataInterface)iter.next());
            }
            
            m_logger.fine("Setting destination new update time " + srcMaxUpdateTime.toString());
            dbAccessMgr.getDst().setDstMaxUpdateTime(srcMaxUpdateTime);
        }
        else
        {
            // nothing updated, don't commit anything
            m_dataWasChanged = false;
        }

        m_logger.fine("Exising runDiffUpdate");
    }

}

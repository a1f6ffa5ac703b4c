package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.HashMap;

/// <summary>
/// Represents an entry of the Downtime Calendar
/// </summary>
public class DbDowntimeCalendar extends DatabaseObjectKeyInteger {
    /**
     * Each entry links an instance and a downtime rule by id and has a start and end time. Both
     * times are written with the non-nullable flag, unlike a rule's end time.
     */
    private static final String QUERIES_FILE = "in_db_downtime_calendar.xml";
    private static final String RULE_ID = "DOWNTIME_CALENDAR_RULE_ID";
    private static final String INSTANCE_ID = "DOWNTIME_CALENDAR_INSTANCE_ID";
    private static final String START_TIME = "DOWNTIME_CALENDAR_START_TIME";
    private static final String END_TIME = "DOWNTIME_CALENDAR_END_TIME";

	private DbInstance m_instance;
	private DbDowntimeRule m_rule;
	private long m_startTime;
	private long m_endTime;

	@Override
	protected String getQueriesFile() {
	    return QUERIES_FILE;
	}

    @Override
    protected void fillObjectProperties(Parameters queryParameters, boolean forUpdate) throws PssInternalException {
        // The instance and rule must be set before saving. Only their ids are stored.
        queryParameters.setParameter(INSTANCE_ID, m_instance.getId());
        queryParameters.setParameter(RULE_ID, m_rule.getId());
        queryParameters.setParameter(START_TIME, DbField.toTime(m_startTime, false));
        queryParameters.setParameter(END_TIME, DbField.toTime(m_endTime, false));
    }

    @Override
    protected boolean isUpdatable() {
        return true;
    }

    @Override
    protected boolean loadObject(HashMap<String, String> dbResultRow, UpdateVersion fromVersion)
            throws PssInternalException {
        // The instance id is read as a long and narrowed to int. Both references are built from
        // their ids with addMode false, and their rows are not read here.
        int instanceId = new DbField(dbResultRow.get(INSTANCE_ID)).getLong().intValue();
        m_instance = new DbInstance(instanceId, false);

        int ruleId = new DbField(dbResultRow.get(RULE_ID)).getInteger();
        m_rule = new DbDowntimeRule(ruleId, false);
        
        // Times are held as long values and converted through DbField when read and written.
        m_startTime = new DbField(dbResultRow.get(START_TIME)).getTime();
        m_endTime = new DbField(dbResultRow.get(END_TIME)).getTime();
        return true;
    }

    /// <summary>
	/// Default constructor
	/// </summary>
	public DbDowntimeCalendar() throws PssInternalException {
	}

	/// <summary>
	/// Constructor with key
	/// </summary>
	/// <param name="id">The key referencing the object in the DB</param>
	/// <param name="addOperation">Indicates whether the object is in creation or to be loaded from the DB</param>
	public DbDowntimeCalendar(int id, boolean addOperation) {
	    super(id, addOperation);
	}

	/// <summary>
	/// Set the instance this calendar entry belongs to
	/// </summary>
	/// <param name="instance"></param>
	public void setInstance(DbInstance instance) throws PssInternalException {
	    // Loads first so the stored row is read before the new value replaces it. Every setter
	    // here follows this order.
	    load();
	    m_instance = instance;
	}
	
	/// <summary>
	/// Get the instance this calendar entry belongs to
	/// </summary>
	/// <returns>The instance this calendar entry belongs to</returns>
	public DbInstance getInstance() throws PssInternalException {
	    load();
	    return m_instance;
	}
	
	/// <summary>
	/// Set the rule used by this calendar entry
	/// </summary>
	/// <param name="rule"></param>
	public void setRule(DbDowntimeRule rule) throws PssInternalException {
	    load();
	    m_rule = rule;
	}

	public DbDowntimeRule getRule() throws PssInternalException {
	    load();
	    return m_rule;
	}

	public void setStartTime(long startTime) throws PssInternalException {
	    load();
	    m_startTime = startTime;
	}

	public long getStartTime() throws PssInternalException {
	    load();
	    return m_startTime;
	}

	public void setEndTime(long endTime) throws PssInternalException {
	    load();
	    m_endTime = endTime;
	}

	public long getEndTime() throws PssInternalException {
	    load();
	    return m_endTime;
	}

	/// <summary>
	/// Delete all the calendar entries with this rule
	/// </summary>
	/// <param name="dbDowntimeRule">The rule the calendar entries need to have</param>
	public static void deleteByRule(DbDowntimeRule dbDowntimeRule) throws PssInternalException {
	    Parameters parameters = new Parameters();
	    // The parameter name is DbDowntimeRule.ID, so the DeleteByRule query in the queries file
	    // must use that name.
	    parameters.setParameter(DbDowntimeRule.ID, dbDowntimeRule.getId());
	    I3DbQuery.runAndCheck("DeleteByRule", QUERIES_FILE, parameters);
	}
	
	/**
	 * Delegates to the shared purge with this class's queries file.
	 */
	public static void cleanDeleted() throws PssInternalException {
	    DatabaseObject.cleanDeleted(QUERIES_FILE);
    }
    
}

package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;

import java.util.HashMap;

/// <summary>
/// Describes downtime rules for instances
/// </summary>
public class DbDowntimeRule extends DatabaseObjectKeyInteger {

    private static final String QUERIES_FILE = "in_db_downtime_rule.xml";
    /**
     * Public because DbDowntimeCalendar.deleteByRule and DbDowntimeRules use it as the id
     * parameter and column name.
     */
    public static final String ID = "ID";
    /**
     * The same constants name both the row columns read in loadObject and the parameters written
     * in fillObjectProperties. Renaming one means changing the queries file too.
     */
    private static final String COMMENT = "DOWNTIME_RULE_COMMENT";
    private static final String INSTANCE_ID = "DOWNTIME_RULE_INSTANCE_ID";
    private static final String START_TIME = "DOWNTIME_RULE_START_TIME";
    private static final String END_TIME = "DOWNTIME_RULE_END_TIME";
    private static final String REOCCURING_TYPE = "DOWNTIME_RULE_REOCCURING_TYPE";
    private static final String REOCCURING_START_HOUR = "DOWNTIME_RULE_REOCCURING_START_HOUR";
    private static final String REOCCURING_END_HOUR = "DOWNTIME_RULE_REOCCURING_END_HOUR";
    private static final String DAILY_SKIP = "DOWNTIME_RULE_DAILY_SKIP_DAYS";
    private static final String WEEKLY_DAYS_MASK = "DOWNTIME_RULE_WEEKLY_DAYS_MASK";
    private static final String WEEKLY_SKIP_WEEKS = "DOWNTIME_RULE_WEEKLY_SKIP_WEEKS";
    private static final String MONTHLY_MONTH_DAY = "DOWNTIME_RULE_MONTHLY_MONTH_DAY";
    private static final String MONTHLY_START_WEEKDAY = "DOWNTIME_RULE_MONTHLY_START_WEEKDAY";
    private static final String MONTHLY_WEEK_NUMBER = "DOWNTIME_RULE_MONTHLY_WEEK_NUMBER";
    private static final String MONTHLY_SKIP_MONTHS = "DOWNTIME_RULE_MONTHLY_SKIP_MONTHS";
	
    private DbInstance m_instance;
	private String m_comment;
	private long m_startTime;
	/**
	 * Boxed because a rule may have no end. Null means the rule never ends.
	 */
	private Long m_endTime;
	/**
	 * The recurrence settings below may be null, for example for a rule that does not reoccur.
	 * They are written through wrapNullable.
	 */
	private String m_reoccuringType;
	private String m_reoccuringStartHour;
	private String m_reoccuringEndHour;
	private Integer m_dailySkip;
	private String m_weeklyDaysMask;
	private Integer m_weeklySkipWeeks;
	private Integer m_monthlyMonthDay;
	private Integer m_monthlyStartWeekDay;
	private Integer m_monthlyWeekNumber;
	private Integer m_monthlySkipMonths;
	
	/// <summary>
	/// Default constructor
	/// </summary>
	public DbDowntimeRule() throws PssInternalException {
        super();
	}

	/// <summary>
	/// Constructor with key
	/// </summary>
	/// <param name="id">The key referencing the object in the DB</param>
	/// <param name="addOperation">Indicates whether the object is in creation or to be loaded from the DB</param>
	public DbDowntimeRule(int id, boolean addOperation) {
        // With addMode false the object stands for an existing row to be read. With true it is a
        // new row to be added.
        super(id, addOperation);
	}
	
    @Override
    protected String getQueriesFile() {
        return QUERIES_FILE;
    }

    @Override
    protected void fillObjectProperties(Parameters queryParameters, boolean forUpdate) throws PssInternalException {
        // The instance must be set before saving, since its id is read here.
        queryParameters.setParameter(INSTANCE_ID, m_instance.getId());
        queryParameters.setParameter(COMMENT, m_comment);
        // Only the end time passes true as the second argument, because it is the one time that
        // may be null.
        queryParameters.setParameter(START_TIME, DbField.toTime(m_startTime, false));
        queryParameters.setParameter(END_TIME, DbField.toTime(m_endTime, true));
        // Each recurrence field goes through wrapNullable so that an unset value is written as a
        // database null.
        queryParameters.setParameter(REOCCURING_TYPE, DbField.wrapNullable(m_reoccuringType));
        queryParameters.setParameter(REOCCURING_START_HOUR, DbField.wrapNullable(m_reoccuringStartHour));
        queryParameters.setParameter(REOCCURING_END_HOUR, DbField.wrapNullable(m_reoccuringEndHour));
        queryParameters.setParameter(DAILY_SKIP, DbField.wrapNullable(m_dailySkip));
        queryParameters.setParameter(WEEKLY_DAYS_MASK, DbField.wrapNullable(m_weeklyDaysMask));
        queryParameters.setParameter(WEEKLY_SKIP_WEEKS, DbField.wrapNullable(m_weeklySkipWeeks));
        queryParameters.setParameter(MONTHLY_MONTH_DAY, DbField.wrapNullable(m_monthlyMonthDay));
        queryParameters.setParameter(MONTHLY_START_WEEKDAY, DbField.wrapNullable(m_monthlyStartWeekDay));
        queryParameters.setParameter(MONTHLY_WEEK_NUMBER, DbField.wrapNullable(m_monthlyWeekNumber));
        queryParameters.setParameter(MONTHLY_SKIP_MONTHS, DbField.wrapNullable(m_monthlySkipMonths));
    }

    @Override
    protected boolean isUpdatable() {
        return true;
    }

    @Override
    protected boolean loadObject(HashMap<String, String> dbResultRow, UpdateVersion fromVersion)
            throws PssInternalException {
        // The instance id is read as a long and narrowed to int.
        int instanceId = new DbField(dbResultRow.get(INSTANCE_ID)).getLong().intValue();
        // A null comment column reads as an empty string, so a freshly loaded rule always has a
        // non-null comment.
        m_comment = "";
        String comment = dbResultRow.get(COMMENT);
        if (!isNull(comment)) {
            m_comment = comment;
        }
        // The instance is a reference built from its id with addMode false. Its row is not read
        // here.
        m_instance = new DbInstance(instanceId, false);
        m_startTime = new DbField(dbResultRow.get(START_TIME)).getTime();
        m_endTime = new DbField(dbResultRow.get(END_TIME)).getTime();
        m_reoccuringType = new DbField(dbResultRow.get(REOCCURING_TYPE)).getString();
        
        m_reoccuringStartHour = new DbField(dbResultRow.get(REOCCURING_START_HOUR)).getString();
        m_reoccuringEndHour = new DbField(dbResultRow.get(REOCCURING_END_HOUR)).getString();
        m_dailySkip = new DbField(dbResultRow.get(DAILY_SKIP)).getInteger();
        m_weeklyDaysMask = new DbField(dbResultRow.get(WEEKLY_DAYS_MASK)).getString();
        m_weeklySkipWeeks = new DbField(dbResultRow.get(WEEKLY_SKIP_WEEKS)).getInteger();
        m_monthlyMonthDay = new DbField(dbResultRow.get(MONTHLY_MONTH_DAY)).getInteger();
        m_monthlyStartWeekDay = new DbField(dbResultRow.get(MONTHLY_START_WEEKDAY)).getInteger();
        m_monthlyWeekNumber = new DbField(dbResultRow.get(MONTHLY_WEEK_NUMBER)).getInteger();
        m_monthlySkipMonths = new DbField(dbResultRow.get(MONTHLY_SKIP_MONTHS)).getInteger();
        return true;
    }

    /// <summary>
	/// Get/Set the downtime rule's description
	/// </summary>
	/// <returns>The downtime rule's description</returns>
	public void setComment(String comment) throws PssInternalException {
	    // Loads first so the stored row is read before the new value replaces it. Every getter and
	    // setter in this class follows this order.
	    load();
	    m_comment = comment;
	}
	
	public String getComment() throws PssInternalException {
	    load();
	    return m_comment;
	}

	/// <summary>
	/// Get/Set the downtime rule's instance
	/// </summary>
	/// <returns>The downtime rule's instance</returns>
	public void setInstance(DbInstance instance) throws PssInternalException {
	    load();
	    m_instance = instance;
	}
	
	public DbInstance getInstance() throws PssInternalException {
	    load();
        return m_instance;
    }

	/// <summary>
	/// Get/Set the downtime rule's first occurrence date and time
	/// </summary>
	/// <returns>The downtime rule's first occurrence date and time</returns>
	public void setStartTime(long startTime) throws PssInternalException {
	    load();
	    m_startTime = startTime;
	}
	
	public long getStartTime() throws PssInternalException {
	    load();
        return m_startTime;
    }

	/// <summary>
	/// Get/Set the downtime rule's last occurrence date and time or null if this rule has no end
	/// </summary>
	/// <returns>The downtime rule's last occurrence date and time</returns>
	public void setEndTime(Long endTime) throws PssInternalException {
	    // Pass null for a rule with no end. It is then stored as a null end time.
	    load();
	    m_endTime = endTime;
	}
	
	public Long getEndTime() throws PssInternalException {
	    load();
        return m_endTime;
    }

	/// <summary>
	/// Get/Set the downtime rule's reoccuring type
	/// </summary>
	/// <returns>The downtime rule's reoccuring type if the rule reoccurs or null if it does not</returns>
	public void setReoccuringType(String type) throws PssInternalException {
	    // Setting this does not clear the daily, weekly or monthly fields. All of them are saved
	    // as they stand.
	    load();
	    m_reoccuringType = type;
	}
	
	public String getReoccuringType() throws PssInternalException {
	    load();
        return m_reoccuringType;
    }

	/// <summary>
	/// Get/Set the downtime rule's daily reoccurence start hour
	/// </summary>
	/// <returns>The downtime rule's daily reoccurence start hour.</returns>
	public void setReoccuringStartHour(String startHour) throws PssInternalException {
	    load();
	    m_reoccuringStartHour = startHour;
	}

	public String getReoccuringStartHour() throws PssInternalException {
	    load();
	    return m_reoccuringStartHour;
	}

	/// <summary>
	/// Get/Set the downtime rule's daily reoccurence end hour
	/// </summary>
	/// <returns>The downtime rule's daily reoccurence end hour.</returns>
	public void setReoccuringEndHour(String endHour) throws PssInternalException {
	    load();
	    m_reoccuringEndHour = endHour;
	}

	public String getReoccuringEndHour() throws PssInternalException {
	    load();
	    return m_reoccuringEndHour;
	}

	/// <summary>
	/// Get/Set the downtime rule's number of unoccurring days
	/// </summary>
	/// <returns>The downtime rule's number of unoccurring days.</returns>
	public void setDailySkip(Integer skip) throws PssInternalException {
	    load();
	    m_dailySkip = skip;
	}

	public Integer getDailySkip() throws PssInternalException {
	    load();
	    return m_dailySkip;
	}

	/// <summary>
	/// Get/Set the downtime rule's day of the month
	/// </summary>
	/// <returns>The downtime rule's day of the month.</returns>
	public void setMonthlyMonthDay(Integer monthDay) throws PssInternalException {
	    load();
	    m_monthlyMonthDay = monthDay;
	}

	public Integer getMonthlyMonthDay() throws PssInternalException {
	    load();
	    return m_monthlyMonthDay;
	}


	/// <summary>
	/// Get/Set the downtime rule's number of months that are skipped between each occurrence
	/// </summary>
	/// <returns>The downtime rule's number of months that are skipped between each occurrence.</returns>
	public void setMonthlySkipMonths(Integer skipMonths) throws PssInternalException {
	    load();
	    m_monthlySkipMonths = skipMonths;
	}

	public Integer getMonthlySkipMonths() throws PssInternalException {
	    load();
	    return m_monthlySkipMonths;
	}

	/// <summary>
	/// Get/Set the downtime rule's day of the week that the monthly occurrence starts on
	/// </summary>
	/// <returns>The downtime rule's day of the week that the monthly occurrence starts on.</returns>
	public void setMonthlyStartWeekDay(Integer startWeekDay) throws PssInternalException {
	    load();
	    m_monthlyStartWeekDay = startWeekDay;
	}

	public Integer getMonthlyStartWeekDay() throws PssInternalException {
	    load();
	    return m_monthlyStartWeekDay;
	}

	/// <summary>
	/// Get/Set the downtime rule's week number
	/// </summary>
	/// <returns>The downtime rule's week number.</returns>
	public void setMonthlyWeekNumber(Integer weekNumber) throws PssInternalException {
	    load();
	    m_monthlyWeekNumber = weekNumber;
	}

	public Integer getMonthlyWeekNumber() throws PssInternalException {
	    load();
	    return m_monthlyWeekNumber;
	}

	/// <summary>
	/// Get/Set the downtime rule's mask that contains the days of the week that the rule is valid
	/// </summary>
	/// <returns>The downtime rule's mask that contains the days of the week that the rule is valid</returns>
	public void setWeeklyDaysMask(String weeklyDaysMask) throws PssInternalException {
	    load();
	    m_weeklyDaysMask = weeklyDaysMask;
	}

	public String getWeeklyDaysMask() throws PssInternalException {
	    load();
	    return m_weeklyDaysMask;
	}

	/// <summary>
	/// Get/Set the downtime rule's number of weeks that are skipped between each occurrence
	/// </summary>
	/// <returns>The downtime rule's number of weeks that are skipped between each occurrence</returns>
	public void setWeeklySkipWeeks(Integer skip) throws PssInternalException {
	    load();
	    m_weeklySkipWeeks = skip;
	}

	public Integer getWeeklySkipWeeks() throws PssInternalException {
	    load();
	    return m_weeklySkipWeeks;
	}

	/// <summary>
	/// Get a downtime rule given its ID.
	/// </summary>
	/// <param name="id">The downtime rule id</param>
	/// <param name="mandatory">States whether an exception is thrown to the caller when the rule id doesn't exist.</param>
	/// <returns>The downtime rule if it exists and was able to be loaded, or null otherwise</returns>
	public static DbDowntimeRule loadById(int id, boolean mandatory) throws PssInternalException {
	    // addMode false marks this as an existing row, so loadObjectFromDb reads it rather than
	    // treating it as new.
	    DbDowntimeRule dbDowntimeRule = new DbDowntimeRule(id, false);
	    return (DbDowntimeRule)dbDowntimeRule.loadObjectFromDb(mandatory);
	}
	
	/**
	 * Delegates to the shared purge with this class's queries file. Calendar entries have their
	 * own cleanDeleted.
	 */
	public static void cleanDeleted() throws PssInternalException {
	    DatabaseObject.cleanDeleted(QUERIES_FILE);
    }
}

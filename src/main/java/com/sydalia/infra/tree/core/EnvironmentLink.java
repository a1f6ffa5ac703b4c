package com.sydalia.infra.tree.core;

import com.sydalia.shared.util.dbms.DbField;

import java.util.HashMap;

/**
 * One link of a tree object to an environment and an app tier in it, read from the ENVIRONMENT_ID,
 * ENVIRONMENT_NAME, APPTIER_ID, APPTIER_NAME and USER_ID columns of a row. A USER_ID other than
 * "-1" marks an environment that belongs to one user.
 */
public class EnvironmentLink
{
    public static final String ENVIRONMENT_ID = "ENVIRONMENT_ID";
    public static final String ENVIRONMENT_NAME = "ENVIRONMENT_NAME";
    public static final String APPTIER_ID = "APPTIER_ID";
    public static final String APPTIER_NAME = "APPTIER_NAME";
    public static final String USER_ID = "USER_ID";
    private static final String NO_USER = "-1";

    private Integer m_environmentId;
    private String m_environmentName;
    private Integer m_appTierId;
    private String m_appTierName;
    private boolean m_perUser;

    public EnvironmentLink(HashMap<String, String> columns)
    {
        m_environmentId = new DbField(columns.get(ENVIRONMENT_ID)).getInteger();
        m_environmentName = columns.get(ENVIRONMENT_NAME);
        m_appTierId = new DbField(columns.get(APPTIER_ID)).getInteger();
        m_appTierName = columns.get(APPTIER_NAME);
        String userId = columns.get(USER_ID);
        m_perUser = !new DbField(userId).isDbNull() && !NO_USER.equals(userId);
    }

    public Integer getEnvironmentId()
    {
        return m_environmentId;
    }

    public String getEnvironmentName()
    {
        return m_environmentName;
    }

    public Integer getAppTierId()
    {
        return m_appTierId;
    }

    public String getAppTierName()
    {
        return m_appTierName;
    }

    public boolean isPerUser()
    {
        return m_perUser;
    }

    public String toString()
    {
        return m_environmentName + "/" + m_appTierName;
    }
}

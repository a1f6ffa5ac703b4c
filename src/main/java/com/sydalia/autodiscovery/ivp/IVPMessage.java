package com.sydalia.autodiscovery.ivp;

import java.util.Map;

/**
 * One entry of the IVP report: a name, a resolution hint, a description and a value. The object
 * type says how the value is written: DEFAULT_OBJECT_TYPE writes a map one "key = value" line per
 * entry; TO_STRING_OBJECT_TYPE writes the value's toString.
 */
public abstract class IVPMessage
{
    public static final String DEFAULT_OBJECT_TYPE = "DEFAULT_OBJECT_TYPE";
    public static final String TO_STRING_OBJECT_TYPE = "TO_STRING_OBJECT_TYPE";
    public static final String NONE = "_none_";

    private String m_name;
    private String m_resolution;
    private String m_description;
    private String m_objectType;
    private Object m_value;
    private boolean m_isProblem;

    protected IVPMessage(String name, String resolution, String description, String objectType, Object value, boolean isProblem)
    {
        m_name = name;
        m_resolution = resolution;
        m_description = description;
        m_objectType = objectType;
        m_value = value;
        m_isProblem = isProblem;
    }

    /**
     * @return the severity written in the report (INFO, PROBLEM...)
     */
    public abstract String getSeverity();

    public String getName()
    {
        return m_name;
    }

    public String getDescription()
    {
        return m_description;
    }

    public Object getValue()
    {
        return m_value;
    }

    /**
     * @return true when the message reports something that needs attention
     */
    public boolean isProblem()
    {
        return m_isProblem;
    }

    public String getValueStr()
    {
        StringBuffer sb = new StringBuffer();
        if (DEFAULT_OBJECT_TYPE.equals(m_objectType) && m_value instanceof Map)
        {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) m_value).entrySet())
            {
                sb.append("  ").append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
            }
        }
        else
        {
            sb.append("  ").append(m_value).append("\n");
        }
        return sb.toString();
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[").append(getSeverity()).append(isProblem() ? " - PROBLEM" : "").append("] ").append(m_name).append("\n");
        sb.append("  ").append(m_description).append("\n");
        if (m_resolution != null && !NONE.equals(m_resolution))
        {
            sb.append("  Resolution: ").append(m_resolution).append("\n");
        }
        sb.append(getValueStr());
        return sb.toString();
    }
}

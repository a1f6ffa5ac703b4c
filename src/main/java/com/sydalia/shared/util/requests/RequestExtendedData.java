package com.sydalia.shared.util.requests;

/**
 * The handler that received a request, with the request type (code) and id.
 */
public class RequestExtendedData
{
    private Handler m_handler;
    private String m_code;
    private String m_id;

    public RequestExtendedData(Handler handler, String code, String id)
    {
        m_handler = handler;
        m_code = code;
        m_id = id;
    }

    public Handler getHandler()
    {
        return m_handler;
    }

    public String getCode()
    {
        return m_code;
    }

    public String getId()
    {
        return m_id;
    }
}

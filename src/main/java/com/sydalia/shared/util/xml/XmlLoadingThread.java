/*
 * Parses an XML string as a ThreadTimedCommand that reports the given timeout through getTimeout.
 * performTimedWork stores the detached root element, and getElement returns it;
 * XmlBuilder.loadStringWithTimeout starts the worker, waits on it, then reads the result.
 */
package com.sydalia.shared.util.xml;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.locking.ThreadTimedCommand;

import org.jdom.Element;

public class XmlLoadingThread extends ThreadTimedCommand
{
    private String m_data;
    private long m_timeout;
    private Element m_root;

    /**
     * XmlLoadingThread constructor.
     *
     * @param content
     * @param timeout
     */
    public XmlLoadingThread(String content,
                            long timeout)
    {
        m_data = content;
        m_timeout = timeout;
    } // ctor

    /**
     * getTimeout
     *
     * @return
     *
     * @throws PssInternalException
     */
    @Override
    protected long getTimeout()
        throws PssInternalException
    {
        return (m_timeout);
    } // getTimeout

    /**
     * performTimedWork
     *
     * @throws Exception
     */
    @Override
    protected void performTimedWork()
        throws Exception
    {
        XmlBuilder dom = XmlBuilder.loadString(m_data);

        // m_root is written only after a successful parse, so it stays null if the parse throws or
        // has not finished when getElement is called.
        m_root = dom.getRoot();
    } // performTimedWork

    /**
     * getElement
     *
     * @return
     */
    public Element getElement()
    {
        return (m_root);
    } // getElement
} // XmlLoadingThread

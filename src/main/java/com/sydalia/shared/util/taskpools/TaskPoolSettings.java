/*
 * Holds a pool's name and thread limits. It is built either from values or from an XML element
 * whose name becomes the pool name and whose min-threads, max-threads and spare-threads children
 * give the counts. TaskPool reads the limits to size and trim its threads, and print writes them
 * for status listings.
 */
package com.sydalia.shared.util.taskpools;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.PrintStream;

import org.jdom.Element;

public class TaskPoolSettings
{
	private String  m_name;

	private int     m_minThreadsAmount;

	private int    m_maxThreadsAmount;

	/**
	 * The number of idle threads beyond the minimum that a pool keeps before further idle workers
	 * exit.
	 */
	private int    m_maxSpareThreadsAmount;

	public TaskPoolSettings(String name, int min, int max, int spareMax)
	{
		m_name = name;
		m_minThreadsAmount = min;
		m_maxThreadsAmount = max;
		m_maxSpareThreadsAmount = spareMax;
	}
	
	public TaskPoolSettings(Element settings) throws PssInternalException
    {
        if (settings == null)
        {
            throw new InfraException(null, "null settings provided");
        }
        
        m_name = settings.getName();
        m_minThreadsAmount = getChildIntNotNull(settings, "min-threads");
        m_maxThreadsAmount = getChildIntNotNull(settings, "max-threads");
        m_maxSpareThreadsAmount = getChildIntNotNull(settings, "spare-threads");
    }
	
    private int getChildIntNotNull(Element main, String name) throws PssInternalException
    {
        String value = getChildTextNotNull(main, name);
        // The text is parsed as it stands, so surrounding whitespace or a non-integer value throws
        // NumberFormatException rather than InfraException.
        return new Integer(value).intValue();
    }    
	
    private String getChildTextNotNull(Element main, String name) throws PssInternalException
    {
        // getChildText returns null only when the child is absent; an empty element gives an empty
        // string, which then fails to parse.
        String text = main.getChildText(name);
        if (text == null)
        {
            throw new InfraException(null, "missing settings (" + name + ")");
        }
        
        return text;
    }    
        
    public String getName()
    {
        return m_name;
    }

    public int getThreadAmountMin()
    {
        return m_minThreadsAmount;
    }

    public int getThreadAmountMax()
    {
        return m_maxThreadsAmount;
    }

    public int getThreadAmountSpareMax()
    {
        return m_maxSpareThreadsAmount;
    }

    public void print(PrintStream out)
    {
		out.println("Pool              : " + m_name);
		out.println("Min threads       : " + m_minThreadsAmount);
		out.println("Max threads       : " + m_maxThreadsAmount);
		out.println("Max spare threads : " + m_maxSpareThreadsAmount);
    }

}

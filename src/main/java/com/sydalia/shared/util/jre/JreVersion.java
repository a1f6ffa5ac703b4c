/*
 * Parses a Java version string into up to three numbers and compares them with fixed minimums such
 * as 1.4.2 and 1.5.0. The constructor fills a three-slot array that isAtLeast reads, and numbers
 * not found stay zero, so an empty string gives {0, 0, 0}.
 */
package com.sydalia.shared.util.jre;

/**
 * The version of the running JVM, from the java.version property ("1.4.2_05", "1.5.0", "17.0.2").
 */
public class JreVersion
{
    private String m_version;
    private int[]  m_numbers;

    public JreVersion()
    {
        this(System.getProperty("java.version"));
    }

    public JreVersion(String version)
    {
        m_version = version;
        // Up to three leading numbers; '.', '_' and '-' separate them and anything else ends them.
        m_numbers = new int[3];
        int index = 0;
        int position = 0;
        while (index < m_numbers.length && position < version.length())
        {
            int start = position;
            while (position < version.length() && Character.isDigit(version.charAt(position)))
            {
                position++;
            }
            // A leading non-digit or a separator without digits after it stops parsing here.
            if (position == start)
            {
                break;
            }
            m_numbers[index++] = Integer.parseInt(version.substring(start, position));
            if (position < version.length() && ".-_".indexOf(version.charAt(position)) == -1)
            {
                break;
            }
            position++;
        }
    }

    public boolean is142OrHigher()
    {
        return isAtLeast(1, 4, 2);
    }

    public boolean is15OrHigher()
    {
        return isAtLeast(1, 5, 0);
    }

    /**
     * Decides at the first differing number, and equal versions give true. For example, "1.4.1"
     * against 1.4.2 fails at the third number, while "17.0.2" passes at the first because 17 > 1.
     */
    private boolean isAtLeast(int major, int minor, int micro)
    {
        int[] other = { major, minor, micro };
        for (int i = 0; i < other.length; i++)
        {
            if (m_numbers[i] != other[i])
            {
                return m_numbers[i] > other[i];
            }
        }
        return true;
    }

    public String toString()
    {
        return m_version;
    }
}

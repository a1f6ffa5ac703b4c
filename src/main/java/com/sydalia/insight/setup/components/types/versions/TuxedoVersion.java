package com.sydalia.insight.setup.components.types.versions;

import com.sydalia.shared.util.collection.Code;

/**
 * A supported Tuxedo version, such as "8.1" or "10.0", as listed under
 * "supported-tuxedo-versions" of the product tree. Versions sort by their numeric parts, so "9.1"
 * comes before "10.0".
 */
public class TuxedoVersion extends Code implements Comparable<TuxedoVersion>
{
    public TuxedoVersion(String code)
    {
        super(code);
    }

    @Override
    protected String getResourceTextPrefix()
    {
        return "TUXEDO_VERSION_";
    }

    public int compareTo(TuxedoVersion other)
    {
        String[] mine = getCode().split("\\.");
        String[] others = other.getCode().split("\\.");
        for (int i = 0; i < Math.max(mine.length, others.length); i++)
        {
            int result = Integer.compare(part(mine, i), part(others, i));
            if (result != 0)
            {
                return result;
            }
        }
        return getCode().compareTo(other.getCode());
    }

    /**
     * The number at position i, 0 past the end; a part that is not a number counts by its leading
     * digits ("1a" is 1).
     */
    private static int part(String[] parts, int i)
    {
        if (i >= parts.length)
        {
            return 0;
        }
        String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}

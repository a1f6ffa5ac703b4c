package com.sydalia.autodiscovery.shared.util;

/**
 * Helpers on arrays.
 */
public class ArrayUtils
{
    /**
     * @return true when some element of the first array equals some element of the second
     */
    public static boolean doArraysIntersect(Object[] array1, Object[] array2)
    {
        if (array1 == null || array2 == null)
        {
            return false;
        }
        for (int i = 0; i < array1.length; i++)
        {
            for (int j = 0; j < array2.length; j++)
            {
                if (array1[i] == null ? array2[j] == null : array1[i].equals(array2[j]))
                {
                    return true;
                }
            }
        }
        return false;
    }
}

package com.sydalia.autodiscovery.shared.util;

import java.io.InputStream;

/**
 * Reads resources from the classpath.
 */
public class ResourceUtils
{
    /**
     * @param resourceName the resource path, with or without a leading "/"
     * @param classLoader the loader to search, or null for the loader of this class
     * @return an open InputStream on the resource, or null when there is none
     */
    public static Object getResource(String resourceName, ClassLoader classLoader)
    {
        ClassLoader loader = (classLoader != null) ? classLoader : ResourceUtils.class.getClassLoader();
        String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
        InputStream stream = loader.getResourceAsStream(name);
        return stream;
    }
}

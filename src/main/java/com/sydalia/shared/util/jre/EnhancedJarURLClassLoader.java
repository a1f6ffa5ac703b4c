package com.sydalia.shared.util.jre;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A URLClassLoader whose loadClass(name, resolve) may be called from outside, as EnhancedJar does.
 */
public class EnhancedJarURLClassLoader extends URLClassLoader
{
    public EnhancedJarURLClassLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }

    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        return super.loadClass(name, resolve);
    }
}

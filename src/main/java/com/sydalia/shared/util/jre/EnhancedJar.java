/*
 * Loads classes from one jar file through an EnhancedJarURLClassLoader whose parent is this
 * class's own loader, and can call a method on a fresh instance of a loaded class. The constructor
 * only checks that the path exists. Each loadClass call creates a new loader.
 */
package com.sydalia.shared.util.jre;

import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;

public class EnhancedJar
{
  private String m_jarPath;
  public EnhancedJar(String jarPath) throws PssInternalException
  {
    m_jarPath=jarPath;
    if(!new File(m_jarPath).exists())
      throw new PssInternalException(m_jarPath+" not found");    
  }
  public Class<?> loadClass(String className) throws Exception
  {
    // The "!/" suffix points at the jar's root, so /opt/a.jar becomes jar:file:/opt/a.jar!/.
    URL url = new URL("jar:file:" + m_jarPath+"!/");
    EnhancedJarURLClassLoader loader = new EnhancedJarURLClassLoader(new URL[]{url}, getClass().getClassLoader());
    return loader.loadClass(className, true);
  }
  
  public void runMethod(String className,String methodName,Class<?>[] parametersType,Object[] parametersValues) throws Exception
  {
    Class<?> loadedClass=loadClass(className);   
    // Only methods declared on the loaded class itself are found, not inherited ones. The instance
    // comes from its no-argument constructor.
    Method method = loadedClass.getDeclaredMethod(methodName, parametersType);
    Object instance = loadedClass.newInstance();
    method.invoke(instance,parametersValues);
  }
}

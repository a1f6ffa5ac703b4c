/*
 * Wraps a Class to create instances, get its short name and find the path it was loaded from. It
 * can be built from a Class object or from a fully qualified name; when a name is used, loading
 * failures become InfraException. getLocation asks the class's loader for the .class resource,
 * URL-decodes the result and, on Windows, turns it into a backslash path without the leading
 * slash.
 */
package com.sydalia.shared.util.jre;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * use this class to work with class syntatic sugar
 * @param <MyType>
 */
public class EnhancedClass<MyType>
{
  private Class<? extends MyType> m_class;
  public EnhancedClass(Class<? extends MyType> myClass)
  {
    m_class=myClass;
  }
  public EnhancedClass(String className) throws PssInternalException
  {   
    try
    {
      // Throwable is caught so that errors raised while loading or statically initializing the
      // class are also reported as InfraException.
      m_class = (Class<? extends MyType>)Class.forName(className);
    } catch (Throwable e)
    {
      throw new InfraException(e,"failed loading class "+className);
    }
  }
  public String getShortName()
  {
    return getShortName(m_class.getName());
  }
  /**
   * Keeps the text after the last dot, so "a.b.Outer$Inner" gives "Outer$Inner". A name without
   * dots is returned unchanged.
   */
  public static String getShortName(String className)
  {
    int position=className.lastIndexOf(".");
    if (position==-1)
      return className;
    return className.substring(position+1);
  }
  public MyType newInstance() throws PssInternalException
  {
    try
    {
      // Needs a no-argument constructor. Any exception, including one thrown by that constructor,
      // becomes InfraException.
      return m_class.newInstance();
    } 
    catch (Exception e)
    {
      throw new InfraException(e,"failed creating new instance for class "+m_class.getName()+". ensure the class has empty constructor");
    } 
  }
  public String getLocation() throws PssInternalException
  {
    ClassLoader loader = m_class.getClassLoader();
    String className=getClassResource();
    URL location = loader.getResource(className); 
    if (location==null)
      throw new InfraException(null, "cannot locate class "+className);
    String path;
    try
    {
      // Plus signs are escaped first because URLDecoder turns "+" into a space. "a+b" becomes
      // "a%2Bb" and decodes back to "a+b".
      path=URLDecoder.decode(location.getPath().replace("+","%2B"),"UTF-8");
    } catch (UnsupportedEncodingException e)
    {
      throw new InfraException(e,"cannot decode location of class "+className);
    }
    if(new LocalOsDetails().isWindowsMachine())
    {
      // "/C:/lib/x.class" loses its leading slash and becomes "C:\lib\x.class", while a UNC path
      // starting with "//" keeps both slashes before they are converted.
      if(!path.startsWith("//") && path.startsWith("/"))
        path=path.substring(1);
      path=new EnhancedString(path).replaceAll("/","\\");
    }
    return path;
  }
  public String getClassResource()
  {
    String className=m_class.getName();
    // Builds the resource name that getLocation looks up, from the class name with dots replaced
    // and ".class" appended.
    className=new EnhancedString(className).replaceAll(".", "/")+".class";
    return className;
  }
}

package com.sydalia.autodiscovery.shared.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ReflectionUtils
{
  /**
   * Constructs an object with or without default constructor
   * 
   * @param className
   * @param constructorArgsType
   *          Ignored if arguments is null or empty, in which case the default constructor will be used
   * @param arguments
   * @return
   * @throws NoSuchMethodException
   * @throws ClassNotFoundException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws InstantiationException
   * @throws InvocationTargetException
   */
  public static Object createObject(String className, Class<?>[] constructorArgsType, Object[] arguments) throws ClassNotFoundException,
      NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
  {
    Object object = null;
    // Load the class
    Class<?> loadedClass = Class.forName(className);

    Class[] argClasses = null;
    // The default constructor
    if (arguments == null || arguments.length == 0)
    {
      argClasses = new Class[0];
    }
    else
    {
      argClasses = constructorArgsType;
    }
    Constructor<?> constructor = loadedClass.getDeclaredConstructor(argClasses);
    // A null arguments array is accepted here because the chosen constructor then has no
    // parameters.
    object = constructor.newInstance(arguments);
    return object;
  }
  
  public static Object createObject(Class<?> clazz) throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
      IllegalAccessException, InvocationTargetException{
    // The class is looked up again by name through Class.forName, which uses this class's loader.
    return createObject(clazz.getName());
  }

  public static Object createObject(String className) throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
      IllegalAccessException, InvocationTargetException
  {
    return createObject(className, null, null);
  }
}

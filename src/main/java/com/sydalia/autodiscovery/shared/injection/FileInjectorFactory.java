package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.session.ConnectionProperties;
import com.sydalia.autodiscovery.shared.session.SSHSessionWindows;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Builds injectors by class name through reflection, then connects, logs in and validates them.
 * Only a validated injector is returned.
 */
public class FileInjectorFactory 
{
	public static final String INJECTOR_TYPE_FTP = "ftp";
	public static final String INJECTOR_TYPE_LBL = "lbl";
	public static final String INJECTOR_TYPE_SFTP = "sftp";
	public static final String INJECTOR_TYPE_SCP = "scp";
	public static final String INJECTOR_TYPE_CPP = "cpp";
	
	
	public  static FileInjector createFileInjector(Session session, String injectorClassName) throws SessionException, CopyFileException
	{
		FileInjector returnedInjector = null;
		ConnectionProperties connectionProperties = session.getConnectionProperties();
		// The session type is rejected before any class loading or connection is attempted.
		returnedInjector = createInjectorObject(injectorClassName, session);

		//prepare the injector - setting if it is valid test
		if (!prepareAndValidateInjector(connectionProperties, returnedInjector))
		{
			//enhance the exception message by adding the injector class name
			Object[] resourceArgs = new Object[] {"Validation failed for "+injectorClassName, session};
			ADLogger.sharedlogger.log(Level.CONFIG, "1005023", resourceArgs);
	    	throw new CopyFileException("1005023", resourceArgs, 9);
		}
		
		
		return returnedInjector;
	}
	
	/**
	 * Execute validation on the injector, and set it up
	 * @param connectionProperties
	 * @param fileInjector
	 * @return
	 */
	private static boolean prepareAndValidateInjector(ConnectionProperties connectionProperties, 
															FileInjector fileInjector) throws SessionException, CopyFileException
	{
		boolean rc = false;
		
		// isValid depends on this having run: the FTP injector needs a connected client and the
		// SCP injector needs its client from the session.
		fileInjector.connectAndLogin(connectionProperties.getHostName(), connectionProperties.getUser(), connectionProperties.getPassword());
		//validate file injector
		if (fileInjector.isValid())
		{
			rc = true;
			ADLogger.sharedlogger.log(Level.FINER,ADLogger.NO_RESOURCE, 
					"File injector created after connecting, performing login and validating " + fileInjector.getClass(), null);
		}
		return rc;
	}

	/**
	 * Takes the class name and uses java's reflection to create it.
	 * @param className
	 * @param session
	 * @return
	 * @throws CopyFileException
	 */
	private static FileInjector createInjectorObject(String className, Session session) throws SessionException, CopyFileException
	{
		// This is exact class equality, so subclasses of SSHSessionWindows are not rejected here.
		if (session.getClass().equals(SSHSessionWindows.class))
			throw new SessionException("File injection is not supported for SSH session on windows", 9);
		
		// Every injector class must declare a constructor taking exactly one Session. Constructors
		// here are protected, so reflective creation works only from this package.
		Class[] constructorArgsType = new Class[]{Session.class};
		Object[] constructorArgs = new Object[]{session};
		
		FileInjector injector = (FileInjector) createObject(className, constructorArgsType, constructorArgs);
		
		return injector;
	}
	
	/**
	 * Create an object of the specified class, using the specified constructor args type and values
	 * @param className
	 * @param constructorArgsType
	 * @param arguments
	 * @return
	 * @throws CopyFileException
	 */
	private static Object createObject(String className, Class[] constructorArgsType, Object[] arguments) throws SessionException, CopyFileException
	{
		Object object = null;
		Object[] resourceArgs = new Object[] {className};
		try
		{
			Class loadedClass = Class.forName(className);
			Constructor constructor =  
					 loadedClass.getDeclaredConstructor(constructorArgsType);

			object = createObject(constructor, arguments);
		}
		catch (ClassNotFoundException ex)
		{
			// 1005047 means the class is missing, and 1005048 below means it lacks the Session
			// constructor.
			throw new CopyFileException("1005047", resourceArgs, 9, ex);
		}
		catch (NoSuchMethodException ex)
		{
			throw new CopyFileException("1005048", resourceArgs, 9, ex);
		}
		
		return object;
	}

	/**
	 * Create object, based on the constructor and the arguments to use when instantiating it.
	 * @param constructor
	 * @param arguments
	 * @return
	 * @throws CopyFileException
	 */
	private static Object createObject(Constructor constructor, Object[] arguments)  throws SessionException, CopyFileException 
	{
		Object object = null;

		try
		{
			object = constructor.newInstance(arguments);
		}
		catch (InstantiationException ex)
		{
			throw new CopyFileException("1005046", new Object[] {} , 9, ex);
		}
		catch (IllegalAccessException ex)
		{
			throw new CopyFileException("1005046", new Object[] {} , 9, ex);
		}
		catch (IllegalArgumentException ex)
		{
			throw new CopyFileException("1005046", new Object[] {} , 9, ex);
		}
		catch (InvocationTargetException ex)
		{
			// Exceptions thrown by the injector constructor itself arrive here. An example is
			// SCPFileInjector's rejection of a non-SSH session, which is reported as 1005046.
			throw new CopyFileException("1005046", new Object[] {} , 9, ex);
		}
		
		return object;
	}

	/**
	 * Translate injector name (from configuration) to implementation (java class name)
	 * @param injectorType
	 * @return
	 */
	public static String getInjectorClassName(String injectorType)
	{
		String injectorClass = null;
		// The match is case-sensitive and a null type throws NullPointerException.
		if (injectorType.equals(INJECTOR_TYPE_FTP))
		{
			injectorClass = FTPFileInjector.class.getName();
		}
		else if (injectorType.equals(INJECTOR_TYPE_SCP))
		{
			injectorClass = SCPFileInjector.class.getName();
		}
		else if (injectorType.equals(INJECTOR_TYPE_SFTP))
		{
			injectorClass = SFTPFileInjector.class.getName();
		}
		else if (injectorType.equals(INJECTOR_TYPE_LBL))
		{
			injectorClass = UnixLineByLineFileInjector.class.getName();
		}
		else if (injectorType.equals(INJECTOR_TYPE_CPP))
		{
			injectorClass = CPPFileInjector.class.getName();
		}
		else
		{
			// An unknown type gives a placeholder string, not null. Passing it on fails in
			// Class.forName with 1005047.
			injectorClass = "UNKNOWN INJECTOR TYPE";
		}
		
		return injectorClass; 
	}
}

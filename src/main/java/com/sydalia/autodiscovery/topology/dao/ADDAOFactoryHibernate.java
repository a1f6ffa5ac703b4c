/*
 * Builds the Hibernate-backed data access layer. A static initializer sends the java.util.logging
 * output of the org.hibernate and com.mchange loggers to two trace files under ./logs, at the
 * level read from ADConfig. The constructor builds one SessionFactory from the configuration file,
 * and createContext wraps a new session from it in an ADDBContextHibernate. Each DAO getter casts
 * the result of createDAO, which creates each Hibernate DAO class by reflection once and caches it
 * in a static map keyed by class, so later calls return the same object.
 * AbstractADDAOFactory.getInstance constructs this factory only when the environment is neither
 * embedded nor test mode.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.ReflectionUtils;
import com.sydalia.autodiscovery.supportMatrix.SupportMatrixDAO;
import com.sydalia.autodiscovery.supportMatrix.SupportMatrixDAOHibernate;
import com.sydalia.shared.logger.Level;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.classic.Session;

/**
 *  DAO Hibernate factory.
 */
public class ADDAOFactoryHibernate extends  AbstractADDAOFactory{

	/** Path to the hibernate configuration file. */
	private static final String HIBERNATE_PROPERTIES_FILE = "products/auto-discovery/hibernate.cfg.xml";

	/** The session factory. */
	private static SessionFactory m_sessionFactory;
	
	/** Repository for active dao objects. */
	private static Map<Class<?>, ADDAO > m_daoObjects = new HashMap<Class<?>, ADDAO>(); 
	
	/**
	 * Receives org.hibernate log records; it stays null if opening its file fails.
	 */
	private static Handler m_fileHandler = null;
	
	/**
	 * Receives com.mchange log records, written to a separate c3p0 trace file.
	 */
	private static Handler m_fileHandlerC30P = null;
	
	static{
		try {
			// mkdir creates the ./logs directory so FileHandler can open files in it; if the
			// directory already exists, mkdir returns false without throwing.
			File f = new File("./logs"); 
			f.mkdir();
			m_fileHandler = new FileHandler("./logs/auto-discovery.hibernate.trc");
			m_fileHandler.setFormatter(new SimpleFormatter());
			// This relative path resolves to the same directory as "./logs" above.
			m_fileHandlerC30P = new FileHandler("logs/auto-discovery.c3p0.trc");
			m_fileHandlerC30P.setFormatter(new SimpleFormatter());
		}catch (SecurityException e) {
			ADLogger.sharedlogger.log(Level.WARNING, "1005201", new Object[0], e);
		} catch (IOException e) {
			ADLogger.sharedlogger.log(Level.WARNING, "1005201", new Object[0], e);
		}
		
		// This is a separate try so that a failure to open the trace files does not stop logger
		// setup. Anything thrown here is logged, and the loggers keep whatever state they had
		// reached.
		try {	
		// Turning off parent handlers keeps these records out of the root console handlers, so
		// they reach only the trace files.
		Logger.getLogger("org.hibernate").setUseParentHandlers(false);
		Logger.getLogger("org.hibernate").addHandler(m_fileHandler);
		Logger.getLogger("com.mchange").setUseParentHandlers(false);
		Logger.getLogger("com.mchange").addHandler(m_fileHandlerC30P);
		// Level.parse accepts names such as "FINE" or integer strings. An unknown value throws,
		// the catch below logs it, and the handlers added above stay attached with their default
		// levels.
		java.util.logging.Level level = java.util.logging.Level.parse(ADConfig.getADConfig().getHibernateLogLevel());
		Logger.getLogger("org.hibernate").setLevel(level);
		Logger.getLogger("com.mchange").setLevel(level);
		} catch(Exception e) {
			ADLogger.sharedlogger.log(Level.WARNING, "1005028", new Object[0], e);
			ADLogger.sharedlogger.log(Level.WARNING, "1005028", new Object[0], e);
			ADLogger.sharedlogger.log(Level.WARNING, "1005201", new Object[0], e);
		}
	}
	
	/**
	 * Constructor.
	 */
	protected ADDAOFactoryHibernate(){
		// initSessionFactory logs failures instead of throwing, so construction always completes.
		// Each construction rebuilds and overwrites the static m_sessionFactory.
		initSessionFactory();
	} 
	
	/**
	 * Initialize the session factory.
	 */
	private void initSessionFactory() {
		try {
			Configuration cfg = new Configuration();
			// configure(String) loads the XML as a classpath resource.
			cfg.configure(HIBERNATE_PROPERTIES_FILE);
			
			boolean createSchema = false;
			// Only -DcreateSchema=true, in any letter case, turns schema creation on; a missing or
			// different value leaves the schema unchanged.
			String createSchemaStr = System.getProperty("createSchema");
			if ((createSchemaStr != null) && createSchemaStr.equalsIgnoreCase("true"))
			{
				createSchema = true;
			}	
			if (createSchema)
			{
				String url = cfg.getProperty("hibernate.connection.url");
				// For Derby URLs, create=false is swapped for create=true so Derby makes the
				// database if it is missing; for example, "jdbc:derby:db;create=false" becomes
				// "jdbc:derby:db;create=true". Other URLs are left as they are.
				if (url != null && url.indexOf("jdbc:derby:") >= 0){
				   url = url.replaceAll("create=false", "create=true");
				   cfg.setProperty("hibernate.connection.url", url);
				}
				// With hbm2ddl.auto set to "create", Hibernate drops and recreates the mapped
				// tables when the factory is built.
				cfg.setProperty("hibernate.hbm2ddl.auto","create");
			}		
			m_sessionFactory =  cfg.buildSessionFactory();
		} catch (Throwable ex) {
			// Catching Throwable also logs errors such as missing classes on the classpath.
			ADLogger.focalLogger.log(Level.SEVERE, "1006004", new Object[] {HIBERNATE_PROPERTIES_FILE}, ex);
		}
	}
	
	/** {@inheritDoc}. */
	public ADDBContext createContext(){
		// Every call opens a new session; the caller owns the returned context and closes it.
		return new ADDBContextHibernate(m_sessionFactory.openSession());
	}

	
	/**
	 * Narrows the cached DAO to the Hibernate base type; each public getter then casts it to its
	 * own interface.
	 */
	private ADDAOHibernate getDAO(Class<? extends ADDAOHibernate> _class) {
		ADDAOHibernate hibernateDAO = (ADDAOHibernate) createDAO(_class);
		
		return hibernateDAO;
	}
	/** {@inheritDoc}. */
	public ServerDAO getServerDAO() {
			return (ServerDAO) getDAO(ServerDAOHibernate.class);
		}
	 	 
	/** {@inheritDoc}. */
	public InstanceDAO getInstanceDAO() {	
		return (InstanceDAO) getDAO(InstanceDAOHibernate.class);
	}
	
	
	/** {@inheritDoc}. */
	public SupportMatrixDAO getSupportMatrixDAO() {
		
		return (SupportMatrixDAO) getDAO(SupportMatrixDAOHibernate.class);
	}
	
	/**
	 * Create a DAO Object.
	 * @param _class - implementation of the DAO
	 * @return DAO Created or Cached DAO object
	 */
	private static ADDAO createDAO(Class<? extends ADDAOHibernate>  _class){
		
		// On the first request for a class, the DAO is created and stored; later requests return
		// the same instance. A creation failure becomes an IllegalStateException that names the
		// class.
		if (!m_daoObjects.containsKey(_class)){
			try{
				m_daoObjects.put(_class, (ADDAO) ReflectionUtils.createObject(_class));
			}catch (Exception e) {
				throw new IllegalStateException("Cannot create DAO " + _class.getName(), e);
			}
		}
		return  m_daoObjects.get(_class);
	}

	/** {@inheritDoc}. */
	@Override
	public SharedDAO getSharedDAO() {
		return (SharedDAO) getDAO(SharedDAOHibernate.class);
	}

	@Override
	public void shutDownDB() { 
		// Closes the shared static session factory that every context opened by this class uses.
		m_sessionFactory.close();
		
	}
	
	@Override
	public ADSocketDAO getADSocketDAO() {
		return (ADSocketDAO) getDAO(ADSocketDAOHibernate.class);
	}

	/** {@inheritDoc}. */
	@Override
	public ConnectionDAO getConnectionDAO() {
		return (ConnectionDAO) getDAO(ConnectionDAOHibernate.class);
	}
	
	/** {@inheritDoc}. */
	@Override
	public void verifyDBValid() throws ADException {

		// Probes the database by opening a session, getting its JDBC connection and creating and
		// closing one statement. Any Throwable becomes an ADException, and the finally block
		// closes the session whether or not the probe succeeds.
		Session session = null;
		try {		
			ADDBContext context = this.createContext();
			session = (Session) context.getSession();
			Connection conn = session.connection();
			conn.createStatement().close();
		 } catch (Throwable e) {
			 throw new ADException("1005195", null, 19, e);
		 } finally {
			 if (session != null) {
				 session.close();
			 }
		 }
		
	}
	
	/** {@inheritDoc}. */
	@Override
	public I3FPInstanceServerDAO getI3FPInstanceServerDAO() {
		return (I3FPInstanceServerDAO) getDAO(I3FPInstanceServerDAOHibernate.class);
	
	}
}

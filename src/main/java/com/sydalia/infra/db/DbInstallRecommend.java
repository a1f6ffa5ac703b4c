/*
 * Maps one updatable install recommendation row to fields and back. loadObject parses the ids and
 * the reason, maps the stored technology code through RegisteredProducts, reads the ignore flag as
 * an indication and rebuilds the parameters from their XML text; fillObjectProperties does the
 * reverse. Every getter and setter calls load() before touching its field. The static load finds a
 * recommendation by source instance, technology, server name and instance name.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.HashMap;

/**
 * A recommendation to install an instance of a technology on a server, made because of a source
 * instance. The reason is the resource id of the message that explains it; the additional
 * parameters are kept as XML text.
 */
public class DbInstallRecommend extends DatabaseObjectKeyInteger {
	private static final String QUERIES_FILE = "in_db_install_recommend.xml";

	public static final String ID = "IR_ID";
	public static final String SOURCE_INSTANCE = "IR_SOURCE_INSTANCE";
	public static final String TECHNOLOGY_CODE = "IR_TECHNOLOGY_CODE";
	public static final String SERVER_NAME = "IR_SERVER_NAME";
	public static final String INSTANCE_NAME = "IR_INSTANCE_NAME";
	public static final String REASON = "IR_REASON";
	public static final String IGNORE = "IR_IGNORE";
	private static final String PARAMETERS = "IR_PARAMETERS";

	/**
	 * The source instance is kept as a bare id, not as a loaded instance object.
	 */
	private int m_sourceInstance;
	private TechnologyCode m_technology;
	private String m_serverName;
	private String m_instanceName;
	private int m_reason;
	private boolean m_ignore;
	private Parameters m_parameters;

	public DbInstallRecommend() throws PssInternalException {
		super();
	}

	public DbInstallRecommend(int id, boolean addMode) {
		super(id, addMode);
	}

	public DbInstallRecommend(HashMap<String, String> row, String prefix) throws PssInternalException {
		super(row, prefix);
	}

	@Override
	protected String getIdField() {
		return ID;
	}

	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}

	@Override
	protected boolean isUpdatable() {
		return true;
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		properties.setParameter(SOURCE_INSTANCE, m_sourceInstance);
		// The TechnologyCode goes in as the object itself, not as its string.
		properties.setParameter(TECHNOLOGY_CODE, m_technology);
		properties.setParameter(SERVER_NAME, m_serverName);
		properties.setParameter(INSTANCE_NAME, m_instanceName);
		properties.setParameter(REASON, m_reason);
		// The boolean is stored as a DB indication and read back with getIndication.
		properties.setParameter(IGNORE, DbField.toIndication(m_ignore));
		// Null parameters are written as a DB null through wrapNullable. Otherwise they are
		// serialized to XML text, which loadObject parses back with XmlBuilder and ParametersXml.
		String parameters = (m_parameters == null) ? null : new XmlPrinter(ParametersXml.toXml(m_parameters)).toString();
		properties.setParameter(PARAMETERS, DbField.wrapNullable(parameters));
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		m_sourceInstance = Integer.parseInt(dbResult.get(SOURCE_INSTANCE));
		m_technology = RegisteredProducts.getInstance().produceTechnologyDynamic(dbResult.get(TECHNOLOGY_CODE));
		m_serverName = dbResult.get(SERVER_NAME);
		m_instanceName = dbResult.get(INSTANCE_NAME);
		// parseInt here, and on the source instance above, throws if the column is null or not
		// numeric.
		m_reason = Integer.parseInt(dbResult.get(REASON));
		m_ignore = new DbField(dbResult.get(IGNORE)).getIndication();
		String parameters = dbResult.get(PARAMETERS);
		if (new DbField(parameters).isDbNull()) {
			m_parameters = null;
		}
		else {
			m_parameters = ParametersXml.produce(XmlBuilder.loadString(parameters).getRoot());
		}
		return true;
	}

	public int getSourceInstance() throws PssInternalException {
		load();
		return m_sourceInstance;
	}

	public void setSourceInstance(int sourceInstance) throws PssInternalException {
		load();
		m_sourceInstance = sourceInstance;
	}

	public TechnologyCode getTechnology() throws PssInternalException {
		load();
		return m_technology;
	}

	public void setTechnology(TechnologyCode technology) throws PssInternalException {
		load();
		m_technology = technology;
	}

	public String getServerName() throws PssInternalException {
		load();
		return m_serverName;
	}

	public void setServerName(String serverName) throws PssInternalException {
		load();
		m_serverName = serverName;
	}

	public String getInstanceName() throws PssInternalException {
		load();
		return m_instanceName;
	}

	public void setInstanceName(String instanceName) throws PssInternalException {
		load();
		m_instanceName = instanceName;
	}

	/**
	 * @return the resource id of the message explaining the recommendation
	 */
	public int getReason() throws PssInternalException {
		load();
		return m_reason;
	}

	public void setReason(int reason) throws PssInternalException {
		load();
		m_reason = reason;
	}

	public boolean getIgnore() throws PssInternalException {
		load();
		return m_ignore;
	}

	public void setIgnore(boolean ignore) throws PssInternalException {
		load();
		m_ignore = ignore;
	}

	/**
	 * @return the additional parameters; empty when none were given
	 */
	public Parameters getParameters() throws PssInternalException {
		load();
		// When none are stored, a new empty Parameters is returned on each call and is not kept,
		// so changes to it are lost unless it is passed to setParameters.
		if (m_parameters == null) {
			return new Parameters();
		}
		return m_parameters;
	}

	/**
	 * Passing null makes the row store a DB null for its parameters.
	 */
	public void setParameters(Parameters parameters) throws PssInternalException {
		load();
		m_parameters = parameters;
	}

	/**
	 * The recommendation of the technology, server and instance made because of the source
	 * instance; null when there is none and mandatory is false.
	 */
	public static DbInstallRecommend load(int sourceInstanceId, TechnologyCode technology, String serverName, String instanceName,
			boolean mandatory) throws PssInternalException {
		// This shares its name with the no-argument load() that the getters call, but it is a
		// separate static lookup on all four values.
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(SOURCE_INSTANCE, sourceInstanceId);
		queryParameters.setParameter(TECHNOLOGY_CODE, technology);
		queryParameters.setParameter(SERVER_NAME, serverName);
		queryParameters.setParameter(INSTANCE_NAME, instanceName);
		I3DbQuery query = new I3DbQuery("GetBySourceTechnologyServerAndInstance", QUERIES_FILE, queryParameters);
		// Only the first matching row is used.
		if (!query.skipToNextRow()) {
			// With mandatory true, a missing row becomes a DatabaseException naming all four
			// values; with false, the method returns null.
			if (mandatory) {
				throw new DatabaseException(null, "install recommend (source instance " + sourceInstanceId + ", technology " + technology + ", server "
						+ serverName + ", instance " + instanceName + ") not found in INFRA DB");
			}
			return null;
		}
		// The object is built from the whole row with an empty prefix, unlike DbCluster's lookups,
		// which keep only the id.
		return new DbInstallRecommend(query.getCurrentRowValues(), "");
	}
}

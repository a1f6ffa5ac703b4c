package com.sydalia.autodiscovery.supportMatrix;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.gui.discoverServers.topology.tree.I3Settings;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.dao.ADDAO;
import com.sydalia.autodiscovery.topology.dao.ADDBContext;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

/**
 * Read access to the support matrix.
 */
public interface SupportMatrixDAO extends ADDAO {
	/**
	 * Indexes into each String[] row from getI3ProductsInstanceSupportMatrix: product name, 7.5.1
	 * support level, 8.0 support level, then combined notes. Keep these in step with the array the
	 * implementation fills.
	 */
	public final int I3_PRODUCT_COLUMN = 0;
	public final int VERSION_751_COLUMN = 1;
	public final int VERSION_80_COLUMN = 2;
	public final int SUPPORT_NOTES_COLUMN = 3;

	/**
	 * Time of the latest support data update. It can be null when no value is stored.
	 */
	public Timestamp getLastUpdateTime () throws ADException;

	/**
	 * Returns Basic Agent TechSupport information for a given Server.
	 * All TechSupport information is returned as a Set of I3Product
	 * objects. Basic Agent I3Product has Technology name 'symantec
	 * i3 focalpoint'
	 * form Support_Matrix table.
	 *
	 * @param server    a Server object, which provides Server detail
	 *                      information - OS vendor, bits, processor and version
	 * @return		a Set of I3Product values providing TechSupport info
	 *			{m_supportLevel, m_supportNotes}
	 * @throws ADException
	 */
	public Set<I3Product> getBASupportStatus (Server server) throws ADException;

	/**
	 * Returns Technology TechSupport information for a given Server and
	 * Technology value. All TechSupport information is returned as a Set
	 * of I3Product objects.
	 *
	 * @param server		a Server object, which provides Server detail
	 * 				information - OS vendor, bits, processor and version
	 * @param technology	a Technology object, which provides Technology name
	 * 				information
	 * @return			a Set of I3Product values providing TechSupport info
	 * 				{m_supportLevel, m_supportNotes}
	 * @throws ADException
	 */
	public Set<I3Product> getProductSupportStatus (Server server, Technology technology) throws ADException;

	/**
	 * Returns Technology TechSupport information for a given Server, Technology, I3Product values.
	 * All TechSupport information is returned as a Set of I3Product objects.
	 *
	 * @param server		a Server object, which provides Server detail
	 * 				information - OS vendor, bits, processor and version
	 * @param technology	a Technology object, which provides Technology name
	 * 				information
	 * @param product		a I3Product object -
	 * @return			a Set of I3Product values providing TechSupport info
	 * 				{m_supportLevel, m_supportNotes}
	 * @throws ADException
	 */
	public Set<I3Product> getProductSupportStatus (Server server, Technology technology, I3Product product) throws ADException;

	/**
	 * Names of the known i3 versions.
	 */
	public List<String> getI3Versions() throws ADException;

	/**
	 * Get the i3 settings of one server.
	 * @param server
	 * @return
	 */
	public I3Settings getServerI3Settings(Server server);

	/**
	 * 
	 * @param context
	 * @param instance
	 * @return Each record String[]{productName, support_7.5.1, support_8.0, notes}	
	 * @throws ADException
	 */
	public List<String[]> getI3ProductsInstanceSupportMatrix(ADDBContext context, Instance instance) throws ADException;
}

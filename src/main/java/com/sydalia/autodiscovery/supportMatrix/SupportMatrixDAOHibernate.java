/*
 * Reads support-matrix data. Named Hibernate queries return the last update time and the i3
 * version names, while a hand-written SQL statement, run on the JDBC connection behind a Hibernate
 * session, returns each i3 product's support for a server's OS and a detected technology.
 * setQueryOSValues, setQueryTechnologyValues and setQueryI3ProductValues between them fill all
 * nine parameters of that statement, and all three must run before it executes.
 * getBASupportStatus, getServerI3Settings and getI3ProductsInstanceSupportMatrix all end in
 * getProductSupportStatus, which drops rows whose OS version doesn't match and gathers the rest in
 * a sorted set.
 */
package com.sydalia.autodiscovery.supportMatrix;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.gui.discoverServers.topology.tree.I3Settings;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.dao.ADDAOHibernate;
import com.sydalia.autodiscovery.topology.dao.ADDBContext;
import com.sydalia.autodiscovery.topology.dao.AbstractADDAOFactory;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.Query;
import org.hibernate.classic.Session;

public class SupportMatrixDAOHibernate extends ADDAOHibernate implements SupportMatrixDAO {

	/**
	 * These are keys resolved by session.getNamedQuery. QUERY_GET_SUPPORTED_PRODUCTS only labels
	 * error parameters, because getProductSupportStatus runs GET_I3PRODUCTS_INSTANCE_SUPPORT
	 * instead.
	 */
	private static final String QUERY_GET_LAST_UPDATE_DATE
			= "SupportMatrix.getLastUpdateDate";

	private static final String QUERY_GET_SUPPORTED_PRODUCTS
			= "SupportMatrix.getProductsSupportStatus";

	private static final String QUERY_GET_I3_VERSIONS
			  = "SupportMatrix.getI3Versions";

	/**
	 * Names for the basic-agent lookup. Both are lowercased before binding, and the product name
	 * contains no % or _, so as a LIKE pattern it acts as an exact match.
	 */
	private static final String BA_PRODUCT_NAME = "i3 server - basic agent";
	private static final String BA_TECHNOLOGY_NAME = "symantec i3 focalpoint";

	/**
	 * Expects a single value from the named query; uniqueResult gives null when no row comes back.
	 * Any failure is logged under code 1006530 and rethrown as ADException, with the query key as
	 * its parameter.
	 */
	public Timestamp getLastUpdateTime () throws ADException {
		Timestamp rc = null;
		ADDBContext readContext = AbstractADDAOFactory.getInstance().createContext();
		Session session = (Session) readContext.getSession();
		try {
			Query query = session.getNamedQuery(QUERY_GET_LAST_UPDATE_DATE);
			rc = (Timestamp) query.uniqueResult();
		} catch (Exception e) {
			Object[] params = new Object[]{QUERY_GET_LAST_UPDATE_DATE};
			ADLogger.focalLogger.log(Level.WARNING, "1006530", params, e);
			throw new ADException("1006530", params, 19, e);
		} finally {
			readContext.close();
		}
		return rc;
	}

	/**
	 * Passes throwaway Technology and I3Product objects that carry only the fixed names. The
	 * product filter sits inside the left-joined subquery, so the set still holds every product
	 * linked to that technology; only the basic-agent rows carry support data.
	 */
	public Set<I3Product> getBASupportStatus(Server server) throws ADException {
		final Technology baTechnology;
		final I3Product i3Product;

		baTechnology = new Technology();
		baTechnology.setTechName(BA_TECHNOLOGY_NAME);
		i3Product = new I3Product();
		i3Product.setI3ProdName(BA_PRODUCT_NAME);

		Set<I3Product> productsStatus = getProductSupportStatus(server, baTechnology, i3Product);

		return productsStatus;
	}

	/**
	 * Fills parameters 1 to 3 of the subquery's OS filter. The OS version is not bound here;
	 * getProductSupportStatus checks it row by row in Java through isOSMatch.
	 */
	public void setQueryOSValues(PreparedStatement statement, Server server) throws SQLException
	{
		String osVendor = server.getI3osVendor();
		statement.setString(1, osVendor);

		String osBits = server.getI3osBits();
		statement.setString(2, osBits);

		String osProcessor = server.getI3osProcessor();
		statement.setString(3, osProcessor);
	}

	/**
	 * Fills parameters 4 to 7 and 9. The lowercased name is bound twice because the subquery and
	 * the outer WHERE each test TECH_FORMAL. A null bits or service-pack value is sent as an empty
	 * string, so a null techBits, for example, matches only rows whose TECH_BITS is empty.
	 * setDouble unboxes the numbered version, so it must be non-null; it is tested against
	 * AD_FROM_VERSION and AD_TO_VERSION unless TECH_VER_FORMAL is empty.
	 */
	public void setQueryTechnologyValues(PreparedStatement statement, Technology technology) throws SQLException
	{
		statement.setString(4, EnhancedString.lower(technology.getTechName()));

		String techBits = technology.getTechBits();
		techBits = (techBits == null) ? "" : techBits;
		statement.setString(5, EnhancedString.lower(techBits));

		String techSP = technology.getTechSP();
		techSP = (techSP==null) ? "" : techSP;
		statement.setString(6, EnhancedString.lower(techSP));

		Double detectedInstanceNumberedVersion = technology.getNumberedVersion();
		statement.setDouble(7, detectedInstanceNumberedVersion);
		statement.setString(9, EnhancedString.lower(technology.getTechName()));
	}

	/**
	 * Parameter 8 is the LIKE pattern on the product name; without a product, % lets every product
	 * through the subquery.
	 */
	public void setQueryI3ProductValues(PreparedStatement statement, I3Product i3Product) throws SQLException
	{
		if (i3Product == null)
		{
			statement.setString(8, "%");
			return;
		}

		statement.setString(8, EnhancedString.lower(i3Product.getI3ProdName()));
	}

	/** Returns the I3Product objects representing the i3 Product support status for the given Server object
	 * and Technology, over all i3 products.
	 *
	 * @param server		a Server object, which provides Server detail information - OS vendor, bits, processor and version
	 * @param technology	a Technology object, which provides Technology details
	 * @return			a Set of I3Product values providing TechSupport info {m_supportLevel, m_supportNotes}
	 * @throws ADException
	 */
	public Set<I3Product> getProductSupportStatus (Server server, Technology technology) throws ADException
	{
		return getProductSupportStatus(server, technology, null);
	}

	/**
	 * Maps each result row to an I3Product. Rows come from an outer join, so a product with no
	 * matching subquery row arrives with a null is_supported and is kept with only its name set. A
	 * row with support data is kept only when its os_version matches the server's. The TreeSet
	 * orders entries by I3Product.compareTo, so a later row with the same version and product name
	 * is discarded.
	 */
	public Set<I3Product> getProductSupportStatus (Server server, Technology technology, I3Product i3Product) throws ADException
	{
		Set<I3Product> rc = new TreeSet<I3Product>();
		ADDBContext readContext = AbstractADDAOFactory.getInstance().createContext();
		Session session = (Session)readContext.getSession();
		// The connection belongs to the session; this method closes only the statement and result
		// set it opened, then the context.
		Connection conn = session.connection();
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		try
		{
			statement = conn.prepareStatement(GET_I3PRODUCTS_INSTANCE_SUPPORT);

			setQueryOSValues(statement, server);

			setQueryTechnologyValues(statement, technology);

			setQueryI3ProductValues(statement, i3Product);

			resultSet = statement.executeQuery();

			while (resultSet.next())
			{
				I3Product createdI3Product = new I3Product();

				// These column indexes follow the select list of GET_I3PRODUCTS_INSTANCE_SUPPORT,
				// so reordering that list means changing them too.
				String i3ProdName = resultSet.getString(1);
				String techName = resultSet.getString(2);
				String isSupported = resultSet.getString(3);
				String i3ProdNotes = resultSet.getString(4);
				String suppPatch = resultSet.getString(5);
				String suppNotes = resultSet.getString(6);
				String techNotes = resultSet.getString(7);
				String versionName = resultSet.getString(8);
				String osVersion = resultSet.getString(9);

				System.out.println(i3ProdName
				     + " "
					 + " techFormalName:" + techName
					 + " isSupported:" + isSupported
					 + " i3ProdNotes:" + i3ProdNotes
					 + " suppPatch:" + suppPatch
					 + " suppNotes:" + suppNotes
					 + " techNotes:" + techNotes
					 + " versionName:" + versionName
					 + " osVersion:" + osVersion);

				createdI3Product.setI3ProdName(i3ProdName);

				if(isSupported != null)
				{
					boolean isMatch = isOSMatch(server, osVersion);
					if(!isMatch)
						continue;
					createdI3Product.setI3ProdNotes(i3ProdNotes);
					// new Long(String) throws NumberFormatException on non-numeric text, and the
					// catch below wraps that in ADException like any other failure.
					createdI3Product.setSupportLevel(new Long(isSupported));
					createdI3Product.setSupportNotes(suppNotes);
					createdI3Product.setSupportPatch(suppPatch);
					createdI3Product.setTechNotes(techNotes);
					createdI3Product.setI3Version(versionName);
				}

				rc.add(createdI3Product);

			}


		} catch (Exception e) {
			// The parameters carry the query label and every input, so the log under 1005196 shows
			// which server, technology and product were being looked up.
			Object[] params = new Object[]{QUERY_GET_SUPPORTED_PRODUCTS, server, technology, i3Product};
			ADLogger.focalLogger.log(Level.WARNING, "1005196", params, e);
			throw new ADException("1005196", params, 19, e);
		} finally {
			// Each close has its own try, so a failure closing the result set still lets the
			// statement and the context close.
			try {
				if (resultSet != null)
					resultSet.close();
			} catch (SQLException e) {
				// nothing more to release for the result set
			}
			try {
				if (statement != null)
					statement.close();
			} catch (SQLException e) {
				// nothing more to release for the statement
			}
			readContext.close();
		}
		return rc;
	}

	/**
	 * Passes the server's i3 OS version first and the row's os_version second; StringUtils.isMatch
	 * decides whether they match.
	 */
	private boolean isOSMatch(Server server, String osVersion) {
		String serverVersion = server.getI3osVersion();
		return StringUtils.isMatch(serverVersion, osVersion);
	}

	/**
	 * query.list() returns a raw List, used here as List<String>. Failures are logged under
	 * 1006532 and rethrown as ADException.
	 */
	@Override
	public List<String> getI3Versions() throws ADException {

		List<String> versionNames = null;
		ADDBContext readContext = AbstractADDAOFactory.getInstance().createContext();
		Session session = (Session) readContext.getSession();
		try {
			Query query = session.getNamedQuery(QUERY_GET_I3_VERSIONS);
			versionNames = query.list();
		} catch (Exception e) {
			ADLogger.focalLogger.log(Level.WARNING, "1006532", new Object[]{QUERY_GET_I3_VERSIONS}, e);
			throw new ADException("1006532", new Object[]{QUERY_GET_I3_VERSIONS}, 19, e);
		} finally {
			readContext.close();
		}

		return versionNames;
	}
	
	/**
	 * Never throws and never returns null: a null server or a failed lookup gives settings with no
	 * basic-agent entries, and the failure is only logged. Every product in the set is passed on,
	 * including name-only rows for other products, which arrive with a null version and an UNKNOWN
	 * level.
	 */
	public I3Settings getServerI3Settings(Server server) {

		I3Settings i3Settings = new I3Settings();
		I3Product.SupportLevel isBASupported = I3Product.SupportLevel.UNKNOWN;

		if (server != null) {

			try {
				Set<I3Product> baSupport = getBASupportStatus(server);
				Iterator<I3Product> iter = baSupport.iterator();
				while (iter.hasNext()) {
					I3Product product = iter.next();
					String productVersion = product.getI3Version();
					isBASupported = product.getProductSupportLevel();
					i3Settings.addBASupportStatus(productVersion, isBASupported);
				}
			} catch (ADException e) {

				Object[] params = new Object[] { server };
				ADLogger.ADTLogger.log(Level.SEVERE, "1006534", params, e);
			}
		}
		return i3Settings;
	}
	
	
	/**
	 * The outer part lists every product that shares a Support_Matrix row with a technology whose
	 * tech_formal equals parameter 9, and DISTINCT collapses repeats. The left-joined subquery
	 * adds support columns only where the OS vendor and bits, technology name, version range and
	 * product pattern all match. An empty OS_PROCESSOR, TECH_BITS or TECH_SP column matches any
	 * value, and an empty TECH_VER_FORMAL skips the range test.
	 */
	private static final String GET_I3PRODUCTS_INSTANCE_SUPPORT = 
		"select distinct " +
		" outerProduct.i3_prod_name," +
		"outerTech.tech_name," +
		"outerSm.is_supported," +
		"outerSm.i3_prod_notes," +
		"outerSm.support_patch," +
		"outerSm.support_notes," +
		"outerSm.technology_notes," +
		"outerSm.version_name," +
		"outerSm.os_version " +
		"from Support_Matrix techProductsSM " +
		"inner join " +
		"     i3_product outerProduct " +
		"on techProductsSM.prod_id= outerProduct.i3_prod_id " +
		"inner join " +
		"     technology outerTech " +
		"on techProductsSM.tech_id=outerTech.tech_id " +
		"left join (" +
		"select i3product.I3_PROD_NOTES as i3_prod_notes," +
		"\tsm1.IS_SUPPORTED as is_supported," +
		"\tsm1.SUPP_PATCH as support_patch," +
		"\tsm1.NOTES as support_notes," +
		"\ttechnology.TECH_NOTES as technology_notes," +
		"\ti3version.VER_NAME as version_name," +
		"\tos.os_version," +
		"        sm1.tech_id as tech_id," +
		"        sm1.supp_id as supp_id," +
		"        sm1.prod_id as prod_id" +
		"\tfrom SUPPORT_MATRIX sm1 " +
		"\tinner join TECHNOLOGY technology on sm1.TECH_ID=technology.TECH_ID " +
		"\tinner join OS os on sm1.OS_ID=os.OS_ID " +
		"\tinner join I3_PRODUCT i3product on sm1.PROD_ID=i3product.I3_PROD_ID " +
		"\tinner join I3_VERSION i3version on sm1.VER_ID=i3version.VER_ID " +
		"\twhere os.OS_VENDOR=? " +
		"\tand os.OS_BITS=? " +
		"\tand (os.OS_PROCESSOR=? or os.OS_PROCESSOR='') " +
		"\tand technology.TECH_FORMAL=? " +
		"\tand (technology.TECH_BITS=? or technology.TECH_BITS='') " +
		"\tand (technology.TECH_SP=? or technology.TECH_SP='') " +
		"\tand (technology.TECH_VER_FORMAL='' or ? between technology.AD_FROM_VERSION and technology.AD_TO_VERSION) " +
		"\tand (i3product.I3_PROD_NAME like ?)" +
		")" +
		"      as outerSm on (outerSm.tech_id=outerTech.tech_id and outerSm.prod_id=outerProduct.i3_prod_id) " +
		"where " +
		" outerTech.tech_formal=?"	;		
	/**
	 * Builds a Technology from the instance properties versionBitsNum, productName and
	 * numberedVersion; parseDouble throws on a missing or non-numeric value. The products are then
	 * folded into one String[4] per name: the name, the level for 7.5.1, the level for the other
	 * version, and the combined notes.
	 */
	public List<String[]> getI3ProductsInstanceSupportMatrix(ADDBContext context, Instance instance) throws ADException {
		List<String[]> instanceSupport = new  ArrayList();
		Map<String,String[]> productsMapping = new HashMap<String, String []>();
		Server server = instance.getServer();
		Map<String,String> instanceProperties = instance.getProperties();
		Technology technology = new Technology();
		technology.setTechBits(instanceProperties.get("versionBitsNum"));
		technology.setTechName(instanceProperties.get("productName"));
		String numberedVersionStr = instanceProperties.get("numberedVersion");
		technology.setNumberedVersion(Double.parseDouble(numberedVersionStr));
		
		Set<I3Product> i3Products = getProductSupportStatus(server, technology);
		for (Iterator i = i3Products.iterator(); i.hasNext();) {
			I3Product i3Product = (I3Product) i.next();
			String productName = i3Product.getI3ProdName();
			String i3Version = i3Product.getI3Version();
			I3Product.SupportLevel supportLevel = i3Product.getProductSupportLevel();		
			String displaySupportLevel = supportLevel.name();
			String[] productDisplay = productsMapping.get(productName); 
			if(productDisplay == null)
			{
				 productDisplay = new String[4];//{productName, support_7.5.1, support_8.0, notes}
				 // Both level columns start as UNKNOWN, so a version with no row still shows a
				 // value.
				 productDisplay[1] = I3Product.SupportLevel.UNKNOWN.name();
				 productDisplay[2] = I3Product.SupportLevel.UNKNOWN.name();
				productsMapping.put(productName, productDisplay);
			}
			productDisplay[0] = productName;
			// A null version writes only the 7.5.1 column; for name-only rows the level is
			// UNKNOWN, so the default stays.
			if(i3Version == null)
			{
				productDisplay[1] = displaySupportLevel;
				productDisplay[1] = displaySupportLevel;
			}
			else if(i3Version.equals("7.5.1"))
			{
				productDisplay[1] = displaySupportLevel;
				String notes = i3Product.getNotesSummery();
				if(notes.length() > 0)
				{
					// Notes are appended per version. For example, a 7.5.1 summary "Patches:P1"
					// followed by an 8.0 summary " N" gives "7.5.1:Patches:P1 8.0:  N".
					if(productDisplay[3] == null)
						productDisplay[3] = "7.5.1:" + notes;
					else	
						productDisplay[3] += " 7.5.1:" + notes;
				}
			}
			else
			{
				// Every version other than exactly "7.5.1" goes to the second column. If a product
				// has several such versions, the one iterated last wins, which is the highest by
				// string order.
				productDisplay[2] = displaySupportLevel;
				String notes = i3Product.getNotesSummery();
				if(notes.length() > 0)
				{
					if(productDisplay[3] == null)
						 productDisplay[3] = "8.0: " + notes;
					else
						 productDisplay[3] += " 8.0: " + notes;
				}
		}
	
		}
		// HashMap gives no defined order, so the rows come back in no particular product order.
		instanceSupport.addAll(productsMapping.values());
		
		return instanceSupport;
	}


}

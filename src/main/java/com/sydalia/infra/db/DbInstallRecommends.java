/*
 * Loads install recommendations by running named queries from one query file and turning each
 * result row into a DbInstallRecommend. Each loader only builds the parameters its query needs and
 * then hands off to load. filterByIgnore derives a further list from a loaded one without changing
 * it.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.util.LinkedList;

/**
 * A list of install recommendations. The loaders keep the row order of their queries.
 */
public class DbInstallRecommends extends LinkedList<DbInstallRecommend> {
	private static final String QUERIES_FILE = "in_db_install_recommends.xml";

	/**
	 * Steps through the query's rows until skipToNextRow reports none left, so a query that
	 * matches nothing gives an empty list, not null. Each row is passed on with an empty prefix.
	 */
	private static DbInstallRecommends load(String queryName, Parameters queryParameters) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, queryParameters);
		DbInstallRecommends result = new DbInstallRecommends();
		while (query.skipToNextRow()) {
			result.add(new DbInstallRecommend(query.getCurrentRowValues(), ""));
		}
		return result;
	}

	public static DbInstallRecommends loadAll() throws PssInternalException {
		return load("GetAll", new Parameters());
	}

	/**
	 * The recommendations whose source instance is on a server of the proxy.
	 */
	public static DbInstallRecommends loadByProxy(DbProxy dbProxy) throws PssInternalException {
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(DbProxy.ID, dbProxy.getId());
		return load("GetByProxy", queryParameters);
	}

	/**
	 * Both filters go into one parameter set, keyed by the DbProxy.ID and TECHNOLOGY_CODE
	 * constants.
	 */
	public static DbInstallRecommends loadByProxyAndTechnology(DbProxy dbProxy, TechnologyCode technology) throws PssInternalException {
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(DbProxy.ID, dbProxy.getId());
		queryParameters.setParameter(DbInstallRecommend.TECHNOLOGY_CODE, technology);
		return load("GetByProxyAndTechnology", queryParameters);
	}

	/**
	 * The recommendations whose source instance is linked to a tier of the application.
	 */
	public static DbInstallRecommends loadByApplication(DbEnvironment application) throws PssInternalException {
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(DbEnvironment.ID, application.getId());
		return load("GetByApplication", queryParameters);
	}

	/**
	 * Same pairing as the proxy variant, with the environment id in place of the proxy id.
	 */
	public static DbInstallRecommends loadByApplicationAndTechnology(DbEnvironment application, TechnologyCode technology) throws PssInternalException {
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter(DbEnvironment.ID, application.getId());
		queryParameters.setParameter(DbInstallRecommend.TECHNOLOGY_CODE, technology);
		return load("GetByApplicationAndTechnology", queryParameters);
	}

	public static DbInstallRecommends loadBySourceInstance(DbInstance sourceInstance) throws PssInternalException {
		Parameters queryParameters = new Parameters();
		// The key is the recommendation's SOURCE_INSTANCE constant, not an id constant of
		// DbInstance, and the value is the instance id.
		queryParameters.setParameter(DbInstallRecommend.SOURCE_INSTANCE, sourceInstance.getId());
		return load("GetBySourceInstance", queryParameters);
	}

	/**
	 * Copies, in their current order, the entries whose getIgnore equals the flag into a new list
	 * and leaves this list unchanged. For example, with flags true, false, true,
	 * filterByIgnore(true) returns the first and third entries.
	 */
	public DbInstallRecommends filterByIgnore(boolean ignore) throws PssInternalException {
		DbInstallRecommends filtered = new DbInstallRecommends();
		for (DbInstallRecommend recommend : this) {
			if (recommend.getIgnore() == ignore)
				filtered.add(recommend);
		}
		return filtered;
	}
}

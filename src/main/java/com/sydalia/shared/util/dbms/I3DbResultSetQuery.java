/*
 * Runs a predefined query and hands rows back one at a time as maps from column to value. Inside
 * the I3FP, when QueryThreadData does not ask to send to main and no alias is set, the whole
 * result is fetched in focal and wrapped in an EnhancedResultSet. Otherwise an
 * I3DbResultSetQueryThread is started on its own thread, and getNext pulls rows from it.
 * Subclasses can replace the request built by createQueriesBuilder. Callers release resources with
 * free, as HsqldbSequence does in a finally block.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

	public class I3DbResultSetQuery {
		private QueriesBuilder m_query;
		private EnhancedResultSet m_resultSet = null;
		private I3DbResultSetQueryThread m_handler = null;
		/**
		 * Used as the handler thread name and in error messages; subclasses may overwrite it while
		 * the builder is created.
		 */
		protected String m_description;
		private String m_alias = null;
		
		public I3DbResultSetQuery(String queryName, String predefinedQueryFile) throws PssInternalException {
			this(queryName, predefinedQueryFile, (Hashtable<String, String>) null /* parameters */, null/* BVs */);
		}

		public I3DbResultSetQuery(String queryName, String predefinedQueryFile, Hashtable<String, String> parameters, List<BindVariable> bindVariables/* BVs */) throws PssInternalException {
			// Set before init so that a failure message names the query, file and pool.
			m_description = "query (" + queryName + ") from file (" + predefinedQueryFile +  ") on pool (" + getPoolName() + ")";
			// Any exception from init, checked or not, comes out as a RetrieverException with the
			// description.
			try {
				init(queryName, predefinedQueryFile, parameters, bindVariables /* BVs */);
			} catch (Exception e) {
				// make sure we print the whole exception...
				throw new RetrieverException("error executing " + m_description + " error " + e.getMessage(), e);
			}
		}
		
		public I3DbResultSetQuery(String queryName, String predefinedQueryFile, Parameters parameters, List<BindVariable> bindVariables/* BVs */) throws PssInternalException {
			// Parameters must be non-null on this path, because init calls getJre14Parameters on
			// them; a null fails inside init and surfaces as a RetrieverException.
			this(queryName, predefinedQueryFile, parameters, bindVariables, null);
		}

		/**
		 * With an alias the query is sent to the pw-data-retrieve service of that alias (for
		 * example /proxy/3), even in the I3FP.
		 */
		protected I3DbResultSetQuery(String queryName, String predefinedQueryFile, Parameters parameters, List<BindVariable> bindVariables/* BVs */, String alias) throws PssInternalException {
			m_alias = alias;
			m_description = "query (" + queryName + ") from file (" + predefinedQueryFile +  ") on pool (" + getPoolName() + ")";
			try {
				init(queryName, predefinedQueryFile, parameters, bindVariables /* BVs */);
			} catch (Exception e) {
				// make sure we print the whole exception...
				throw new RetrieverException("error executing " + m_description + " error " + e.getMessage(), e);
			}
		}

		protected String getPoolName() throws PssInternalException {
			return I3DbQuery.getPoolName();
		}

		protected QueriesBuilder createQueriesBuilder(String queryName, String predefinedQueryFile,	Hashtable<String, String> parameters, List<BindVariable> bindVariables) throws PssInternalException {
			QueriesBuilder query = new QueriesBuilder(getPoolName(), true);
		
			query.addPreDefinedRequest(queryName, queryName, null /* current fromTable */, null /* table ranges */, predefinedQueryFile, null /* NEW query from DB */, parameters, bindVariables/* BVs */);
			return query;
		}

		private void init(String queryName, String predefinedQueryFile, Parameters parameters, List<BindVariable> bindVariables) throws PssInternalException {
			init(queryName, predefinedQueryFile, parameters.getJre14Parameters(), bindVariables);
		}
		
		private void init(String queryName, String predefinedQueryFile, Hashtable<String, String> parameters, List<BindVariable> bindVariables) throws PssInternalException {
			m_query = createQueriesBuilder(queryName, predefinedQueryFile, parameters, bindVariables);
			// A set alias always takes the thread path, even inside the I3FP.
			if (CommunicationForI3FP.inI3FP && !QueryThreadData.isSendToMain() && m_alias == null) {
				// read all data in focal and then use the EnhancedResultSet to
				// convert it to HashMap
				ResultSet res = m_query.executeQueryInFocalNoParse();
				m_resultSet = new EnhancedResultSet(res);
			} else {
				m_handler = new I3DbResultSetQueryThread(m_query, getPoolName(), m_alias);
				// Started at once, so the query is already running when the constructor returns.
				new Thread(m_handler, m_description).start();
			}
		}

		public HashMap<String, String> getNext() throws RetrieverException {
			// Any Throwable from the handler, errors included, is rethrown as a RetrieverException
			// naming the query.
			if (m_handler != null) {
				try {
					return m_handler.getNext();
				} catch (Throwable e) {
					throw new RetrieverException("error from " + m_description, e);
				}
			}
			return m_resultSet.getNext();
		}

		public Parameters getNextRow() throws PssInternalException {
			return Parameters.produceFromJre14(getNext());
		}

		public void free() throws PssInternalException {
			// Each release is guarded for null, so only the parts that were actually created are
			// freed.
			if (m_handler != null) {
				m_handler.free();
			}
			if (m_query != null) {
				m_query.freeQueryResultSet();
			}
		}
	}

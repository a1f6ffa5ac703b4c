/*
 * Handles the run-sql-script request. It reads a connection pool name and a script path from
 * mandatory child elements and passes both to a new SQLScriptHandler.
 */
package com.sydalia.infra.update.requests.internal;

import com.sydalia.shared.dbms.utils.SQLScriptHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestRunSqlScript implements InterfaceRequestXml {

	public static final String REQUEST_CODE = "run-sql-script";

	public static final String ELEMENT_SCRIPT = "sql-script";
	public static final String ELEMENT_POOL = "pool";

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		String connectionPoolName = XMLUtility.getChildTextMandatory(request, ELEMENT_POOL);
		String sqlScriptPath = XMLUtility.getChildTextMandatory(request, ELEMENT_SCRIPT);
		SQLScriptHandler handler = new SQLScriptHandler();
		try {
			// The remaining arguments are fixed on every call: the same literal string and two
			// false flags.
			handler.run(connectionPoolName, sqlScriptPath, "Dummy", false, false);
		} catch (Exception e) {
			// Any exception from the run becomes an InfraException that names the script path,
			// with the cause kept.
			throw new InfraException(e, "sql script " + sqlScriptPath + " failed");
		}
	}
}

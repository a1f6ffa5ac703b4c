/*
 * Handles the "move-focal" XML request. It reads the user, numeric proxy id, product and old and
 * new server names, all required, plus an optional cd-path. It builds setup parameters from the
 * whole request element, loads the proxy by id, has FactoryMoveFocal produce the mover, and runs
 * move(). The response element is left untouched and no stream is returned.
 */
package com.sydalia.infra.renamemove.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.renamemove.core.focal.FactoryMoveFocal;
import com.sydalia.infra.renamemove.core.focal.MoveFocal;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestMoveFocal implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "move-focal";

    public static final String USER_ID = "user-id";
    public static final String PROXY = "proxy";
    public static final String PRODUCT = "product";
    public static final String OLD_SERVER = "old-server";
    public static final String NEW_SERVER = "new-server";
    public static final String CD_PATH = "cd-path";

    @Override
    public void doWork(Element req, Element resp) throws Throwable {
        String userId = XMLUtility.getChildTextMandatory(req,USER_ID);
        // The proxy is given as a numeric id and loaded with loadById, whereas the relocate and
        // rename requests take an alias.
        int proxy = XMLUtility.getChildTextMandatoryAsInt(req,PROXY);
        String product = XMLUtility.getChildTextMandatory(req,PRODUCT);
        String oldServer = XMLUtility.getChildTextMandatory(req,OLD_SERVER);
        String newServer = XMLUtility.getChildTextMandatory(req,NEW_SERVER);
        // JDOM's getChildText gives null when the child is absent, so cdPath can be null as well
        // as empty.
        String cdPath = req.getChildText(CD_PATH); // no mandatory, could be zero length

        SetupParameters parameters = new SetupParameters(req);
        MoveFocal moveFocal = new FactoryMoveFocal().produce(userId, DbProxy.loadById(proxy, true), product, oldServer, newServer, parameters, cdPath);
        moveFocal.move();
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        // This request returns no stream; results are not reported back through the response.
        return null;
    }
}

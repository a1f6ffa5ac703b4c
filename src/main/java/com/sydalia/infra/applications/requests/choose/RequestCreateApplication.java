/*
 * Handles the create-environment XML request on the main server: it loads an existing application
 * environment by id, optionally deletes and recreates it, renames it when the requested name
 * differs, syncs its proxy and replies with the environment's details. doWork drives the sequence,
 * and createIfRequired must run before renameIfRequired because the rename acts on whichever
 * environment the create step returned. The existing-name check before a rename and the instance
 * check before a delete can each abort the request with an exception.
 */
package com.sydalia.infra.applications.requests.choose;

import com.sydalia.infra.applications.core.ApplicationCreator;
import com.sydalia.infra.applications.core.ApplicationDetails;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.security.core.Auditing;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestCreateApplication implements InterfaceRequestXml
{
    /**
     * Request code for this handler; the other two constants are the names of mandatory boolean
     * child elements read from the request.
     */
    public static final String REQUEST_CODE = "create-environment";
    public static final String MUST_BE_EMPTY = "must-be-empty";
    public static final String DELETE_AND_CREATE = "delete-and-create";

    @Override
    public InputStream getReturnedStream() throws Throwable
    {
        // No stream is returned; the whole result is written into the response element by doWork.
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable
    {
        MainInformation.verifyMainServer();
        
        String applicationName = XmlUtility.getChildTextMandatory(request, "application-name");
        int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
        UiLanguage language = new UiLanguage(request);

        // Create comes first so that a freshly created environment is the one checked for
        // renaming; if it already carries the requested name, the rename step returns at once.
        DbEnvironment dbEnvironment = createIfRequired(request, applicationName, userId); 
        renameIfRequired(dbEnvironment, applicationName, userId);
        
        // Syncs the environment's proxy after any create or rename, whichever of them ran, before
        // the details are built.
        SyncProxy.syncToProxyStandard(dbEnvironment.getProxy().getId());
        
        TreeNodeRoot nodeRoot = RequestHelper.getTreeNodeRoot(request);
        // The details are built from the environment after create and rename, so the reply shows
        // the final name.
        ApplicationDetails details = new ApplicationDetails(dbEnvironment, true, nodeRoot, userId, language);
        response.addContent(details.toXml());
    }

    private void renameIfRequired(DbEnvironment dbEnvironment, String applicationName, int userId)
            throws PssInternalException
    {
        // The name comparison is exact and case-sensitive, so a change in letter case alone still
        // goes through the uniqueness check and the rename.
        if (dbEnvironment.getName().equals(applicationName))
        {
            // no rename
            return;
        }

        // Rejects the rename when another environment already holds the target name, before
        // anything is logged or updated.
        if (DbEnvironment.loadByName(applicationName, false) != null)
        {
            throw ApplicationCreator.getAlreadyExistError(applicationName);
        }
        
        Auditing.log(userId, "renaming application " + dbEnvironment.getName() + " to " + applicationName);
        
        // The name is set and persisted before the main-to-proxy sync, so the sync sees the new
        // name.
        dbEnvironment.setName(applicationName);
        dbEnvironment.update();
        
        SyncProxy.syncMainToProxyOnMainJvm(dbEnvironment.getProxy().getId(), false, false);

    }

    /**
     * Loads the app by id and, when delete-and-create is requested, removes it and creates it anew
     */
    private DbEnvironment createIfRequired(Element request, String applicationName, int userId)
            throws PssInternalException
    {
        // prepare parameters for app creation
        int applicationId = XmlUtility.getChildTextMandatoryAsInt(request, "application-id");
        // Application type and proxy alias are mandatory, but the database vendor is read without
        // that check and may be missing.
        String applicationType = XmlUtility.getChildTextMandatory(request, "application-type");
        String applicationDbVendor = request.getChildText("db-vendor");
        String proxyAlias = XmlUtility.getChildTextMandatory(request, "proxy-alias");
        boolean mustBeEmpty = XmlUtility.getChildTextMandatoryAsBoolean(request, MUST_BE_EMPTY);
        boolean deleteAndCreate = XmlUtility.getChildTextMandatoryAsBoolean(request, DELETE_AND_CREATE);

        // The creator is built up front but is used only on the delete-and-create path.
        ApplicationCreator environmentCreator = new ApplicationCreator(applicationName, applicationType, applicationDbVendor, proxyAlias);
        
        // try to get app by id.

        DbEnvironment dbEnvironment = DbEnvironment.loadById(applicationId, false);

        // Without delete-and-create, the environment loaded by id is returned unchanged and
        // mustBeEmpty has no effect.
        if (deleteAndCreate)
        {
            // check exist and delete
            if (dbEnvironment != null)
            {
                // Deletion is refused while the environment has any instances, so a request such
                // as one with two instances fails here before anything is removed.
                if (dbEnvironment.getInstances(true).size() > 0)
                {
                    throw new InfraException(null, "environment already has instances");
                }

                // remove existing application
                new EntityApplication(dbEnvironment).removeCascade();
            }

            // create application
            Auditing.log(userId, "creating application " + applicationName);

            // The new environment replaces the loaded one as the value returned to doWork.
            dbEnvironment = environmentCreator.create(mustBeEmpty);

            // The tree root is fetched with the flag set right after creation, before doWork
            // fetches it again without the flag.
            RequestHelper.getTreeNodeRoot(request, true);
        }
        return dbEnvironment;
    }

}

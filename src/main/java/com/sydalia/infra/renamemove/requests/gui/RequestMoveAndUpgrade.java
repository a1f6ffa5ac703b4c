/*
 * Performs the move and the edition upgrade as one progress-tracked request, then asks for a
 * restart. It first checks install-administration permission. It then optionally moves the
 * database using the handler left in the session by an earlier details request, and upgrades the
 * edition from the backup license. The database ids of all resulting action items are saved under
 * ACTION_ITEMS_LIST, and RequestMoveAndUpgradeRecover reads them after the restart. Move and
 * upgrade each report through a sub-progress weighted 50 on the 100-step bar.
 */
package com.sydalia.infra.renamemove.requests.gui;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.drivers.general.DriverApplyLicense;
import com.sydalia.infra.edition.UpgradeEditionLogic;
import com.sydalia.infra.renamemove.core.pmdb.MovePmdbSqlHandler;
import com.sydalia.infra.setup.core.parallel.ParallelAction;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestRestart;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;

import org.jdom.Element;

public class RequestMoveAndUpgrade extends GuiApiProgress
{
    public static final String REQUEST_TYPE      = "start-move-pmdb";
    public static final String IS_MOVE           = "is-move";
    /**
     * RequestInitializeMoveWizard also reads this path for its welcome message.
     */
    public static final String LICENSE_FILE      = "./products/i3fp/backup/license.lic";

    public static final String ACTION_ITEMS_LIST = "action-items-list";

    /**
     * The two weights add up to 100, the total passed to the first updateProgress call.
     */
    private static final int   MOVE_WEIGHT       = 50;
    private static final int   UPGRADE_WEIGHT    = 50;

    @Override
    public void performRequest( Element request, Element response ) throws Throwable
    {
        updateProgress( this, 0, 100, "init all" );
        ActionItems items = new ActionItems();
        // The permission check happens before any move or upgrade work starts.
        verifyAdmin( request );

        // The move runs before the upgrade, and the items from both are gathered in that order.
        items.add( handleMove() );
        items.add( upgradeEdition() );

        saveItems( items );

        restart( request );
    }

    private void saveItems( ActionItems items ) throws PssInternalException
    {
        LinkedList<Integer> list = new LinkedList<Integer>();
        for( ActionItem item : items.getItems() )
        {
            // Only each item's database id is kept, and the recover step matches pending items
            // against these ids.
            list.add( item.getDbActionItem().getId() );
        }

        setSessionObject( ACTION_ITEMS_LIST, list );
    }

    private void restart( Element request ) throws PssInternalException
    {
        int userId = XmlUtility.getChildTextMandatoryAsInt( request, "login-user-id" );

        // RequestMoveAndUpgradeRecover is named here as the class that continues the work after
        // the restart.
        NotifyRequestRestart notifyRequest = new NotifyRequestRestart( null, RequestMoveAndUpgradeRecover.class, userId );

        signalUserAction( notifyRequest, null );
    }

    private void verifyAdmin( Element request ) throws PssInternalException
    {
        UserPermissionsManager user = new UserPermissionsManager( request );

        // technology = IN
        user.verifyCompletePermission( UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, "IN",
                new Permission[] { UserPermissionsManager.ADMINISTRATE_INSTALL } );
    }

    private ActionItems handleMove() throws PssInternalException
    {
        // check if we need to move
        boolean needToMove = XmlUtility.getChildTextMandatoryAsBoolean( getRequest(), IS_MOVE );

        // not necessary - return empty action items
        ActionItems items = new ActionItems();
        // When is-move is false, no session handler is needed and the move adds no items.
        if( !needToMove )
        {
            return items;
        }

        // take pmdb information from session
        MovePmdbSqlHandler details = ( MovePmdbSqlHandler ) getSessionObject( MovePmdbSqlHandler.class, true );

        GuiApiProgress parent = this;
        GuiApiProgressSubComponent subProgress = new GuiApiProgressSubComponent( parent, MOVE_WEIGHT, "move progress" );

        return details.move( subProgress );
    }

    private ActionItems upgradeEdition() throws PssInternalException
    {
        // upgrade the edition using the backup license file
        GuiApiProgressSubComponent subProgress = new GuiApiProgressSubComponent( this, UPGRADE_WEIGHT, "upgrade progress" );
        int userId = XmlUtility.getChildTextMandatoryAsInt( getRequest(), "login-user-id" );
        ActionItems items = new UpgradeEditionLogic( subProgress, null, userId, LICENSE_FILE ).doWork();

        // end the parallel session of this request
        ParallelRequest parallelRequest = new ParallelRequest( getSessionId(), ParallelAction.SESSION_END );
        // The parallel session ends after the upgrade work and before the license is applied.
        ParallelSessions.getInstance().update( parallelRequest );

        DriverApplyLicense.applyLicense( LICENSE_FILE );

        return items;
    }
}

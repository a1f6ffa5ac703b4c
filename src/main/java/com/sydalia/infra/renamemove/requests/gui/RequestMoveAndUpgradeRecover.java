/*
 * Continues the move-and-upgrade work after a restart. It reads the action item id list that
 * RequestMoveAndUpgrade saved, keeps only the pending action items whose sequence ids appear in
 * that list, and saves them to the session. Progress is then marked complete.
 */
package com.sydalia.infra.renamemove.requests.gui;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.restart.InterfaceRestartRecover;

import java.util.LinkedList;

import org.jdom.Element;

public class RequestMoveAndUpgradeRecover implements InterfaceRestartRecover
{

    @Override
    public void continueAfterRestart( Element request, Element response, GuiApi api ) throws PssInternalException
    {
        // This unchecked cast relies on the session value being the LinkedList<Integer> that
        // saveItems stored.
        LinkedList<Integer> list = ( LinkedList<Integer> ) api.getSessionObject( RequestMoveAndUpgrade.ACTION_ITEMS_LIST );
        ActionItems pending = ActionItems.getPendingItems();
        ActionItems filtered = pending.filterBySequenceIds( list );
        filtered.saveToSession( api );

        GuiApiProgress.updateProgressCompleted( api );
    }
}

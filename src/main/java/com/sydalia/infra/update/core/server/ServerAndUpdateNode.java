/*
 * A node in the graph of server-and-update pairs that an update run resolves; a node's
 * requirements are the prerequisite pairs found for it. expand adds one node's prerequisites and
 * queues the unseen ones, using worklists owned by ServerAndUpdateNodes. propagateBlocked then
 * walks the finished graph and copies the first blocked status it reaches onto this node. Two
 * nodes are equal when their keys (server key plus update id) match, so the same pair met twice
 * counts as one node.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisite;
import com.sydalia.shared.exception.PssInternalException;

public class ServerAndUpdateNode extends ServerUpdatePair {

    /**
     * Used only in toString output within this class.
     */
    private UpdatePrerequisite m_requireMethod;
    /**
     * This can be the same list object as that of an equal node (see expand), so anything added
     * through one node shows in the other.
     */
    private ServerAndUpdateNodes m_requirements;
    private UpdateCheckedMode m_mode;

    public ServerAndUpdateNode(DbServer server, ServerStatus status, Update update, UpdateCheckedMode mode, UpdatePrerequisite requireMethod, long updateTime) throws PssInternalException {
        super(server, status, update, updateTime);
        m_requireMethod = requireMethod;
        m_requirements = new ServerAndUpdateNodes();
        m_mode = mode;
    }

    /**
     * A blocked node gets no prerequisites, so the graph stops below it.
     */
    public void expand(AppliedUpdates appliedUpdates, ServerAndUpdateNodes toExpand, ServerAndUpdateNodes expanded, ServerUpdatePairList nonSelectedExplicit, ServerUpdatePairList nonSelectedImplicit) throws PssInternalException {
        if (getStatus().isBlocked()) {
            return;
        }
        UpdateLogger.finer("expanding node " + this);
        for (ServerAndUpdateNode prerequisites: getUpdate().getPrerequisitesAndUpdateToCumulative(appliedUpdates, getServer(), m_mode)) {
            // If either previous-result list holds the same server and update, that entry's status
            // is imposed on the new prerequisite before it is linked.
            updateStatusByPreviousResult(prerequisites, nonSelectedExplicit, nonSelectedImplicit);
            // A pair reached again keeps its own status and shares the requirements of the node
            // expanded for it.
            prerequisites.m_requirements = findKnownNode(prerequisites, expanded, toExpand).m_requirements;
            m_requirements.add(prerequisites);
            // A pair is queued only when it is neither expanded nor already waiting, so each pair
            // is expanded once.
            if (!expanded.contains(prerequisites)) {
                if (!toExpand.contains(prerequisites)) {
                    toExpand.add(prerequisites);
                }
            }
        }

    }

    /**
     * Returns the equal node already known, looking at expanded nodes before queued ones. If none
     * is known it returns the given node itself, and the caller's assignment then leaves that
     * node's list unchanged.
     */
    private ServerAndUpdateNode findKnownNode(ServerAndUpdateNode node, ServerAndUpdateNodes expanded, ServerAndUpdateNodes toExpand) {
        for (ServerAndUpdateNode candidate: expanded) {
            if (candidate.equals(node)) {
                return candidate;
            }
        }
        for (ServerAndUpdateNode candidate: toExpand) {
            if (candidate.equals(node)) {
                return candidate;
            }
        }
        return node;
    }

    private void updateStatusByPreviousResult(ServerAndUpdateNode prerequisite, ServerUpdatePairList nonSelectedExplicit, ServerUpdatePairList nonSelectedImplicit) throws PssInternalException {
        // Explicit entries take precedence: the implicit list is searched only when no explicit
        // entry matched.
        if (updateStatusByPreviousResult(prerequisite, nonSelectedExplicit)) {
            return;
        }
        updateStatusByPreviousResult(prerequisite, nonSelectedImplicit);
    }

    /**
     * Server and update are compared separately. Only the first match is applied, and updateServer
     * leaves the prerequisite unchanged if it is already blocked.
     */
    private boolean updateStatusByPreviousResult(ServerAndUpdateNode prerequisite, ServerUpdatePairList previousResult) throws PssInternalException {
        for (ServerUpdatePair nonChecked:previousResult) {
            if (nonChecked.getServer().equals(prerequisite.getServer()) &&
                    nonChecked.getUpdate().equals(prerequisite.getUpdate())) {
                nonChecked.getStatus().updateServer(prerequisite);
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first walk over requirements, starting at this node itself, so an already blocked
     * node keeps its own status. For example, if A needs B and B needs C, and C is
     * BLOCKED_PREREQUISITES, A takes C's status; if B is also blocked, A takes B's status instead,
     * because B is visited first and the walk stops there.
     */
    public void propagateBlocked() throws PssInternalException {
        ServerAndUpdateNodes visited = new ServerAndUpdateNodes();
        ServerAndUpdateNodes toVisit = new ServerAndUpdateNodes();
        toVisit.add(this);
        while(!toVisit.isEmpty()) {
            ServerAndUpdateNode node = toVisit.removeFirst();
            if (visited.contains(node)) { continue; }
            visited.add(node);

            if (node.getStatus().isBlocked()) {
                setStatus(node.getStatus());
                return;
            }

            for (ServerAndUpdateNode requirement: node.getRequirements()) {
                if (!toVisit.contains(requirement)) {
                    toVisit.add(requirement);
                }
            }
        }
    }

    public String getKey() {
        return getServer().getKey() + " " + getUpdate().getId();
    }

    @Override
    public boolean equals(Object param) {
        return equals((ServerAndUpdateNode) param );
    }

    public boolean equals(ServerAndUpdateNode node) {
        return getKey().equals(node.getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return toString("");
    }

    public String toString(String padding) {
        String children = m_requirements.toString(padding + "  ");
        if (children.length() == 0) {
            children = "leaf";
        } else {
            children = "\n" + children;
        }
        return padding + super.toString() + " mode (" + m_mode + ") method(" + m_requireMethod + ") :" + children ;
    }

    public ServerAndUpdateNodes getRequirements() {
        return m_requirements;
    }

    public UpdateCheckedMode getMode() {
        return m_mode;
    }
}

/*
 * Holds the top-level server-and-update nodes of a run and turns them into a per-server result.
 * resolve runs three steps in a fixed order: expand builds the prerequisite graph,
 * propagateBlocked lets top-level nodes inherit blocked statuses from that graph, and getServers
 * walks the graph to group updates by server.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

public class ServerAndUpdateNodes extends LinkedList<ServerAndUpdateNode> {

    public ServerAndUpdateNodes() {
        super();
    }

    public ServersWithUpdates resolve(AppliedUpdates appliedUpdates, ServerUpdatePairList nonSelectedExplicit, ServerUpdatePairList nonSelectedImplicit) throws PssInternalException {

        expand(appliedUpdates, nonSelectedExplicit, nonSelectedImplicit);
        propagateBlocked();
        return getServers();
    }

    /**
     * Only the top-level nodes in this list take on blocked statuses; the nodes reached below them
     * keep their own.
     */
    private void propagateBlocked() throws PssInternalException {
        for (ServerAndUpdateNode node:this) {
            node.propagateBlocked();
        }
    }

    private void expand(AppliedUpdates appliedUpdates, ServerUpdatePairList nonSelectedExplicit, ServerUpdatePairList nonSelectedImplicit) throws PssInternalException {
        ServerAndUpdateNodes expanded = new ServerAndUpdateNodes();
        ServerAndUpdateNodes toExpand = new ServerAndUpdateNodes();
        toExpand.addAll(this);

        while(!toExpand.isEmpty()) {
            // The node stays at the head of toExpand while it expands, so a prerequisite equal to
            // it is found as queued and is not added again. Only afterwards is the node removed
            // and marked as expanded.
            ServerAndUpdateNode node = toExpand.getFirst();
            node.expand(appliedUpdates, toExpand, expanded, nonSelectedExplicit, nonSelectedImplicit);
            toExpand.removeFirst();
            expanded.add(node);
        }
    }

    private ServersWithUpdates getServers() throws PssInternalException {
        ServersWithUpdates servers = new ServersWithUpdates();

        ServerAndUpdateNodes visited = new ServerAndUpdateNodes();
        ServerAndUpdateNodes toVisit = new ServerAndUpdateNodes();
        toVisit.addAll(this);
        while(!toVisit.isEmpty()) {
            ServerAndUpdateNode node = toVisit.removeFirst();
            if (visited.contains(node)) { continue; }
            visited.add(node);
            // One entry is added for each visited node. The update is then attached to whatever
            // entry the collection holds for this server, which need not be the object just built.
            ServerWithUpdates server = new ServerWithUpdates(node.getUpdate(), node.getServer(), node.getStatus());
            servers.add(server);
            server = servers.get(node.getServer());
            // Only explicitly selected pairs list their update; implicit prerequisites still
            // create a server entry that carries their status.
            if (node.getMode().equals(UpdateCheckedMode.EXPLICIT)) {
                server.getUpdates().add(node.getUpdate());
            }

            for(ServerAndUpdateNode requirement:node.getRequirements()) {
                toVisit.add(requirement);
            }
        }
        return servers;
    }

    @Override
    public String toString() {
        return toString("");
    }

    public String toString(String padding) {
        StringBuilder children = new StringBuilder();
        boolean first = true;
        for (ServerAndUpdateNode node:this) {
            if (first) {
                first = false;
            } else {
                children.append("\n");
            }
            children.append(node.toString(padding));
        }
        return children.toString();
    }
}

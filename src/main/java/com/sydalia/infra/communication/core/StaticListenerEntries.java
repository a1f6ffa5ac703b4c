/*
 * Builds the listener's fixed table that maps each built-in service id to the class that serves
 * it. loadEntries first reads the listener file's root element into the static m_entries, then
 * calls add once per id. Each add fills a fresh MessageParmsData with the class name, the "CLASS"
 * action, the clear-text flag and the trace settings found for that id under m_entries, and hands
 * it to MessageParms. The field is shared by every add call in a load, so reading the file must
 * come before them, and the whole sequence runs under the class lock.
 */
package com.sydalia.infra.communication.core;

import com.sydalia.infra.actionitem.HandlerActionItemProgress;
import com.sydalia.infra.actionitem.HandlerActionItemSimple;
import com.sydalia.infra.actionitem.HandlerActionItemStreaming;
import com.sydalia.infra.agents.HandlerAgentsProgress;
import com.sydalia.infra.agents.HandlerAgentsSimple;
import com.sydalia.infra.agents.HandlerAgentsStreaming;
import com.sydalia.infra.cli.CliRequestHandler;
import com.sydalia.infra.cli.CliServerRequestHandler;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainFromAnyProxy;
import com.sydalia.infra.cluster.HandlerClusterProgress;
import com.sydalia.infra.cluster.HandlerClusterSimple;
import com.sydalia.infra.cluster.HandlerClusterStreaming;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.communication.services.PongServer;
import com.sydalia.infra.communication.services.PortsRefresh;
import com.sydalia.infra.communication.services.RequestDisableDirectRout;
import com.sydalia.infra.communication.services.ShutJVM;
import com.sydalia.infra.communication.services.TargetRouterServerClass;
import com.sydalia.infra.dashboard.DashboardHandler;
import com.sydalia.infra.dialogs.grouping.GroupDialog;
import com.sydalia.infra.dialogs.identifiers.DialogsIdMain;
import com.sydalia.infra.dialogs.locations.LocationsDialog;
import com.sydalia.infra.dialogs.sla.AvailabilitySlaDialog;
import com.sydalia.infra.dialogs.sla.PerformanceSlaDialog;
import com.sydalia.infra.downtime.requests.DTRequestsHandler;
import com.sydalia.infra.i3focalpoint.GetListenerPorts;
import com.sydalia.infra.i3focalpoint.InfraGeneralHandler;
import com.sydalia.infra.i3focalpoint.ListLogs;
import com.sydalia.infra.i3focalpoint.TimeServer;
import com.sydalia.infra.informer.InformerHandler;
import com.sydalia.infra.infraRequest.InfraRequestHandler;
import com.sydalia.infra.license.LicensesHandler;
import com.sydalia.infra.main.MainHandlerProgress;
import com.sydalia.infra.main.MainHandlerSimple;
import com.sydalia.infra.main.MainHandlerSimpleNoUser;
import com.sydalia.infra.main.core.UiAsdHandler;
import com.sydalia.infra.main.core.UiUpdateAsdPwAdapter;
import com.sydalia.infra.main.core.dispatch.MainRoutingHandler;
import com.sydalia.infra.main.core.dispatch.ProxyRoutingHandler;
import com.sydalia.infra.registry.RegistryNewHandler;
import com.sydalia.infra.registry.editor.RegistryEditorHandler;
import com.sydalia.infra.registry.regService.RegistryHandler;
import com.sydalia.infra.renamemove.RenameMoveHandlerSimple;
import com.sydalia.infra.roles.RolesHandler;
import com.sydalia.infra.sdk.SdkHandler;
import com.sydalia.infra.sdk.core.i3fp.PlugInActionItems;
import com.sydalia.infra.sdk.core.i3fp.PlugInInternal;
import com.sydalia.infra.sdk.core.i3fp.PlugInPublish;
import com.sydalia.infra.sdk.core.i3fp.PlugInUpdate;
import com.sydalia.infra.sdk.core.i3fp.PlugOutActionItems;
import com.sydalia.infra.sdk.core.i3fp.PlugOutInternal;
import com.sydalia.infra.sdk.core.i3fp.PlugOutPublish;
import com.sydalia.infra.sdk.core.i3fp.PlugOutUpdate;
import com.sydalia.infra.security.SecurityHandler;
import com.sydalia.infra.services.ServicesHandler;
import com.sydalia.infra.setup.SetupProgressRequestsHandler;
import com.sydalia.infra.setup.SetupSimpleRequestsHandler;
import com.sydalia.infra.sitemap.HandlerSiteMapProgress;
import com.sydalia.infra.sitemap.HandlerSiteMapSimple;
import com.sydalia.infra.sitemap.HandlerSiteMapStreaming;
import com.sydalia.infra.sts.HandlerStsSimple;
import com.sydalia.infra.sts.HandlerStsSimpleInternal;
import com.sydalia.infra.sts.requests.RequestClearEnvironmentsSlices;
import com.sydalia.infra.sts.requests.RequestGetAlerts;
import com.sydalia.infra.supportfiles.HandlerSupportProgress;
import com.sydalia.infra.supportfiles.HandlerSupportSimple;
import com.sydalia.infra.supportfiles.requests.RequestI3fpInternalSupport;
import com.sydalia.infra.supportfiles.requests.RequestListSortedFiles;
import com.sydalia.infra.supportfiles.requests.RequestMi3InternalSupport;
import com.sydalia.infra.time.HandlerTimeSimple;
import com.sydalia.infra.time.requests.TimeZoneServer;
import com.sydalia.infra.tree.TreeHandler;
import com.sydalia.infra.ui.UiAccessHandler;
import com.sydalia.infra.update.HandlerUpdateProgress;
import com.sydalia.infra.update.HandlerUpdateSimple;
import com.sydalia.infra.update.HandlerUpdateStreaming;
import com.sydalia.infra.upgrade.HandlerUpgradeSimple;
import com.sydalia.infra.virtualization.VirtualizationHandlerSimple;
import com.sydalia.pw.processes.PwProcessesHandler;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.license.LM;
import com.sydalia.shared.logger.LogConfigUpdate;
import com.sydalia.shared.sync.SyncComm.DstJDBCMsgHandler;
import com.sydalia.shared.sync.SyncComm.SrcJDBCMsgHandler;
import com.sydalia.shared.sync.SyncHandler;
import com.sydalia.shared.sync.requests.RequestSyncAllBackward;
import com.sydalia.shared.util.dbms.RunScriptOnPW;
import com.sydalia.shared.util.memory.ThreadsReporter;
import com.sydalia.shared.util.scheduler.SchedulerReporter;
import com.sydalia.shared.util.session.ListSessions;
import com.sydalia.shared.util.taskpools.Reporter;

import org.jdom.Element;

/**
 * create the static entries for the listener
 */
public class StaticListenerEntries {

    /**
     * Root element of the listener file. It is replaced on each loadEntries and read by every add
     * call for trace settings.
     */
    private static Element m_entries;

    /**
     * Registers every built-in service id with the class that handles it. Synchronized so a second
     * load cannot swap m_entries or interleave its registrations with a load already running. If
     * any add throws, the load stops: earlier entries are not removed here and later ones are not
     * added.
     */
    public static synchronized void loadEntries() throws PssInternalException {
        // Must come first, because add reads trace settings for each id from this element.
        // Registering before it is loaded would use the previous file's root, or null on the first
        // load.
        m_entries = new MessageParmsData("in-x").loadListenerFile().getRootElement();
        // The id is the key callers send, and it is kept as is even where it does not echo the
        // class. For example, in-sitemap-simple is served by HandlerSiteMapProgress. Renaming a
        // class needs no change here, but renaming an id breaks its callers.
        add("in-list-sessions", ListSessions.class);
        // These calls use the two-argument overload, so each id is registered with clear text
        // refused; for example, in-upgrade-simple stores HandlerUpgradeSimple with the flag false.
        add("in-upgrade-simple", HandlerUpgradeSimple.class);
        // DriverRunThroughMainFromAnyProxy comes from the cli drivers package, and the bound on
        // add accepts it, so it implements ServerClassInterface like the handler classes do.
        add("in-cli-driver-through-main", DriverRunThroughMainFromAnyProxy.class);
        add("in-rename-move-simple", RenameMoveHandlerSimple.class);
        add("in-infra-handler", InfraGeneralHandler.class);
        // Passing true lets this id accept clear-text messages. Only the six entries added with
        // true do, and all others refuse it.
        add("in-nrt-simple-internal", HandlerStsSimpleInternal.class, true);
        // in-nrt-simple and in-nrt-simple-internal reach two different classes, HandlerStsSimple
        // and HandlerStsSimpleInternal, and they also differ in the flag: only the internal id,
        // added just above with true, takes clear text.
        add("in-nrt-simple", HandlerStsSimple.class);
        add("in-sts-get-alerts", RequestGetAlerts.class);
        // There are two ids for main simple requests: in-main-simple-handler maps to
        // MainHandlerSimpleNoUser and in-main-simple-handler-with-user maps to MainHandlerSimple.
        // The shorter id is therefore the one whose class name says no user.
        add("in-main-simple-handler", MainHandlerSimpleNoUser.class);
        add("in-main-simple-handler-with-user", MainHandlerSimple.class);
        add("in-main-progress-handler", MainHandlerProgress.class);
        // Action items, agents, update and cluster each register a streaming, a progress and a
        // simple class under ids ending in those same words, so here the id suffix matches the
        // class suffix.
        add("in-action-item-streaming", HandlerActionItemStreaming.class);
        add("in-action-item-progress", HandlerActionItemProgress.class);
        add("in-action-item-simple", HandlerActionItemSimple.class);
        add("in-sitemap-simple", HandlerSiteMapProgress.class);
        // HandlerSiteMapSimple is served under in-installer-online, and HandlerSiteMapStreaming is
        // served further down under in-start-point. Neither id carries the sitemap name.
        add("in-installer-online", HandlerSiteMapSimple.class);
        add("in-cli-handler", CliRequestHandler.class);
        add("in-i3fp-support-data", RequestI3fpInternalSupport.class);
        add("in-mi3-support-data", RequestMi3InternalSupport.class);
        add("in-downtime", DTRequestsHandler.class);
        add("in-lm", LM.class);
        add("in-licenses", LicensesHandler.class);
        // in-support reaches HandlerSupportProgress and in-support-simple reaches
        // HandlerSupportSimple, so the id without a suffix is the progress one.
        add("in-support", HandlerSupportProgress.class);
        add("in-support-simple", HandlerSupportSimple.class);
        // These three ids register reporter classes from the shared util packages (memory, task
        // pools, scheduler) in the same table as the infra handlers.
        add("in-list-threads", ThreadsReporter.class);
        add("in-list-taskpools", Reporter.class);
        add("in-list-scheduler", SchedulerReporter.class);
        add("in-shutdown-listener", ShutJVM.class);
        add("in-list-i3fp-logs", ListLogs.class);
        add("in-agents-streaming", HandlerAgentsStreaming.class);
        add("in-agents-progress", HandlerAgentsProgress.class);
        add("in-agents-simple", HandlerAgentsSimple.class);
        // This entry accepts clear text. Copying it as a template for a new id would carry the
        // true flag along, so a new id that must refuse clear text should use the two-argument
        // form.
        add("in-target-router", TargetRouterServerClass.class, true);
        add("in-refresh-ports", PortsRefresh.class);
        add("in-get-tz", TimeZoneServer.class);
        add("in-time-simple", HandlerTimeSimple.class);
        add("in-time-server", TimeServer.class);
        add("in-get-listener-ports", GetListenerPorts.class);
        add("in-infra", InfraRequestHandler.class);
        // in-update-all reaches CacheUpdate rather than one of the HandlerUpdate classes
        // registered just below it. It also accepts clear text, while those three do not.
        add("in-update-all", CacheUpdate.class, true);
        add("in-update-progress", HandlerUpdateProgress.class);
        add("in-update-streaming", HandlerUpdateStreaming.class);
        add("in-update-simple", HandlerUpdateSimple.class);
        add("in-update-logger-conf", LogConfigUpdate.class);
        // The three registry ids map to classes from three different packages (regService,
        // registry and registry.editor), so each id reaches its own handler.
        add("in-registry", RegistryHandler.class);
        add("in-new-registry", RegistryNewHandler.class);
        add("in-registry-editor", RegistryEditorHandler.class);
        add("in-sync-src-handler", SrcJDBCMsgHandler.class);
        add("in-sync-dst-handler", DstJDBCMsgHandler.class);
        add("in-sync-handler", SyncHandler.class);
        add("in-sync-all", RequestSyncAllBackward.class);
        add("in-grouping", GroupDialog.class);
        add("in-performance-sla", PerformanceSlaDialog.class);
        add("in-availability-sla", AvailabilitySlaDialog.class);
        add("in-locations", LocationsDialog.class);
        add("in-identifiers", DialogsIdMain.class);
        add("in-sdk", SdkHandler.class);
        // Plug-in and plug-out ids come in four matching pairs (internal, publish, update,
        // get-action-items), and each side is served by its own class from the i3fp package.
        add("in-plug-in-internal", PlugInInternal.class);
        add("in-plug-in-publish", PlugInPublish.class);
        add("in-plug-in-update", PlugInUpdate.class);
        add("in-plug-in-get-action-items", PlugInActionItems.class);
        add("in-plug-out-internal", PlugOutInternal.class);
        add("in-plug-out-publish", PlugOutPublish.class);
        add("in-plug-out-update", PlugOutUpdate.class);
        add("in-plug-out-get-action-items", PlugOutActionItems.class);
        add("in-tree", TreeHandler.class);
        add("in-informer", InformerHandler.class);
        add("in-setup-progress", SetupProgressRequestsHandler.class);
        add("in-setup-simple", SetupSimpleRequestsHandler.class);
        add("in-roles", RolesHandler.class);
        add("in-cluster-progress", HandlerClusterProgress.class);
        add("in-cluster-simple", HandlerClusterSimple.class);
        add("in-cluster-streaming", HandlerClusterStreaming.class);
        add("in-security-handler", SecurityHandler.class);
        // in-server-security-handler is served by CliServerRequestHandler and accepts clear text,
        // while in-security-handler just above reaches SecurityHandler and refuses it.
        add("in-server-security-handler", CliServerRequestHandler.class, true);
        add("in-start-point", HandlerSiteMapStreaming.class);
        add("in-pw-processes", PwProcessesHandler.class);
        // Proxy routing and main routing are registered as two separate ids, each with its own
        // class from the dispatch package.
        add("in-proxy-routing", ProxyRoutingHandler.class);
        add("in-main-routing", MainRoutingHandler.class);
        add("in-dashboard", DashboardHandler.class);
        add("in-ui-access", UiAccessHandler.class);
        add("in-support-list-files", RequestListSortedFiles.class);
        // in-check-listener-id and in-ping-pong are the last two clear-text entries;
        // in-disable-direct-rout right after them uses the default and refuses clear text.
        add("in-check-listener-id", ListenerIdCheck.class, true);
        add("in-ping-pong", PongServer.class, true);
        add("in-disable-direct-rout", RequestDisableDirectRout.class);
        add("in-services", ServicesHandler.class);
        add("in-virtualization-simple", VirtualizationHandlerSimple.class);
        add("in-ui-handle-asd", UiAsdHandler.class);
        add("in-ui-update-pw-adapter", UiUpdateAsdPwAdapter.class);
        add("in-run-sql-script-on-pw", RunScriptOnPW.class);
        // This is the last registration. A load that reaches it without an exception has added
        // every id listed above, in this order.
        add("in-clear-environments-slices", RequestClearEnvironmentsSlices.class);

    }

    /**
     * Overload for the common case: clear text is refused unless an entry passes true.
     */
    private static void add(String serviceId, Class<? extends ServerClassInterface> serverClass) throws PssInternalException {
        // Passing false explicitly means the three-argument add is the only place that builds and
        // stores entries, so a change to its steps applies to every id.
        add(serviceId, serverClass, false);
    }

    /**
     * The bound on serverClass makes the compiler reject any handler that does not implement
     * ServerClassInterface. Entries dispatch by class: action "CLASS" with the fully qualified
     * name, for example "com.sydalia.infra.cli.CliRequestHandler" for in-cli-handler.
     */
    private static void add(String serviceId, Class<? extends ServerClassInterface> serverClass, boolean clearTextAllowed) throws PssInternalException {
        // A new MessageParmsData is built per call and keyed by the service id, so no two ids
        // share a data object. The one built in loadEntries with "in-x" is used only to read the
        // listener file.
        MessageParmsData data = new MessageParmsData(serviceId);
        // getName returns the binary name, so a nested class would be stored as Outer$Inner, with
        // a $ before its own name, rather than as the dotted source name.
        data.setClassName(serverClass.getName());
        // Every static entry gets this same action, so the class name set above is what tells the
        // entries apart.
        data.setAction("CLASS");
        // The flag is stored as given: false when it comes through the two-argument overload, and
        // true only where loadEntries passes it.
        data.setAllowClearText(clearTextAllowed);
        // Reads the static m_entries, so this is only valid after loadEntries has set it.
        data.updateTraceForStatic(serviceId, m_entries);
        // No locking of its own here; add is only called from within the synchronized loadEntries.
        MessageParms.addEntryNotSynchronized(serviceId, data);
    }
}

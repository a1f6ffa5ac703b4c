/*
 * Defines the fixed set of problem codes a dashboard item can report, each one flagged as either
 * an ok or a failing outcome. DashboardItemBase.load reads that flag. An ok problem gives the item
 * status OK, while a failing one gives it the status of the item's criticality. getParameters
 * sends the problem code itself as the item's description.
 */
package com.sydalia.infra.dashboard.core;

import com.sydalia.shared.util.collection.Code;

/**
 * A problem code to be displayed in the dashboard list
 */
public class DashboardProblem extends Code {

    /**
     * Every failing problem passes false, so an item that reports it takes its status from its
     * criticality. Unless that status is OK, the item then counts toward its category's low,
     * medium or high totals.
     */
    public static final DashboardProblem BA_STOPPED               = new DashboardProblem ("DASHBOARD_BA_STOPPED",false);
    public static final DashboardProblem DEPENDS_BA_FAULT         = new DashboardProblem ("DASHBOARD_DEPENDS_BA_FAULT",false);
    public static final DashboardProblem DEPENDS_BA_BROKEN        = new DashboardProblem ("DASHBOARD_DEPENDS_BA_BROKEN",false);
    public static final DashboardProblem DEPENDS_BA_UNKNOWN       = new DashboardProblem ("DASHBOARD_DEPENDS_BA_UNKNOWN",false);
    public static final DashboardProblem DEPENDS_BA_STOPPED       = new DashboardProblem ("DASHBOARD_DEPENDS_BA_STOPPED",false);
    public static final DashboardProblem AGENT_FAULT              = new DashboardProblem ("DASHBOARD_AGENT_FAULT",false);
    public static final DashboardProblem AGENT_BROKEN             = new DashboardProblem ("DASHBOARD_AGENT_BROKEN",false);
    public static final DashboardProblem AGENT_UNKNOWN            = new DashboardProblem ("DASHBOARD_AGENT_UNKNOWN",false);
    public static final DashboardProblem AGENT_STOPPED            = new DashboardProblem ("DASHBOARD_AGENT_STOPPED",false);
    public static final DashboardProblem PW_FOCAL_STOPPED         = new DashboardProblem ("DASHBOARD_PW_FOCAL_STOPPED",false);
    public static final DashboardProblem I3_FOCAL_STOPPED         = new DashboardProblem ("DASHBOARD_I3_FOCAL_STOPPED",false);
    public static final DashboardProblem AGENT_BLOCKING_ACTION_ITEM = new DashboardProblem ("DASHBOARD_AGENT_BLOCKING_ACTION_ITEM",false);
    public static final DashboardProblem IVP_ERRORS               = new DashboardProblem ("DASHBOARD_IVP_ERRORS",false);
    public static final DashboardProblem PROCESS_FAILED           = new DashboardProblem ("DASHBOARD_PROCESS_FAILED",false);
    public static final DashboardProblem PROCESS_NO_LOAD          = new DashboardProblem ("DASHBOARD_PROCESS_NO_LOAD",false);
    public static final DashboardProblem PROCESS_PW_DOWN          = new DashboardProblem ("DASHBOARD_PROCESS_PW_DOWN",false);
    public static final DashboardProblem ACTION_ITEM_PENDING      = new DashboardProblem ("DASHBOARD_ACTION_ITEM_PENDING",false);
    public static final DashboardProblem LICENSE_EXPIRED          = new DashboardProblem ("DASHBOARD_LICENSE_EXPIRED",false);
    public static final DashboardProblem LICENSE_NOT_LICENSED     = new DashboardProblem ("DASHBOARD_LICENSE_NOT_LICENSED",false);
    public static final DashboardProblem LICENSE_ABOUT_TO_EXPIRE  = new DashboardProblem ("DASHBOARD_LICENSE_ABOUT_TO_EXPIRE",false);
    public static final DashboardProblem LICENSE_LIMIT_EXCEEDED   = new DashboardProblem ("DASHBOARD_LICENSE_LIMIT_EXCEEDED",false);
    public static final DashboardProblem LICENSE_LIMIT_CPU_EXCEEDED = new DashboardProblem ("DASHBOARD_LICENSE_LIMIT_CPU_EXCEEDED",false);
    /**
     * Only these three pass true. An item reporting one of them gets status OK whatever its
     * criticality, so DashboardCategory.add counts it in totalComponents but in no severity count.
     */
    public static final DashboardProblem COMPONENT_OK = new DashboardProblem ("DASHBOARD_COMPONENT_OK",true);
    public static final DashboardProblem LICENSE_LIMIT_CPU_OK = new DashboardProblem ("DASHBOARD_LICENSE_LIMIT_CPU_OK",true);
    public static final DashboardProblem LICENSE_LIMIT_OK = new DashboardProblem ("DASHBOARD_LICENSE_LIMIT_OK",true);

    /**
     * Set once by the constructor and not changed afterwards.
     */
    private boolean m_isOk = false;

    /** prefix to be used when building a resource text */
    protected String getResourceTextPrefix () {
        // Shared by every problem code, unlike Status, which supplies its own severity prefix.
        return "IN_DASHBOARD_";
    }
    /** CTOR */
    public DashboardProblem (String code,boolean isOk) {
        super(code);
        m_isOk = isOk;
    }
    /**
     * Is this an 'ok' problem code?
     * If the problem is ok, then the status of this item will be 'ok'
     */
    public boolean isProblemOk () {
        // Read once per item in DashboardItemBase.load, after loadProblem, to choose between OK
        // and the criticality's status.
        return m_isOk;
    }
}

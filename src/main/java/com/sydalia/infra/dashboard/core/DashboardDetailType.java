/*
 * Kinds of dashboard item; each category keeps the kind of its first item.
 */
package com.sydalia.infra.dashboard.core;

public enum DashboardDetailType {
    AGENT,
    AGENT_WITH_INSTANCE,
    PROCESS,
    ACTION_ITEM,
    LICENSE,
    LICENSE_LIMIT
}

package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.shared.exception.PssInternalException;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * A Category is one of the source of data.
 * For this, each source has a name (the category) and it is supplied by one or more items
 */
public class DashboardCategory implements InterfaceObjectWithParameters {

    public static final String TOTAL_COMPONENTS = "totalComponents";
    /**
     * Must match the "maxStatusValue" key set in getParameters, since Dashboard passes this
     * constant as a numeric parameter name.
     */
    public static final String MAX_STATUS_VALUE = "maxStatusValue";

    // all source items
    private List<DashboardItemBase> m_items = new LinkedList<DashboardItemBase>();

    private String m_name;

    // How many items by severity
    private int m_highStatus;
    private int m_mediumStatus;
    private int m_lowStatus;

    /**
     * Taken from the first item only; later items with a different detail type do not change it.
     */
    private DashboardDetailType m_detailType;

    /** CTOR */
    public DashboardCategory (DashboardItemBase item) throws PssInternalException {
        // The item is not added here; the caller must still call add().
        m_name = item.getCategory();
        m_detailType = item.getDetailType();
    }
    /** Add source item */
    public void add (DashboardItemBase item) throws PssInternalException {
        m_items.add(item);

        // OK items count toward TOTAL_COMPONENTS but toward no severity counter.
        Status s = item.getStatus();
        if (s == Status.OK)
            return;
        else if (s == Status.LOW)
            m_lowStatus ++;
        else if (s == Status.MEDIUM)
            m_mediumStatus++;
        else if (s == Status.HIGH)
            m_highStatus++;
    }
    /** Get the maximum worse status */
    private Status getMaxStatus() {
        // The most severe level with at least one item wins; with no counted items the result is
        // OK.
        if (m_highStatus > 0)
            return Status.HIGH;
        else if (m_mediumStatus > 0)
            return Status.MEDIUM;
        else if (m_lowStatus > 0)
            return Status.LOW;
        return Status.OK;
    }
    /** Used for filtering / ordering e.g. all categories with warnings should be on top */
    private int getStatusValue () {
        // Example: 2 high, 3 medium, 5 low gives 2,003,005. Higher severity outranks lower until a
        // lower count reaches 1000; 1000 medium equals one high.
        return (m_highStatus * 1000000) + (m_mediumStatus * 1000) + m_lowStatus;
    }
    /** @see InterfaceObjectWithParameters#getParameters(Object) */
    public Parameters getParameters(Object o) throws PssInternalException {
        Parameters p = new Parameters();
        p.setParameter("detailType",m_detailType.toString());
        p.setParameter("maxStatusIcon",getMaxStatus().getIconId());
        p.setParameter("maxStatusValue",getStatusValue());
        p.setParameter("name",m_name);
        p.setParameter(TOTAL_COMPONENTS,m_items.size());
        p.setParameter("mediumStatus",m_mediumStatus);
        p.setParameter("highStatus",m_highStatus);
        // Low-severity items are not counted as errors.
        p.setParameter("totalErrors",(m_highStatus + m_mediumStatus));
        return p;
    }
     /** List the items of this category */
    public void listEntities (Element request,PrintStream out) throws PssInternalException {
        // These item parameters are left out of the XML written for the list.
        HashSet<String> noXML = new HashSet<String>();
        noXML.add("errorMsg");
        noXML.add("status");
        noXML.add("text");
        ObjectWithParametersList<DashboardItemBase> l = new ObjectWithParametersList<DashboardItemBase>();
        l.addAll(m_items);
        l.handleListOrFilterRequest(request,out,null,noXML,null,null);
    }
}

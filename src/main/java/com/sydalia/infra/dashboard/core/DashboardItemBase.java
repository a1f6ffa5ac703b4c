package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * An item in our database
 */
public abstract class DashboardItemBase implements InterfaceObjectWithParameters {

    /**
     * Category, problem, status and criticality stay null until load() runs.
     */
    private String m_category;
    private int m_proxyId;
    private String m_proxyName;
    private DashboardProblem m_problem;
    private UiLanguage m_language;
    private DashboardDetailType m_detailType;
    private Status m_status;
    private Criticality m_criticality;

    /**
     * CTOR
     */
    public DashboardItemBase (UiLanguage language,String proxyName,int proxyId,DashboardDetailType detailType) throws PssInternalException {
        m_proxyId = proxyId;
        m_proxyName = proxyName;
        m_language = language;
        m_detailType = detailType;
    }
    /** Get the language */
    protected UiLanguage getLanguage() {
        return m_language;
    }
    /** This is a phase 2 of our construction; we don't want to do expensive stuff during the ctor() time */
    public void load () throws PssInternalException {
        // The criticality is loaded even when the problem turns out OK.
        m_category = loadCategory();
        m_criticality = loadCriticality();
        m_problem = loadProblem();
        // An OK problem code forces status OK whatever the criticality. Otherwise the status
        // follows the criticality.
        if (m_problem.isProblemOk())
            m_status = Status.OK;
        else
            m_status = m_criticality.getStatus();
    }
    /**
     * Return the parameters of this object to the UI
     * @see InterfaceObjectWithParameters#getParameters(Object)
     */
    public Parameters getParameters(Object initParams) throws PssInternalException {
        Parameters p = new Parameters();
        // Call only after load(); before it, status, criticality and problem are null.
        p.setParameter("statusIcon",m_status.getIconId());
        p.setParameter("statusValue",m_status.getCode());
        p.setParameter("criticalityIcon",m_criticality.getResourceText(m_language)); // string
        p.setParameter("criticalityValue",m_criticality.getValue());        // integer
        p.setParameter("nodeName",m_proxyName);
        p.setParameter("nodeID",m_proxyId);
        p.setParameter("description",m_problem.getCode());
        return p;
    }
    /** Sub classes MUST override this method */
    protected abstract Criticality loadCriticality () throws PssInternalException;
    /** Sub classes MUST override this method */
    protected abstract DashboardProblem loadProblem () throws PssInternalException;
    /** Sub classes MUST override this method */
    protected abstract String loadCategory () throws PssInternalException;
    /** Return the category of this item */
    public String getCategory () {
        return m_category;
    }
    /** Get detail type */
    public DashboardDetailType getDetailType () { return m_detailType; }
    /** Get the status of this item */
    public Status getStatus () {
    	return m_status; 
    }
	public int getProxyId() {
		return this.m_proxyId;
	}
}

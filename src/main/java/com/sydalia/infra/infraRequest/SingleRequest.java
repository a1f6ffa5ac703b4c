package com.sydalia.infra.infraRequest;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.performance.Timer;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * The SingleRequest class holds a single request, and returns its response in a format
 * which is enclosed with a &lt;response&gt; tag.
 */
public class SingleRequest extends AbsRequestBuilder {
    private UserRequest theUser;
    private AbsRequestHolder m_requestHolder;
    private GlobalRequest m_global;


    /**
     * Creates the request holder with the given client user request.
     */
    public SingleRequest(UserRequest user) {
        theUser = user;
    }

    @Override
	public void setGlobalRequest(GlobalRequest globalRequest) {
		m_global = globalRequest;
	}

	@Override
	public GlobalRequest getGlobalRequest() {
		return m_global;
	}	

    /**
     * Sets the element and builds the appropriate request holder going after the base-class
     * to have the m_request object point to the given element (for later processing).
     */
    public void prepare(Element requestElement) throws Exception {
    	MainThread.setMainThreadBypass(requestElement);
        setRequest(requestElement);
        m_requestHolder = (new RequestFactory()).build(requestElement, theUser);
    }

    /**
     * Prepares and returns the response for this single-request.
     */
    private Element wrapResponse(Element el) throws PssInternalException {
    	Element response = new Element("response");
    	prepareResponse(response);
    	return response.addContent(el);
    }

    /**
     *	Performs the action (actually let the request-holder perform the action).
     *	if <code>singleNoWrap</code> is false, its response will be enclosed
     *  in a &lt;response&gt; tag. Otherwise, the plain response from
     *  the request holder is returned.
     */
    @Override
    public Element perform() throws PssInternalException {

        super.perform();
        AbsRequestHolder holder = m_requestHolder;
        holder.setGlobalRequest(m_global);
        

        // check permission for environments when dealing with a nested query.
        if (m_requestHolder instanceof Environments && !((Environments) m_requestHolder).checkPermission(theUser.getUserId())) {
        	return wrapResponse(DBUtils.getErrorElement(Integer.toString(17859)));
        }
        // check administrative permission on some operations
        else if (!(m_requestHolder instanceof Environments) && m_requestHolder instanceof Access  && ((Access)m_requestHolder).checkAccess() && !theUser.checkIfUserIsAdmin()) {
        	return wrapResponse(DBUtils.getErrorElement("11355"));
        }

        Timer timer = new Timer("infra request: " + m_requestHolder.getClass().getName());
        
        Element el = m_requestHolder.perform();
        timer.logTime();

        if (singleNoWrap) {
        	return el;
        }
        return wrapResponse(el);
    }

    /**
     * See parent class.
     */
    @Override
    public boolean isDatabaseUpdated() {
        return m_requestHolder.isDatabaseUpdated();
    }
}

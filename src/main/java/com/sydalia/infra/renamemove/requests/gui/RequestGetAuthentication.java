/*
 * Reports whether the DBMS behind the first loaded proxy uses Windows authentication. The flag is
 * added to the response as "is-os-authentication" with the text "true" or "false", and progress is
 * then marked complete.
 */
package com.sydalia.infra.renamemove.requests.gui;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import org.jdom.Element;

public class RequestGetAuthentication extends GuiApiProgress
{
    public static final String REQUEST_TYPE = "get-authentication";

    @Override
    public void performRequest( Element request, Element response ) throws Throwable
    {
        addAuthentication( response );

        updateProgressCompleted( this );
    }

    private void addAuthentication( Element response ) throws PssInternalException
    {
        // Only the first proxy is consulted, even if several exist.
        DbProxy proxy = DbProxy.loadFirst();
        boolean isWindows = DbmsParameters.isWindowsAuthentication( proxy );

        // update response - whether the dbms uses windows authentication
        response.addContent( new Element( "is-os-authentication" ).setText( Boolean.toString( isWindows ) ) );
    }
}

/*
 * Command-line probe that asks the registry for the entry at registry/instances and prints the
 * returned XML element to standard output.
 */
package com.sydalia.api.sharedutil.configuration;

import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class App 
{
    public static void main (String args[]) throws Exception {
    	RegistryRequestBuilder rb = new RegistryRequestBuilder(1);
    	rb.addGet(1, "registry/instances");
    	RegistryResponseHandler rh = rb.sendRequestToFocal();
    	Element elem0=rh.getResponse();
    	
    	XMLOutputter out = new XMLOutputter();
    	// Any failure in the request or the output makes main throw.
    	out.output(elem0,System.out);
    }
}

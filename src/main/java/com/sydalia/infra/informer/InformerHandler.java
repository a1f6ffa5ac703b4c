/*
 * Registers the informer's request types with the shared Handler so each request type name is
 * dispatched to its request class.
 */
package com.sydalia.infra.informer;

import com.sydalia.infra.informer.requests.RequestInformer;
import com.sydalia.infra.informer.requests.RequestInformerRegistrationUpdate;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class InformerHandler extends Handler {

   public static final String SERVICE_ID = "in-informer";
	
   public InformerHandler() throws PssInternalException {
      super();
   }

   /**
    * Each addRequestType call pairs a request type string with the class that serves it;
    * SERVICE_ID doubles as the main request's type name.
    */
   @Override
   protected void fillRequestsTable() throws PssInternalException {
      addRequestType(SERVICE_ID, RequestInformer.class);
      addRequestType("in-informer-registration-update", RequestInformerRegistrationUpdate.class);
   }
   
}

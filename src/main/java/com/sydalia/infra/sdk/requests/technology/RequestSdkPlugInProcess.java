package com.sydalia.infra.sdk.requests.technology;

import com.sydalia.infra.sdk.core.SdkPlugInCore;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import org.jdom.Element;

/**
 * This class represents the request for running the SDK plug-in process on an apptier.
 */
public class RequestSdkPlugInProcess extends GuiApiProgress
{
   // STATIC //
   /*
    * Request type constants
    */
   /** The request type for this Request Handler class */
   public static final String REQUEST_TYPE = "sdk-plug-in-process";

   /** Parameter: apptier name */
   public static final String SDK_TECHNOLOGY_APPTIER_NAME = "sdk-apptier-name";
   /** Parameter: installation package */
   public static final String SDK_INSTALLATION_PACKAGE = "sdk-installation-package";

   //===========================================================================
   //-----------------------------------------------------------------------//
   //------------------------------- METHODS -------------------------------//
   //-----------------------------------------------------------------------//
   //===========================================================================

   // PUBLIC //

   // --- Performance Request --- //
   /**
    * This method is the request handler.
    */
   public void performRequest( Element request, Element response ) throws Throwable
   {
      // Prepare setup parameters
      SetupParameters parameters = new SetupParameters( request );
      // Both values are read from the request element under the parameter names declared above.
      String apptierName = parameters.getParameterValue( SDK_TECHNOLOGY_APPTIER_NAME, true );
      String installationPackage = parameters.getParameterValue( SDK_INSTALLATION_PACKAGE, true );

      // Do the plug-in core
      Element details = new SdkPlugInCore( apptierName, installationPackage ).doPlugIn( this );
      // The plug-in details go into the response before progress is marked completed. If doPlugIn
      // throws, the error propagates and progress is never completed.
      response.addContent( details );

      // Update progress in completed status and return
      updateProgressCompleted( this );
   }
}// End Class

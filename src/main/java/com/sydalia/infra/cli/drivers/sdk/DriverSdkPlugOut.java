/*
 * Removes an SDK plug-in. It resolves the mandatory "sdk-technology-code" setup parameter through
 * RegisteredProducts, runs SdkPlugOutCore's plug-out and reports the returned action items.
 * Install administration permission is required.
 */
package com.sydalia.infra.cli.drivers.sdk;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.sdk.core.SdkPlugOutCore;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

public class DriverSdkPlugOut extends DriverRunThroughMainLocally {
   
   
   @Override
   protected void addValidArguments() throws PssInternalException {
      super.addValidArguments();
      // Adds the "internal-action-items-auto-mode" argument after the parent's valid arguments are
      // registered.
      getArguments().addValidArgument("internal-action-items-auto-mode");
   }

   @Override
   protected void doWorkOnMainJvm() throws PssInternalException {
      SetupParameters parameters = getSetupParameters(getArguments());
      TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(parameters.getParameterValue(SdkUtils.PARAMETER_TECHNOLOGY_CODE, true));      
      ActionItems items = new SdkPlugOutCore(technologyCode, null).doPlugOut();
      actionItemsReport(items);
   }
   
   
   @Override
   protected Permission getRequiredPermission() throws PssInternalException {
            return UserPermissionsManager.ADMINISTRATE_INSTALL;
   }

}

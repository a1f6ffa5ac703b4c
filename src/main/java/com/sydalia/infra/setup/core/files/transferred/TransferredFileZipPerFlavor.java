/*
 * Names a package built per OS flavor of the server. The base name gets an underscore, the
 * flavor's package name and ".zip". Everything else is inherited.
 */
package com.sydalia.infra.setup.core.files.transferred;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

public class TransferredFileZipPerFlavor extends TransferredFile
{

   /**
    * Constructor
    * @param dbServer dbServer
    * @param product product
    * @param filePrefix filePrefix
    * @throws PssInternalException
    **/
   public TransferredFileZipPerFlavor(DbServer dbServer, ProductCode product, String filePrefix) throws PssInternalException
   {
      super(dbServer, product, filePrefix);
      // For example, "psab_x" with flavor package "f" becomes "psab_x_f.zip".
      String fileName = super.getFileName() + "_" + getServer().getOsFlavor().getPackageName() + ".zip";
      this.setFileName(fileName);
   }

}

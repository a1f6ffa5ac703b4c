package com.sydalia.infra.setup.core.files.transferred;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Transferred file packaged as a self-extracting file for the server's OS type.
 **/
public class TransferredFileSelfExtract extends TransferredFile
{

   /**
    * Constructor
    * @param server server
    * @param product product
    * @param extension extension
    * @throws PssInternalException
    **/
   public TransferredFileSelfExtract(DbServer server, ProductCode product, String extension) throws PssInternalException
   {
      super(server, product, extension);
      // The base name already carries the product prefix. The OS package name is appended, and
      // ".exe" only for Windows servers.
      String fileName = getFileName() + "_" + getServer().getOsType().getPackageName();
      if (getServer().getOsType().equals(new OsTypeWindows()))
         fileName += ".exe";
      setFileName(fileName);

   }

}

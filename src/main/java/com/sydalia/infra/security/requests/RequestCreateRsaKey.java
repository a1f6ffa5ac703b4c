package com.sydalia.infra.security.requests;

import com.sydalia.infra.security.core.rsa.RsaKeysPair;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Takes a key pair from the pool, keeps it under products/i3fp/security/rsa/keys named by the
 * request's "key-id", and returns the public key as hex text.
 */
public class RequestCreateRsaKey implements InterfaceRequestXml
{
   public static final String REQUEST_TYPE = "create-rsa-key";
   public static final String KEYS_FOLDER = "products/i3fp/security/rsa/keys";

   public void doWork(Element request, Element response) throws Throwable
   {
      String keyId = XMLUtility.getChildTextMandatory(request, "key-id");
      RsaKeysPair keys = new RsaKeysPair();
      keys.saveToFiles(KEYS_FOLDER, keyId);
      response.addContent(new Element("public-key").setText(keys.getPublicKey().getAsHex()));
   }

   public InputStream getReturnedStream() throws Throwable
   {
      return null;
   }
}

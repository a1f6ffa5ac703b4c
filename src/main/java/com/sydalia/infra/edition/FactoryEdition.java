/*
 * Resolves the current edition from an encrypted registry value, or from a bypass field when one
 * is set, by mapping the edition's code to its class through a lazily built ClassesTable.
 * updateEdition validates a code, stores it both encrypted and in clear text, and records the
 * first edition ever stored. The three public constants supply the codes used as table keys.
 */
package com.sydalia.infra.edition;

import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.shared.registry.QuickRegistry;

public class FactoryEdition
{
   public static final EditionEnterprise ENTERPRISE = new EditionEnterprise();
   public static final EditionStandard STANDARD = new EditionStandard();
   public static final EditionFreemium FREEMIUM = new EditionFreemium();
 
   private static ClassesTable<AbstractEdition> m_factory;
   
   /**
    * Public and volatile: when non-null, getEdition returns it without reading the registry, and a
    * value written by one thread is visible to others.
    */
   public static volatile AbstractEdition m_editionBypass;
   
   //-------------------------------------------------------------------------
   public static AbstractEdition getEdition() throws PssInternalException
   {
      // a bypass edition, when set, takes precedence over the registry
      if( m_editionBypass != null )
         return m_editionBypass;
      
      // The stored value is encrypted with I3Encrypt.encrypt in updateEdition and decrypted here
      // back into an edition code such as freemium before the table lookup.
      String encrypted = QuickRegistry.getValue( "/registry/products/infrastructure/installer/settings/edition-password");
      String value = new I3Encrypt().decrypt( encrypted );
      return getFactory().getClassInstance( value, true);
   }

   //-------------------------------------------------------------------------
   private static ClassesTable<AbstractEdition> getFactory()
   {
      // Built on first use; the table is filled in a local variable and assigned to the field only
      // after all three codes are registered.
      if( m_factory == null )
      {
         ClassesTable<AbstractEdition> factory = new ClassesTable<AbstractEdition>();
         factory.addClassHandler( FactoryEdition.FREEMIUM.getCode(), EditionFreemium.class);
         factory.addClassHandler( FactoryEdition.STANDARD.getCode(), EditionStandard.class);
         factory.addClassHandler( FactoryEdition.ENTERPRISE.getCode(), EditionEnterprise.class);
         m_factory = factory;
      }
      return m_factory;
   }
      
   //-------------------------------------------------------------------------
   public static AbstractEdition produce( String code ) throws PssInternalException
   {
      AbstractEdition edition  = getFactory().getClassInstance( code, true );
      return edition;
   }
   
   //-------------------------------------------------------------------------
   public static void updateEdition( String editionClearText ) throws PssInternalException
   {
      // in case no edition was given, use enterprise.
      if (editionClearText == null)
      {
         editionClearText = ENTERPRISE.getCode();
      }
      // produces the edition class, just to verify the code is valid.

      produce( editionClearText );
      
      // encrypt and update registry
      String encrypted = new I3Encrypt().encrypt( editionClearText );
      // Registry writes happen only after produce returns; the original-edition entry is written
      // only while its tree is absent, so later updates leave it unchanged.
      QuickRegistry.setValue( "/registry/products/infrastructure/installer/settings/edition-password", encrypted);
      
      // clear-text copy of the edition
      QuickRegistry.setValue( "/registry/products/infrastructure/installer/settings/edition-nice", editionClearText );
      
      // remember the first edition ever set
      if( QuickRegistry.getTree( "/registry/products/infrastructure/installer/settings/original-edition-nice", false ) == null )
         QuickRegistry.setValue( "/registry/products/infrastructure/installer/settings/original-edition-nice", editionClearText );
   }
}

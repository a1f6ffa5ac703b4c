/*
 * Runs a CliScript from a message table: keys starting with cli- become dash-prefixed arguments,
 * an optional login-user-id enables authentication bypass, and any automatic-run output is written
 * to the stream. For example, {cli-server=s1, login-user-id=7} yields -server s1
 * -internal-action-items-auto-mode true, with bypass for user 7.
 */
package com.sydalia.infra.cli;

import com.sydalia.infra.actionitem.core.ActionItemScriptServerClass;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * handle requests for cli execution
 * 
 * 
 */
public class CliRequestHandler extends ActionItemScriptServerClass
{
   /** the service it's proxying to me */
   public final static String SERVICE_ID = "in-cli-handler";
   /** the cli arguments dictionary prefix */
   public static final String CLI_ARGUMENT = "cli-";
   /** the dynamic cli parameter */
   public static final String CLI_PARAMETER_DYNAMIC = CLI_ARGUMENT + "dynamic-parameter-to-replace";

   /**
    * business logic
    */
   @Override
   protected void doWork(Hashtable<String, String> message, OutputStream stream) throws PssInternalException
   {
      String[] arguments = getArguments(message);
      CliScript cliScript = new CliScript(arguments);
      String userId = message.get("login-user-id");
      if (userId != null)
      {
         cliScript.setUserIdForAuthenticationBypass(userId);
      }
      
      cliScript.doWork(true);
      
      // Output is read only after doWork returns; a null result writes nothing and leaves the
      // stream untouched.
      String result = cliScript.getOutputForAutomaticRun();
      if (result != null)
      {
         try
         {
            stream.write(new EnhancedString(result).getBytes());
            stream.flush();
         }
         catch (Exception e)
         {
            // Write or flush failures are rethrown as InfraException with the original cause kept.
            throw new InfraException(e, "error writing CLI result");
         }
      }
   }

   /**
    * getting the arguments for the job
    */
   private String[] getArguments(Hashtable<String, String> parameters)
   {
      LinkedList<String> arguments = new LinkedList<>();
      // will add -internal-action-items-auto-mode true
      
      Iterator<String> parametersIterator = parameters.keySet().iterator();
      // Pairs follow the Hashtable's key iteration order, not the order keys were added, so
      // nothing may rely on argument order.
      while(parametersIterator.hasNext())
      {
         String argumentName = parametersIterator.next();
         if (argumentName.startsWith(CLI_ARGUMENT))
         {
            // ok, will convert it
            String argumentValue = parameters.get(argumentName);
            
            // A substring test, so any key containing the marker, such as
            // cli-dynamic-parameter-to-replace-2, becomes -parameter; several such keys give
            // repeated -parameter pairs.
            if (argumentName.indexOf(CLI_PARAMETER_DYNAMIC) != -1)
            {
               // ok, it's dynamic parameter to be replaced
               argumentName = CliConsts.ARGUMENT_PARAMETER;
            }
            else 
            {
               // ok, lets remove cli prefix
               argumentName = argumentName.substring(CLI_ARGUMENT.length());
            }
            
            // Hashtable rejects null values, so the value added after each name is never null.
            arguments.add("-" + argumentName);
            arguments.add(argumentValue);
         }
      }
      
      arguments.add("-" + CliConsts.ARGUMENT_ACTION_ITEMS_AUTO_MODE);
      arguments.add("true");

      return arguments.toArray(new String[0]);
   }
}

package com.sydalia.infra.setup.core.collection.entries.predefined.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates the instance-name parameter. Subclasses may change the allowed special characters and
 * the error message through the protected hooks.
 */
public abstract class EntryInstanceNameValidate extends CollectionEntryNoResponse
{
    /**
     * Class Constructor.
     * 
     * @param process
     *            the process which the collection entry operates on.
     * 
     * @throws PssInternalException
     */
    public EntryInstanceNameValidate( SetupProcess process ) throws PssInternalException
    {
        super( process );
        addScope( "instance-name" );
    }

    /**
     * Return the next collection entry priority.<br>
     * 
     * @return the priority of the entry
     * 
     * @throws PssInternalException
     */
    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.SYNTAX;
    }

    /**
     * Update is done if the instance name is valid.
     * 
     * @throws PssInternalException
     */
    @Override
    protected void execute() throws PssInternalException
    {
        String instanceName = getParameters().getParameterValue( "instance-name", true );
        // An invalid name raises an InfraException built from the message that
        // getUiValidationErrorMessage() returns.
        validateInstanceName( instanceName, getUiValidationErrorMessage(), getValidSpecialChars() );
    }

    /**
     * Check cluster name validity.
     * 
     * @param name
     *            the cluster name to validate
     * 
     * @throws PssInternalException
     */
    public static void validateClusterName( String name ) throws PssInternalException
    {
        // Cluster names allow only '_', '-' and '.' as special characters, so unlike instance
        // names, a backslash is rejected.
        List<Character> validateChars = new ArrayList<>();
        validateChars.add( '_' );
        validateChars.add( '-' );
        validateChars.add( '.' );

        // On top of the basic and character checks, a cluster name may have at most 100 characters
        // and may not start with '-'. For example, "db-1.prod" passes, while "-db" and a
        // 101-character name fail.
        if ( isValidBasic( name ) && isValidChars( name, validateChars ) && ( name.length() <= 100 ) && !name.startsWith( "-" ) )
        {
            return;
        }
        
        InfraException e = new InfraException( null,"invalid cluster name" );
        e.setErrorNumber(17735);
        throw e;
    }
    
    /**
     * Check instance name validity.
     * 
     * @param instanceName
     *            the name to validate
     * @param errorMessage
     *            the {@link UiMessage} to be returnd to the caller when not valid
     * @param validSpecialChars
     *            array of valid special characters.
     * 
     * @throws PssInternalException
     */
    public static void validateInstanceName( String instanceName, UiMessage errorMessage, List<Character> validSpecialChars ) throws PssInternalException
    {
        // The basic rules run first, and the character scan runs only if they pass.
        if ( isValidBasic( instanceName ) && isValidChars( instanceName, validSpecialChars ) )
        {
            return;
        }

        throw new InfraException( errorMessage );
    }

    /**
     * Instance name validity that can be checked statically.
     * 
     * @param name
     *            the name of the instance to check validity.
     * 
     * @return true if the check passed
     */
    private static boolean isValidBasic( String name )
    {
        // An empty name is always invalid.
        if ( name.length() == 0 )
        {
            return false;
        }

        // These rules are shared by instance and cluster names: no trailing '.', no single quote
        // and no "..". For example, "a.b" passes, while "a." and "a..b" fail. The quote is
        // rejected here even if a subclass adds it to the allowed characters.
        if ( name.endsWith( "." ) )
        {
            return false;
        }

        if ( name.indexOf( "'" ) != -1 )
        {
            return false;
        }

        if ( name.indexOf( ".." ) != -1 )
        {
            return false;
        }

        return true;
    }

    /**
     * Gets the {@link UiMessage} to be returnd to the caller when not valid.
     * 
     * @return {@link UiMessage} instance
     */
    protected UiMessage getUiValidationErrorMessage()
    {
        return new UiMessage( 17659 );
    }

    /**
     * Check if the character is a letter.
     * 
     * @param c
     *            the char to check
     * @return true if the character is a letter
     */
    public static boolean isLetter( char c )
    {
        // Only ASCII letters count; accented and other non-ASCII letters are rejected, unlike with
        // Character.isLetter.
        return ( ( c <= 'z' ) && ( c >= 'a' ) ) || ( ( c <= 'Z' ) && ( c >= 'A' ) );
    }

    /**
     * Check if the character is a digit.
     * 
     * @param c
     *            the char to check
     * @return true if the character is a digit
     */
    public static boolean isDigit( char c )
    {
        // Only the ASCII digits '0' to '9' count.
        return ( c <= '9' ) && ( c >= '0' );
    }

    /**
     * Check if the character is one of the allowed special characters in object names.
     * 
     * @param c
     *            the char to check
     * @param validSpecialChars
     *            array of valid special characters.
     * @return true if the character is allowed in object names
     */
    private static boolean isSpecial( char c, List<Character> validSpecialChars )
    {
        return ( validSpecialChars.indexOf( c ) != -1 );
    }

    /**
     * Checks if an instance name contains valid characters.
     * 
     * @param instanceName
     *            the name to check
     * @param validSpecialChars
     *            array of valid special characters.
     * 
     * @return true if the instance name contains valid characters.
     * 
     * @throws PssInternalException
     */
    private static boolean isValidChars( String instanceName, List<Character> validSpecialChars ) throws PssInternalException
    {
        for ( int i = 0; i < instanceName.length(); i++ )
        {
            char currentChar = instanceName.charAt( i );
            // The first character that is not allowed ends the scan. An empty string passes this
            // check, so emptiness is left to isValidBasic.
            if ( !validChar( currentChar, validSpecialChars ) )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if the character is a valid object name part.
     * 
     * @param c
     *            the char to check
     * @param validSpecialChars
     *            array of valid special characters.
     * 
     * @return true if the character is valid
     */
    private static boolean validChar( char c, List<Character> validSpecialChars )
    {
        return isLetter( c ) || isDigit( c ) || isSpecial( c, validSpecialChars );
    }

    /**
     * Gets the list of valid special characters
     * 
     * @return The list of valid special characters
     */
    protected List<Character> getValidSpecialChars()
    {
        List<Character> validSpecialChars = new ArrayList<>();
        validSpecialChars.add( '_' );
        validSpecialChars.add( '-' );
        validSpecialChars.add( '.' );
        // Instance names also allow a backslash, which cluster names do not. A new list is built
        // on each call, so a caller may change it freely.
        validSpecialChars.add( '\\' );

        return validSpecialChars;
    }

}

/*
 * Defines four fixed event-type constants on top of I3Enum, each registered under its string
 * value, and getEnumByName looks a constant up by that value.
 */
package com.sydalia.shared.util.files;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.enums.base.I3Enum;

public class FileExtractEventType extends I3Enum
{
	private FileExtractEventType( String value )
	{
		super( FileExtractEventType.class, value );
	}

	public static FileExtractEventType getEnumByName( String value ) throws PssInternalException
	{
		return ( FileExtractEventType )I3Enum.getEnumByValue( FileExtractEventType.class, value );
	}

	public static final FileExtractEventType INSTALL = new FileExtractEventType( "install" );
	public static final FileExtractEventType UPGRADE = new FileExtractEventType( "upgrade" );
	/**
	 * The value is patch, so getEnumByName("patch") yields UPDATE.
	 */
	public static final FileExtractEventType UPDATE = new FileExtractEventType( "patch" );
	public static final FileExtractEventType RENAME_MOVE = new FileExtractEventType( "rename-move" );
}

/*
 * Checked exception with constructors for a message, an underlying cause, or both;
 * InsertApplication catches it and exits with code 1.
 */
package com.bea.wlw.template.exceptions;

/**
 * Thrown when text cannot be generated from a template.
 */
public class GenerationFailedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public GenerationFailedException( String message )
	{
		super( message );
	}

	public GenerationFailedException( Throwable cause )
	{
		super( cause );
	}

	public GenerationFailedException( String message, Throwable cause )
	{
		super( message, cause );
	}
}

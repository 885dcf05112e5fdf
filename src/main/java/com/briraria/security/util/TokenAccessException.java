/*
 * Checked exception with a message, declared by TokenUtils methods that access token contents.
 */
package com.briraria.security.util;

public class TokenAccessException extends Exception 
{
	private static final long serialVersionUID = 4196585915866207154L;

	public TokenAccessException(String message)
    {
        super(message);
    }
}

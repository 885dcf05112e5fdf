/*
 * Checked exception with a message, declared by every TokenUtils native method except isExist.
 */
package com.briraria.security.util;

public class TokenNotFoundException extends Exception 
{
	private static final long serialVersionUID = 1813991257506568997L;

	public TokenNotFoundException(String message)
    {
        super(message);
    }
}

/*
 * Checked exception with a message, declared by the TokenUtils data object, decrypt and sign
 * methods.
 */
package com.briraria.security.util;

public class WrongUserPinException extends Exception 
{
	private static final long serialVersionUID = 1813891257506668997L;

	public WrongUserPinException(String message)
    {
        super(message);
    }
}

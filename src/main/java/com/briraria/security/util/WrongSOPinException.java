/*
 * Checked exception with a message, declared by TokenUtils setSOPin and unlockUserPin.
 */
package com.briraria.security.util;

public class WrongSOPinException extends Exception 
{
	private static final long serialVersionUID = 1813891257506668997L;

	public WrongSOPinException(String message)
    {
        super(message);
    }
}

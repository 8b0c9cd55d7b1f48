/*
 * Checked exception that carries no message or cause, so callers must declare or catch it.
 */
package com.vallanor.youmi.net;

public class AuthenticateException extends Exception
{
    private static final long serialVersionUID = 5639032383326779023L;

    public AuthenticateException() {
        super();
    }
}

/*
 * Checked exception for library failures; the constructors pass a message, a cause, or both to
 * Exception.
 */
package com.motorola.otalibrary;

public class OtaException extends Exception  {
    public OtaException ( final String _msg) {
        super(_msg);
    }

    public OtaException (final String _msg, final Throwable _throwable) {
      super(_msg, _throwable);
    }

    public OtaException (final Throwable _throwable) {
        super(_throwable);
    }
}

/*
 * A separate ScmException subtype that callers can catch on its own; each constructor passes its
 * arguments unchanged to the matching superclass constructor.
 */
package ua.lorrivel.scm;

public class ScmPinCheckException extends ScmException {
    /**
     * Fixed serialization version, since exceptions are Serializable.
     */
    private static final long serialVersionUID = 1L;

    public ScmPinCheckException() {
    }

    public ScmPinCheckException( String message ) {
        super( message );
    }

    /**
     * The int status is passed to ScmException as is; its meaning is defined there.
     */
    public ScmPinCheckException( int status ) {
        super( status );
    }

    public ScmPinCheckException(Throwable cause) {
        super(cause);
    }

    public ScmPinCheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScmPinCheckException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}

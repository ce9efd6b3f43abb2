package de.alderix.apps.rebuild.exceptions;

/**
 * This is an exception that is thrown when the google authentication procedure has errors
 *
 */
public class OmGoogleAuthException extends Exception {
    /**
     * Only a message is carried; no cause exception is attached.
     */
    public OmGoogleAuthException(String errorMessage) {
        super(errorMessage);
    }
}

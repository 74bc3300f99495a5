/*
 * Stand-in for the maker's crypto API (its checked exception), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.crypto;

public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Stand-in for the maker's crypto API (the service), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.adobe.granite.crypto;

public interface CryptoSupport {

    /** Whether the text is a protected (encrypted) value that unprotect can read. */
    boolean isProtected(String text);

    String unprotect(String protectedText) throws CryptoException;
}
